/*
 * Launches the app through AppHost and checks what a first start leaves behind. MainActivity must
 * be on top with its toolbar, drawer and search, the Categories fragment must fill the content
 * area, and appSession must be stored as 2. The second test fills the database by launching, then
 * upgrades it.
 */
package com.tech.buzen.medicalchineseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensMainActivityWithCategories() throws Exception {
        AppHost host = AppHost.launch();

        Activity main = host.top();
        assertTrue(main instanceof MainActivity);
        assertNotNull(main.findViewById(R.id.toolbar));
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.findViewById(R.id.search));
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content) instanceof Categories);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main)
                .getInt(new MedicalVariables().appSession, 0));
    }

    /** An update that raises the database version finds the tables there: they are rebuilt. */
    @Test
    public void anUpdateOpensTheDatabaseItFinds() throws Exception {
        AppHost host = AppHost.launch();
        MedicalDB db = new MedicalDB(host.top());
        assertTrue(db.countCategories() > 0);

        // onUpgrade is called directly on the open writable database; a count of 0 afterwards
        // shows the rebuilt tables keep none of the earlier categories.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.countCategories());
    }
}
