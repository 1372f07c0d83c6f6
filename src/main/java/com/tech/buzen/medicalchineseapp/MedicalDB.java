/*
 * Keeps a local SQLite copy of dictionary entries, categories, quiz questions and audio download
 * records, and answers the app's lookups, pages, counts and lesson navigation over them. Table and
 * column names all come from the static MedicalVariables instance, so the CREATE statements and
 * every query agree only through those shared names. Writers upsert by the text id column: they
 * check for an existing row, then insert or update, putting user-owned columns only on insert.
 * Readers copy rows into HashMaps keyed by column name, and next, previous and position lookups
 * index the ordered id list from getCategoryDictionaryIDs.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each method opens its own cursor and closes it on every return path. The handle from
 * getReadableDatabase or getWritableDatabase is not closed here; SQLiteOpenHelper caches it, so
 * later calls reuse the same connection.
 */
public class MedicalDB extends SQLiteOpenHelper {

    /**
     * Static because the constructor must pass db_name and db_version to super(), and Java lets no
     * instance field be read before that call. The same instance also supplies every table and
     * column name used below.
     */
    static MedicalVariables variables = new MedicalVariables();
    /**
     * Used only by isFirstInCategory, for its isNull checks.
     */
    MedicalFunctions functions = new MedicalFunctions();
    /**
     * Kept so the category readers can build an AdDB on the same context when they decide whether
     * a category counts as unlocked.
     */
    Context ctx;
    public MedicalDB(Context context) {
        // SQLiteOpenHelper compares db_version with the version stored in the database file, then
        // calls onCreate for a new file or onUpgrade when the stored version is lower.
        super(context, variables.db_name, null, variables.db_version);
        this.ctx = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dictionary entries. d_pk is an INTEGER PRIMARY KEY, so SQLite assigns it on insert,
        // usually one more than the largest key, and the ORDER BY d_pk and d_pk > position queries
        // below treat it as insert order. Every other column is TEXT, including d_fav ("true" or
        // "false"), d_state, d_status ('active' is the only value the queries test for) and d_no,
        // which is why numeric ordering on d_no needs a CAST.
        String createTableQuery = "CREATE TABLE " + variables.dictionary_table + "(" +
                variables.d_pk + " INTEGER PRIMARY KEY," +
                variables.d_no + " TEXT," +
                variables.d_id + " TEXT," +
                variables.d_type + " TEXT," +
                variables.d_category + " TEXT," +
                variables.d_english + " TEXT," +
                variables.d_chinese + " TEXT," +
                variables.d_pinyin + " TEXT," +
                variables.d_ephrase + " TEXT," +
                variables.d_cphrase + " TEXT," +
                variables.d_pphrase + " TEXT," +
                variables.d_audio + " TEXT," +
                variables.d_position + " TEXT," +
                variables.d_fav + " TEXT," +
                variables.d_daily_was + " TEXT," +
                variables.d_state + " TEXT," +
                variables.d_status + " TEXT" +
                ")";
        db.execSQL(createTableQuery);

        // Categories form a tree through c_parent_id: '0' marks a top-level category for
        // getCategories and isChild, and any other value is the c_id of the parent. c_position is
        // TEXT and is cast when sorting. The readers report c_paid as "false" when AdDB says the
        // category was unlocked.
        String createTableQuery2 = "CREATE TABLE " + variables.categories_table + "(" +
                variables.c_pk + " INTEGER PRIMARY KEY," +
                variables.c_id + " TEXT," +
                variables.c_parent_id + " TEXT," +
                variables.c_name + " TEXT," +
                variables.c_position + " TEXT," +
                variables.c_icon + " TEXT," +
                variables.c_paid + " TEXT," +
                variables.c_status + " TEXT" +
                ")";
        db.execSQL(createTableQuery2);

        // Maps an audio URL (dw_url, the lookup key for downloaded, isDownloaded and
        // getDownloadName) to a local file name (dw_name, the key deleteDownload removes by).
        String createTableQuery3 = "CREATE TABLE " + variables.downloads + "(" +
                variables.dw_pk + " INTEGER PRIMARY KEY," +
                variables.dw_url + " TEXT," +
                variables.dw_name + " TEXT" +
                ")";
        db.execSQL(createTableQuery3);

        // Quiz questions. q_dic_id holds the d_id of the dictionary entry a question belongs to.
        // Only rows whose q_status is 'active' count for dictionaryHasQuestion, getQuestion and
        // getQuestionMarksByDictionaryId. Options a to d each have three columns in the same
        // pattern. q_last_attempt starts as variables.stateNew and markQuestion overwrites it.
        String createTableQuery4 = "CREATE TABLE " + variables.quiz_table + "(" +
                variables.q_pk + " INTEGER PRIMARY KEY," +
                variables.q_no + " TEXT," +
                variables.q_id + " TEXT," +
                variables.q_dic_id + " TEXT," +
                variables.q_type + " TEXT," +
                variables.q_answer + " TEXT," +
                variables.q_instruction + " TEXT," +
                variables.q_question + " TEXT," +
                variables.q_qoa + " TEXT," +
                variables.q_soa + " TEXT," +
                variables.q_aoa + " TEXT," +
                variables.q_qob + " TEXT," +
                variables.q_sob + " TEXT," +
                variables.q_aob + " TEXT," +
                variables.q_qoc + " TEXT," +
                variables.q_soc + " TEXT," +
                variables.q_aoc + " TEXT," +
                variables.q_qod + " TEXT," +
                variables.q_sod + " TEXT," +
                variables.q_aod + " TEXT," +
                variables.q_last_attempt + " TEXT," +
                variables.q_status + " TEXT" +
                ")";
        db.execSQL(createTableQuery4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all four tables and every row in them: favorites, lock
        // states, daily-word dates, quiz marks and download records. onCreate then rebuilds the
        // tables empty, and content has to be written again through the add methods. IF EXISTS
        // keeps a drop from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + variables.dictionary_table);
        db.execSQL("DROP TABLE IF EXISTS " + variables.categories_table);
        db.execSQL("DROP TABLE IF EXISTS " + variables.downloads);
        db.execSQL("DROP TABLE IF EXISTS " + variables.quiz_table);
        onCreate(db);
    }
    /**
     * Upserts one entry by id. The display and status columns are put on both paths, so a repeated
     * call refreshes them. d_no, d_id, d_state, d_fav and d_daily_was are put only on insert, so
     * an update keeps the entry's number, lock state, favorite flag and daily-word date. Example:
     * an entry the user marked favorite and then sent again with new English text keeps d_fav
     * "true" and shows the new text.
     */
    public void addDictionary(String id, String no, String type, String category, String english, String chinese,
                              String pinyin, String ephrase, String cphrase, String pphrase, String audio, String status, String position){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(variables.d_type, type);
        values.put(variables.d_category, category);
        values.put(variables.d_english, english);
        values.put(variables.d_chinese, chinese);
        values.put(variables.d_pinyin, pinyin);
        values.put(variables.d_ephrase, ephrase);
        values.put(variables.d_cphrase, cphrase);
        values.put(variables.d_pphrase, pphrase);
        values.put(variables.d_audio, audio);
        values.put(variables.d_position, position);
        values.put(variables.d_status, status);

        if(!isDictionaryExisting(id)) {
            values.put(variables.d_no, no);
            values.put(variables.d_id, id);

            // A new entry starts "locked", not a favorite, and with an empty daily date. It is
            // this empty string, not NULL, that the length(...) < 1 test in getNewDailyWordId
            // picks up.
            values.put(variables.d_state, "locked");
            values.put(variables.d_fav, "false");
            values.put(variables.d_daily_was, "");

            db.insert(variables.dictionary_table, null, values);
        }else{
            // The update matches on d_id, so every row sharing that id is changed, not only the
            // first.
            db.update(variables.dictionary_table, values, variables.d_id + " = ?", new String[]{id});
        }
    }
    /**
     * Records that an audio URL has been saved as audioFile. If the URL is already recorded, only
     * its file name is replaced. dw_url is put on insert only, so the key itself is never
     * rewritten.
     */
    public void downloaded(String audioURL, String audioFile){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(variables.dw_name, audioFile);

        if(!isDownloaded(audioURL)) {
            values.put(variables.dw_url, audioURL);

            db.insert(variables.downloads, null, values);
        }else{
            db.update(variables.downloads, values, variables.dw_url + " = ?", new String[]{audioURL});
        }
    }
    /**
     * Removes every download row whose file name equals file. String.valueOf turns a null argument
     * into the text "null", so a null argument matches rows literally named "null" rather than
     * binding a null value.
     */
    public void deleteDownload(String file){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(variables.downloads, variables.dw_name + " = ?", new String[]{String.valueOf(file)});
    }
    /**
     * Returns the file name stored for url, or null when the URL has no record. The isDownloaded
     * check runs first, so a recorded URL costs two queries, and the count test below still guards
     * the column read.
     */
    public String getDownloadName(String url){
        if(isDownloaded(url)){
            String selectQuery = "SELECT * FROM " + variables.downloads + " WHERE " + variables.dw_url + " = ? LIMIT 1 ";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
            cursor.moveToFirst();
            // moveToFirst on an empty cursor leaves it before the first row, and reading a column
            // there would throw, so the count check must stay ahead of getString.
            if(cursor.getCount() > 0){
                String fileName = cursor.getString(cursor.getColumnIndex(variables.dw_name));
                cursor.close();
                return fileName;
            }
            cursor.close();
        }
        return null;
    }
    /**
     * Returns d_type of a row whose d_id equals dic_id, or null when none matches. Rows of any
     * status are found.
     */
    public String getDictionaryTypeByID(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String type = cursor.getString( cursor.getColumnIndex(variables.d_type));
            cursor.close();
            return type;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns the Chinese text that fits the entry's type. A type equal to variables.phrase,
     * compared in lower case, returns d_cphrase; any other type, including null, returns
     * d_chinese. An unknown id returns null.
     */
    public String getDictionaryChineseByID(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String type = cursor.getString( cursor.getColumnIndex(variables.d_type));
            // The null check comes first because toLowerCase on a null d_type would throw; a null
            // type simply takes the d_chinese branch.
            if(type != null && type.toLowerCase().contentEquals(variables.phrase.toLowerCase())) {
                String chinese = cursor.getString(cursor.getColumnIndex(variables.d_cphrase));

                cursor.close();
                return chinese;
            }else{
                String chinese = cursor.getString( cursor.getColumnIndex(variables.d_chinese));

                cursor.close();
                return chinese;
            }
        }
        cursor.close();
        return null;
    }
    /**
     * Returns the category id stored on the entry, which getCategoryName or getCategory can
     * resolve; null when the id is unknown.
     */
    public String getDictionaryCategory(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String category = cursor.getString( cursor.getColumnIndex(variables.d_category));
            cursor.close();
            return category;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns the stored d_audio value for the entry, or null when no row matches.
     */
    public String getDictionaryAudioID(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String file = cursor.getString( cursor.getColumnIndex(variables.d_audio));
            cursor.close();
            return file;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns q_last_attempt of an active question linked to dicID. That is variables.stateNew
     * until markQuestion stores a grade, or null when the entry has no active question. The query
     * has no ORDER BY, so when an entry has several active questions SQLite decides which one
     * answers.
     */
    public String getQuestionMarksByDictionaryId(String dicID){
        String selectQuery = "SELECT * FROM " + variables.quiz_table + " WHERE " + variables.q_dic_id + " = ? AND " + variables.q_status + " = 'active' LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dicID)});
        cursor.moveToFirst();

        if (cursor.getCount()>0) {
            String resp = cursor.getString( cursor.getColumnIndex(variables.q_last_attempt));
            cursor.close();
            return resp;
        }
        cursor.close();
        return null;
    }
    /**
     * Looks up a category's name by its c_id; null when none matches.
     */
    public String getCategoryName(String category_id){
        String selectQuery = "SELECT * FROM " + variables.categories_table + " WHERE " + variables.c_id + " = ? LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(category_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String name = cursor.getString( cursor.getColumnIndex(variables.c_name));

            cursor.close();
            return name;
        }
        cursor.close();
        return null;
    }
    /**
     * Mirrors getDictionaryChineseByID for pinyin. A type equal to variables.phrase in lower case
     * returns d_pphrase, any other or null type returns d_pinyin, and an unknown id returns null.
     */
    public String getDictionaryPinyinById(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String type = cursor.getString( cursor.getColumnIndex(variables.d_type));
            if(type != null && type.toLowerCase().contentEquals(variables.phrase.toLowerCase())) {
                String pinyin = cursor.getString(cursor.getColumnIndex(variables.d_pphrase));

                cursor.close();
                return pinyin;
            }else{
                String pinyin = cursor.getString( cursor.getColumnIndex(variables.d_pinyin));

                cursor.close();
                return pinyin;
            }
        }
        cursor.close();
        return null;
    }
    /**
     * Returns the entry's d_audio, as getDictionaryAudioID does. The WHERE clause fixes d_id, so
     * GROUP BY d_id collapses to one group and the result is still one row or none.
     */
    public String getDictionaryAudioById(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? GROUP BY " + variables.d_id + " LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String audio = cursor.getString( cursor.getColumnIndex(variables.d_audio));
            cursor.close();
            return audio;
        }
        cursor.close();
        return null;
    }
    /**
     * Marks the entry as a favorite by storing the string "true", the exact text countFavorites
     * and getFavorites match. An unknown id updates nothing and raises no error.
     */
    public void dictionaryFav(String dicID){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(variables.d_fav, "true");

        db.update(variables.dictionary_table, values, variables.d_id + " = ?", new String[]{dicID});
    }
    /**
     * Clears the favorite by storing "false", which the favorites queries no longer match.
     */
    public void dictionaryUnFav(String dicID){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(variables.d_fav, "false");

        db.update(variables.dictionary_table, values, variables.d_id + " = ?", new String[]{dicID});
    }
    /**
     * Stamps the entry with MedicalFunctions.today(). getSetDailyWordId compares d_daily_was with
     * a fresh call to the same method, so a stamp is found again only while today() returns the
     * same text it returned when the stamp was written.
     */
    public void dictionaryDailyToday(String dicID){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(variables.d_daily_was, MedicalFunctions.today());

        db.update(variables.dictionary_table, values, variables.d_id + " = ?", new String[]{dicID});
    }
    /**
     * Upserts a category by id. Parent, name, icon, paid flag, position and status are refreshed
     * on every call. c_id is put only on insert because it is the key the update matches on.
     */
    public void addCategory(String id, String parent_id, String name, String position, String icon, String paid, String status){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(variables.c_parent_id, parent_id);
        values.put(variables.c_name, name);
        values.put(variables.c_icon, icon);
        values.put(variables.c_paid, paid);
        values.put(variables.c_position, position);
        values.put(variables.c_status, status);

        if(!isCategoryExisting(id)) {
            values.put(variables.c_id, id);
            db.insert(variables.categories_table, null, values);
        }else{
            db.update(variables.categories_table, values, variables.c_id + " = ?", new String[]{id});
        }
    }
    /**
     * Overwrites d_state on every row with this id. isCategoryAttempted looks for
     * variables.stateAttempted in this column, and addDictionary never changes it after the
     * insert.
     */
    public void dictionaryState(String id, String state){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(variables.d_state, state);

        db.update(variables.dictionary_table, values, variables.d_id + " = ?", new String[]{id});
    }
    /**
     * Upserts a question by id. Content and status columns are refreshed on each call. q_id and
     * q_last_attempt are put only on insert, so a marked question keeps its grade when it is sent
     * again. Example: a graded question sent again with new option text shows the new text and
     * keeps the grade.
     */
    public void addQuestion(String no, String id, String dic_id, String type, String answer, String instruction, String question,
                            String qoa, String soa, String aoa, String qob, String sob, String aob, String qoc,
                            String soc, String aoc, String qod, String sod, String aod, String status){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(variables.q_no, no);
        values.put(variables.q_dic_id, dic_id);
        values.put(variables.q_type, type);
        values.put(variables.q_answer, answer);
        values.put(variables.q_instruction, instruction);
        values.put(variables.q_question, question);
        values.put(variables.q_qoa, qoa);
        values.put(variables.q_soa, soa);
        values.put(variables.q_aoa, aoa);
        values.put(variables.q_qob, qob);
        values.put(variables.q_sob, sob);
        values.put(variables.q_aob, aob);
        values.put(variables.q_qoc, qoc);
        values.put(variables.q_soc, soc);
        values.put(variables.q_aoc, aoc);
        values.put(variables.q_qod, qod);
        values.put(variables.q_sod, sod);
        values.put(variables.q_aod, aod);
        values.put(variables.q_status, status);

        // isQuestionExisting ignores q_status, so a question that was made inactive is updated in
        // place, not inserted a second time.
        if(!isQuestionExisting(id)) {
            values.put(variables.q_id, id);
            values.put(variables.q_last_attempt, variables.stateNew);
            db.insert(variables.quiz_table, null, values);
        }else{
            db.update(variables.quiz_table, values, variables.q_id + " = ?", new String[]{id});
        }
    }
    /**
     * Stores grade as the question's last attempt, and getQuestionMarksByDictionaryId and
     * getQuestion read it back. The value is free text and its form is not checked.
     */
    public void markQuestion(String id, String grade){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(variables.q_last_attempt, grade);
        db.update(variables.quiz_table, values, variables.q_id + " = ?", new String[]{id});
    }
    // search dictionary
    public ArrayList<HashMap<String, Object>> searchDictionary(String keyword, String limit){

        SQLiteDatabase db = this.getReadableDatabase();
        // Matches the keyword anywhere in any of six word and phrase columns of active entries,
        // lowest d_pk first. In SQLite, LIKE ignores case for ASCII letters only. A % or _ in the
        // keyword acts as a wildcard because it is not escaped. limit is pasted into the SQL text,
        // so it has to be a numeric string or the query fails.
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE (" + variables.d_english + " LIKE ? OR "
                + variables.d_chinese + " LIKE ? OR "
                + variables.d_pinyin + " LIKE ? OR "
                + variables.d_ephrase + " LIKE ? OR "
                + variables.d_cphrase + " LIKE ? OR "
                + variables.d_pphrase + " LIKE ? ) AND " + variables.d_status + " = 'active' ORDER BY " + variables.d_pk + " ASC LIMIT " + limit;
        // Example: keyword "heart" gives "%heart%", which is bound once for each of the six
        // placeholders.
        String pattern = "%" + keyword + "%";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern, pattern, pattern, pattern, pattern});
        // When there are no rows the cursor already reports isAfterLast, so the loop is skipped
        // and an empty list comes back, not the null that the paged readers below return.
        cursor.moveToFirst();

        // looping through all rows and adding to list
        while (!cursor.isAfterLast()) {
            map = new HashMap<>();
            // d_pk is read as text, so callers get the key as a String that fits the String
            // position argument of the paging methods.
            map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
            map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
            map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
            map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
            map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
            map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
            map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
            map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
            map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
            map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
            map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
            map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
            map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
            map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
            map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
            map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
            map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));

            // These two keys are not table columns. Each map starts with audio state
            // variables.play and player position 0, and every full-row entry reader and
            // getDownloads adds the same pair.
            map.put(variables.list_audio_state, variables.play);
            map.put(variables.list_player_position, 0);

            array.add(map);
            cursor.moveToNext();
        }
        cursor.close();
        return array;
    }
    // favorites construct
    public int countFavorites() {
        // Counts active favorites by fetching the matching rows and taking the cursor's row count;
        // the column values are never read.
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_fav + " = 'true' AND " + variables.d_status + " = 'active' ORDER BY " + variables.d_pk + " ASC ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * Returns active favorites whose d_pk is greater than position, lowest first and with no page
     * size, or null when none remain. Example: position "0" returns every favorite, while passing
     * the d_pk of the last item shown, say "42", returns only rows with larger keys.
     * Integer.valueOf throws NumberFormatException for a non-numeric position, and only the parsed
     * number reaches the SQL text.
     */
    public ArrayList<HashMap<String, Object>> getFavorites(String position) {
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_fav + " = 'true' AND " + variables.d_status + " = 'active' AND " + variables.d_pk + " > " + pos + " ORDER BY " + variables.d_pk + " ASC ";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty result returns null, not an empty list, so callers have to check for null
        // before iterating.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
                map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
                map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
                map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
                map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
                map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
                map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
                map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
                map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
                map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
                map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
                map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
                map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
                map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
                map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
                map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
                map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));

                map.put(variables.list_audio_state, variables.play);
                map.put(variables.list_player_position, 0);

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    // downloads construct
    public int countDownloads() {
        // Counts every download record through the cursor's row count.
        String selectQuery = "SELECT * FROM " + variables.downloads + " ORDER BY " + variables.dw_pk + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * Pages download records whose dw_pk is greater than position, lowest first and with no size
     * limit. Each map carries the same UI audio-state and player-position keys the entry readers
     * add. Returns null when nothing comes after position, and throws NumberFormatException for a
     * non-numeric position.
     */
    public ArrayList<HashMap<String, Object>> getDownloads(String position) {
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.downloads + " WHERE " + variables.dw_pk + " > " + pos + " ORDER BY " + variables.dw_pk + " ASC ";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.dw_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.dw_pk))));
                map.put(variables.dw_url, cursor.getString( cursor.getColumnIndex(variables.dw_url)));
                map.put(variables.dw_name, cursor.getString( cursor.getColumnIndex(variables.dw_name)));
                map.put(variables.list_audio_state, variables.play);
                map.put(variables.list_player_position, 0);

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    //Category Construct
    public int countDictionaryByCategory(String categoryID){
        // Counts active entries in the category; categoryHasDictionary is built on this count.
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_status + " = 'active'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * Counts entries in the category, of any status, that have at least one active question, with
     * one dictionaryHasQuestion query per entry. Example: a category with entries A, B and C where
     * only A and C have active questions returns 2.
     */
    public int countDictionaryWithQuizByCategory(String categoryID){
        Integer count = 0;
        // Only d_id is selected because the per-row question check needs nothing else.
        String selectQuery = "SELECT " + variables.d_id + " FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (dictionaryHasQuestion(cursor.getString( cursor.getColumnIndex(variables.d_id)))) {
                    count += 1;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return count;
    }
    /**
     * Reports whether any entry in the category, active or not, has a d_state equal to
     * variables.stateAttempted, ignoring case, and stops at the first match. A category with no
     * entries, or whose states are all null, gives false.
     */
    public boolean isCategoryAttempted(String categoryID){
        String selectQuery = "SELECT " + variables.d_state + " FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String state = cursor.getString( cursor.getColumnIndex(variables.d_state));
                if(state != null && state.toLowerCase().contentEquals(variables.stateAttempted.toLowerCase())){
                    // The cursor is closed here as well because this return skips the close at the
                    // end.
                    cursor.close();
                    return true;
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        return false;
    }
    /**
     * Counts active entries in the category whose d_type equals type exactly. SQLite's = compares
     * text case-sensitively by default, so "Phrase" and "phrase" are counted apart.
     */
    public int countDictionaryByCategoryByType(String catid, String type){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_type + " = ? AND " + variables.d_status + " = 'active'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(catid), String.valueOf(type)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * True only when id is the last element of its category's active id list ordered by d_pk,
     * compared ignoring case. The entry is first looked up among active rows to learn its
     * category, so an unknown or inactive id returns false. Example: with active ids [A, B, C], id
     * "c" gives true and "B" gives false.
     */
    public boolean isLastInCategory(String id) {
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? AND " + variables.d_status + " = 'active' ORDER BY " + variables.d_pk + " ASC ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            // The category comes from the entry's own row, so callers need not pass it.
            ArrayList<HashMap<String, Object>> categoryIDsArray = getCategoryDictionaryIDs(cursor.getString( cursor.getColumnIndex(variables.d_category)));
            for (int i = 0; i < categoryIDsArray.size(); i++){
                HashMap<String, Object> dic = categoryIDsArray.get(i);
                String dictionaryID = (String) dic.get(variables.d_id);

                // The index test holds only on the final pass, so only the last id is ever
                // compared.
                if (i == (categoryIDsArray.size() - 1) && dictionaryID.toLowerCase().contentEquals(id.toLowerCase())) {
                    cursor.close();
                    return true;
                }
            }
        }
        cursor.close();
        return false;
    }
    /**
     * Returns the first entry id in the category, by d_pk and regardless of status, that has an
     * active question. Returns null when none of the first 200 rows has one. position is fixed at
     * 0, so the d_pk filter keeps every row with a positive key.
     */
    public String getFirstCategoryDictionaryIDWithQuiz(String categoryID) {
        Integer position = 0;
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_pk + " > " + position + " ORDER BY " + variables.d_pk + " ASC LIMIT 200";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String dicID = cursor.getString( cursor.getColumnIndex(variables.d_id));

                if (dictionaryHasQuestion(dicID)) {

                    cursor.close();
                    return dicID;
                }

                cursor.moveToNext();
            }
            cursor.close();
            return null;
        }
        cursor.close();
        return null;
    }
    /**
     * True when functions.isNull rejects neither id nor the found first id and the two are equal,
     * case included; isLastInCategory, by contrast, ignores case. Any exception on the way yields
     * false. Example: in [A, B, C] where only B has a question, B is first and A is not.
     */
    public boolean isFirstInCategory(String id, String categoryID) {
        try {
            if (!functions.isNull(id)) {

                String firstId = getFirstCategoryDictionaryIDWithQuiz(categoryID);

                if(!functions.isNull(firstId) && id.contentEquals(firstId)) {
                    return true;
                }
            }
        }catch(Exception exception){
            return false;
        }
        return false;
    }
    /**
     * Returns the index of dic_id in its category's active id list, compared ignoring case. An
     * unknown or inactive id also returns 0, the same value as the first position. Example: with
     * active ids [A, B, C], "b" gives 1.
     */
    public int getLessonPositionInArray(String dic_id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? AND " + variables.d_status + " = 'active' ORDER BY " + variables.d_pk + " ASC ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dic_id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            ArrayList<HashMap<String, Object>> categoryIDsArray = getCategoryDictionaryIDs(cursor.getString( cursor.getColumnIndex(variables.d_category)));
            for (int i = 0; i < categoryIDsArray.size(); i++){
                HashMap<String, Object> dic = categoryIDsArray.get(i);
                String id = (String) dic.get(variables.d_id);
                if(id.toLowerCase().contentEquals(dic_id.toLowerCase())){
                    cursor.close();
                    return i;
                }
            }
        }
        cursor.close();
        return 0;
    }
    /**
     * Returns the id after id in its category's active order, or null when id is last, inactive or
     * unknown. Example: with [A, B, C], B gives C.
     */
    public String getNextInCategory(String id){
        if(!isLastInCategory(id)) {
            String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? AND " + variables.d_status + " = 'active' ORDER BY " + variables.d_pk + " ASC ";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // getLessonPositionInArray builds its list with the same query, so the index it
                // returns points into this list.
                ArrayList<HashMap<String, Object>> categoryIDsArray = getCategoryDictionaryIDs(cursor.getString( cursor.getColumnIndex(variables.d_category)));
                int id_position = getLessonPositionInArray(id);
                // index + 1 stays in range because isLastInCategory already ruled out the last
                // position, and the active-row query above found the entry, so its position is a
                // real index.
                HashMap<String, Object> dic = categoryIDsArray.get(id_position + 1);
                String next = (String) dic.get(variables.d_id);

                cursor.close();
                return next;

            }
            cursor.close();
        }
        return null;
    }
    /**
     * Returns the id before id in its category's active order. It returns null when id is the
     * category's first entry with a question (isFirstInCategory), when it sits at index 0, or when
     * it is inactive or unknown. Example: with active ids [A, B, C] where only B has a question, B
     * gives null and C gives B. categoryID feeds only the first-with-question test; the list comes
     * from the entry's stored category.
     */
    public String getPreviousInCategory(String id, String categoryID){
        if(!isFirstInCategory(id, categoryID)) {
            String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? AND " + variables.d_status + " = 'active' ORDER BY " + variables.d_pk + " ASC ";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ArrayList<HashMap<String, Object>> categoryIDsArray = getCategoryDictionaryIDs(cursor.getString( cursor.getColumnIndex(variables.d_category)));
                int id_position = getLessonPositionInArray(id);
                // The first active entry has nothing before it, whatever entry has the first quiz.
                if (id_position == 0) {
                    cursor.close();
                    return null;
                }
                HashMap<String, Object> dic = categoryIDsArray.get(id_position - 1);
                String previous = (String) dic.get(variables.d_id);

                cursor.close();
                return previous;

            }
            cursor.close();
        }
        return null;
    }
    /**
     * Returns the entry's d_state, such as "locked" for a freshly inserted entry, or null when no
     * row has the id.
     */
    public String getDictionaryState(String id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String state = cursor.getString( cursor.getColumnIndex(variables.d_state));

            cursor.close();
            return state;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns d_type for the id, or null when it is unknown. Rows of any status are found.
     */
    public String getDictionaryType(String id){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String type = cursor.getString( cursor.getColumnIndex(variables.d_type));

            cursor.close();
            return type;
        }
        cursor.close();
        return null;
    }
    /**
     * Lists active top-level categories, those with parent '0', ordered by c_position. Under
     * SQLite's affinity rules the type name UNSIGNED gets NUMERIC affinity, so the cast sorts
     * positions as numbers and "10" comes after "9". Returns null when there are none.
     */
    public ArrayList<HashMap<String, Object>> getCategories(String position){
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.categories_table + " WHERE " + variables.c_parent_id + " = '0' AND " + variables.c_status + " = 'active' ORDER BY CAST(" + variables.c_position + " AS UNSIGNED) ASC";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.c_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.c_pk))));
                map.put(variables.c_id, cursor.getString( cursor.getColumnIndex(variables.c_id)));
                map.put(variables.c_parent_id, cursor.getString( cursor.getColumnIndex(variables.c_parent_id)));
                map.put(variables.c_name, cursor.getString( cursor.getColumnIndex(variables.c_name)));
                map.put(variables.c_position, cursor.getString( cursor.getColumnIndex(variables.c_position)));
                map.put(variables.c_icon, cursor.getString( cursor.getColumnIndex(variables.c_icon)));
                // An AdDB is built for each row. When it reports the category as ad-unlocked,
                // c_paid is reported as "false" whatever is stored, so a category stored as paid
                // "true" shows as free. The stored column itself is not changed.
                AdDB adDB = new AdDB(ctx);
                boolean is_unlocked = adDB.isCategoryAdUnlocked((cursor.getString( cursor.getColumnIndex(variables.c_id))));
                map.put(variables.c_paid, (is_unlocked) ? "false" : cursor.getString( cursor.getColumnIndex(variables.c_paid)));
                map.put(variables.c_status, cursor.getString( cursor.getColumnIndex(variables.c_status)));

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    /**
     * Lists active categories at any depth that have no child rows, in c_position order, with the
     * same ad-unlock override on c_paid as getCategories. It returns null when there are no active
     * categories, and an empty list when every active category has children. hasChildren ignores
     * status, so a category whose children are all inactive is still left out.
     */
    public ArrayList<HashMap<String, Object>> getBarenCategories(String position){
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.categories_table + " WHERE " + variables.c_status + " = 'active' ORDER BY CAST(" + variables.c_position + " AS UNSIGNED) ASC";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {

                map = new HashMap<>();
                String category_id = cursor.getString( cursor.getColumnIndex(variables.c_id));
                // This runs one more query for each category row.
                boolean has_children = hasChildren(category_id);

                if (!has_children) {

                    map.put(variables.c_pk, String.valueOf(cursor.getString(cursor.getColumnIndex(variables.c_pk))));
                    map.put(variables.c_id, category_id);
                    map.put(variables.c_parent_id, cursor.getString(cursor.getColumnIndex(variables.c_parent_id)));
                    map.put(variables.c_name, cursor.getString(cursor.getColumnIndex(variables.c_name)));
                    map.put(variables.c_icon, cursor.getString(cursor.getColumnIndex(variables.c_icon)));
                    AdDB adDB = new AdDB(ctx);
                    boolean is_unlocked = adDB.isCategoryAdUnlocked((cursor.getString( cursor.getColumnIndex(variables.c_id))));
                    map.put(variables.c_paid, (is_unlocked) ? "false" : cursor.getString(cursor.getColumnIndex(variables.c_paid)));
                    map.put(variables.c_position, cursor.getString(cursor.getColumnIndex(variables.c_position)));
                    map.put(variables.c_status, cursor.getString(cursor.getColumnIndex(variables.c_status)));

                    array.add(map);
                }
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    /**
     * Reads one entry by id into a map holding every column plus the two UI keys. An unknown id
     * returns an empty map, not null, so a missing entry shows up as absent keys.
     */
    public HashMap<String, Object> getLesson(String id){

        HashMap<String, Object> map = new HashMap<>();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
            map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
            map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
            map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
            map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
            map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
            map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
            map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
            map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
            map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
            map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
            map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
            map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
            map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
            map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
            map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
            map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));

            map.put(variables.list_audio_state, variables.play);
            map.put(variables.list_player_position, 0);

        }
        cursor.close();
        return map;
    }
    /**
     * Pages active entries of the category ten at a time, ordered by d_pk. Example: position "0"
     * returns the first ten, and passing the tenth row's d_pk as the next position returns the
     * following ten. Returns null once no rows remain past position.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionary(String categoryID, String position){

        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_status + "  = 'active' AND " + variables.d_pk + " > " + pos
                + " ORDER BY " + variables.d_pk + " ASC LIMIT 10";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
                map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
                map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
                map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
                map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
                map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
                map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
                map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
                map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
                map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
                map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
                map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
                map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
                map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
                map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
                map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
                map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));

                map.put(variables.list_audio_state, variables.play);
                map.put(variables.list_player_position, 0);

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns the id and audio value of every active entry in the category, in d_pk order, or null
     * when there are none.
     */
    public ArrayList<HashMap<String, String>> getCategoryDictionaryAudioArray(String categoryID){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_status + "  = 'active' ORDER BY " + variables.d_pk;

        HashMap<String, String> map;
        ArrayList<HashMap<String, String>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
                map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns entries of the category, of any status, that have an active question. LIMIT 200
     * applies before the question filter, so a result holds at most 200 rows and can hold fewer
     * even when more entries with questions follow. Rows past position that have no questions give
     * an empty list, while no rows past position gives null.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryWithQuizzes(String categoryID, String position){
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_pk + " > " + pos
                + " ORDER BY " + variables.d_pk + " ASC LIMIT 200";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                String dic_id = cursor.getString( cursor.getColumnIndex(variables.d_id));
                // One quiz-table query runs for each candidate row.
                if (dictionaryHasQuestion(dic_id)) {

                    map = new HashMap<>();
                    map.put(variables.d_pk, String.valueOf(cursor.getString(cursor.getColumnIndex(variables.d_pk))));
                    map.put(variables.d_no, cursor.getString(cursor.getColumnIndex(variables.d_no)));
                    map.put(variables.d_id, dic_id);
                    map.put(variables.d_type, cursor.getString(cursor.getColumnIndex(variables.d_type)));
                    map.put(variables.d_category, cursor.getString(cursor.getColumnIndex(variables.d_category)));
                    map.put(variables.d_english, cursor.getString(cursor.getColumnIndex(variables.d_english)));
                    map.put(variables.d_chinese, cursor.getString(cursor.getColumnIndex(variables.d_chinese)));
                    map.put(variables.d_pinyin, cursor.getString(cursor.getColumnIndex(variables.d_pinyin)));
                    map.put(variables.d_ephrase, cursor.getString(cursor.getColumnIndex(variables.d_ephrase)));
                    map.put(variables.d_cphrase, cursor.getString(cursor.getColumnIndex(variables.d_cphrase)));
                    map.put(variables.d_pphrase, cursor.getString(cursor.getColumnIndex(variables.d_pphrase)));
                    map.put(variables.d_audio, cursor.getString(cursor.getColumnIndex(variables.d_audio)));
                    map.put(variables.d_position, cursor.getString(cursor.getColumnIndex(variables.d_position)));
                    map.put(variables.d_state, cursor.getString(cursor.getColumnIndex(variables.d_state)));
                    map.put(variables.d_fav, cursor.getString(cursor.getColumnIndex(variables.d_fav)));
                    map.put(variables.d_daily_was, cursor.getString(cursor.getColumnIndex(variables.d_daily_was)));
                    map.put(variables.d_status, cursor.getString(cursor.getColumnIndex(variables.d_status)));

                    map.put(variables.list_audio_state, variables.play);
                    map.put(variables.list_player_position, 0);

                    array.add(map);
                }
                cursor.moveToNext();
            }

            cursor.close();
            return array;
        }

        cursor.close();
        return null;
    }
    /**
     * Pages active entries of one type within the category, ten at a time by d_pk, with the same
     * exact-text match on d_type as countDictionaryByCategoryByType. Returns null when none remain
     * past position.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryByType(String categoryID, String type, String position){
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_type  + " = ? AND " + variables.d_status + "  = 'active' AND " + variables.d_pk + " > " + pos
                + " ORDER BY " + variables.d_pk + " ASC LIMIT 10";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID), String.valueOf(type)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
                map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
                map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
                map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
                map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
                map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
                map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
                map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
                map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
                map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
                map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
                map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
                map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
                map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
                map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
                map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
                map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));

                map.put(variables.list_audio_state, variables.play);
                map.put(variables.list_player_position, 0);

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    /**
     * Returns every active entry of the category whose d_type is exactly type, in d_pk order and
     * without paging; null when none match.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryByTypeNoLimit(String categoryID, String type){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_type  + " = ? AND " + variables.d_status + "  = 'active' ORDER BY " + variables.d_pk;

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID), String.valueOf(type)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
                map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
                map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
                map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
                map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
                map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
                map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
                map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
                map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
                map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
                map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
                map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
                map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
                map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
                map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
                map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
                map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));

                map.put(variables.list_audio_state, variables.play);
                map.put(variables.list_player_position, 0);

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
    /**
     * Builds the ordered list of active entry ids that isLastInCategory, getLessonPositionInArray,
     * getNextInCategory and getPreviousInCategory index into, so its d_pk order decides what next
     * and previous mean. Unlike the other list readers, it returns an empty list, not null, when
     * the category has no active entries.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryIDs(String catID){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + variables.d_id + " FROM " + variables.dictionary_table + " WHERE " + variables.d_category + " = ? AND " + variables.d_status + "  = 'active' ORDER BY " + variables.d_pk + " ASC";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(catID)});

        // When there are no rows the cursor reports isAfterLast at once, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            map = new HashMap<>();
            map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
            array.add(map);
            cursor.moveToNext();
        }
        cursor.close();
        return array;
    }
    /**
     * Reads an active question for the entry into a map keyed by column name. An entry without an
     * active question returns an empty map. The query has no ORDER BY, so when several questions
     * are active SQLite decides which row is read.
     */
    public HashMap<String, Object> getQuestion(String dicID){
        HashMap<String, Object> map = new HashMap<>();
        String selectQuery = "SELECT * FROM " + variables.quiz_table + " WHERE " + variables.q_dic_id + " = ? AND " + variables.q_status + " = 'active' LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dicID)});
        cursor.moveToFirst();

        if (cursor.getCount() > 0){
            map.put(variables.q_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.q_pk))));
            map.put(variables.q_no, cursor.getString( cursor.getColumnIndex(variables.q_no)));
            map.put(variables.q_dic_id, cursor.getString( cursor.getColumnIndex(variables.q_dic_id)));
            map.put(variables.q_id, cursor.getString( cursor.getColumnIndex(variables.q_id)));
            map.put(variables.q_type, cursor.getString( cursor.getColumnIndex(variables.q_type)));
            map.put(variables.q_answer, cursor.getString( cursor.getColumnIndex(variables.q_answer)));
            map.put(variables.q_instruction, cursor.getString( cursor.getColumnIndex(variables.q_instruction)));
            map.put(variables.q_question, cursor.getString( cursor.getColumnIndex(variables.q_question)));
            map.put(variables.q_qoa, cursor.getString( cursor.getColumnIndex(variables.q_qoa)));
            map.put(variables.q_soa, cursor.getString( cursor.getColumnIndex(variables.q_soa)));
            map.put(variables.q_aoa, cursor.getString( cursor.getColumnIndex(variables.q_aoa)));
            map.put(variables.q_qob, cursor.getString( cursor.getColumnIndex(variables.q_qob)));
            map.put(variables.q_sob, cursor.getString( cursor.getColumnIndex(variables.q_sob)));
            map.put(variables.q_aob, cursor.getString( cursor.getColumnIndex(variables.q_aob)));
            map.put(variables.q_qoc, cursor.getString( cursor.getColumnIndex(variables.q_qoc)));
            map.put(variables.q_soc, cursor.getString( cursor.getColumnIndex(variables.q_soc)));
            map.put(variables.q_aoc, cursor.getString( cursor.getColumnIndex(variables.q_aoc)));
            map.put(variables.q_qod, cursor.getString( cursor.getColumnIndex(variables.q_qod)));
            map.put(variables.q_sod, cursor.getString( cursor.getColumnIndex(variables.q_sod)));
            map.put(variables.q_aod, cursor.getString( cursor.getColumnIndex(variables.q_aod)));
            map.put(variables.q_last_attempt, cursor.getString( cursor.getColumnIndex(variables.q_last_attempt)));
            map.put(variables.q_status, cursor.getString( cursor.getColumnIndex(variables.q_status)));

        }
        cursor.close();
        return map;
    }
    // get a category
    public HashMap<String, Object> getCategory(String id){
        // Reads one category by c_id into a map, applying the ad-unlock override to c_paid with
        // the id argument. An unknown id returns an empty map. c_position is not copied into this
        // map.
        HashMap<String, Object> map = new HashMap<>();
        String selectQuery = "SELECT * FROM " + variables.categories_table + " WHERE " + variables.c_id + " = ? LIMIT 1 ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            map.put(variables.c_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.c_pk))));
            map.put(variables.c_id, cursor.getString( cursor.getColumnIndex(variables.c_id)));
            map.put(variables.c_parent_id, cursor.getString( cursor.getColumnIndex(variables.c_parent_id)));
            map.put(variables.c_name, cursor.getString( cursor.getColumnIndex(variables.c_name)));
            map.put(variables.c_icon, cursor.getString( cursor.getColumnIndex(variables.c_icon)));
            AdDB adDB = new AdDB(ctx);
            boolean is_unlocked = adDB.isCategoryAdUnlocked((id));
            map.put(variables.c_paid, (is_unlocked) ? "false" : cursor.getString( cursor.getColumnIndex(variables.c_paid)));
            map.put(variables.c_status, cursor.getString( cursor.getColumnIndex(variables.c_status)));
        }

        cursor.close();
        return map;
    }
    /**
     * Lists active direct children of parent_ID in numeric c_position order, with the ad-unlock
     * override on c_paid; null when there are none.
     */
    public ArrayList<HashMap<String, Object>> getChildCategories(String parent_ID, String position){
        Integer pos = Integer.valueOf(position);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + variables.categories_table + " WHERE " + variables.c_parent_id + " = ? AND " + variables.c_status + " = 'active' ORDER BY CAST(" + variables.c_position + " AS UNSIGNED) ASC";

        HashMap<String, Object> map;
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        array.clear();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(parent_ID)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {
                map = new HashMap<>();
                map.put(variables.c_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.c_pk))));
                map.put(variables.c_id, cursor.getString( cursor.getColumnIndex(variables.c_id)));
                map.put(variables.c_parent_id, cursor.getString( cursor.getColumnIndex(variables.c_parent_id)));
                map.put(variables.c_name, cursor.getString( cursor.getColumnIndex(variables.c_name)));
                map.put(variables.c_icon, cursor.getString( cursor.getColumnIndex(variables.c_icon)));
                AdDB adDB = new AdDB(ctx);
                boolean is_unlocked = adDB.isCategoryAdUnlocked((cursor.getString( cursor.getColumnIndex(variables.c_id))));
                map.put(variables.c_paid, (is_unlocked) ? "false" : cursor.getString( cursor.getColumnIndex(variables.c_paid)));
                map.put(variables.c_position, cursor.getString( cursor.getColumnIndex(variables.c_position)));
                map.put(variables.c_status, cursor.getString( cursor.getColumnIndex(variables.c_status)));

                array.add(map);
                cursor.moveToNext();
            }
            cursor.close();
            return array;
        }
        cursor.close();
        return null;
    }
//Counts and checks
    public int countDictionary(){
        // Counts active entries across the whole dictionary table.
        String countQuery = "SELECT  * FROM " + variables.dictionary_table + " WHERE " + variables.d_status + " = 'active'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }
    /**
     * Counts active categories at every level of the tree.
     */
    public int countCategories(){
        String countQuery = "SELECT  * FROM " + variables.categories_table + " WHERE " + variables.c_status + " = 'active'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }
    /**
     * True when the category has at least one active entry.
     */
    public boolean categoryHasDictionary(String categoryID) {
        return countDictionaryByCategory(categoryID) > 0;
    }
    /**
     * True when at least one active question points at the entry. LIMIT 1 caps the cursor at one
     * row, so the count is 0 or 1.
     */
    public boolean dictionaryHasQuestion(String dictionaryID){
        String selectQuery = "SELECT  * FROM " + variables.quiz_table + " WHERE " + variables.q_dic_id + " = ? AND " + variables.q_status + " = 'active' LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dictionaryID)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
    /**
     * Checks for any question with this q_id, active or not; addQuestion uses it to choose between
     * insert and update.
     */
    public boolean isQuestionExisting(String id){
        String selectQuery = "SELECT  * FROM " + variables.quiz_table + " WHERE " + variables.q_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
    /**
     * Checks whether the URL has a download record; the URL text must match exactly.
     */
    public boolean isDownloaded(String url){
        String selectQuery = "SELECT  * FROM " + variables.downloads + " WHERE " + variables.dw_url + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
        int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }
    /**
     * Checks for any entry with this d_id regardless of status; addDictionary uses it to choose
     * between insert and update.
     */
    public boolean isDictionaryExisting(String id){
        String selectQuery = "SELECT  * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }
    /**
     * Checks for any category with this c_id regardless of status; addCategory uses it to choose
     * between insert and update.
     */
    public boolean isCategoryExisting(String id){
        String selectQuery = "SELECT  * FROM " + variables.categories_table + " WHERE " + variables.c_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
    /**
     * True when any category, of any status, names categoryID as its parent.
     */
    public boolean hasChildren(String categoryID){
        String selectQuery = "SELECT  * FROM " + variables.categories_table + " WHERE " + variables.c_parent_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(categoryID)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
    /**
     * True when the category exists with a parent other than '0'. A NULL parent makes the != test
     * unknown in SQL, so such a row does not count as a child.
     */
    public boolean isChild(String id){
        String selectQuery = "SELECT  * FROM " + variables.categories_table + " WHERE " + variables.c_parent_id + " != '0' AND " + variables.c_id + " = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
//Reset
    public void resetDictionary(){
        // Deletes every dictionary row, and with them all favorites, lock states and daily dates.
        // The quiz, category and download tables are left as they are.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(variables.dictionary_table, null,null);
    }
    /**
     * Deletes every category row; dictionary entries keep their d_category values.
     */
    public void resetCategories(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(variables.categories_table, null,null);
    }
//Word of the day
    public HashMap<String, Object> getDictionaryById(String id){

        // Gives the same result as getLesson: every column plus the two UI keys, or an empty map
        // for an unknown id.
        HashMap<String, Object> map = new HashMap<>();
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_id + " = ? LIMIT 1 ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        cursor.moveToFirst();

        if (cursor.getCount() >0)
        {
            map.put(variables.d_pk, String.valueOf(cursor.getString( cursor.getColumnIndex(variables.d_pk))));
            map.put(variables.d_no, cursor.getString( cursor.getColumnIndex(variables.d_no)));
            map.put(variables.d_id, cursor.getString( cursor.getColumnIndex(variables.d_id)));
            map.put(variables.d_type, cursor.getString( cursor.getColumnIndex(variables.d_type)));
            map.put(variables.d_category, cursor.getString( cursor.getColumnIndex(variables.d_category)));
            map.put(variables.d_english, cursor.getString( cursor.getColumnIndex(variables.d_english)));
            map.put(variables.d_chinese, cursor.getString( cursor.getColumnIndex(variables.d_chinese)));
            map.put(variables.d_pinyin, cursor.getString( cursor.getColumnIndex(variables.d_pinyin)));
            map.put(variables.d_ephrase, cursor.getString( cursor.getColumnIndex(variables.d_ephrase)));
            map.put(variables.d_cphrase, cursor.getString( cursor.getColumnIndex(variables.d_cphrase)));
            map.put(variables.d_pphrase, cursor.getString( cursor.getColumnIndex(variables.d_pphrase)));
            map.put(variables.d_audio, cursor.getString( cursor.getColumnIndex(variables.d_audio)));
            map.put(variables.d_position, cursor.getString( cursor.getColumnIndex(variables.d_position)));
            map.put(variables.d_state, cursor.getString( cursor.getColumnIndex(variables.d_state)));
            map.put(variables.d_fav, cursor.getString( cursor.getColumnIndex(variables.d_fav)));
            map.put(variables.d_daily_was, cursor.getString( cursor.getColumnIndex(variables.d_daily_was)));
            map.put(variables.d_status, cursor.getString( cursor.getColumnIndex(variables.d_status)));
            map.put(variables.list_audio_state, variables.play);
            map.put(variables.list_player_position, 0);

        }

        cursor.close();
        return map;
    }
    /**
     * Returns the d_no of the highest-numbered entry of any status. When the table is empty it
     * returns "0", so the result is still a numeric string.
     */
    public String getLastestWordNo(){
        // d_no is TEXT, so it is ordered as a number: "10" comes after "9".
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " ORDER BY CAST(" + variables.d_no + " AS INTEGER) DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (cursor.getCount() >0)
        {
            String lessonNumber = cursor.getString( cursor.getColumnIndex(variables.d_no));

            cursor.close();
            return lessonNumber;
        }
        cursor.close();
        return "0";
    }
    /**
     * Picks the word of the day in three steps. First it looks for an entry already stamped with
     * today's date. If none exists, it takes the never-stamped entry with the highest d_no through
     * getNewDailyWordId, and failing that a random entry through getRandomWordId; both of those
     * stamp their pick with today's date. Example: the first call of a day stamps entry X, and
     * later calls that day find X in the first step. Entries of any status can be picked.
     */
    public String getSetDailyWordId(){
        // If more than one entry carries today's stamp, the one whose d_no sorts highest as text
        // is returned.
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE " + variables.d_daily_was + " = '" + MedicalFunctions.today() + "' ORDER BY " + variables.d_no + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String id = cursor.getString( cursor.getColumnIndex(variables.d_id));
                cursor.close();
                return id;

        }
        cursor.close();
        //Pick from ones that have never been set
        return getNewDailyWordId();
    }
    /**
     * Picks the never-stamped entry with the highest d_no and stamps it with today's date, so
     * getSetDailyWordId finds it for the rest of the day. length(d_daily_was) < 1 matches the
     * empty string addDictionary writes; a NULL date gives a NULL length and is not matched.
     */
    public String getNewDailyWordId(){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " WHERE length(" + variables.d_daily_was + ") < 1 ORDER BY " + variables.d_no + " DESC LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String id = cursor.getString( cursor.getColumnIndex(variables.d_id));
            // Stamping takes the entry out of the never-stamped pool, so on a later day the next
            // one down is chosen.
            dictionaryDailyToday(id);

                cursor.close();
                return id;

        }
        cursor.close();
        //Fall back to a random word
        return getRandomWordId();
    }
    /**
     * Reached when getNewDailyWordId finds no entry with an empty date. It picks any entry at
     * random, including one shown on an earlier day, stamps it with today's date and returns its
     * id. Returns null only when the table is empty.
     */
    public String getRandomWordId(){
        String selectQuery = "SELECT * FROM " + variables.dictionary_table + " ORDER BY RANDOM() LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() >0)
        {
            String id = cursor.getString( cursor.getColumnIndex(variables.d_id));
            // The new stamp replaces the entry's earlier date, so from now on the entry counts as
            // today's word.
            dictionaryDailyToday(id);

            cursor.close();
            return id;

        }
        cursor.close();
        return null;
    }
}
