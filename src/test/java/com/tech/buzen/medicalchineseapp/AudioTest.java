/*
 * Robolectric tests with native graphics play audio from list rows, from the play-all card and
 * from the Downloads screen, and they queue and complete downloads. Each test starts the app
 * through AppHost and moves through it with helpers that find views by text, open tabs and pick
 * drawer items. A DataSetObserver records each redraw of a row as its icon and spinner visibility.
 * SPEAKER counts the bytes written to any AudioTrack. It is registered before each test and
 * removed after. The download system's part is played by hand: completeDownload fetches the file,
 * sets its status and sends the completion broadcast. A DownloadManager.Request shadow lets files
 * land in any folder under external storage.
 */
package com.tech.buzen.medicalchineseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Play an entry, play a whole tab, download a category's audio, the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioTest.LegacyStorageRequest.class)
public class AudioTest {
    /**
     * openTabs finds the category by this text on the screen.
     */
    private static final String HOSPITAL = "At the Hospital"; // category 2: 7 words, 7 phrases

    /** The device's speaker: plays the sound it is given in its own time, and counts it. */
    private static final AtomicLong SPOKEN = new AtomicLong();
    /**
     * Called for each write to any shadowed AudioTrack. The sleep lasts as long as the data takes
     * to play at 2 bytes a sample. For example, 16000 bytes at 16000 Hz mono sleeps
     * 16000*1000/32000 = 500 ms. This gives a pause or a tap time to land while a sound is still
     * playing.
     */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> {
        SPOKEN.addAndGet(data.length);
        try {
            Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void speakerOn() {
        // SPOKEN is static and shared by every test, so it is reset here.
        SPOKEN.set(0);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
    }

    @After
    public void speakerOff() {
        // The listener registry is static, so without removing the listener a later test would
        // count bytes twice.
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
    }

    @Test
    public void rowAudioStreamsTheEntryOrPlaysItsCopyOnDiskAndPausingStopsIt() throws Exception {
        AppHost host = openTabs(AppHost.launch(), HOSPITAL);
        // This watches row 0 of the vocabulary tab from here on. Only the redraws after this call
        // are recorded.
        List<int[]> states = watch(CategoryDictionaryVocabulary.dictionaryAdapter, CategoryDictionaryVocabulary.lv, 0);

        row(CategoryDictionaryVocabulary.lv, 0).findViewById(R.id.audio).performClick();
        host.idle(1000);
        // icons collapses repeated entries, so this is the order of distinct icons the row went
        // through.
        assertEquals(Arrays.asList(R.drawable.ic_stop, R.drawable.ic_graphic_eq, R.drawable.ic_rewind), icons(states));
        assertEquals(View.VISIBLE, states.get(0)[1]);
        // The spinner is visible at the first recorded state and hidden at the last.
        assertEquals(View.GONE, states.get(states.size() - 1)[1]);
        assertEquals(16000, SPOKEN.get()); // the server's clip of entry 537 ("doctor"): 0.5 s
        host.screenshot("audio_row_played");

        // a copy on disk (3 s) is played instead of the stream; the stopPlayers broadcast when
        // MainActivity pauses stops it before its end
        writeWav(new File(Environment.getExternalStorageDirectory(), "MedicalChinese/d537.wav"), 3);
        SPOKEN.set(0);
        // The count of states so far, so the check below looks only at the second playback.
        int shown = states.size();
        row(CategoryDictionaryVocabulary.lv, 0).findViewById(R.id.audio).performClick();
        // Each idle(0) runs a single 50 ms step, so this waits up to about 5 s. It stops once
        // 32000 bytes are counted, which is one second of the 3 s (96000-byte) copy and more than
        // the 16000-byte stream.
        for (int i = 0; i < 100 && SPOKEN.get() < 32000; i++) {
            host.idle(0);
        }
        assertTrue(SPOKEN.get() >= 32000);
        host.stack.get(host.stack.size() - 1).pause();
        // The idle runs longer than the 3 s copy, so the absence of a rewind icon shows that
        // playback stopped early.
        host.idle(4000);
        assertFalse(icons(states.subList(shown, states.size())).contains(R.drawable.ic_rewind));
    }

    @Test
    public void favoritesRowPlaysAndSearchRowSaysNoAudio() throws Exception {
        AppHost host = AppHost.launch();
        // The second call looks for its category among what the first call opened.
        openTabs(openTabs(host, "Symptoms"), "Common Symptoms"); // category 4, with "rash": "no audio"
        // Marking row 0 as a favourite gives the Favorites screen a row to play.
        row(CategoryDictionaryVocabulary.lv, 0).findViewById(R.id.fav).performClick();
        host.idle(200);
        drawer(host, R.id.favorites);
        List<int[]> states = watch(Favorites.dictionaryAdapter, Favorites.lv, 0);

        row(Favorites.lv, 0).findViewById(R.id.audio).performClick();
        host.idle(1000);
        assertEquals(Arrays.asList(R.drawable.ic_stop, R.drawable.ic_graphic_eq, R.drawable.ic_rewind), icons(states));
        assertEquals(16000, SPOKEN.get());

        MainActivity.search.performClick();
        host.idle(500);
        ((TextView) host.top().findViewById(R.id.search)).setText("rash");
        host.idle(500);
        assertEquals("rash", ((TextView) row(Search.lv, 0).findViewById(R.id.english)).getText().toString());
        row(Search.lv, 0).findViewById(R.id.audio).performClick();
        host.idle(500);
        assertEquals("No audio", ShadowToast.getTextOfLatestToast());
        // The count is still one clip's worth, so the row without audio sent nothing to the
        // speaker.
        assertEquals(16000, SPOKEN.get());
    }

    @Test
    public void playAllPlaysEveryWordOnTheTurboCardAndATapOrPauseStopsIt() throws Exception {
        AppHost host = openTabs(AppHost.launch(), HOSPITAL);
        View tab = tab(host, 0);
        View card = tab.findViewById(R.id.turboCard);
        TextView word = card.findViewById(R.id.english);
        ImageView icon = card.findViewById(R.id.audio);

        tab.findViewById(R.id.playAll).performClick();
        List<String> shown = new ArrayList<>();
        // This runs up to 300 steps, until at least two words have been seen and the card is
        // hidden. A word is recorded each time the visible card shows a different text from the
        // last one.
        for (int i = 0; i < 300 && !(shown.size() > 1 && card.getVisibility() == View.GONE); i++) {
            host.idle(0);
            if (card.getVisibility() == View.VISIBLE && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(word.getText().toString()))) {
                shown.add(word.getText().toString());
            }
        }
        assertEquals(Arrays.asList("doctor", "nurse", "emergency room", "prescription", "blood test",
                "injection", "registration"), shown);
        assertEquals(View.GONE, card.getVisibility());
        // Seven clips of 16000 bytes each, one per word shown.
        assertEquals(7 * 16000, SPOKEN.get());

        // stopped while a word sounds: a tap on the card, on playAll (also in the pause after a
        // word, here 1.1 s long), or the stopPlayers broadcast when MainActivity pauses
        MainActivity.setTurboSpeed(10);
        // Each pass stops playback a different way. Pass 0 taps the card, pass 1 taps playAll
        // after a word has ended, pass 2 taps playAll while a word sounds, and pass 3 pauses the
        // activity.
        for (int stop = 0; stop < 4; stop++) {
            tab.findViewById(R.id.playAll).performClick();
            // This waits until the card is visible with the stop or equaliser icon, that is, while
            // a word is playing.
            for (int i = 0; i < 100 && (card.getVisibility() != View.VISIBLE || !Arrays.asList(R.drawable.ic_stop,
                    R.drawable.ic_graphic_eq).contains(shadowOf(icon.getDrawable()).getCreatedFromResId())); i++) {
                host.idle(0);
            }
            assertEquals(View.VISIBLE, card.getVisibility());
            // Only in pass 1, this waits further until the rewind icon shows, which places the tap
            // in the pause after a word.
            for (int i = 0; stop == 1 && i < 100 && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_rewind; i++) {
                host.idle(0);
            }
            String playing = word.getText().toString();
            if (stop == 0) {
                host.screenshot("audio_turbo_card");
            }
            if (stop == 3) {
                host.stack.get(host.stack.size() - 1).pause();
            } else {
                tab.findViewById(stop == 0 ? R.id.turboCard : R.id.playAll).performClick();
            }
            host.idle(1000);
            assertEquals(View.GONE, card.getVisibility());
            assertEquals(R.drawable.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Stopping leaves the card on the word that was playing.
            assertEquals(playing, word.getText().toString());
        }
    }

    @Test
    public void downloadAllAsksForStorageQueuesEachFileAndRecordsIt() throws Exception {
        AppHost host = AppHost.launch();
        // The launch has already asked for storage, and that first request is refused here.
        answerStoragePermission(host, false);
        openTabs(host, HOSPITAL);
        View downloadAll = tab(host, 0).findViewById(R.id.downloadAll);

        downloadAll.performClick();
        host.idle(200);
        // Without the permission nothing is queued, and the tap asks for the permission again.
        assertEquals(0, downloads().getRequestCount());
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE"),
                Arrays.asList(shadowOf(host.top()).getLastRequestedPermission().requestedPermissions));
        answerStoragePermission(host, true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        // The loop bound is read again after each completion, because each finished file queues
        // the next one. The loop therefore follows the chain one file at a time.
        for (long id = 0; id < downloads().getRequestCount(); id++) {
            titles.add(((TextView) dialog.findViewById(R.id.action)).getText().toString());
            // At request 7 of 14 half the files are done, which the dialog shows as 50%.
            if (id == 7) {
                AppHost.screenshot(dialog.getWindow().getDecorView(), "audio_downloading");
            }
            // the second file fails: it is skipped and the next one goes on
            completeDownload(host, id, id == 1 ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
        }
        // 14 requests: the category's 7 words and 7 phrases.
        assertEquals(14, downloads().getRequestCount());
        // each file's completion listener goes once its file is done
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
        assertEquals("Downloading ... 0%", titles.get(0));
        assertEquals("Downloading ... 50%", titles.get(7));
        assertEquals("Download closed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        MedicalDB db = new MedicalDB(host.top());
        // Only the 13 successful files are recorded. The failed one is not.
        assertEquals(13, db.countDownloads());
        assertEquals("d537.wav", db.getDownloads("0").get(0).get("dw_name"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MedicalChinese/d537.wav").exists());

        // The second tap queues only the missing file, as the 15th request, number 14.
        downloadAll.performClick(); // the one that failed, again
        host.idle(200);
        assertEquals(15, downloads().getRequestCount());
        assertEquals("https://localhost:" + System.getProperty("stubs.port", "8443") + "/audio/d538.wav",
                shadowOf(downloads().getRequest(14)).getUri().toString());
        completeDownload(host, 14, DownloadManager.STATUS_SUCCESSFUL);
        // With every file present, a third tap reports that it is finished and hides the button.
        downloadAll.performClick();
        host.idle(200);
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, downloadAll.getVisibility());
        assertEquals(14, db.countDownloads());
    }

    @Test
    public void questionDownloadsItsOptionsThenDownloadsScreenListsPlaysAndDeletes() throws Exception {
        AppHost host = AppHost.launch();
        // Granting the launch request up front lets the downloads below start at once.
        answerStoragePermission(host, true);
        drawer(host, R.id.downloads);
        assertEquals("No downloads", ((TextView) content(host).getView().findViewById(R.id.error)).getText().toString());
        host.top().onBackPressed();
        host.idle(200);

        // the first question of the category's quiz asks for "doctor" among four words
        openTabs(host, HOSPITAL);
        tab(host, 0).findViewById(R.id.quiz).performClick();
        host.idle(2000);
        content(host).getView().findViewById(R.id.attempt).performClick();
        host.idle(1000);
        content(host).getView().findViewById(R.id.downloadAll).performClick();
        host.idle(200);
        // Each of the question's four options gets its own file, and each is completed in turn.
        for (long id = 0; id < downloads().getRequestCount(); id++) {
            completeDownload(host, id, DownloadManager.STATUS_SUCCESSFUL);
        }
        assertEquals(4, downloads().getRequestCount());

        drawer(host, R.id.downloads);
        assertEquals(4, Downloads.lv.getAdapter().getCount());
        assertEquals("d537.wav", ((TextView) row(Downloads.lv, 0).findViewById(R.id.name)).getText().toString());
        host.screenshot("audio_downloads");
        List<int[]> states = watch(Downloads.dictionaryAdapter, Downloads.lv, 0);
        row(Downloads.lv, 0).findViewById(R.id.audio).performClick();
        host.idle(1000);
        assertEquals(Arrays.asList(R.drawable.ic_stop, R.drawable.ic_graphic_eq, R.drawable.ic_rewind), icons(states));
        assertEquals(16000, SPOKEN.get());

        row(Downloads.lv, 0).findViewById(R.id.delete).performClick();
        host.idle(200);
        // button1 is the alert's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // "Yes"
        host.idle(200);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MedicalChinese/d537.wav").exists());
        assertEquals(3, Downloads.lv.getAdapter().getCount());
        assertEquals("d538.wav", ((TextView) row(Downloads.lv, 0).findViewById(R.id.name)).getText().toString());

        // a file gone from the disk some other way is not played
        new File(Environment.getExternalStorageDirectory(), "MedicalChinese/d538.wav").delete();
        row(Downloads.lv, 0).findViewById(R.id.audio).performClick();
        host.idle(500);
        assertEquals("Resource no longer on device", ShadowToast.getTextOfLatestToast());
        // The count is unchanged, because a file missing from the disk is not played.
        assertEquals(16000, SPOKEN.get());

        // the last one deleted leaves the message over an empty list
        for (int left = 3; left > 0; left--) {
            row(Downloads.lv, 0).findViewById(R.id.delete).performClick();
            host.idle(200);
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            host.idle(200);
        }
        assertEquals("No downloads", ((TextView) content(host).getView().findViewById(R.id.error)).getText().toString());
        // Both a removed adapter and an empty adapter are accepted.
        assertTrue(Downloads.lv.getAdapter() == null || Downloads.lv.getAdapter().isEmpty());
    }

    @Test
    public void aPageThatClosesNoLongerListensForTheStopSignal() throws Exception {
        AppHost host = AppHost.launch();
        // The count is taken after launch. Each visit below must return it to this number.
        int before = stopListeners(host); // the listener list is one per process: earlier tests' pages stay open
        // Each visit opens the category's tabs and goes back, then opens Favorites on the first
        // visit or Downloads on the second and goes back.
        for (int visit = 0; visit < 2; visit++) {
            openTabs(host, HOSPITAL);
            host.top().onBackPressed();
            host.idle(500);
            drawer(host, visit == 0 ? R.id.favorites : R.id.downloads);
            host.top().onBackPressed();
            host.idle(500);
        }
        assertTrue(content(host) instanceof Categories);
        assertEquals(before, stopListeners(host));
    }

    private static int stopListeners(AppHost host) throws Exception {
        // This reads LocalBroadcastManager's private map from action to registered receivers, to
        // count those listening for stopPlayers.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> listeners = (List<?>) ((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(host.top())))
                .get(new MedicalVariables().stopPlayers);
        // The map has no entry when nothing is registered, which counts as 0.
        return listeners == null ? 0 : listeners.size();
    }

    /** Taps a category on the grid; its dictionary downloads and its tabs open. */
    private static AppHost openTabs(AppHost host, String category) throws Exception {
        View v = find(host.top().getWindow().getDecorView(), category);
        // This climbs from the matching text to the nearest ancestor with a click listener, which
        // is the grid cell.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Three seconds are allowed for the category's dictionary to download and its tabs to
        // open.
        host.idle(3000);
        View tip = find(host.top().getWindow().getDecorView(), TapTargetView.class);
        if (tip != null) { // the first time: a tip over the tabs, closed by a tap on it
            // The tap lands 10 px from the left, at the tip's vertical middle.
            tap(tip, 10, tip.getHeight() / 2f);
            host.idle(1000);
        }
        return host;
    }

    /** The first view showing the text, or of the class. */
    private static View find(View v, Object textOrClass) {
        // A class matches only exactly, not a subclass. Text is compared with the TextView's text.
        // The tree is searched depth first, parent before children, and the first match wins.
        if (textOrClass.equals(v.getClass()) || v instanceof TextView && textOrClass.toString().contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), textOrClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A press and a release at the same point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The page on top in MainActivity's content. */
    private static Fragment content(AppHost host) {
        return ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static View tab(AppHost host, int index) {
        // The index follows the order of the child fragment manager's fragment list.
        return content(host).getChildFragmentManager().getFragments().get(index).getView();
    }

    private static View row(ViewGroup list, int position) {
        // getChildAt counts visible children, so this matches the adapter position only while the
        // list is scrolled to the top.
        return list.getChildAt(position);
    }

    private static void drawer(AppHost host, int item) throws Exception {
        MainActivity main = (MainActivity) host.top();
        // The drawer's item handler is called directly, without opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        host.idle(500);
    }

    /** Records the row as the adapter draws it on each change: icon and spinner. */
    private static List<int[]> watch(BaseAdapter adapter, ViewGroup list, int position) {
        List<int[]> states = new ArrayList<>();
        // Each notifyDataSetChanged calls onChanged. A fresh row is built with no view to reuse,
        // so it shows the adapter's data at that moment.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                View row = adapter.getView(position, null, list);
                states.add(new int[]{shadowOf(((ImageView) row.findViewById(R.id.audio)).getDrawable()).getCreatedFromResId(),
                        row.findViewById(R.id.buffering).getVisibility()});
            }
        });
        return states;
    }

    private static List<Integer> icons(List<int[]> states) {
        List<Integer> icons = new ArrayList<>();
        for (int[] state : states) {
            // Consecutive repeats are merged. For example, [stop, stop, eq, rewind] gives [stop,
            // eq, rewind].
            if (icons.isEmpty() || icons.get(icons.size() - 1) != state[0]) {
                icons.add(state[0]);
            }
        }
        return icons;
    }

    /** The user answers the storage permission dialog; the system grants and reports it. */
    private static void answerStoragePermission(AppHost host, boolean grant) throws Exception {
        Activity main = host.top();
        // The permission request appears as an activity started for a result, and that intent is
        // answered here.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            // Granting in the shadow application makes later permission checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The extras are named as in the system's permission result, so the activity reads them as
        // a real answer.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        host.idle(200);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The system's part of a download: fetch the file, set the status, announce it. */
    private static void completeDownload(AppHost host, long id, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful download fetches the file from its URL into the request's
            // destination. A failed one leaves no file.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The status is set before the broadcast, so a receiver that queries this id sees the
        // final status.
        request.setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.idle(100);
    }

    /** DownloadManager.Request as Android has it for an app on legacy external storage (target
     * SDK 28, like this one): any folder there may take the file. Robolectric's shadow takes only
     * the standard folders (Music, Download, ...), as for apps that target SDK 29 and later. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The folder is named by dirType under the external storage root. For example,
            // "MedicalChinese" with "d537.wav" gives <external>/MedicalChinese/d537.wav.
            File folder = new File(Environment.getExternalStorageDirectory(), dirType);
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    /** A WAV tone of the given length (16 kHz mono 16-bit). */
    private static void writeWav(File file, int seconds) throws Exception {
        // At 16 kHz and 2 bytes a sample, 3 s is 48000 samples, which is 96000 data bytes plus the
        // 44-byte header.
        int samples = 16000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk is 16 bytes long, with PCM format
        // 1, one channel, a rate of 16000 and a byte rate of 32000 (16000 x 1 x 2), a block align
        // of 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine with peak 8000 fits well within the 16-bit range.
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 16000) * 8000));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
    }
}
