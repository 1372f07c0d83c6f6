/*
 * Drives the running app through AppHost and checks the settings screen and the dialogs around it.
 * Each switch writes its preference at once, and the learn list, the pinyin rows and the answer
 * sounds then follow it. The settings buttons and the recommended cards must start the expected
 * intents. Back presses lead to exit, survey and rating dialogs, which differ between odd and even
 * sessions. The helpers at the end, answer, message and started, work on the newest dialog or pop
 * the next started intent, so each check has to come right after the step that produced it.
 */
package com.tech.buzen.medicalchineseapp;

import static com.tech.buzen.medicalchineseapp.FavouritesSearchTest.assertShared;
import static com.tech.buzen.medicalchineseapp.FavouritesSearchTest.content;
import static com.tech.buzen.medicalchineseapp.FavouritesSearchTest.drawer;
import static com.tech.buzen.medicalchineseapp.FavouritesSearchTest.openHospital;
import static com.tech.buzen.medicalchineseapp.FavouritesSearchTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode is on here because the first test takes a screenshot of the settings
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * One shared MedicalVariables instance supplies the preference key names the tests read and
     * write, such as the switch keys and appSession.
     */
    static final MedicalVariables bv = new MedicalVariables();
    static final String STORE = "play.google.com/store/apps/details?id=";

    @Test
    public void switchesSaveAtOnceAndTheScreensFollow() throws Exception {
        AppHost host = AppHost.launch();
        openHospital(host);
        drawer(host, R.id.learn);
        // Before any switch is turned off, the learn list has one header view; the second half of
        // the test expects none once auto-update is off.
        assertEquals(1, ((ListView) content(host).findViewById(R.id.lv)).getHeaderViewsCount());

        // The settings item is taken from the toolbar menu held in MainActivity's static field and
        // passed straight to onOptionsItemSelected.
        MainActivity main = (MainActivity) host.top();
        main.onOptionsItemSelected(MainActivity.toolbar.getMenu().findItem(R.id.settings));
        // The idle lets SettingsActivity start before host.top() reads it.
        host.idle(300);
        Activity settings = host.top();
        assertTrue(settings instanceof SettingsActivity);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(settings);
        // keys and ids are parallel arrays: the switch at ids[i] stores its state under keys[i],
        // so both must keep the same order and length.
        String[] keys = {bv.setting_autoupdate, bv.setting_pinyin, bv.setting_sounds, bv.setting_notifications, bv.setting_dailyword};
        int[] ids = {R.id.autoupdate, R.id.pinyin, R.id.sound, R.id.notifcations, R.id.dailyword};
        for (int i = 0; i < ids.length; i++) {
            Switch toggle = settings.findViewById(ids[i]);
            // Each switch starts on. Reading back with a default of true means the check passes
            // only if the click really stored false, not if it merely left the key absent.
            assertTrue(toggle.isChecked());
            toggle.performClick();
            assertFalse(keys[i], pref.getBoolean(keys[i], true));
        }
        host.idle(500);
        host.screenshot("settings");
        // Going back returns to MainActivity, so the next drawer call works there.
        settings.onBackPressed();
        host.idle(300);

        // A day later: the daily auto-update would fetch the categories again.
        pref.edit().putString(bv.setting_lastupdate, "2000-01-01").commit();
        // With auto-update off, opening learn after the old date must neither add the header nor
        // change the stored last-update date; the two asserts below check both.
        drawer(host, R.id.learn);
        host.idle(1000);
        assertEquals(0, ((ListView) content(host).findViewById(R.id.lv)).getHeaderViewsCount());
        assertEquals("2000-01-01", MainActivity.getLastUpdate());
        View tab = openHospital(host);
        // The pinyin switch is off, so the pinyin view of the row is GONE.
        assertEquals(View.GONE, row(tab, "doctor").findViewById(R.id.pinyin).getVisibility());
        tab.findViewById(R.id.quiz).performClick();
        host.idle(2000);
        content(host).findViewById(R.id.attempt).performClick();
        host.idle(1000);
        View question = content(host);
        // Registers a 500 ms duration with no preparation delay for the three android.resource
        // URIs built from these numbers, so ShadowMediaPlayer has media info ready if the app sets
        // one of them as a data source.
        for (int raw = 2131689472; raw <= 2131689474; raw++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.top(), Uri.parse("android.resource://"
                    + host.top().getPackageName() + "/" + raw)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        ((RecyclerView) question.findViewById(R.id.questionsList)).getChildAt(0).findViewById(R.id.answerContainer).performClick();
        question.findViewById(R.id.mark).performClick();
        assertNull(shadowOf(MainActivity.mPlayer).getDataSource());
    }

    @Test
    public void refreshSocialFeedbackRateAndShareFromTheDrawersSettings() throws Exception {
        AppHost host = AppHost.launch();
        // Here settings is reached from the drawer, not from the toolbar menu.
        drawer(host, R.id.settings);
        Activity settings = host.top();
        assertTrue(settings instanceof SettingsActivity);

        MedicalDB db = new MedicalDB(settings);
        // The categories are emptied first, so the five counted after the refresh can only come
        // from the refresh itself.
        db.resetCategories();
        settings.findViewById(R.id.refreshContent).performClick();
        // The loading dialog must show at once and be gone after two seconds of idling.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        host.idle(2000);
        assertFalse(loading.isShowing());
        assertEquals(5, db.countCategories());

        settings.findViewById(R.id.facebook).performClick();
        // Cancel in the join dialog closes it and starts no activity, so started() gives null.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(started());
        settings.findViewById(R.id.facebook).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.join).performClick();
        assertEquals("https://m.facebook.com/example-app-page/", started().getDataString());
        settings.findViewById(R.id.instagram).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.join).performClick();
        assertEquals("https://instagram.com/example_app_page", started().getDataString());

        settings.findViewById(R.id.feedback).performClick();
        // The feedback button starts an intent that wraps the mail under EXTRA_INTENT, as a
        // chooser does; the mail must be a send to exactly one address.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        settings.findViewById(R.id.rateus).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(), started().getDataString());

        settings.findViewById(R.id.shareapp).performClick();
        assertShared("Newest Medical Chinese App.");
    }

    @Test
    public void recommendedCardsOpenTheirStorePages() throws Exception {
        AppHost host = AppHost.launch();
        drawer(host, R.id.recommended);
        View page = content(host);
        page.findViewById(R.id.business_chinese).performClick();
        assertEquals("http://" + STORE + "com.tech.buzen.businesschinese", started().getDataString());
        page.findViewById(R.id.legal_chinese).performClick();
        assertEquals("http://" + STORE + "com.tech.buzen.legalchinese", started().getDataString());
    }

    @Test
    public void backWithNothingStackedAsksToExitAndAnEvenSessionJustCloses() throws Exception {
        AppHost host = AppHost.launch();
        Activity main = host.top();
        // A plain launch gives an even session (StartTest sees appSession 2), so back offers only
        // the exit question.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you would like to exit Medical Chinese?", message(exit));
        // Answering no leaves the activity running.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // This accepts any AlertDialog as the newest one, so it shows only that no dialog of
        // another type opened after exit.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void oddSessionSurveyAsksForFeedbackAndExitAsksForARating() throws Exception {
        // On an odd session the survey opens by itself; saying no to enjoying it leads to the
        // feedback question, and yes there sends mail and clears the survey flag.
        AppHost host = launchOddSession();
        assertEquals("Enjoying Medical Chinese app?", message(ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Would you mind giving us some feedback?", message(ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SEND, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(MainActivity.getSurvey());

        Activity main = host.top();
        // Confirming exit here brings up the rating dialog. Later keeps the rating state on and
        // still lets the activity finish.
        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.later).performClick();
        assertTrue(MainActivity.getRatingState());
        assertTrue(main.isFinishing());
        // Rate opens the market page for the package and clears the rating state.
        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), started().getDataString());
        assertFalse(MainActivity.getRatingState());
        // With the rating state cleared, confirming exit opens nothing new: the newest dialog is
        // still the exit dialog captured before the click.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(exit, ShadowDialog.getLatestDialog());
    }

    @Test
    public void oddSessionRateDialogAtTheEndOfAScrolledList() throws Exception {
        AppHost host = launchOddSession();
        // Yes to the survey leads to the rating question, and no there clears the survey but keeps
        // the rating state on.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("How about rating us on the play store, then?", message(ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MainActivity.getSurvey());
        assertTrue(MainActivity.getRatingState());

        View tab = openHospital(host);
        // before is recorded so the assert can prove that scrolling opened a new dialog rather
        // than finding an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        ListView lv = tab.findViewById(R.id.lv);
        // Selecting the last row and idling brings the list to its end, where the pending rating
        // shows the rate dialog.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        host.idle(300);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate != before && rate.isShowing());
        // No dismisses the dialog and clears the rating state, so it won't be offered again.
        rate.findViewById(R.id.no).performClick();
        assertFalse(rate.isShowing());
        assertFalse(MainActivity.getRatingState());
    }

    /** Starts the app as on its third start, an odd session. */
    static AppHost launchOddSession() throws Exception {
        // commit writes appSession synchronously, so the value is stored before AppHost starts the
        // app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(bv.appSession, 2).commit();
        return AppHost.launch();
    }

    /**
     * Clicks the given button of the newest AlertDialog, then runs the main looper's queued work,
     * so the next dialog or intent exists before the caller checks it.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the standard message view. A dialog without one makes this fail with a
     * NullPointerException.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Pops the next intent the app started from Robolectric's queue, or gives null when none is
     * left. Each call sees a new intent, so an unread earlier one would shift every later check.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
