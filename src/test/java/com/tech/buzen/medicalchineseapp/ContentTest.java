/*
 * Robolectric tests that drive the app through AppHost and check what the screens show and what
 * MedicalDB holds afterwards: category sync and refresh, the daily auto-update, the
 * word-of-the-day header, sub-categories, a leaf category's paged download and tabs, and the SetUp
 * screen. Each click or navigation is followed by host.idle with a time budget before anything is
 * asserted, so the checks depend on that order. Settings flipped through the setting helper stay
 * in force for the rest of the same test. The helpers below find fragments through the fragment
 * managers, find category cards by walking the view tree for a shown title, read list rows from
 * the adapter, and feed hand-built MotionEvents for drags.
 */
package com.tech.buzen.medicalchineseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The learning content against the content server stand-in: category sync, word of the day,
 * sub-categories, a category's download and its Vocabulary and Phrases tabs, and the set-up screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {
    /**
     * Supplies the keys used to read fields from MedicalDB results (c_name, d_ephrase) and the
     * extra name and values passed to SetUp.
     */
    private final MedicalVariables bv = new MedicalVariables();

    @Test
    public void firstRunFillsTheGridAndPullToRefreshSyncsAgain() throws Exception {
        AppHost host = AppHost.launch();
        MedicalDB db = new MedicalDB(host.top());
        // The first launch syncs five categories without showing the set-up dialog.
        assertEquals(5, db.countCategories());
        assertFalse(top(host, Categories.class).setupDialog.isShowing());
        host.screenshot("categories");

        // the root categories only, each with its icon from the server and its badge
        View symptoms = card(host, "Symptoms"), hospital = card(host, "At the Hospital");
        View surgery = card(host, "Surgery");
        assertNotNull(symptoms);
        assertNotNull(hospital);
        assertNotNull(surgery);
        // Pain is a child of Symptoms (see the sub-category test), so its absence shows that only
        // root categories reach the grid.
        assertNull(card(host, "Pain"));
        // NATIVE graphics mode makes draw produce real pixels, so the centre pixel must be the
        // colour the icon from the server is drawn in.
        assertEquals(0xffe53935, centre(symptoms.findViewById(R.id.categoryIcon)));
        assertEquals(0xff1e88e5, centre(hospital.findViewById(R.id.categoryIcon)));
        // Symptoms shows no badge, At the Hospital shows the download badge, and Surgery shows the
        // paid badge; badge() also asserts that the badge is visible.
        assertEquals(View.GONE, symptoms.findViewById(R.id.paid).getVisibility());
        assertEquals(R.drawable.ic_category_download, badge(hospital));
        assertEquals(R.drawable.ic_is_paid, badge(surgery));

        // Overwrites category 2 with a stale name so that only a fresh sync can bring back the
        // server's name.
        db.addCategory("2", "0", "Old name", "2", "", "false", "active");
        pullDown(top(host, Categories.class).getView().findViewById(R.id.swiperefresh));
        host.idle(2000);
        assertEquals("At the Hospital", db.getCategory("2").get(bv.c_name));
    }

    @Test
    public void autoUpdateRunsOnceADayWhileTheSettingIsOn() throws Exception {
        AppHost host = AppHost.launch();
        MedicalDB db = new MedicalDB(host.top());
        // Launching records today as the last update.
        assertEquals(MedicalFunctions.today(), MainActivity.getLastUpdate());

        db.addCategory("2", "0", "Old name", "2", "", "false", "active");
        // A past date makes the next visit to Learn count as a new day and sync again.
        MainActivity.setLastUpdate("2000-01-01");
        drawer(host, R.id.learn);
        assertEquals("At the Hospital", db.getCategory("2").get(bv.c_name));
        assertEquals(MedicalFunctions.today(), MainActivity.getLastUpdate());

        // already updated today: no request
        db.addCategory("2", "0", "Old name", "2", "", "false", "active");
        // The same stale row survives this time because the last update is already today.
        drawer(host, R.id.learn);
        assertEquals("Old name", db.getCategory("2").get(bv.c_name));

        MainActivity.setLastUpdate("2000-01-01");
        // With auto-update switched off, even a past date triggers no sync, and the stored date
        // stays as it was.
        setting(host, R.id.autoupdate);
        assertFalse(MainActivity.getAutoUpdateSetting());
        drawer(host, R.id.learn);
        assertEquals("Old name", db.getCategory("2").get(bv.c_name));
        assertEquals("2000-01-01", MainActivity.getLastUpdate());
    }

    @Test
    public void wordOfTheDayHeadsTheGridUntilTheSettingIsOff() throws Exception {
        AppHost host = AppHost.launch();
        ListView lv = top(host, Categories.class).getView().findViewById(R.id.lv);
        // On a fresh launch no category is downloaded yet, so the grid has no daily-word header.
        assertEquals(0, lv.getHeaderViewsCount());

        // Opening At the Hospital downloads its entries, which gives the header something to show
        // once Learn rebuilds the grid.
        card(host, "At the Hospital").performClick();
        host.idle(3000);
        tabs(host).getView().findViewById(R.id.categoryBack).performClick();
        host.idle(500);
        drawer(host, R.id.learn);
        lv = top(host, Categories.class).getView().findViewById(R.id.lv);
        assertEquals(1, lv.getHeaderViewsCount());
        String today = new MedicalDB(host.top()).getSetDailyWordId();
        // The list is scrolled to the top, so its first child is the header view.
        View header = lv.getChildAt(0);
        assertTrue(header.findViewById(R.id.isDaily).isShown());
        // the newest entry of the category: a phrase
        assertEquals("550", today);
        assertTrue(header.findViewById(R.id.ephrase).isShown());
        assertEquals(new MedicalDB(host.top()).getDictionaryById(today).get(bv.d_ephrase), text(header, R.id.ephrase));

        // Turning the daily-word setting off removes the header on the next rebuild.
        setting(host, R.id.dailyword);
        drawer(host, R.id.learn);
        assertEquals(0, ((ListView) top(host, Categories.class).getView().findViewById(R.id.lv)).getHeaderViewsCount());
    }

    @Test
    public void parentOpensItsChildrenAndTheBarGoesBack() throws Exception {
        AppHost host = AppHost.launch();
        card(host, "Symptoms").performClick();
        host.idle(500);
        host.screenshot("subcategories");

        // top() returns the last matching fragment, so this is the child list stacked over the
        // root grid.
        Categories children = top(host, Categories.class);
        View bar = children.getView().findViewById(R.id.categoryBar);
        assertTrue(bar.isShown());
        assertEquals("Symptoms", text(bar, R.id.categoryTitle));
        // The children of a parent are not downloaded yet, so they carry the download badge.
        assertEquals(R.drawable.ic_category_download, badge(card(host, "Common Symptoms")));
        assertNotNull(card(host, "Pain"));
        assertNull(card(host, "Surgery"));

        // Tapping the bar removes the child list, and the root grid with Surgery shows again.
        bar.performClick();
        host.idle(500);
        assertFalse(children.isAdded());
        assertNotNull(card(host, "Surgery"));
    }

    @Test
    public void leafCategoryDownloadsAllPagesThenOpensItsTabs() throws Exception {
        AppHost host = AppHost.launch();
        card(host, "Symptoms").performClick();
        host.idle(500);
        card(host, "Common Symptoms").performClick();
        host.idle(4000);

        // 23 entries: three pages of at most 10
        MedicalDB db = new MedicalDB(host.top());
        assertEquals(23, db.countDictionaryByCategory("4"));
        assertEquals(0, db.countDictionaryByCategory("5"));
        // The download dialog is closed once the last page has been stored.
        assertFalse(MainActivity.downloadDialog.isShowing());
        assertEquals("Common Symptoms", text(tabs(host).getView(), R.id.categoryTitle));
    }

    @Test
    public void tabsListTheirOwnTypeTenAtATimeAndHidePinyinWhenOff() throws Exception {
        AppHost host = AppHost.launch();
        CategoryDictionaryTabs tabs = openCommonSymptoms(host);
        host.screenshot("vocabulary");

        ListView vocabulary = list(tabs, CategoryDictionaryVocabulary.class);
        // Each tab shows only the first page of 10 at first. Scrolling to the end loads the rest:
        // 12 words here and 11 phrases below, which add up to the category's 23 entries.
        assertEquals(10, rows(vocabulary).size());
        scrollToEnd(host, vocabulary);
        List<View> words = rows(vocabulary);
        assertEquals(12, words.size());
        for (View row : words) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.vocabulary).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.phrases).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.pinyin).getVisibility());
        }
        assertEquals("fever", text(words.get(0), R.id.english));

        ((TabLayout) tabs.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.idle(500);
        host.screenshot("phrases");
        ListView phrases = list(tabs, CategoryDictionaryPhrases.class);
        assertEquals(10, rows(phrases).size());
        scrollToEnd(host, phrases);
        List<View> sentences = rows(phrases);
        assertEquals(11, sentences.size());
        for (View row : sentences) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.phrases).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.vocabulary).getVisibility());
        }

        tabs.getView().findViewById(R.id.categoryBack).performClick();
        host.idle(500);
        assertFalse(tabs.isAdded());
        // Going back from the tabs brings the search view back.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.search).getVisibility());

        // a downloaded category opens at once; pinyin off hides the word's and the phrase's pinyin
        setting(host, R.id.pinyin);
        // The category is already stored, so it opens without a download, and one second of idling
        // is enough.
        card(host, "Common Symptoms").performClick();
        host.idle(1000);
        tabs = tabs(host);
        for (View row : rows(list(tabs, CategoryDictionaryVocabulary.class))) {
            assertEquals(View.GONE, row.findViewById(R.id.pinyin).getVisibility());
        }
        for (View row : rows(list(tabs, CategoryDictionaryPhrases.class))) {
            assertEquals(View.GONE, row.findViewById(R.id.pphrase).getVisibility());
        }
    }

    @Test
    public void aPageThatLandsWhileTheFingerMovesJoinsTheListWithoutACrash() throws Exception {
        AppHost host = AppHost.launch();
        ListView vocabulary = list(openCommonSymptoms(host), CategoryDictionaryVocabulary.class);

        // the finger drags the list up until its end asks for the next page
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 300 and moves up 20 pixels per event. The loop ends once a footer
        // appears, meaning the next page was requested, or after y passes -5000 so it cannot run
        // forever. Event times grow as y falls, so they stay in order.
        int y = 300;
        vocabulary.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        while (vocabulary.getFooterViewsCount() == 0 && y > -5000) {
            y -= 20;
            vocabulary.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The next events arrive while the finger is still down, before the page's result is
        // delivered on the main thread.
        Thread.sleep(500); // the page has been read; the main looper has not run yet
        vocabulary.dispatchTouchEvent(MotionEvent.obtain(t, t + 320 - y, MotionEvent.ACTION_MOVE, 100, y - 20, 0));
        vocabulary.dispatchTouchEvent(MotionEvent.obtain(t, t + 340 - y, MotionEvent.ACTION_UP, 100, y - 20, 0));
        // Idling now delivers the page into the list, which must then hold all 12 words.
        host.idle(1000);
        assertEquals(12, rows(vocabulary).size());
    }

    @Test
    public void setUpDownloadsCategoriesOrDictionaryAndCloses() throws Exception {
        AppHost.startContentServer();
        MedicalDB db = new MedicalDB(RuntimeEnvironment.getApplication());
        // The categories extra makes SetUp load the five categories and no dictionary entries,
        // then finish.
        Activity setUp = startSetUp(bv.categories);
        assertTrue(setUp.isFinishing());
        assertEquals(5, db.countCategories());
        assertEquals(0, db.countDictionary());

        setUp = startSetUp(bv.dictionary);
        assertTrue(setUp.isFinishing());
        // The dictionary extra loads 10 dictionary entries and finishes as well.
        assertEquals(10, db.countDictionary());
    }

    @Test
    public void withoutNetworkTheScreensSaySoAndSetUpBackAsksFirst() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, both screens show their error text; the two screens word it with
        // different capitals.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost host = AppHost.launch();
        assertEquals("No internet connection", text(top(host, Categories.class).getView(), R.id.error));

        Activity setUp = startSetUp(bv.dictionary);
        assertEquals("No Internet Connection", text(setUp.getWindow().getDecorView(), R.id.error));
        // Back on SetUp asks first: the negative button keeps it open, and the positive button
        // finishes it.
        setUp.onBackPressed();
        host.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertFalse(setUp.isFinishing());
        setUp.onBackPressed();
        host.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(setUp.isFinishing());
    }

    /** A request that fails gets no reply, not the reply of the request before it. */
    @Test
    public void aFailedRequestAnswersNothing() throws Exception {
        AppHost.startContentServer();
        // The first call succeeds, so a reply exists that a failed request could wrongly return.
        assertNotNull(new MedicalFunctions().categories("0"));
        // Nothing answers on port 1 of localhost, so this request fails and must return null.
        assertNull(new MedicalConnection().GetHTTPData("https://localhost:1/api-categories", new ContentValues()));
    }

    private Activity startSetUp(String extra) throws Exception {
        // A fresh host starts SetUp directly from an intent instead of using launch, then returns
        // the top activity after idling.
        AppHost host = new AppHost();
        host.start(new Intent(RuntimeEnvironment.getApplication(), SetUp.class).putExtra(bv.setup, extra));
        host.idle(2000);
        return host.top();
    }

    /** Opens Symptoms, then its leaf Common Symptoms (downloaded on the way), past the tabs' tip. */
    private static CategoryDictionaryTabs openCommonSymptoms(AppHost host) throws Exception {
        card(host, "Symptoms").performClick();
        host.idle(500);
        card(host, "Common Symptoms").performClick();
        // The long idle covers the paged download. The first-visit tip then has to be closed, or
        // it stays over the tabs.
        host.idle(4000);
        tapOutsideTip(host.top().getWindow().getDecorView());
        host.idle(500);
        return tabs(host);
    }

    /** Taps the drawer item and lets the screen settle. */
    private static void drawer(AppHost host, int item) throws Exception {
        NavigationView nav = host.top().findViewById(R.id.nav_view);
        ((MainActivity) host.top()).onNavigationItemSelected(nav.getMenu().findItem(item));
        host.idle(1500);
    }

    /** Opens Settings from the drawer, flips the switch and goes back. */
    private static void setting(AppHost host, int id) throws Exception {
        drawer(host, R.id.settings);
        host.top().findViewById(id).performClick();
        // Going back closes Settings, and the switched value stays for later drawer visits in the
        // same test.
        host.top().onBackPressed();
        host.idle(500);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T top(AppHost host, Class<T> type) {
        // Scans every fragment and keeps the last match, so when a child Categories sits over the
        // root one, the child is returned. The result is null if none matches.
        T found = null;
        for (Fragment f : ((AppCompatActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = (T) f;
        }
        return found;
    }

    private static CategoryDictionaryTabs tabs(AppHost host) {
        return top(host, CategoryDictionaryTabs.class);
    }

    private static ListView list(CategoryDictionaryTabs tabs, Class<? extends Fragment> type) {
        // Searches the tab fragment's child manager. The result is null when that tab's fragment
        // has not been created yet.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(R.id.lv);
        }
        return null;
    }

    /** The dictionary rows the list holds, each drawn as the list draws it. */
    private static List<View> rows(ListView lv) {
        List<View> rows = new ArrayList<>();
        // Skips header and footer positions. For example, with one header, 10 entries and one
        // footer, the count is 12 and positions 1 to 10 are returned. Passing a null convertView
        // builds each row afresh, including rows that are off screen.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            rows.add(lv.getAdapter().getView(i, null, lv));
        }
        return rows;
    }

    private static void scrollToEnd(AppHost host, ListView lv) throws Exception {
        // Selecting the last adapter position, a footer included, brings the end of the list into
        // view so the next page is requested.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        host.idle(1000);
    }

    /** The category card showing this title in the topmost category list, or null. */
    private static View card(AppHost host, String title) {
        View text = find(top(host, Categories.class).getView(), title);
        // Climbs from the title text to its enclosing CardView, and stays null when no shown text
        // has this title.
        while (text != null && !(text instanceof androidx.cardview.widget.CardView)) {
            text = (View) text.getParent();
        }
        return text;
    }

    private static View find(View v, String title) {
        // Depth-first in child order, matching only TextViews that are shown. The first match
        // wins.
        if (v instanceof TextView && v.isShown() && title.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int badge(View card) {
        ImageView paid = card.findViewById(R.id.paid);
        assertEquals(View.VISIBLE, paid.getVisibility());
        // Returns the resource id the badge's drawable was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(paid.getDrawable()).getCreatedFromResId();
    }

    /** The colour a user sees at the middle of the view. */
    private static int centre(View view) {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** A finger dragging the refresh spinner down from the top of the layout and letting go. */
    private static void pullDown(ViewGroup view) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Touches down at y 10, then makes ten moves from y 30 to 300 in steps of 30, with event
        // times t plus y, and lifts at t plus 330.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 300; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 100, 300, 0));
        // Robolectric draws no frames, so the spinner's move never ends by itself: end it as the last frame does.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getAnimation() != null) end.invoke(view.getChildAt(i));
        }
    }

    /** The first-visit tip covers the tab: a tap outside its circle closes it. */
    private static void tapOutsideTip(View v) {
        // Matches the tip view by its simple class name and clicks it; otherwise it recurses
        // through every child, so any tip in the window is closed.
        if (v.getClass().getSimpleName().equals("TapTargetView")) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tapOutsideTip(((ViewGroup) v).getChildAt(i));
        }
    }
}
