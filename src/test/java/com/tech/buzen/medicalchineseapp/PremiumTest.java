/*
 * Tests of the subscription gates, the licence list and its billing dialog, interstitial and
 * native ads, and categories unlocked by ads. Each test seeds the default preferences, a
 * MainActivity static or AdDB before AppHost.launch, because start-up reads them. The helpers find
 * a category row by its title, read the resource id of its paid badge, reach the tab pages through
 * the child fragment manager, and open Settings to read its private interstitial by reflection.
 */
package com.tech.buzen.medicalchineseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumTest {
    /**
     * Used only for preference keys, map keys and the date format string shared with AdDB
     * timestamps.
     */
    private final MedicalVariables bv = new MedicalVariables();

    @Test
    public void subscriptionsOffersTheFourLicencesAndReportsBillingUnavailable() throws Exception {
        AppHost host = AppHost.launch();
        MainActivity main = (MainActivity) host.top();

        // Surgery is a paid category, so without a subscription its row starts Subscriptions.
        row(main, "Surgery").performClick();
        host.idle(300);
        assertTrue(host.top() instanceof Subscriptions);
        ListView lv = host.top().findViewById(R.id.lv);
        // Four licence rows; the lifetime one is at index 3.
        assertEquals(4, lv.getCount());
        assertEquals("Lifetime licence (one payment)", lv.getItemAtPosition(3));
        host.screenshot("subscriptions");

        // Picking a licence where billing cannot connect shows a dialog that says so, and the
        // subscription state stays false.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        host.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("not available"));
        // The static screenshot overload is used because the dialog has its own window, outside
        // the activity's view tree.
        AppHost.screenshot(dialog.getWindow().getDecorView(), "subscriptions_unavailable");
        assertFalse(MainActivity.getSubScriptionState());

        // The dialog is dismissed first so that back reaches the activity.
        dialog.dismiss();
        host.top().onBackPressed();
        host.idle(300);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void withoutSubscriptionPaidCategoryAndDrawerQuizAndDictionaryOpenSubscriptions() throws Exception {
        AppHost host = AppHost.launch();
        MainActivity main = (MainActivity) host.top();

        assertEquals(R.drawable.ic_is_paid, badgeOf(main, "Surgery"));
        // Both gated drawer items are checked; back after each one must return to MainActivity.
        for (int item : new int[]{R.id.quiz, R.id.dictionary}) {
            drawer(host, main, item);
            assertTrue(host.top() instanceof Subscriptions);
            host.top().onBackPressed();
            host.idle(300);
            assertTrue(host.top() instanceof MainActivity);
        }
    }

    @Test
    public void subscribedGatesOpenCategoryQuizTrackAndSearchAndNoAdIsRequested() throws Exception {
        // Committed before launch, because start-up reads the stored subscription.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(bv.setting_is_subscribed, true).commit();
        // The static is cleared first so the null check below shows that this launch made no ad,
        // not that one is left over from another test.
        MainActivity.interstitialAd = null;
        AppHost host = AppHost.launch();
        MainActivity main = (MainActivity) host.top();
        // billing is unavailable here: the start-up keeps the stored state
        assertTrue(MainActivity.getSubScriptionState());
        assertNull(MainActivity.interstitialAd);

        // A subscriber sees the download badge on Surgery instead of the paid one.
        assertEquals(R.drawable.ic_category_download, badgeOf(main, "Surgery"));
        row(main, "Surgery").performClick();
        host.idle(3000);
        assertTrue(content(main) instanceof CategoryDictionaryTabs);
        // Tab page 0 of Surgery is expected to list six rows.
        assertEquals(6, listOf(content(main), 0).getCount());
        // No log lines under these tags means neither tab asked for an ad.
        assertTrue(ShadowLog.getLogsForTag("Vocab Ad").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Phrase Ad").isEmpty());

        // The Settings screen of a subscriber makes no interstitial either.
        assertNull(settingsAd(host, main));
        drawer(host, main, R.id.quiz);
        assertTrue(content(main) instanceof QuizTrack);
        drawer(host, main, R.id.dictionary);
        assertTrue(host.top() instanceof Search);
    }

    @Test
    public void adsFailToLoadForNonSubscribersAndEveryScreenWorksOn() throws Exception {
        AppHost host = AppHost.launch();
        MainActivity main = (MainActivity) host.top();
        // A non-subscriber's launch creates the interstitial.
        assertNotNull(MainActivity.interstitialAd);

        row(main, "At the Hospital").performClick();
        host.idle(3000);
        Fragment tabs = content(main);
        assertTrue(tabs instanceof CategoryDictionaryTabs);
        // For a non-subscriber each tab logs its ad attempt; with no ad service under test, the
        // load fails.
        assertFalse(ShadowLog.getLogsForTag("Vocab Ad").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("Phrase Ad").isEmpty());
        for (int tab = 0; tab < 2; tab++) {
            ListView lv = listOf(tabs, tab);
            assertTrue(lv.getCount() > 1);
            // Row 1 of each tab page keeps its native ad container GONE because no ad loaded.
            assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.native_ad_container).getVisibility());
        }
        host.screenshot("tabs_no_ad");

        // Back from the tabs goes back to Categories without leaving MainActivity.
        main.onBackPressed();
        host.idle(300);
        assertTrue(content(main) instanceof Categories);
        assertTrue(host.top() instanceof MainActivity);

        assertNotNull(settingsAd(host, main));
        // isAdReady stays false because the interstitial never finished loading.
        assertFalse(MainActivity.isAdReady);
    }

    @Test
    public void adUnlockedCategoryReadsFreeAndOpensWithoutSubscription() throws Exception {
        // Unlocks category "3", stamped with the current time; the assertions below expect it to
        // be Surgery.
        new AdDB(RuntimeEnvironment.getApplication()).adUnlockCategory("3", daysAgo(0));
        AppHost host = AppHost.launch();
        MainActivity main = (MainActivity) host.top();

        MedicalDB db = new MedicalDB(main);
        // All three MedicalDB reads report the unlocked category as not paid: the single lookup,
        // item 2 of getCategories("0") and item 1 of getBarenCategories("0").
        assertEquals("false", db.getCategory("3").get(bv.c_paid));
        assertEquals("false", db.getCategories("0").get(2).get(bv.c_paid));
        assertEquals("false", db.getBarenCategories("0").get(1).get(bv.c_paid));
        assertEquals(R.drawable.ic_category_download, badgeOf(main, "Surgery"));
        row(main, "Surgery").performClick();
        host.idle(3000);
        assertTrue(content(main) instanceof CategoryDictionaryTabs);
    }

    @Test
    public void startDeletesAdUnlocksOlderThan29DaysAndKeepsNewerOnes() throws Exception {
        AdDB adDB = new AdDB(RuntimeEnvironment.getApplication());
        // Boundary pair: a 30-day-old unlock must be deleted at start-up and a 29-day-old one
        // kept.
        adDB.adUnlockCategory("3", daysAgo(30));
        adDB.adUnlockCategory("2", daysAgo(29));
        AppHost host = AppHost.launch();

        assertFalse(adDB.isCategoryAdUnlocked("3"));
        assertTrue(adDB.isCategoryAdUnlocked("2"));
        // With its unlock gone, Surgery shows the paid badge again.
        assertEquals(R.drawable.ic_is_paid, badgeOf(host.top(), "Surgery"));
    }

    private String daysAgo(int days) {
        // The long literal keeps the product in long: 30 days is 2,592,000,000 ms, more than the
        // int maximum of 2,147,483,647.
        return new SimpleDateFormat(bv.dateTimeFormat).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static void drawer(AppHost host, MainActivity main, int item) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        host.idle(500);
    }

    /** Opens Settings from the drawer, leaves it by back and returns the interstitial it made. */
    private static Object settingsAd(AppHost host, MainActivity main) throws Exception {
        // Settings starts on top of MainActivity; the private interstitialAd field is made
        // readable before the activity is left.
        drawer(host, main, R.id.settings);
        SettingsActivity settings = (SettingsActivity) host.top();
        Field ad = SettingsActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        settings.onBackPressed();
        host.idle(300);
        assertTrue(host.top() instanceof MainActivity);
        // The field is read after back: the test keeps the activity instance, so the value it held
        // is still reachable.
        return ad.get(settings);
    }

    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static ListView listOf(Fragment tabs, int tab) {
        List<Fragment> pages = tabs.getChildFragmentManager().getFragments();
        // Tab pages are indexed in the order the child fragment manager returns them; 0 is the
        // vocabulary page in these tests.
        return pages.get(tab).getView().findViewById(R.id.lv);
    }

    private static int badgeOf(Activity activity, String category) {
        ImageView paid = row(activity, category).findViewById(R.id.paid);
        // The badge must be visible before its drawable is compared.
        assertEquals(View.VISIBLE, paid.getVisibility());
        return shadowOf(paid.getDrawable()).getCreatedFromResId();
    }

    /** The clickable row of the category with this title. */
    private static View row(Activity activity, String title) {
        // find returns the first TextView, in pre-order, whose text matches exactly; a missing
        // title gives null and the loop below then fails.
        View row = find(activity.getWindow().getDecorView(), title);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
