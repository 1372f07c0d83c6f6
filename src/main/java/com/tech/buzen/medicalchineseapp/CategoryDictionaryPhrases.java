/*
 * Shows one category's dictionary entries of one type as a list that keeps loading pages from the
 * local database as the user scrolls. Each row has audio, favourite and share actions, a native ad
 * can appear inside two rows, and a button opens the category quiz list, downloading quizzes first
 * if none are stored. Rows live in listArray as maps whose audio-state and player-position keys
 * are rewritten by the update* methods and drawn by DictionaryAdapter. One ExoPlayer at a time is
 * held in exoPlayer, and killPlayer is the only place it is released. Play-all walks an id
 * playlist through playList, which calls itself item by item and drives the turbo card, while
 * network and player setup run on plain threads that post view changes back with runOnUiThread.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDictionaryPhrases extends Fragment {
        /**
         * Static, so these are shared by every instance of this fragment and by the inner adapter;
         * onCreate replaces all three, so the objects made by the most recently created instance
         * are the ones in use.
         */
        public static MedicalDB bd;
        public static MedicalFunctions bf;
        public static MedicalVariables bv;
        /**
         * Static and reset to null in onCreate, so getList builds a fresh adapter for a new
         * fragment instead of notifying one that is bound to an older instance's list.
         */
        public static DictionaryAdapter dictionaryAdapter;
        static RelativeLayout playAll, downloadAll;
        static LinearLayout footer;
        public static ListView lv;
        RelativeLayout root;
        Dialog downloadDialog;
        SwipeRefreshLayout mSwipeRefreshLayout;
        ProgressBar loader;
        /**
         * Row maps backing DictionaryAdapter: the database fields of each entry plus
         * bv.list_audio_state and bv.list_player_position, which the playback methods rewrite in
         * place and the adapter reads on every redraw.
         */
        ArrayList<HashMap<String, Object>> listArray;
        TextView error, t_audioGuide, t_english, t_chinese, t_pinyin, t_ephrase, t_cphrase, t_pphrase;
        LinearLayout t_phrases, t_vocabulary, t_phContent, t_vocContent;
        /**
         * Entry ids for play-all, filled by the play-all click from the full category list and
         * walked by index in playList; it holds ids only, so each item's audio URL is read from
         * the database when its turn comes.
         */
        ArrayList<String> playlist;
        /**
         * Back-stack name for the quiz fragment and the tag handed to
         * MainActivity.setLastQuizCallTag when the quiz list opens.
         */
        final String ftag = "CategoryDictionaryPhrases";
        Button quiz;
        static LinearLayout phrases;
        JSONArray jsonArray = null;
        View footerView;
        /**
         * nativeAd is the ad requested by loadNativeAd; isAd is set to it only in onAdLoaded, and
         * rows draw the ad only while the two refer to the same object.
         */
        private Ad isAd;
        private NativeAd nativeAd;
        /**
         * Primary key of the last row loaded, passed as pk for the next page. "0" means no page
         * has set it yet: while it is "0" the scroll listener never asks for more, and an empty
         * page counts as an error rather than as the end of the list.
         */
        String lastPk = "0";
        /**
         * lastLoad turns true when a page after lastPk comes back empty and blocks further
         * load-more requests until a reload from "0". loadingList is true from the start of a
         * load-more until successfulLoading or errorLoading clears it, so the many onScroll calls
         * at the bottom start only one request.
         */
        boolean lastLoad = false, loadingList = false;
        String currURL = "", currDictionary = "";
        /**
         * isPlayerFree is false while a single row or play-all owns exoPlayer; isPlayListLooping
         * is true only while play-all should go on to the next item. killPlayer sets both back to
         * their idle values.
         */
        boolean isPlayerFree = true, isPlayListLooping = false;
        /**
         * Views on the turbo card: sAudio shows the play-all icon, sBar that item's progress and
         * sPbar the spinner; only the playListItem* helpers and stopPlayerCloseTurbo change them.
         */
        ImageView sAudio;
        CircularProgressBar sBar;
        ProgressBar sPbar;
        boolean ratingCalled = false; //Ensures the rating dialog is requested only once
        /**
         * Overlay used by play-all: it shows the current entry's texts, and tapping it stops
         * play-all and hides it again.
         */
        RelativeLayout turboCard;
        private SimpleExoPlayer exoPlayer;
        /**
         * Static, so one Handler and the progress loops posted to it are shared by all instances;
         * killPlayer removes every callback on it, not only those of this fragment.
         */
        private static Handler handler = new Handler();

        String TAG = "Phrase Ad";
        /**
         * Filled from the arguments in onCreate and otherwise left as empty strings. cid and
         * dcType select the rows and quizzes; cname appears in messages and is passed to the quiz
         * list.
         */
        private String cname = "", cid = "", dcType = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                bv = new MedicalVariables();
                bd = new MedicalDB(getActivity());
                bf = new MedicalFunctions();
                // Without arguments the three keys stay empty strings and the database queries run
                // with those values as given.
                if (getArguments() != null) {
                        cid = getArguments().getString(bv.ARG_CID);
                        cname = getArguments().getString(bv.ARG_CNAME);
                        dcType = getArguments().getString(bv.ARG_DCTYPE);
                }
                dictionaryAdapter = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Looks up the views, wires every button, registers the stop-audio receiver, loads
                // the first page and, for users without a subscription, requests the native ad;
                // the receiver registered here is removed in onDestroyView.
                View view = inflater.inflate(R.layout.category_dictionary, container, false);

                sBar = view.findViewById(R.id.sBar);
                sBar.setVisibility(View.GONE);
                sAudio = view.findViewById(R.id.audio);
                sPbar = view.findViewById(R.id.buffering);
                sPbar.setVisibility(View.GONE);
                turboCard = view.findViewById(R.id.turboCard);
                // The turbo card starts hidden; showTurboCard shows it during play-all and
                // stopPlayerCloseTurbo hides it.
                turboCard.setVisibility(View.GONE);
                turboCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                stopPlayerCloseTurbo();
                        }
                });
                t_english = view.findViewById(R.id.english);
                t_chinese = view.findViewById(R.id.chinese);
                t_pinyin = view.findViewById(R.id.pinyin);
                t_ephrase = view.findViewById(R.id.ephrase);
                t_cphrase = view.findViewById(R.id.cphrase);
                t_pphrase = view.findViewById(R.id.pphrase);
                t_phrases = view.findViewById(R.id.phrases);
                t_vocabulary = view.findViewById(R.id.vocabulary);
                t_phContent = view.findViewById(R.id.phContent);
                t_vocContent = view.findViewById(R.id.vocContent);

                //Prepare pop-up dialog
                downloadDialog = new Dialog(getContext());
                downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the quiz download dialog stays up until the download code or
                // a load callback dismisses it.
                downloadDialog.setCancelable(false);
                downloadDialog.setContentView(R.layout.download_dialog);
                try {
                        // A null background removes the dialog window's own background so only the
                        // layout's shows; any failure here is ignored and the dialog keeps its
                        // default look.
                        downloadDialog.getWindow().setBackgroundDrawable(null);
                }catch (Exception ex){}

                root = view.findViewById(R.id.root);
                // An empty click listener makes the root clickable, so taps on empty space stop
                // here instead of reaching views beneath the fragment.
                root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                });
                listArray = new ArrayList<HashMap<String, Object>>();
                playlist = new ArrayList<String>();
                lv = (ListView) view.findViewById(R.id.lv);
                loader = view.findViewById(R.id.loader);
                // The screen starts with the loader showing and no error; successfulLoading or
                // errorLoading later switches to the list or to the message.
                loader.setVisibility(View.VISIBLE);
                error = view.findViewById(R.id.error);
                error.setVisibility(View.GONE);
                error.setText("");
                playAll = view.findViewById(R.id.playAll);
                quiz = view.findViewById(R.id.quiz);
                downloadAll = view.findViewById(R.id.downloadAll);
                playAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The play-all button toggles: with the player free it starts
                                // play-all, otherwise it stops whatever is playing, whether a
                                // single row or play-all.
                                if (isPlayerFree) {
                                        // The count is checked first so an empty category shows
                                        // "No content" instead of starting a chain that would stop
                                        // at once.
                                        if (bd.countDictionaryByCategoryByType(cid, dcType) > 0) {
                                                // Set before the thread starts, since playList
                                                // returns without doing anything when it is false.
                                                isPlayListLooping = true;
                                                playlist.clear();
                                                // The ids come from the full unpaged list of this
                                                // category and type, so play-all covers entries not
                                                // yet scrolled into the list.
                                                ArrayList<HashMap<String, Object>> playlistArray = bd.getCategoryDictionaryByTypeNoLimit(cid, dcType);
                                                int a = 0;
                                                while (a < playlistArray.size()) {
                                                        HashMap<String, Object> dictHrs = playlistArray.get(a);
                                                        String did = (String) dictHrs.get(bv.d_id);
                                                        playlist.add(did);
                                                        a++;
                                                }
                                                // playList runs off the UI thread because it reads
                                                // the database, builds players and sleeps between
                                                // items.
                                                new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                playList(0);
                                                        }
                                                }).start();
                                        } else {
                                                Toast.makeText(getContext(), "No content", Toast.LENGTH_LONG).show();
                                        }
                                } else {
                                        stopPlayerCloseTurbo();
                                }
                        }
                });
                downloadAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                setAudioDownloadArray();
                        }
                });
                footer = view.findViewById(R.id.footer);
                // The tooltip shows once: the flag in MainActivity is cleared right after the
                // first draw.
                if (MainActivity.getToolTipContent() == true) {
                        drawTip(downloadAll, "Download all category audios for easier and faster playing while learning");
                        MainActivity.setToolTipContent(false);
                }
                quiz.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Quizzes already stored for this category open at once; otherwise
                                // they are fetched first, and only when a network is available.
                                if (bd.countDictionaryWithQuizByCategory(cid) > 0) {
                                        openQuizList();
                                } else {
                                        if (MedicalNetwork.isNetworkAvailable(getContext())) {
                                                //Download category quizzes
                                                downloadDialog.show();
                                                // The fetch runs on its own thread;
                                                // downloadCategoryQuizzes dismisses the dialog in
                                                // each of its handled outcomes and opens the list on
                                                // success.
                                                new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                downloadCategoryQuizzes(cid, cname);
                                                        }
                                                }).start();
                                        } else {
                                                // Without a network the user gets an alert and the
                                                // download dialog is never shown.
                                                alert("No connection", "Please check your internet connection");
                                        }
                                }
                        }
                });
                // Inflated without a parent and reused: it is added as the list footer while a
                // load-more runs and removed again by successfulLoading or errorLoading.
                footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.load_more_footer, null);
                mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                                // onRefresh runs on the UI thread, so a refresh reloads from the
                                // first page there; getList's posted block then runs at once.
                                getList("0");
                        }
                });

                //Handle infinite loading
                lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                                // Fires when the last row is visible, e.g. first 12 plus 8 visible
                                // equals a total of 20; the total != 0 check keeps an empty list
                                // from triggering it.
                                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                                        // Only triggers on odd app sessions
                                        if (MainActivity.getAppSession() % 2 == 1) {
                                                if (MainActivity.getRatingState() && !ratingCalled) {
                                                        //Call it once only
                                                        bf.rateScrollDialog(getContext());
                                                        ratingCalled = true;
                                                }
                                        }
                                        // A load-more starts only when the end has not been
                                        // reached, none is running, and at least one page has set
                                        // lastPk.
                                        if (!lastLoad && !loadingList) {
                                                if (!lastPk.contentEquals("0")) {
                                                        // If addFooterView throws, the failure is ignored;
                                                        // loadingList is already set and the page is still
                                                        // requested.
                                                        try {
                                                                loadingList = true;
                                                                lv.addFooterView(footerView);
                                                        } catch (Exception ex) {
                                                        }
                                                        // Later pages are read on a background thread;
                                                        // getList posts only the merge into listArray to the
                                                        // UI thread.
                                                        new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        getList(lastPk);
                                                                }
                                                        }).start();
                                                }
                                        }
                                }
                                // Pull-to-refresh is allowed only at the very top: the first item
                                // must be index 0 and its top edge not above the list. A first row
                                // scrolled up so its top is -20 disables it, and the drag scrolls
                                // the list instead.
                                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ?
                                        0 : lv.getChildAt(0).getTop();
                                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                        }
                });
                //Handle stop audio
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(bv.stopPlayers));
                // The first page loads on the UI thread during view creation.
                getList("0");
                if (MainActivity.getSubScriptionState() == false) {
                        // Subscribers skip the request, leaving nativeAd null, so no row shows an
                        // ad.
                        loadNativeAd();
                }
                return view;
        }

        /**
         * Requests one native ad; DictionaryAdapter draws it only after onAdLoaded has stored that
         * same object in isAd. Load errors and callbacks only reach the log, and without a loaded
         * ad the rows simply show no ad card.
         */
        private void loadNativeAd() {
                try {
                        nativeAd = new NativeAd(getActivity(), getContext().getString(R.string.fb_placement_native));
                        NativeAdListener nativeAdListener = new NativeAdListener() {

                                @Override
                                public void onMediaDownloaded(Ad ad) {
                                        // Native ad finished downloading all assets
                                        Log.e(TAG, "Native ad finished downloading all assets.");
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                        // Native ad failed to load
                                        Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                        // Native ad is loaded and ready to be displayed
                                        Log.d(TAG, "Native ad is loaded and ready to be displayed!");
                                        // Ignore ads other than the current one
                                        if (nativeAd == null || nativeAd != ad) {
                                                return;
                                        }
                                        // Refresh the list so the ad rows can show the ad
                                        isAd = ad;
                                        if (dictionaryAdapter != null) {
                                                dictionaryAdapter.notifyDataSetChanged();
                                        }
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                        // Native ad clicked
                                        Log.d(TAG, "Native ad clicked!");
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {
                                        // Native ad impression
                                        Log.d(TAG, "Native ad impression logged!");
                                }
                        };

                        // Request an ad
                        nativeAd.loadAd(
                                nativeAd.buildLoadAdConfig()
                                        .withAdListener(nativeAdListener)
                                        .build());
                } catch (Exception ex) {
                        // A failure while building the request is printed and leaves isAd unset,
                        // so no ad rows appear.
                        ex.printStackTrace();
                }
        }

        @Override
        public void onDestroy() {
                if (nativeAd != null) {
                        // The ad object is destroyed with the fragment rather than with its view.
                        nativeAd.destroy();
                }
                super.onDestroy();
        }

        @Override
        public void onDestroyView() {
                // The receiver registered in onCreateView goes with the view, and so does any
                // playback.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
                stopPlayerCloseTurbo();
                super.onDestroyView();
        }


        //Handle events for stop audio
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        // Any local broadcast with the bv.stopPlayers action stops a single row or
                        // play-all and resets the turbo card.
                        stopPlayerCloseTurbo();
                }
        };


        /**
         * Fills the turbo card with the entry for did. The worker thread only hops straight to the
         * UI thread, so the database read and every view update run there; the
         * vocabulary-versus-phrase choice follows the same rule as the list rows.
         */
        void showTurboCard(final String did) {
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                turboCard.setVisibility(View.VISIBLE);
                                                HashMap<String, Object> dictHrs = bd.getDictionaryById(did);
                                                String rId = (String) dictHrs.get(bv.d_id);
                                                String rNo = (String) dictHrs.get(bv.d_no);
                                                String rEnglish = (String) dictHrs.get(bv.d_english);
                                                String rChinese = (String) dictHrs.get(bv.d_chinese);
                                                String rPinyin = (String) dictHrs.get(bv.d_pinyin);
                                                String rEPhrase = (String) dictHrs.get(bv.d_ephrase);
                                                String rCPhrase = (String) dictHrs.get(bv.d_cphrase);
                                                String rPPhrase = (String) dictHrs.get(bv.d_pphrase);
                                                String rType = (String) dictHrs.get(bv.d_type);
                                                t_english.setText(rEnglish);
                                                t_chinese.setText(rChinese);
                                                t_pinyin.setText(rPinyin);
                                                t_english.setText(rEnglish);
                                                t_chinese.setText(rChinese);
                                                t_pinyin.setText(rPinyin);
                                                t_ephrase.setText(rEPhrase);
                                                t_cphrase.setText(rCPhrase);
                                                t_pphrase.setText(rPPhrase);
                                                // Entries of type bv.vocabulary show the vocabulary
                                                // block; any other or missing type shows the phrase
                                                // block.
                                                if (rType != null && rType.contentEquals(bv.vocabulary)) {
                                                        t_phrases.setVisibility(View.GONE);
                                                        t_vocabulary.setVisibility(View.VISIBLE);
                                                } else {
                                                        t_vocabulary.setVisibility(View.GONE);
                                                        t_phrases.setVisibility(View.VISIBLE);
                                                }
                                                if (MainActivity.getPinyinSetting() == false) {
                                                        t_pinyin.setVisibility(View.GONE);
                                                }
                                        }
                                });
                        }
                }).start();
        }

        /**
         * Adds the quiz list on top of R.id.content instead of replacing it, so this fragment
         * stays underneath and back press pops the quiz list off; the back-stack entry and
         * MainActivity's last-quiz tag both use ftag.
         */
        void openQuizList() {
                CategoryQuizzes categoryQuizzes = new CategoryQuizzes();
                Fragment mFragment = CategoryQuizzes.newInstance(cname, cid);
                MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
                MainActivity.ft.add(R.id.content, mFragment);
                MainActivity.ft.addToBackStack(ftag);
                MainActivity.setLastQuizCallTag(ftag);
                MainActivity.ft.commit();
        }

        /**
         * Replaces MainActivity.url with the usable audio URLs of the given rows. A URL counts
         * when it is non-null, is not exactly "no audio" in any letter case, and is longer than
         * one character, so "No Audio" and "x" are dropped; a null list leaves MainActivity.url
         * unchanged.
         */
        void setAudioArray(ArrayList<HashMap<String, Object>> playlist) {
                if (playlist != null) {
                        MainActivity.url.clear();
                        int a = 0;
                        while (a < playlist.size()) {
                                HashMap<String, Object> dictHrs = playlist.get(a);
                                String audio = (String) dictHrs.get(bv.d_audio);
                                if (audio != null && audio.toLowerCase().contentEquals("no audio") == false && audio.length() > 1) {
                                        MainActivity.url.add(audio);
                                }
                                a++;
                        }
                }
        }

        /**
         * Queues every audio file of the category that is not yet on external storage and hands
         * the queue to MainActivity.downloadAudios. It runs on the UI thread from the download-all
         * click and shows the shared progress dialog before scanning.
         */
        void setAudioDownloadArray() {
                MainActivity.downloadMultipleAudios.show();
                MainActivity.dmaTitle.setText("Preparing...");
                MainActivity.dmaDescription.setText("Medical chinese is preparing to download files");
                MainActivity.downloadURL.clear();
                // Called with cid alone, without dcType, unlike the list and play-all queries.
                ArrayList<HashMap<String, String>> rArray = bd.getCategoryDictionaryAudioArray(cid);
                ArrayList<HashMap<String, String>> notDownloadURL = new ArrayList<HashMap<String, String>>();
                int a = 0;
                while (a < rArray.size()) {
                        HashMap<String, String> rHs = rArray.get(a);
                        String audio = rHs.get(bv.d_audio);
                        // Same usability test as setAudioArray; a file counts as downloaded when
                        // appFolder/fileName exists under external storage, the same path the
                        // players check before streaming.
                        if (audio != null && audio.toLowerCase().contentEquals("no audio") == false && audio.length() > 1) {
                                String fileName = bf.getFileNameFromURL(audio);
                                File dest = new File(Environment.getExternalStorageDirectory(),
                                        bv.appFolder + "/" + fileName);
                                if (dest.exists() == false) {
                                        notDownloadURL.add(rHs);
                                }
                        }
                        a++;
                }
                // The collected list replaces the cleared one, so downloadURL holds only missing
                // files, and totalDownload records how many there are.
                MainActivity.downloadURL = notDownloadURL;
                if (MainActivity.downloadURL.size() > 0) {
                        MainActivity.totalDownload = MainActivity.downloadURL.size();
                        MainActivity.downloadAudios(getContext());
                } else {
                        // Nothing missing: the toast reports it, the button is hidden and the
                        // dialog opened above is closed.
                        Toast.makeText(getContext(), "Finished", Toast.LENGTH_LONG).show();
                        downloadAll.setVisibility(View.GONE);
                        MainActivity.downloadMultipleAudios.dismiss();
                }
        }

        void showSnack(String show) {
                // setDuration(700) overrides LENGTH_LONG, so the snackbar shows for 700
                // milliseconds.
                Snackbar.make(root, show, Snackbar.LENGTH_LONG).setDuration(700).show();
        }

        /**
         * Loads the page after pk from the database into listArray. Both callers in this class
         * that pass "0", view creation and swipe refresh, run on the UI thread; later pages come
         * from a worker thread, and only the merge into listArray and the adapter update are
         * posted to the UI thread.
         */
        void getList(final String pk) {
                // A null pk skips the reset and is passed on to the query unchanged.
                if (pk != null) {
                        if (pk.contentEquals("0")) {
                                lastLoad = false;
                                listArray.clear();
                        }
                }
                // Three outcomes: no dictionary rows at all, none for this category and type, or a
                // page read; every path ends in successfulLoading or errorLoading, which clear the
                // refresh spinner, footer and loadingList.
                if (bd.countDictionary() > 0) {
                        if (bd.countDictionaryByCategoryByType(cid, dcType) > 0) {
                                ArrayList<HashMap<String, Object>> localDicData =
                                        bd.getCategoryDictionaryByType(cid, dcType, pk);
                                if (localDicData != null && localDicData.size() > 0) {
                                        int a = 0;
                                        while (a < localDicData.size()) {
                                                HashMap<String, Object> catHrs = localDicData.get(a);
                                                // Only the last row's pk is kept: with rows of pk 5,
                                                // 9 and 14, lastPk becomes "14" and is passed as pk
                                                // for the next page.
                                                if (a == localDicData.size() - 1) {
                                                        lastPk = (String) catHrs.get(bv.d_pk);
                                                }
                                                a++;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        // The rows join the adapter's list here, on the UI thread, with its notify.
                                                        listArray.addAll(localDicData);
                                                        if (dictionaryAdapter != null) {
                                                                try {
                                                                        // A first page gets a new adapter through
                                                                        // setAdapter, which also returns the list to the
                                                                        // top; later pages only notify, so the scroll
                                                                        // position stays.
                                                                        if (pk != null && pk.contentEquals("0")) {
                                                                                dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                                                                lv.setAdapter(dictionaryAdapter);
                                                                        } else {
                                                                                dictionaryAdapter.notifyDataSetChanged();
                                                                        }
                                                                } catch (Exception ex) {
                                                                        dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                                                        lv.setAdapter(dictionaryAdapter);
                                                                }
                                                        } else {
                                                                dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                                                lv.setAdapter(dictionaryAdapter);
                                                        }
                                                        // Called inside the posted block, after the rows are
                                                        // merged, so the loader hides only once the list
                                                        // holds them.
                                                        successfulLoading();
                                                }
                                        });
                                } else {
                                        // An empty page before any page set lastPk means the
                                        // category has nothing to show; after earlier pages it
                                        // marks the end, and successfulLoading removes the footer.
                                        if (lastPk.contentEquals("0")) {
                                                errorLoading("No " + dcType + " for " + cname + "! Refresh to download");
                                        } else {
                                                lastLoad = true;
                                                successfulLoading();
                                        }
                                }
                        } else {
                                errorLoading("No " + dcType + " for " + cname + "! Refresh to download");
                        }
                } else {
                        errorLoading("Category resources missing!");
                }
        }

        /**
         * Both it and errorLoading post to the UI thread, so worker threads may call them;
         * removeFooterView simply returns when no footer was added.
         */
        void successfulLoading() {
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                lv.setVisibility(View.VISIBLE);
                                loader.setVisibility(View.GONE);
                                error.setVisibility(View.GONE);
                                mSwipeRefreshLayout.setRefreshing(false);
                                // A load finishing also dismisses the quiz download dialog if it
                                // is up, since both use downloadDialog.
                                downloadDialog.dismiss();
                                lv.removeFooterView(footerView);
                                loadingList = false;
                        }
                });
        }

        /**
         * Hides the list and shows the message in its place, with the loader also hidden, so the
         * text is the only thing left on screen.
         */
        void errorLoading(final String errorloading) {
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                lv.setVisibility(View.GONE);
                                loader.setVisibility(View.GONE);
                                error.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setRefreshing(false);
                                error.setText(errorloading);
                                downloadDialog.dismiss();
                                lv.removeFooterView(footerView);
                                loadingList = false;
                        }
                });
        }

        /**
         * Ends a failed single-row play: frees the player flag, returns the row to the play icon
         * at position 0, redraws, shows the message and releases exoPlayer through killPlayer.
         * Called from the player's error callback and from the setup catch.
         */
        void playError(final int row_pos, final String message) {
                // The flag is freed before the UI work, so a new tap can start while the reset is
                // still being posted.
                isPlayerFree = true;
                if (listArray != null && dictionaryAdapter != null) {
                        HashMap<String, Object> larray = new HashMap<String, Object>();
                        // The map taken here is the row's own map in listArray, so the puts change
                        // the row directly and set stores the same object back; favIt and the
                        // other update methods follow the same pattern.
                        larray = listArray.get(row_pos);
                        larray.put(bv.list_audio_state, bv.play);
                        larray.put(bv.list_player_position, 0);
                        listArray.set(row_pos, larray);
                        try {
                                // isAdded guards getActivity, which returns null once the fragment
                                // is detached; the catch also covers a detach between the check
                                // and the call.
                                if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        dictionaryAdapter.notifyDataSetChanged();
                                                }
                                        });
                                }
                        } catch (Exception ex) {
                        }
                }
                try {
                        if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                        }
                                });
                        }
                } catch (Exception ex) {
                }
                killPlayer();
        }

        /**
         * Rewrites the row's favourite flag as bf.booleanString(isFav) and redraws. The caller
         * changes the database first; this keeps the in-memory row in step, so the redrawn star
         * and the next tap's toggle both read the new value.
         */
        void favIt(final int row_pos, boolean isFav) {
                if (listArray != null) {
                        HashMap<String, Object> larray = new HashMap<String, Object>();
                        larray = listArray.get(row_pos);
                        larray.put(bv.d_fav, bf.booleanString(isFav));
                        listArray.set(row_pos, larray);
                        getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        dictionaryAdapter.notifyDataSetChanged();
                                }
                        });
                }
        }

        /**
         * Stores the playback position in milliseconds from exoPlayer.getCurrentPosition; the
         * adapter animates the row's progress bar to it, and the polling loop calls this every 100
         * ms while a row plays.
         */
        void updatePlayerProgress(final int row_pos, final int progress) {
                if (listArray != null && dictionaryAdapter != null) {
                        HashMap<String, Object> larray = new HashMap<String, Object>();
                        larray = listArray.get(row_pos);
                        larray.put(bv.list_player_position, progress);
                        listArray.set(row_pos, larray);
                        try {
                                if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        dictionaryAdapter.notifyDataSetChanged();
                                                }
                                        });
                                }
                        } catch (Exception ex) {
                        }
                }
        }

        /**
         * Called on STATE_ENDED: frees the player flag first, then shows the rewind icon with
         * position 0.
         */
        void updatePlayed(final int row_pos) {
                isPlayerFree = true;
                if (listArray != null && dictionaryAdapter != null) {
                        HashMap<String, Object> larray = new HashMap<String, Object>();
                        larray = listArray.get(row_pos);
                        larray.put(bv.list_audio_state, bv.played);
                        larray.put(bv.list_player_position, 0);
                        listArray.set(row_pos, larray);
                        try {
                                if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        dictionaryAdapter.notifyDataSetChanged();
                                                }
                                        });
                                }
                        } catch (Exception ex) {
                        }
                }
        }

        /**
         * Marks the row playing (equaliser icon, grey background); it leaves the position alone,
         * which the progress loop keeps writing.
         */
        void updatePlaying(final int row_pos) {
                if (listArray != null && dictionaryAdapter != null) {
                        HashMap<String, Object> larray = new HashMap<String, Object>();
                        larray = listArray.get(row_pos);
                        larray.put(bv.list_audio_state, bv.playing);
                        listArray.set(row_pos, larray);
                        try {
                                if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        dictionaryAdapter.notifyDataSetChanged();
                                                }
                                        });
                                }
                        } catch (Exception ex) {
                        }
                }
        }

        /**
         * Marks the row buffering (stop icon and spinner); called once right after prepare and
         * again on each buffering or loading event.
         */
        void updateBuffering(final int row_pos) {
                if (listArray != null && dictionaryAdapter != null) {
                        HashMap<String, Object> larray = new HashMap<String, Object>();
                        larray = listArray.get(row_pos);
                        larray.put(bv.list_audio_state, bv.buffering);
                        listArray.set(row_pos, larray);
                        try {
                                if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        dictionaryAdapter.notifyDataSetChanged();
                                                }
                                        });
                                }
                        } catch (Exception ex) {
                        }
                }
        }

        /**
         * Builds each list row from listArray. The view fields are overwritten on every
         * getBucketElement call and point only at the row built last, while the click listeners
         * read local values (rId, rFav, audioURL, position), so each row acts on its own entry.
         */
        public class DictionaryAdapter extends BucketListAdapter<String> {
                ImageView audio, favIcon;
                RelativeLayout quiz, fav, share, download;
                TextView audioGuide, english, chinese, pinyin, ephrase, cphrase, pphrase;
                private Activity mActivity;
                LinearLayout phrases, vocabulary, phContent, vocContent;
                HashMap<String, Object> resultp = new HashMap<String, Object>();
                ArrayList<HashMap<String, Object>> data;
                CircularProgressBar sBar;
                ProgressBar buffering;

                public DictionaryAdapter(Activity context, ArrayList<HashMap<String, Object>> dataList) {
                        // dataList is the fragment's own listArray, so notifyDataSetChanged sees
                        // added rows and every state update without passing a new list.
                        super(context, dataList);
                        mActivity = context;
                        data = dataList;
                }

                @Override
                protected View getBucketElement(int position, HashMap<String, Object> arr) {
                        LayoutInflater inflater = mActivity.getLayoutInflater();
                        // resultp is the map for this position; every value read below comes from
                        // it.
                        resultp = data.get(position);
                        // A new row view is inflated on every call, so no state carries over from
                        // another row: the favourite icon and pinyin visibility start from the
                        // layout defaults.
                        View vi = inflater.inflate(R.layout.dictionary_row, null);

                        audio = vi.findViewById(R.id.audio);
                        audioGuide = vi.findViewById(R.id.audioGuide);
                        sBar = vi.findViewById(R.id.sBar);
                        english = vi.findViewById(R.id.english);
                        chinese = vi.findViewById(R.id.chinese);
                        pinyin = vi.findViewById(R.id.pinyin);
                        ephrase = vi.findViewById(R.id.ephrase);
                        cphrase = vi.findViewById(R.id.cphrase);
                        pphrase = vi.findViewById(R.id.pphrase);
                        quiz = vi.findViewById(R.id.quiz);
                        fav = vi.findViewById(R.id.fav);
                        share = vi.findViewById(R.id.share);
                        download = vi.findViewById(R.id.download);
                        favIcon = vi.findViewById(R.id.favIcon);
                        phrases = vi.findViewById(R.id.phrases);
                        vocabulary = vi.findViewById(R.id.vocabulary);
                        phContent = vi.findViewById(R.id.phContent);
                        vocContent = vi.findViewById(R.id.vocContent);

                        buffering = vi.findViewById(R.id.buffering);
                        // Hidden until the row's audio state says buffering.
                        buffering.setVisibility(View.GONE);
                        NativeAdLayout adCard = vi.findViewById(R.id.native_ad_container);
                        adCard.setVisibility(View.GONE);
                        // The ad appears inside the second and eighth rows (positions 1 and 7),
                        // and only after onAdLoaded has matched isAd to the current nativeAd;
                        // until then the cards stay hidden, and that callback's notify redraws
                        // them.
                        if (position == 1 || position == 7) {
                                if (nativeAd != null && nativeAd == isAd) {
                                        Log.e("Checking", "Going to show ad");
                                        try {
                                                // Inflate NativeAd into Container
                                                nativeAd.unregisterView();
                                                adCard.setVisibility(View.VISIBLE);
                                                adCard.removeAllViews();
                                                LinearLayout adView = (LinearLayout) inflater
                                                        .inflate(R.layout.ad_fan, adCard, false);

                                                if (adView.getParent() != null) {
                                                        ((ViewGroup) adView.getParent()).removeAllViews();
                                                }
                                                adCard.addView(adView);
                                                LinearLayout adChoicesContainer = (LinearLayout)
                                                        adView.findViewById(R.id.ad_choices_container);
                                                // The SDK's ad-choices control is placed first in
                                                // its container.
                                                AdOptionsView adOptionsView = new AdOptionsView(CategoryDictionaryPhrases.this.getActivity(), nativeAd, adCard);
                                                adChoicesContainer.removeAllViews();
                                                adChoicesContainer.addView(adOptionsView, 0);
                                                MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                                                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                                                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                                                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                                                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                                                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                                                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                                                // Set the Text.
                                                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                                                nativeAdBody.setText(nativeAd.getAdBodyText());
                                                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                                                // Without a call to action the button keeps its
                                                // space in the layout but is invisible.
                                                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                                                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                                                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                                                // Register the Title and CTA button to listen for clicks.
                                                List<View> clickableViews = new ArrayList<>();
                                                clickableViews.add(nativeAdTitle);
                                                clickableViews.add(nativeAdCallToAction);
                                                // Registering makes the title and button respond as
                                                // ad clicks; nativeAdMedia and nativeAdIcon are
                                                // handed to the SDK, which fills them.
                                                nativeAd.registerViewForInteraction(
                                                        adView, nativeAdMedia, nativeAdIcon, clickableViews);
                                        } catch (Exception ex) {

                                        }
                                }
                        }

                        String rId = (String) resultp.get(bv.d_id);
                        String rNo = (String) resultp.get(bv.d_no);
                        String rType = (String) resultp.get(bv.d_type);
                        String rEnglish = (String) resultp.get(bv.d_english);
                        String rChinese = (String) resultp.get(bv.d_chinese);
                        String rPinyin = (String) resultp.get(bv.d_pinyin);
                        String rEPhrase = (String) resultp.get(bv.d_ephrase);
                        String rCPhrase = (String) resultp.get(bv.d_cphrase);
                        String rPPhrase = (String) resultp.get(bv.d_pphrase);
                        String rFav = (String) resultp.get(bv.d_fav);
                        String audioURL = (String) resultp.get(bv.d_audio);
                        String rState = (String) resultp.get(bv.d_state);
                        String rStatus = (String) resultp.get(bv.d_status);
                        String audioState = (String) resultp.get(bv.list_audio_state);
                        // Every row map must hold an Integer under bv.list_player_position; a
                        // missing value would fail the unboxing here.
                        int playerPosition = (Integer) resultp.get(bv.list_player_position);

                        // The audio state picks the look: buffering shows the stop icon with the
                        // spinner, playing the equaliser on a light grey block, played the rewind
                        // icon, and any other value the play icon on white; a null state leaves
                        // the layout defaults.
                        if (audioState != null) {
                                if (audioState.contentEquals(bv.buffering)) {
                                        audio.setImageResource(R.drawable.ic_stop);
                                        buffering.setVisibility(View.VISIBLE);
                                } else if (audioState.contentEquals(bv.playing)) {
                                        audio.setImageResource(R.drawable.ic_graphic_eq);
                                        vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                                        phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                                        buffering.setVisibility(View.GONE);
                                } else if (audioState.contentEquals(bv.played)) {
                                        audio.setImageResource(R.drawable.ic_rewind);
                                        vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                                        phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                                        buffering.setVisibility(View.GONE);
                                } else {
                                        audio.setImageResource(R.drawable.ic_play);
                                        vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                                        phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                                        buffering.setVisibility(View.GONE);
                                }
                        }
                        // Animates over 1000 ms to the stored position, which the polling loop
                        // refreshes every 100 ms during play.
                        sBar.setProgressWithAnimation(playerPosition, 1000);
                        quiz.setVisibility(View.GONE);
                        english.setText(rEnglish);
                        chinese.setText(rChinese);
                        pinyin.setText(rPinyin);
                        ephrase.setText(rEPhrase);
                        cphrase.setText(rCPhrase);
                        pphrase.setText(rPPhrase);
                        // Same type rule as the turbo card: bv.vocabulary shows the vocabulary
                        // block, anything else the phrase block.
                        if (rType != null && rType.contentEquals(bv.vocabulary)) {
                                phrases.setVisibility(View.GONE);
                                vocabulary.setVisibility(View.VISIBLE);
                        } else {
                                vocabulary.setVisibility(View.GONE);
                                phrases.setVisibility(View.VISIBLE);
                        }
                        // Only the favourite case sets an icon; the non-favourite look comes from
                        // the fresh inflation.
                        if (isFav(rFav)) {
                                favIcon.setImageResource(R.drawable.fav);
                        }
                        audio.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // Player setup runs off the UI thread; every toast is
                                        // posted back to it.
                                        new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        // While a row or play-all holds the player, a tap
                                                        // here only shows "Please wait!"; play-all is
                                                        // stopped from the play-all button or the turbo
                                                        // card.
                                                        if (isPlayerFree) {
                                                                // Here a null URL, or "no audio" anywhere in it in
                                                                // any letter case, means no audio; the download
                                                                // filters compare the whole value instead.
                                                                if (audioURL == null || audioURL.toLowerCase().contains("no audio")) {
                                                                        CategoryDictionaryPhrases.this.getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                        Toast.makeText(CategoryDictionaryPhrases.this.getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                                                                }
                                                                        });
                                                                } else {
                                                                        try {
                                                                                // The player is claimed before setup; if setup
                                                                                // throws, the catch calls playError, which frees it
                                                                                // again.
                                                                                isPlayerFree = false;
                                                                                String fileName = bf.getFileNameFromURL(audioURL);
                                                                                String path = bv.appFolder + "/" + fileName;
                                                                                File dest = new File(Environment.getExternalStorageDirectory(), path);

                                                                                TrackSelector trackSelector = new DefaultTrackSelector();
                                                                                LoadControl loadControl = new DefaultLoadControl();
                                                                                exoPlayer =
                                                                                        ExoPlayerFactory.newSimpleInstance(CategoryDictionaryPhrases.this.getActivity(), trackSelector, loadControl);
                                                                                MediaSource audioSource;
                                                                                // A file already downloaded to appFolder plays from
                                                                                // local storage; otherwise the URL is streamed with
                                                                                // a user agent built from bv.appName.
                                                                                if (dest.exists()) {
                                                                                        Uri uri = Uri.parse(bf.getAppFolder() + fileName);
                                                                                        DataSpec dataSpec = new DataSpec(uri);
                                                                                        // The file source is opened here and the factory
                                                                                        // returns this same instance on every request; an
                                                                                        // open failure is only printed.
                                                                                        final FileDataSource fileDataSource = new FileDataSource();
                                                                                        try {
                                                                                                fileDataSource.open(dataSpec);
                                                                                        } catch (FileDataSource.FileDataSourceException e) {
                                                                                                e.printStackTrace();
                                                                                        }
                                                                                        DataSource.Factory factory = new DataSource.Factory() {
                                                                                                @Override
                                                                                                public DataSource createDataSource() {
                                                                                                        return fileDataSource;
                                                                                                }
                                                                                        };
                                                                                        audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
                                                                                } else {
                                                                                        Uri uri = Uri.parse(audioURL);
                                                                                        DataSource.Factory playerDataSourceFactory =
                                                                                                new DefaultDataSourceFactory(CategoryDictionaryPhrases.this.getContext(),
                                                                                                        Util.getUserAgent(CategoryDictionaryPhrases.this.getContext(), bv.appName));
                                                                                        audioSource =
                                                                                                new ProgressiveMediaSource.Factory(playerDataSourceFactory).
                                                                                                        createMediaSource(uri);
                                                                                }
                                                                                exoPlayer.prepare(audioSource);
                                                                                exoPlayer.setPlayWhenReady(true);
                                                                                // The row shows buffering at once, before any player
                                                                                // event arrives.
                                                                                updateBuffering(position);
                                                                                exoPlayer.addListener(new Player.EventListener() {
                                                                                        @Override
                                                                                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                                                                        }

                                                                                        @Override
                                                                                        public void onLoadingChanged(boolean isLoading) {
                                                                                                // Loading toggles the row between buffering and
                                                                                                // playing.
                                                                                                if (isLoading) {
                                                                                                        updateBuffering(position);
                                                                                                } else {
                                                                                                        updatePlaying(position);
                                                                                                }
                                                                                        }

                                                                                        @Override
                                                                                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                                                                switch (playbackState) {
                                                                                                        case Player.STATE_BUFFERING:
                                                                                                                updateBuffering(position);
                                                                                                                break;
                                                                                                        case Player.STATE_READY:
                                                                                                                // On ready, a loop on the static handler writes the
                                                                                                                // position to the row every 100 ms and reposts
                                                                                                                // itself while exoPlayer is non-null; killPlayer
                                                                                                                // nulls exoPlayer and removes the handler's
                                                                                                                // callbacks, which ends it.
                                                                                                                handler.postDelayed(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                                if (exoPlayer != null) {
                                                                                                                                        int time = 0;
                                                                                                                                        try {
                                                                                                                                                time = (int) exoPlayer.getCurrentPosition();
                                                                                                                                        } catch (Exception ex) {

                                                                                                                                        }
                                                                                                                                        updatePlayerProgress(position, time);
                                                                                                                                        handler.postDelayed(this, 100);
                                                                                                                                }
                                                                                                                        }
                                                                                                                }, 100);
                                                                                                                break;
                                                                                                        case Player.STATE_ENDED:
                                                                                                                // updatePlayed runs before killPlayer, so the row
                                                                                                                // shows the rewind icon as the player is released.
                                                                                                                updatePlayed(position);
                                                                                                                killPlayer();
                                                                                                                break;
                                                                                                }
                                                                                        }

                                                                                        @Override
                                                                                        public void onPlayerError(ExoPlaybackException error) {
                                                                                                // Any playback error resets the row and releases the
                                                                                                // player with this message.
                                                                                                playError(position, "Player interrupted");
                                                                                        }
                                                                                });
                                                                        } catch (Exception e) {
                                                                                // Any exception while building or preparing the
                                                                                // player frees it again with "Unable to play".
                                                                                playError(position, "Unable to play");
                                                                        }
                                                                }
                                                        } else {
                                                                CategoryDictionaryPhrases.this.getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                                Toast.makeText(CategoryDictionaryPhrases.this.getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                });
                                                        }
                                                }
                                        }).start();
                                }
                        });
                        share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // The shared text is built from fresh database reads by
                                        // id, not from the row map.
                                        String phrase = "English: " +
                                                bf.getDictionaryTitle(rId, bd) +
                                                "\n\nTranslates as: " + bd.getDictionaryPinyinById(rId) +
                                                "\nWritten as: " + bd.getDictionaryChineseByID(rId);
                                        bf.shareText(phrase + "\n\nCheck out this new app. " +
                                                "Improve your Medical Chinese with this app now!", CategoryDictionaryPhrases.this.getContext());
                                }
                        });
                        fav.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        try {
                                                // rFav is this row's value when the row was built;
                                                // favIt's redraw rebuilds the row with the new
                                                // value, so the next tap toggles the other way.
                                                if (isFav(rFav) == false) {
                                                        bd.dictionaryFav(rId);
                                                        favIt(position, true);
                                                } else {
                                                        bd.dictionaryUnFav(rId);
                                                        favIt(position, false);
                                                }
                                        } catch (Exception ex) {

                                        }
                                }
                        });
                        // With the pinyin setting off, both the word's and the phrase's pinyin are
                        // hidden.
                        if (MainActivity.getPinyinSetting() == false) {
                                pinyin.setVisibility(View.GONE);
                                pphrase.setVisibility(View.GONE);
                        }
                        return vi;
                }
        }

        /**
         * True only for a value bf.isNull accepts that equals "true" in any letter case: "TRUE"
         * gives true, "1" or "yes" give false.
         */
        boolean isFav(String fav) {
                boolean bool = false;
                if (bf.isNull(fav) == false) {
                        if (fav.toLowerCase().contentEquals("true")) {
                                bool = true;
                        }
                }
                return bool;
        }

        void drawTip(View view, String description) {
                // Draws a tip that guides the user to the given view
                TapTarget mTarget = TapTarget.forView(view, "Download Audios", description)
                        .drawShadow(true)
                        .outerCircleColor(R.color.colorAccent);
                // A sequence of one target; it starts as soon as it is built, during onCreateView.
                new TapTargetSequence(getActivity())
                        .targets(mTarget)
                        .start();
        }

        /**
         * Posts an AlertDialog with a single OK button to the UI thread, so worker threads such as
         * the quiz download can call it; a failed show is ignored.
         */
        public void alert(final String title, final String message) {
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(title);
                                builder.setMessage(message).setCancelable(true)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                        });
                                AlertDialog alert = builder.create();
                                try {
                                        alert.show();
                                } catch (Exception ex) {
                                }
                        }
                });
        }


        /**
         * Plays the playlist entry at arrayPosition and, when it ends, waits the turbo gap and
         * calls itself for the next index on a new thread. It does nothing once isPlayListLooping
         * is false, which is how stopping or an error ends the chain; an index past the end, e.g.
         * 10 in a list of 10, stops playback and hides the turbo card.
         */
        public void playList(final int arrayPosition) {
                if (isPlayListLooping) {
                        isPlayerFree = false;
                        if (playlist.size() > 0 && playlist.size() > arrayPosition) {
                                String did = playlist.get(arrayPosition);
                                // The card updates for each entry, including one that is then
                                // skipped for having no audio.
                                showTurboCard(did);
                                // The audio URL comes from the database by id, since the playlist
                                // holds ids only.
                                String audioURL = bd.getDictionaryAudioID(did);
                                // Entries marked "no audio", or with none stored, are skipped.
                                // The next index starts at once, with no turbo delay.
                                if (audioURL == null || audioURL.toLowerCase().contains("no audio")) {
                                        // The toast is posted only while attached; the chain
                                        // continues either way.
                                        try {
                                                if (isAdded()) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                                                }
                                                        });
                                                }
                                        } catch (Exception ex) {

                                        }
                                        new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        playList(arrayPosition + 1);
                                                }
                                        }).start();
                                } else {
                                        try {
                                                // Setup mirrors the row player: the local file under
                                                // appFolder if present, else the stream, with
                                                // progress going to the turbo card instead of a row.
                                                isPlayerFree = false;
                                                String fileName = bf.getFileNameFromURL(audioURL);
                                                String path = bv.appFolder + "/" + fileName;
                                                File dest = new File(Environment.getExternalStorageDirectory(), path);

                                                TrackSelector trackSelector = new DefaultTrackSelector();
                                                LoadControl loadControl = new DefaultLoadControl();
                                                exoPlayer =
                                                        ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
                                                MediaSource audioSource;
                                                if (dest.exists()) {
                                                        Uri uri = Uri.parse(bf.getAppFolder() + fileName);
                                                        DataSpec dataSpec = new DataSpec(uri);
                                                        final FileDataSource fileDataSource = new FileDataSource();
                                                        try {
                                                                fileDataSource.open(dataSpec);
                                                        } catch (FileDataSource.FileDataSourceException e) {
                                                                e.printStackTrace();
                                                        }
                                                        DataSource.Factory factory = new DataSource.Factory() {
                                                                @Override
                                                                public DataSource createDataSource() {
                                                                        return fileDataSource;
                                                                }
                                                        };
                                                        audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
                                                } else {
                                                        Uri uri = Uri.parse(audioURL);
                                                        DataSource.Factory playerDataSourceFactory =
                                                                new DefaultDataSourceFactory(getContext(),
                                                                        Util.getUserAgent(getContext(), bv.appName));
                                                        audioSource =
                                                                new ProgressiveMediaSource.Factory(playerDataSourceFactory).
                                                                        createMediaSource(uri);
                                                }
                                                exoPlayer.prepare(audioSource);
                                                exoPlayer.setPlayWhenReady(true);
                                                exoPlayer.addListener(new Player.EventListener() {
                                                        @Override
                                                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                                        }

                                                        @Override
                                                        public void onLoadingChanged(boolean isLoading) {
                                                                // Loading and player states drive the turbo card
                                                                // through the playListItem* helpers, each of which
                                                                // posts to the UI thread.
                                                                if (isLoading) {
                                                                        playListItemBuffering();
                                                                } else {
                                                                        playListItemPlaying();
                                                                }
                                                        }

                                                        @Override
                                                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                                switch (playbackState) {
                                                                        case Player.STATE_BUFFERING:
                                                                                playListItemBuffering();
                                                                                break;
                                                                        case Player.STATE_READY:
                                                                                // Same 100 ms progress loop as the row player,
                                                                                // writing to the turbo card's bar; killPlayer ends
                                                                                // it.
                                                                                handler.postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                                if (exoPlayer != null) {
                                                                                                        int time = 0;
                                                                                                        try {
                                                                                                                time = (int) exoPlayer.getCurrentPosition();
                                                                                                        } catch (Exception ex) {

                                                                                                        }
                                                                                                        playListItemUpdateProgress(time);
                                                                                                        handler.postDelayed(this, 100);
                                                                                                }
                                                                                        }
                                                                                }, 100);
                                                                                break;
                                                                        case Player.STATE_ENDED:
                                                                                // The card shows the rewind icon before the player
                                                                                // is released.
                                                                                playListItemPlayed();
                                                                                killPlayer();
                                                                                // killPlayer() just set isPlayListLooping to false,
                                                                                // so it must be set back to true here. Without this,
                                                                                // the next playList() call would return at once and
                                                                                // the chain would end after the first item. The
                                                                                // player stays claimed through the gap, so a tap
                                                                                // then stops play-all and starts no second player.
                                                                                isPlayListLooping = true;
                                                                                isPlayerFree = false;
                                                                                new Thread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                                try {
                                                                                                        // The gap before the next item is 100 ms plus
                                                                                                        // turboSpeed × 100 ms, waited in 100 ms sleeps:
                                                                                                        // turboSpeed 3 gives 400 ms in four sleeps,
                                                                                                        // turboSpeed 0 gives 100 ms.
                                                                                                        int turboSpeed = MainActivity.getTurboSpeed();
                                                                                                        int playerPlaybackSpeed = turboSpeed * 100;
                                                                                                        int time = 0;
                                                                                                        time = time + 100;
                                                                                                        time = time + playerPlaybackSpeed;
                                                                                                        int a = 0;
                                                                                                        while (a < time) {
                                                                                                                Thread.sleep(100);
                                                                                                                a = a + 100;
                                                                                                        }
                                                                                                } catch (InterruptedException e) {

                                                                                                } finally {
                                                                                                        // playList is called even when the sleep is
                                                                                                        // interrupted; if play-all was stopped during the
                                                                                                        // gap, isPlayListLooping is false and that call
                                                                                                        // returns without playing.
                                                                                                        playList(arrayPosition + 1);
                                                                                                }
                                                                                        }
                                                                                }).start();
                                                                                break;
                                                                }
                                                        }

                                                        @Override
                                                        public void onPlayerError(ExoPlaybackException error) {
                                                                // An error frees the player and, through killPlayer,
                                                                // clears isPlayListLooping, so play-all stops at
                                                                // this item.
                                                                playListItemError("Unable to play");
                                                        }
                                                });
                                        } catch (Exception e) {
                                                playListItemError("Unable to play");
                                        }
                                }
                        } else {
                                // Reached past the last entry or with an empty playlist.
                                stopPlayerCloseTurbo();
                        }
                }
        }

        /**
         * Turbo-card progress in milliseconds; it also shows the spinner and the stop icon.
         */
        void playListItemUpdateProgress(final int time) {
                try {
                        if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                sBar.setProgress(time);
                                                sPbar.setVisibility(View.VISIBLE);
                                                sAudio.setImageResource(R.drawable.ic_stop);
                                        }
                                });
                        }
                } catch (Exception ex) {

                }
        }

        /**
         * The playListItem* helpers mirror the row state methods for the turbo card: buffering
         * resets the bar and shows the spinner with a stop icon, played shows rewind, playing the
         * equaliser, and error the play icon with a toast.
         */
        void playListItemBuffering() {
                try {
                        if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                sBar.setProgress(0);
                                                sPbar.setVisibility(View.VISIBLE);
                                                sAudio.setImageResource(R.drawable.ic_stop);
                                        }
                                });
                        }
                } catch (Exception ex) {

                }
        }

        void playListItemPlayed() {
                try {
                        if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                sBar.setProgress(0);
                                                sPbar.setVisibility(View.GONE);
                                                sAudio.setImageResource(R.drawable.ic_rewind);
                                        }
                                });
                        }
                } catch (Exception ex) {

                }
        }

        void playListItemPlaying() {
                try {
                        if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                sBar.setProgress(0);
                                                sPbar.setVisibility(View.GONE);
                                                sAudio.setImageResource(R.drawable.ic_graphic_eq);
                                        }
                                });
                        }
                } catch (Exception ex) {

                }
        }

        /**
         * Frees the player flag first and ends with killPlayer, which also clears
         * isPlayListLooping and so ends play-all.
         */
        void playListItemError(final String message) {
                isPlayerFree = true;
                try {
                        if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                sBar.setProgress(0);
                                                sPbar.setVisibility(View.GONE);
                                                sAudio.setImageResource(R.drawable.ic_play);
                                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                        }
                                });
                        }
                } catch (Exception ex) {

                }
                killPlayer();
        }


        /**
         * Stops any playback and resets the turbo card; called by the card, the play-all toggle,
         * the stop broadcast, onDestroyView and the end of the playlist. Clearing
         * isPlayListLooping makes a playList call still waiting in the turbo gap return without
         * playing, and the view reset is skipped when the fragment is detached.
         */
        void stopPlayerCloseTurbo() {
                isPlayListLooping = false;
                killPlayer();
                if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        sPbar.setVisibility(View.GONE);
                                        turboCard.setVisibility(View.GONE);
                                        sBar.setProgress(0);
                                        sAudio.setImageResource(R.drawable.ic_play);
                                }
                        });
                }
        }

        /**
         * Only release point for exoPlayer: it frees the player flag, nulls exoPlayer so the
         * progress loops stop reposting, clears isPlayListLooping, and removes every callback on
         * the static handler (a null token matches all). Callers wanting play-all to go on must
         * set isPlayListLooping again afterwards, as the ended branch in playList does.
         */
        void killPlayer() {
                isPlayerFree = true;
                if (exoPlayer != null) {
                        exoPlayer.release();
                        exoPlayer = null;
                }
                isPlayListLooping = false;
                handler.removeCallbacksAndMessages(null);
        }


        // Downloads the category quizzes, stores them and opens the quiz list
        void downloadCategoryQuizzes(String cid, String cname) {
                try {
                        // Runs on a worker thread and is called with cid and "0"; the response
                        // must be JSON with an integer success and string title and message, or
                        // parsing fails with "Communication Error".
                        String data = bf.category_quizzes(cid, "0");
                        try {
                                JSONObject json = new JSONObject(data);
                                int success = json.getInt("success");
                                String title = json.getString("title");
                                String message = json.getString("message");
                                if (success == 1) {
                                        // On success the quizzes are written to the database on
                                        // the UI thread, then the dialog closes and the list
                                        // opens; an empty quizzes array still opens it.
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                                JSONArray quizzes = json.getJSONArray("quizzes");
                                                                for (int i = 0; i < quizzes.length(); i++) {
                                                                        try {
                                                                                // Each quiz object must carry all twenty fields; one
                                                                                // lacking any is skipped and the rest are still
                                                                                // stored.
                                                                                JSONObject quizObj = quizzes.getJSONObject(i);
                                                                                String qno = quizObj.getString("qno");
                                                                                String qid = quizObj.getString("qid");
                                                                                String qdic = quizObj.getString("qdic");
                                                                                String qtype = quizObj.getString("qtype");
                                                                                String qanswer = quizObj.getString("qanswer");
                                                                                String qinst = quizObj.getString("qinst");
                                                                                String qquestion = quizObj.getString("qquestion");
                                                                                String qoa = quizObj.getString("qoa");
                                                                                String soa = quizObj.getString("soa");
                                                                                String aoa = quizObj.getString("aoa");
                                                                                String qob = quizObj.getString("qob");
                                                                                String sob = quizObj.getString("sob");
                                                                                String aob = quizObj.getString("aob");
                                                                                String qoc = quizObj.getString("qoc");
                                                                                String soc = quizObj.getString("soc");
                                                                                String aoc = quizObj.getString("aoc");
                                                                                String qod = quizObj.getString("qod");
                                                                                String sod = quizObj.getString("sod");
                                                                                String aod = quizObj.getString("aod");
                                                                                String qstatus = quizObj.getString("qstatus");
                                                                                //Add data to table
                                                                                bd.addQuestion(qno, qid, qdic, qtype, qanswer, qinst, qquestion,
                                                                                        qoa, soa, aoa, qob, sob, aob, qoc, soc, aoc, qod, sod, aod, qstatus);
                                                                        } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                        }
                                                                }
                                                                downloadDialog.dismiss();
                                                                openQuizList();
                                                        } catch (JSONException e) {
                                                                downloadDialog.dismiss();
                                                                alert("Communication Error", "Unable to download category quizzes");
                                                        }
                                                }
                                        });
                                } else {
                                        // update ui
                                        getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        downloadDialog.dismiss();
                                                        alert("No content", "This category has no quizzes.");
                                                }
                                        });
                                }
                        } catch (JSONException e) {
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                downloadDialog.dismiss();
                                                alert("Communication Error", "Unable to download category quizzes");
                                        }
                                });
                                e.printStackTrace();
                        } catch (NullPointerException ex) {
                                // A NullPointerException while parsing is reported as an app
                                // error.
                                getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                downloadDialog.dismiss();
                                                alert("App Error", "Unable to download category quizzes");
                                        }
                                });
                        }
                } catch (Exception ex) {
                        // Anything else, including a failure of the fetch itself, ends in a
                        // generic error after the dialog is dismissed.
                        getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        downloadDialog.dismiss();
                                        alert("Error", "Unable to download category quizzes");
                                }
                        });
                        ex.printStackTrace();
                }
        }
}
