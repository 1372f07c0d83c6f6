/*
 * Robolectric tests that drive the app from launch through the favourites list and the search
 * screen, checking both the views and the rows stored in MedicalDB. Each test launches with
 * AppHost, moves around by calling MainActivity's drawer handler or tapping views found by their
 * text, then idles so downloads and posted UI work settle before it asserts. The helpers walk the
 * view tree: all collects matches depth-first, row climbs from an english text up to the row that
 * holds a fav button, and click climbs to the nearest view with a tap listener. Share checks take
 * the next started activity from the application shadow, so each call uses up one started intent.
 */
package com.tech.buzen.medicalchineseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesSearchTest {
    /**
     * Used only for the key names passed to the maps MedicalDB returns and to the default
     * preferences.
     */
    static final MedicalVariables bv = new MedicalVariables();
    /**
     * assertShared requires every shared text to end with exactly this store link.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.tech.buzen.medicalchineseapp";

    @Test
    public void favouriteFromTabsIsListedPlayedSharedAndRemoved() throws Exception {
        AppHost host = AppHost.launch();
        MedicalDB db = new MedicalDB(host.top());
        // This first visit comes before any category is opened, so the empty message is expected;
        // back then returns to the home grid, where openHospital can find its category by text.
        drawer(host, R.id.favorites);
        assertEquals("No favorites", ((TextView) content(host).findViewById(R.id.error)).getText().toString());
        host.top().onBackPressed();
        host.idle(300);

        View tab = openHospital(host);
        // The test expects dictionary id "537" to be the doctor entry: tapping fav on its tab row
        // stores "true" under the d_fav key.
        row(tab, "doctor").findViewById(R.id.fav).performClick();
        host.idle(300);
        assertEquals("true", db.getDictionaryById("537").get(bv.d_fav));
        assertIcon(R.drawable.fav, row(tab, "doctor").findViewById(R.id.favIcon));

        drawer(host, R.id.favorites);
        View list = content(host);
        // refresh calls the swipe listener directly; a count of 1 afterwards shows that reloading
        // does not add the entry twice.
        refresh(list); // lists the same one again
        host.idle(300);
        assertEquals(1, ((ListView) list.findViewById(R.id.lv)).getAdapter().getCount());
        host.screenshot("favourites");

        row(list, "doctor").findViewById(R.id.audio).performClick();
        // The long idle lets the audio handling finish before the row's audio icon is compared
        // with ic_rewind.
        host.idle(3000);
        assertIcon(R.drawable.ic_rewind, row(list, "doctor").findViewById(R.id.audio));

        row(list, "doctor").findViewById(R.id.share).performClick();
        assertShared("English: doctor");

        // Removing the favourite from this list drops the row at once, with no refresh, and writes
        // "false" back to the stored entry.
        row(list, "doctor").findViewById(R.id.fav).performClick();
        host.idle(300);
        assertEquals(0, ((ListView) list.findViewById(R.id.lv)).getAdapter().getCount());
        assertEquals("false", db.getDictionaryById("537").get(bv.d_fav));
        // Once the list is refreshed with nothing left, the empty message comes back in the error
        // view.
        refresh(list);
        host.idle(300);
        assertEquals("No favorites", ((TextView) list.findViewById(R.id.error)).getText().toString());
    }

    @Test
    public void searchShowsStoredMatchesEachKeystrokeThenOnlineOnes() throws Exception {
        AppHost host = AppHost.launch();
        MedicalDB db = new MedicalDB(host.top());
        // Opening a category first stores its entries, so search has something to match;
        // MainActivity.search is a static view on the home screen.
        openHospital(host);
        host.top().onBackPressed();
        host.idle(300);
        assertEquals(View.VISIBLE, MainActivity.search.getVisibility());
        MainActivity.search.performClick();
        host.idle(300);
        Activity search = host.top();
        assertTrue(search instanceof Search);

        EditText field = search.findViewById(R.id.search);
        TextView message = search.findViewById(R.id.error);
        // append fires the text watcher for each keystroke, so the message is already updated with
        // no idling; "d" matches an unfixed number of entries, so only the suffix is checked.
        field.append("d");
        assertTrue(message.getText().toString().endsWith(" results"));
        // The field now reads "doc", which matches exactly two stored entries.
        field.append("oc");
        assertEquals("2 results", message.getText().toString());
        assertEquals(2, ((ListView) search.findViewById(R.id.lv)).getAdapter().getCount());

        field.setText("fever"); // nothing stored matches: asked online
        // The idle lets the online request finish; the test expects entries "501" and "514" to be
        // written to MedicalDB from the reply.
        host.idle(2000);
        assertEquals("2 results", message.getText().toString());
        assertTrue(db.isDictionaryExisting("501") && db.isDictionaryExisting("514"));
        host.screenshot("search_online");
        View lv = search.findViewById(R.id.lv);
        // The fever row comes from the online reply, yet its fav tap updates the stored copy under
        // "501".
        row(lv, "fever").findViewById(R.id.fav).performClick();
        host.idle(300);
        assertEquals("true", db.getDictionaryById("501").get(bv.d_fav));
        assertIcon(R.drawable.fav, row(lv, "fever").findViewById(R.id.favIcon));
        row(lv, "fever").findViewById(R.id.share).performClick();
        assertShared("English: fever");
        row(lv, "fever").findViewById(R.id.audio).performClick();
        host.idle(3000);
        assertIcon(R.drawable.ic_rewind, row(lv, "fever").findViewById(R.id.audio));

        // The screen's own back view finishes Search and leaves MainActivity on top.
        search.findViewById(R.id.back).performClick();
        host.idle(300);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void searchThatFindsNothingShowsItsMessageOverAnEmptyList() throws Exception {
        AppHost host = AppHost.launch();
        openHospital(host);
        host.top().onBackPressed();
        host.idle(300);
        MainActivity.search.performClick();
        host.idle(300);
        EditText field = host.top().findViewById(R.id.search);
        ListView lv = host.top().findViewById(R.id.lv);
        // "nurs" matches one stored entry; the count is read straight from the ListView, with no
        // idle.
        field.append("nurs");
        assertEquals(1, lv.getCount());

        field.append("x"); // nothing stored or online matches
        host.idle(2000);
        // The message quotes the full typed text, here "nursx".
        assertEquals("No results for 'nursx'", ((TextView) host.top().findViewById(R.id.error)).getText().toString());
        assertEquals(0, lv.getCount());
    }

    @Test
    public void searchNeedsStoredEntriesAndNetworkAndDrawerDictionaryNeedsSubscription() throws Exception {
        AppHost host = AppHost.launch();
        // With no subscription stored, the dictionary drawer item starts Subscriptions instead of
        // Search.
        drawer(host, R.id.dictionary);
        assertTrue(host.top() instanceof Subscriptions);
        host.top().onBackPressed();
        host.idle(300);

        MainActivity.search.performClick();
        host.idle(300);
        ((EditText) host.top().findViewById(R.id.search)).setText("fever");
        // Before any category is downloaded, search shows this message straight away, before any
        // network check.
        assertEquals("No category downloaded yet!!", ((TextView) host.top().findViewById(R.id.error)).getText().toString());
        host.top().onBackPressed();
        host.idle(300);

        // This stores one category, so the earlier message no longer applies.
        openHospital(host);
        host.top().onBackPressed();
        host.idle(300);
        // commit writes the preference at once, so the drawer handler called next sees the
        // subscription.
        PreferenceManager.getDefaultSharedPreferences(host.top()).edit().putBoolean(bv.setting_is_subscribed, true).commit();
        drawer(host, R.id.dictionary);
        assertTrue(host.top() instanceof Search);
        // With no active network info, the stored-entry miss for "fever" leads to the
        // no-connection message instead of a request.
        shadowOf((ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) host.top().findViewById(R.id.search)).setText("fever");
        host.idle(300);
        assertEquals("No internet connection!!", ((TextView) host.top().findViewById(R.id.error)).getText().toString());
    }

    /** Taps a leaf category on the home grid; its dictionary downloads and the tabs open. */
    static View openHospital(AppHost host) throws Exception {
        // withText takes the first TextView in depth-first order whose text matches exactly; click
        // then climbs to the view that takes the tap.
        click(withText(host.top().getWindow().getDecorView(), "At the Hospital"));
        host.idle(3000);
        // The category tabs sit in the content container; child fragment 0 is the first tab page,
        // and its view holds the rows.
        Fragment tabs = ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content);
        return tabs.getChildFragmentManager().getFragments().get(0).getView();
    }

    static View content(AppHost host) {
        return ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    /**
     * Calls the navigation handler directly, with the same menu item the drawer would pass,
     * instead of opening the drawer.
     */
    static void drawer(AppHost host, int item) throws Exception {
        MainActivity main = (MainActivity) host.top();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        host.idle(500);
    }

    /** The user's pull on the list. */
    static void refresh(View list) throws Exception {
        // Reads the private listener field of SwipeRefreshLayout by reflection; if the library
        // names that field differently, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swiperefresh))).onRefresh();
    }

    /** The chooser just started shares the text with the store link. */
    static void assertShared(String text) {
        // getNextStartedActivity removes the intent it returns, so a second share check needs a
        // second share.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; the text is read from that inner
        // intent.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Passing shared as the message prints the actual text when the check fails.
        assertTrue(shared, shared.startsWith(text) && shared.endsWith(STORE));
    }

    static void assertIcon(int drawable, View image) {
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    /** The list row showing the english text. */
    static View row(View root, String english) {
        // Takes the first match in depth-first order; get(0) throws if no view shows that text.
        View view = all(root, v -> v.getId() == R.id.english && english.contentEquals(((TextView) v).getText())).get(0);
        while (view.findViewById(R.id.fav) == null) view = (View) view.getParent();
        return view;
    }

    /**
     * Pre-order walk: the root is tested before its children, and matches keep that order.
     */
    static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return found;
    }

    static View withText(View root, String text) {
        return all(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
    }

    /** Taps a view: the nearest one up the tree that listens to taps. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // If no ancestor has a listener, the climb casts the window's parent to View and fails.
        view.performClick();
    }
}
