/*
 * Tests of category quizzes, the question-and-result flow and the Quiz track screen, each starting
 * from app launch. launch seeds the subscription and marks the tabs tip as seen; openTabs and
 * openQuizList tap through to the quiz list and wait for its download. mark registers the three
 * result clips with ShadowMediaPlayer, picks an option and returns the result dialog, and close
 * presses that dialog's single button after checking its label. The fragment finder searches the
 * fragment tree from the most recently added entry, so the screen the user sees is found before
 * older ones kept on the back stack.
 */
package com.tech.buzen.medicalchineseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Category quizzes, the question flow and Quiz track, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class QuizTest {
    /**
     * Used as raw resource ids inside android.resource URIs; mark loops from COMPLETE to WRONG
     * inclusive, so it relies on these three values being consecutive.
     */
    static final int COMPLETE = 2131689472, CORRECT = 2131689473, WRONG = 2131689474;
    final MedicalVariables bv = new MedicalVariables();

    @Test
    public void quizButtonFetchesQuizzesAndListsThem() throws Exception {
        // The dialog shown while downloading is returned so the test can check it closed once the
        // quizzes arrived.
        AppHost host = launch(false);
        Dialog download = openQuizList(host, "At the Hospital");

        assertFalse(download.isShowing());
        // Category "2" is expected to hold 14 entries with quizzes after the download.
        assertEquals(14, new MedicalDB(host.top()).countDictionaryWithQuizByCategory("2"));
        View list = find(host, CategoryQuizzes.class).getView();
        host.screenshot("quiz_list");
        assertEquals("At the Hospital", text(list, R.id.categoryTitle));
        assertEquals("0%", text(list, R.id.percent));
        assertEquals(View.VISIBLE, list.findViewById(R.id.attempt).getVisibility());
        // Only the first card can be played; later ones stay locked until the one before them is
        // done.
        assertEquals(R.drawable.ic_play_white, cardIcon(list, "doctor"));
        assertEquals(R.drawable.ic_locked, cardIcon(list, "nurse"));

        // A locked card shows a toast naming the quiz before it, and no question opens.
        click(list, "nurse");
        host.idle(300);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please complete previous quiz (nurse"));
        assertNull(find(host, QuizQuestion.class));
    }

    @Test
    public void categoryWithoutQuizzesSaysNoContent() throws Exception {
        AppHost host = launch(false);
        // Categories.lv is a static list; tapping the parent Symptoms shows its child categories,
        // one of them Pain.
        click(Categories.lv, "Symptoms");
        host.idle(500);
        openTabs(host, "Pain");
        ((TabLayout) host.top().findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.idle(300);
        // The quiz button on the phrases tab is used, so the check covers both tabs' entries.
        find(host, CategoryDictionaryPhrases.class).getView().findViewById(R.id.quiz).performClick();
        host.idle(2000);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("This category has no quizzes.", text(alert.getWindow().getDecorView(), android.R.id.message));
        // Category "5" has no quiz entries, so the alert replaces the quiz list.
        assertEquals(0, new MedicalDB(host.top()).countDictionaryWithQuizByCategory("5"));
        assertNull(find(host, CategoryQuizzes.class));
    }

    @Test
    public void wrongAnswerRetriesRightProceedsAndBackReturnsToList() throws Exception {
        AppHost host = launch(false);
        openQuizList(host, "At the Hospital");
        click(find(host, CategoryQuizzes.class).getView(), "doctor");
        host.idle(500);

        QuizQuestion question = (QuizQuestion) find(host, QuizQuestion.class);
        View page = question.getView();
        host.screenshot("quiz_question");
        assertEquals("1/14", text(page, R.id.progress));
        assertEquals("doctor", text(page, R.id.question));
        // The mark button stays disabled until an option is chosen.
        assertFalse(page.findViewById(R.id.mark).isEnabled());
        RecyclerView options = page.findViewById(R.id.questionsList);
        assertEquals(4, options.getChildCount());
        // Each option row shows its letter, the answer and a subtext line.
        assertEquals("a", text(options.getChildAt(0), R.id.objective));
        assertEquals("医生", text(options.getChildAt(0), R.id.answer));
        assertEquals("-yīshēng", text(options.getChildAt(0), R.id.subtext));

        // Picks a letter that cannot be right: "b" when the answer is "a", otherwise "a".
        Dialog result = mark(host, question, question._ans.contentEquals("a") ? "b" : "a");
        assertEquals("Wrong", text(result.getWindow().getDecorView(), R.id.title));
        assertPlayed(host, WRONG);
        // A wrong answer stores "0" as the mark for entry "537".
        assertEquals("0", new MedicalDB(host.top()).getQuestionMarksByDictionaryId("537"));
        close(host, result, "Retry");
        // Retry keeps the same QuizQuestion instance on screen.
        assertEquals(question, find(host, QuizQuestion.class));

        // with the sound setting off a right answer plays nothing new
        MainActivity.setSoundSetting(false);
        result = mark(host, question, question._ans);
        host.screenshot(result.getWindow().getDecorView(), "quiz_correct");
        assertEquals("Correct", text(result.getWindow().getDecorView(), R.id.title));
        // The player still holds the wrong-answer clip and has finished it, which shows that the
        // right answer started no new clip.
        assertEquals(DataSource.toDataSource(host.top(), raw(host, WRONG)), shadowOf(MainActivity.mPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(MainActivity.mPlayer).getState());
        // A right answer stores "100" for the entry.
        assertEquals("100", new MedicalDB(host.top()).getQuestionMarksByDictionaryId("537"));
        close(host, result, "Proceed");

        // Proceed puts a new QuizQuestion on screen for the next entry, nurse, at 2/14.
        question = (QuizQuestion) find(host, QuizQuestion.class);
        assertEquals("2/14", text(question.getView(), R.id.progress));
        assertEquals("nurse", text(question.getView(), R.id.question));

        host.top().onBackPressed();
        host.idle(500);
        assertNull(find(host, QuizQuestion.class));
        View list = find(host, CategoryQuizzes.class).getView();
        host.screenshot("quiz_list_after_back");
        // One of 14 answered gives 1/14 ≈ 0.071, shown as "7%".
        assertEquals("7%", text(list, R.id.percent));
        assertEquals("Continue Quiz", ((Button) list.findViewById(R.id.attempt)).getText().toString());
        // With doctor done, nurse is unlocked and shows the retry icon.
        assertEquals(R.drawable.ic_retry, cardIcon(list, "nurse"));
    }

    @Test
    public void lastRightAnswerCompletesCategory() throws Exception {
        AppHost host = launch(false);
        openQuizList(host, "At the Hospital");
        // The attempt button starts from the first question.
        find(host, CategoryQuizzes.class).getView().findViewById(R.id.attempt).performClick();
        host.idle(500);

        // Questions 1 to 13 are answered right, and each plays the correct clip; question 14 is
        // handled after the loop.
        for (int i = 1; i < 14; i++) {
            QuizQuestion question = (QuizQuestion) find(host, QuizQuestion.class);
            assertEquals(i + "/14", text(question.getView(), R.id.progress));
            if (i == 8) host.screenshot("quiz_phrase_question");
            Dialog result = mark(host, question, question._ans);
            assertPlayed(host, CORRECT);
            close(host, result, "Proceed");
        }
        QuizQuestion last = (QuizQuestion) find(host, QuizQuestion.class);
        Dialog result = mark(host, last, last._ans);
        // The last right answer gives Congratulations and plays the completion clip.
        assertEquals("Congratulations", text(result.getWindow().getDecorView(), R.id.title));
        assertPlayed(host, COMPLETE);
        close(host, result, "Done");
        // After Done a rate dialog appears; its later button closes it.
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.later).performClick();
        host.idle(500);

        View list = find(host, CategoryQuizzes.class).getView();
        host.screenshot("quiz_list_complete");
        assertNull(find(host, QuizQuestion.class));
        assertEquals("100%", text(list, R.id.percent));
        // At 100% the attempt button is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.attempt).getVisibility());
    }

    @Test
    public void quizTrackListsLeafCategoriesWithProgressAndOpensOne() throws Exception {
        AppHost host = launch(true);
        openTabs(host, "At the Hospital");
        drawer(host, R.id.quiz);
        host.idle(500);

        View track = find(host, QuizTrack.class).getView();
        host.screenshot("quiz_track_tip");
        // The first visit to Quiz track shows a TapTargetView tip; dismissing it clears the stored
        // flag that getToolTipQuiz reads.
        TapTargetView tip = (TapTargetView) find(host.top().getWindow().getDecorView(), TapTargetView.class);
        tip.dismiss(false);
        assertFalse(MainActivity.getToolTipQuiz());
        host.idle(500);
        host.screenshot("quiz_track");
        // Parent categories such as Symptoms are left out; each leaf shows its name and progress
        // on two lines in one TextView.
        assertNull(findText(track, "Symptoms\n0%"));
        for (String leaf : new String[]{"Common Symptoms", "At the Hospital", "Pain", "Surgery"}) {
            assertNotNull(leaf, findText(track, leaf + "\n0%"));
        }
        // A leaf with no quizzes gives a toast and opens no list.
        click(track, "Pain\n0%");
        host.idle(1000);
        assertEquals("This category has no quizzes", ShadowToast.getTextOfLatestToast());
        assertNull(find(host, CategoryQuizzes.class));

        click(track, "At the Hospital\n0%");
        host.idle(2000);
        // The statics record which screen asked for the quiz list and for which category.
        assertEquals("QuizTrack", MainActivity.getLastQuizCallTag());
        assertEquals("2", MainActivity.getLastQuizCategory());
        assertFalse(MainActivity.downloadDialog.isShowing());
        assertEquals(14, new MedicalDB(host.top()).countDictionaryWithQuizByCategory("2"));
        View list = find(host, CategoryQuizzes.class).getView();
        assertEquals("At the Hospital", text(list, R.id.categoryTitle));

        click(list, "doctor");
        host.idle(500);
        QuizQuestion question = (QuizQuestion) find(host, QuizQuestion.class);
        // One right answer, then back twice: from the question to the list, and from the list to
        // the track, which must now show 7%.
        close(host, mark(host, question, question._ans), "Proceed");
        host.top().onBackPressed();
        host.idle(500);
        assertNull(find(host, QuizQuestion.class));
        assertEquals("7%", text(find(host, CategoryQuizzes.class).getView(), R.id.percent));
        host.top().onBackPressed();
        host.idle(500);
        assertNull(find(host, CategoryQuizzes.class));
        host.screenshot("quiz_track_progress");
        assertNotNull(findText(find(host, QuizTrack.class).getView(), "At the Hospital\n7%"));
    }

    @Test
    public void quizListShowsItsCardsOnceAfterLeavingAndComingBack() throws Exception {
        AppHost host = launch(false);
        openQuizList(host, "At the Hospital");
        // Going to Settings and back pauses and resumes the quiz list.
        drawer(host, R.id.settings);
        host.idle(500);
        assertTrue(host.top() instanceof SettingsActivity);
        host.top().onBackPressed();
        host.idle(500);

        RecyclerView rows = find(host, CategoryQuizzes.class).getView().findViewById(R.id.recycler);
        // The outer list keeps one row after the resume; the inner cards are checked next.
        assertEquals(1, rows.getAdapter().getItemCount());

        // each resume reads the cards again on a worker thread; the cards on screen keep their
        // list until the notify on the UI thread
        RecyclerView cards = rows.getChildAt(0).findViewById(R.id.recycler_view_list);
        int shown = cards.getAdapter().getItemCount();
        // The last controller on the stack is paused and resumed again; Thread.sleep waits in real
        // time without running the main looper, so the worker can finish while the UI-thread
        // notify stays queued.
        host.stack.get(host.stack.size() - 1).pause().resume();
        Thread.sleep(1000);
        assertEquals(shown, cards.getAdapter().getItemCount());
    }

    @Test
    public void anOptionSoundThatFailsLeavesThePlayerFreeForTheNextTap() throws Exception {
        AppHost host = launch(false);
        openQuizList(host, "At the Hospital");
        click(find(host, CategoryQuizzes.class).getView(), "doctor");
        host.idle(500);
        QuizQuestion question = (QuizQuestion) find(host, QuizQuestion.class);
        // The option's audio copy path comes from the file name in its URL, placed under
        // MedicalChinese on external storage; bytes that are not a sound are written there.
        File copy = new File(Environment.getExternalStorageDirectory(),
                "MedicalChinese/" + new MedicalFunctions().getFileNameFromURL(question._aoa));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), "not a sound".getBytes());

        View audio = ((RecyclerView) question.getView().findViewById(R.id.questionsList)).getChildAt(0).findViewById(R.id.audio);
        // Two taps: the second must fail the same way, which shows the first failure did not leave
        // the player busy.
        for (int tap = 0; tap < 2; tap++) {
            audio.performClick();
            host.idle(1000);
            assertEquals("Player interrupted", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backFromAWrongAnswerShowsTheListAsItNowStandsThenTheTabs() throws Exception {
        AppHost host = launch(false);
        openQuizList(host, "At the Hospital");
        // First pass leaves by the back key, second by tapping the question bar; both must land on
        // the list as it now stands.
        for (boolean backKey : new boolean[]{true, false}) {
            click(find(host, CategoryQuizzes.class).getView(), "doctor");
            host.idle(500);
            QuizQuestion question = (QuizQuestion) find(host, QuizQuestion.class);
            close(host, mark(host, question, question._ans.contentEquals("a") ? "b" : "a"), "Retry");
            if (backKey) host.top().onBackPressed();
            else question.getView().findViewById(R.id.questionBar).performClick(); // "Back to quizzes"
            host.idle(500);

            assertNull(find(host, QuizQuestion.class));
            View list = find(host, CategoryQuizzes.class).getView();
            assertEquals("Continue Quiz", ((Button) list.findViewById(R.id.attempt)).getText().toString());
            assertEquals(R.drawable.ic_retry, cardIcon(list, "doctor"));
        }
        // Back from the quiz list returns to the category tabs.
        host.top().onBackPressed();
        host.idle(500);
        assertNull(find(host, CategoryQuizzes.class));
        assertNotNull(find(host, CategoryDictionaryVocabulary.class));
    }

    @Test
    public void quizTrackFetchesTheWordsOfACategoryNeverDownloaded() throws Exception {
        // Subscribed, with no category opened before, so the track tap has to fetch the words too.
        AppHost host = launch(true);
        drawer(host, R.id.quiz);
        host.idle(500);
        click(find(host, QuizTrack.class).getView(), "At the Hospital\n0%");
        host.idle(3000);

        // All 14 entries of category "2" are stored, not only their quizzes.
        assertEquals(14, new MedicalDB(host.top()).countDictionaryByCategory("2"));
        View list = find(host, CategoryQuizzes.class).getView();
        assertEquals(R.drawable.ic_play_white, cardIcon(list, "doctor"));
        assertEquals(R.drawable.ic_locked, cardIcon(list, "nurse"));
    }

    @Test
    public void quizDrawerWithoutSubscriptionOpensSubscriptions() throws Exception {
        AppHost host = launch(false);
        drawer(host, R.id.quiz);
        // Checked through the started intent with no idle; nothing is added to the content area.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Subscriptions.class.getName(), started.getComponent().getClassName());
        assertNull(find(host, QuizTrack.class));
    }

    /** Starts the app; the tabs' first-visit tip is taken as seen so it leaves the screen clear. */
    AppHost launch(boolean paid) throws Exception {
        // Committed before launch, since start-up reads both values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(bv.toolTipCategoryContent, false)
                .putBoolean(bv.setting_is_subscribed, paid).commit();
        return AppHost.launch();
    }

    static void openTabs(AppHost host, String category) throws Exception {
        click(Categories.lv, category);
        host.idle(3000);
        assertNotNull(find(host, CategoryDictionaryVocabulary.class));
    }

    /** Taps the tab's quiz button; gives the dialog shown while the quizzes download. */
    static Dialog openQuizList(AppHost host, String category) throws Exception {
        openTabs(host, category);
        find(host, CategoryDictionaryVocabulary.class).getView().findViewById(R.id.quiz).performClick();
        // The latest dialog at this point is the download one; it must be showing before the idle
        // lets the download finish.
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        host.idle(2000);
        return download;
    }

    /**
     * Unlike the helpers in the other test files, this one does not idle; callers idle themselves
     * where needed.
     */
    static void drawer(AppHost host, int item) {
        MainActivity main = (MainActivity) host.top();
        MenuItem menuItem = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item);
        main.onNavigationItemSelected(menuItem);
    }

    /** Picks the option with the letter and marks it; the device knows the three raw clips. */
    static Dialog mark(AppHost host, QuizQuestion question, String letter) throws Exception {
        // Every result clip is registered with a 500 ms duration and no preparation delay on every
        // call, so the test needs no setup of its own.
        for (int id = COMPLETE; id <= WRONG; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.top(), raw(host, id)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        RecyclerView options = question.getView().findViewById(R.id.questionsList);
        // "abcd".indexOf maps the letter to its row, for example "c" to 2; a letter outside "abcd"
        // gives -1, getChildAt then returns null and the call fails.
        options.getChildAt("abcd".indexOf(letter)).findViewById(R.id.answerContainer).performClick();
        host.idle(100);
        Button mark = question.getView().findViewById(R.id.mark);
        assertTrue(mark.isEnabled());
        mark.performClick();
        host.idle(100);
        // The latest dialog after marking is the result dialog.
        return ShadowDialog.getLatestDialog();
    }

    static void close(AppHost host, Dialog result, String button) throws Exception {
        Button next = result.findViewById(R.id.next);
        // The label shows which outcome the dialog is for: Retry, Proceed or Done.
        assertEquals(button, next.getText().toString());
        next.performClick();
        host.idle(500);
        assertFalse(result.isShowing());
    }

    static void assertPlayed(AppHost host, int rawId) {
        ShadowMediaPlayer player = shadowOf(MainActivity.mPlayer);
        assertEquals(DataSource.toDataSource(host.top(), raw(host, rawId)), player.getDataSource());
        // STARTED shows the clip was started, not only loaded.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    static Uri raw(AppHost host, int id) {
        return Uri.parse("android.resource://" + host.top().getPackageName() + "/" + id);
    }

    /** The state icon of the quiz card showing the name. */
    static int cardIcon(View list, String name) {
        View card = findText(list, name);
        while (card.getId() != R.id.quizCard) card = (View) card.getParent();
        return shadowOf(((ImageView) card.findViewById(R.id.state)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Fragment find(AppHost host, Class<? extends Fragment> type) {
        return find(((AppCompatActivity) host.top()).getSupportFragmentManager().getFragments(), type);
    }

    /** The top-most shown fragment of the type. */
    static Fragment find(List<Fragment> fragments, Class<? extends Fragment> type) {
        // Walks from the last fragment to the first, so newer fragments win; only visible ones
        // match, and children are searched only in fragments that are added.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (type.isInstance(fragment) && fragment.isVisible()) return fragment;
            Fragment child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Taps the view showing the text: the nearest clickable view around it. */
    static void click(View root, String text) {
        // Asserts a match exists before climbing to the nearest view with a tap listener.
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static View find(View view, Class<? extends View> type) {
        // Pre-order: a matching parent is returned before its children.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View findText(View view, String text) {
        // Matching is exact, including any line breaks in the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
