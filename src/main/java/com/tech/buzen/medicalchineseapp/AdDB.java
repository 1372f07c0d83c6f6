/*
 * Records category ids with a date string in a one-table SQLite database and answers whether a
 * given id is recorded. adUnlockCategory inserts an id only after isCategoryAdUnlocked finds no
 * row for it, deleteCategoryFromAdUnlock removes rows by id, and getAdUnlockedCategories reads
 * every row back as maps. The database name, version, table and column names all come from the
 * shared MedicalVariables instance, so every query here depends on those names matching the schema
 * built in onCreate.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AdDB extends SQLiteOpenHelper
{
    /**
     * Static, so all instances share one set of names, and it is ready before the constructor's
     * super call reads the database name and version.
     */
    static MedicalVariables medicalVariables=new MedicalVariables();
    MedicalFunctions medicalFunctions=new MedicalFunctions();

    public AdDB(Context context)
    {
        super(context,medicalVariables.addb_name,null,medicalVariables.addb_version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The id column has no unique constraint; one row per id holds only because
        // adUnlockCategory checks before inserting.
        String categoryAdsTable="CREATE TABLE "+medicalVariables.categories_ad_unlock_table
                +"("+medicalVariables.cau_pk+" INTEGER PRIMARY KEY,"
                +medicalVariables.cau_id+" TEXT,"
                +medicalVariables.cau_date+" TEXT)";

        db.execSQL(categoryAdsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onCreate(db);
    }

    public void adUnlockCategory(String id, String date)
    {
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();

        // Checking first stops repeated calls for the same id from adding rows, so the first date
        // stored is kept and later dates are dropped.
        if(!isCategoryAdUnlocked(id))
        {
            contentValues.put(medicalVariables.cau_id,id);
            contentValues.put(medicalVariables.cau_date,date);

            sqLiteDatabase.insert(medicalVariables.categories_ad_unlock_table,null,contentValues);
        }
    }

    public void deleteCategoryFromAdUnlock(String id)
    {
        SQLiteDatabase sqLiteDatabase=this.getWritableDatabase();
        sqLiteDatabase.delete(medicalVariables.categories_ad_unlock_table,
                medicalVariables.cau_id+" = ?",new String[]{String.valueOf(id)});
    }

    public boolean isCategoryAdUnlocked(String id)
    {
        SQLiteDatabase sqLiteDatabase=this.getReadableDatabase();
        String query="SELECT "+medicalVariables.cau_id+" FROM "+medicalVariables.categories_ad_unlock_table
                +" WHERE "+medicalVariables.cau_id+" = ?";
        Cursor cursor=sqLiteDatabase.rawQuery(query,new String[]{String.valueOf(id)});

        // Any matching row counts as unlocked; the cursor is closed on both paths before
        // returning.
        if(cursor.getCount()>0)
        {
            cursor.close();
            return true;
        }

        cursor.close();
        return false;
    }

    public ArrayList<HashMap<String, Object>> getAdUnlockedCategories()
    {
        SQLiteDatabase sqLiteDatabase=this.getReadableDatabase();
        String query="SELECT * FROM "+medicalVariables.categories_ad_unlock_table;
        ArrayList<HashMap<String, Object>> allCategories=new ArrayList<>();
        HashMap<String, Object> hashMap;
        allCategories.clear();

        Cursor cursor=sqLiteDatabase.rawQuery(query,null);

        // An empty table gives null rather than an empty list, so callers need a null check before
        // iterating.
        if(cursor.getCount()>0)
        {
            cursor.moveToFirst();
            while(cursor.isAfterLast()==false)
            {
                hashMap=new HashMap<>();

                // Each map is keyed by the column names, and all three values are strings,
                // including the integer primary key.
                hashMap.put(medicalVariables.cau_pk,String.valueOf(cursor.getString(cursor.getColumnIndex(medicalVariables.cau_pk))));
                hashMap.put(medicalVariables.cau_id,cursor.getString(cursor.getColumnIndex(medicalVariables.cau_id)));
                hashMap.put(medicalVariables.cau_date,cursor.getString(cursor.getColumnIndex(medicalVariables.cau_date)));
                allCategories.add(hashMap);

                cursor.moveToNext();
            }

            cursor.close();
            return allCategories;
        }

        cursor.close();
        return null;
    }
}
