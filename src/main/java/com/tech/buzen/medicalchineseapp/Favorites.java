/*
 * Shows the saved favorite dictionary entries in a paged, pull-to-refresh list and plays each
 * entry's audio with ExoPlayer. onCreateView loads the first page through getList("0"). Scrolling
 * to the end runs getList on a worker thread with lastPk, the key of the last row read, until an
 * empty page sets lastLoad. Rows live in listArray, a list of maps that DictionaryAdapter renders;
 * playback callbacks write an audio state and position into a row's map and then notify the
 * adapter on the UI thread. One player is kept at a time: isPlayerFree guards a new start, and
 * killPlayer releases the player and clears the progress loop, on end, on error, on a stop-players
 * broadcast or when the view is destroyed.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The helpers, list view and adapter are static, so every instance of this fragment shares them,
 * and each onCreate replaces the helpers and clears the adapter.
 */
public class Favorites extends Fragment {

    /**
     * bd answers the favorites count and page reads, unfavorites rows, and supplies the share text
     * lookups.
     */
    public static MedicalDB bd;
    /**
     * bv supplies the row map keys, the audio state strings and the stop-players broadcast action.
     */
    public static MedicalVariables bv;
    public static MedicalFunctions bf;
    public static ListView lv;
    public static  DictionaryAdapter dictionaryAdapter = null;
    RelativeLayout root;
    TextView error;
    /**
     * hash holds the page most recently returned by bd.getFavorites; listArray holds every row
     * loaded so far and is the list the adapter shows.
     */
    ArrayList<HashMap<String, Object>> hash;
    ArrayList<HashMap<String, Object>> listArray;
    ProgressBar loader;
    /**
     * Inflated once and added to the list only while a later page is loading.
     */
    View footerView;
    JSONArray jsonArray = null;
    /**
     * "0" means no page has produced rows yet; the scroll listener does not page while lastPk is
     * "0".
     */
    String lastPk = "0";
    /**
     * lastLoad is set once a later page comes back empty and stops paging until a refresh.
     * loadingList is set when a scroll load starts and cleared by successfulLoading or
     * loadingFailed, so only one extra page loads at a time.
     */
    boolean lastLoad = false, loadingList = false;
    SwipeRefreshLayout mSwipeRefreshLayout;

    private SimpleExoPlayer exoPlayer;
    /**
     * Runs the 100 ms progress loop; killPlayer clears all its callbacks.
     */
    private static Handler hdlr = new Handler();
    /**
     * False from the start of a playback until it ends, fails or is killed; taps in that span get
     * "Please wait!".
     */
    boolean isPlayerFree = true;

    //this is for stopping the player
    //if the user decides to open another section
    //while listening to audio
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killPlayer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity()); /* interactions with db */
        bf = new MedicalFunctions();

        // Resetting the adapter makes getList build a new one over this fragment's listArray and
        // new list view, instead of notifying an adapter bound to an earlier list.
        dictionaryAdapter = null;
    }

    /**
     * Binds the views, sets up refresh and scroll paging, registers the stop-players receiver,
     * then loads the first page; onDestroyView unregisters the receiver.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        root = (RelativeLayout) view.findViewById(R.id.root);
        // Setting a listener, even an empty one, makes the root clickable, so taps on it are
        // consumed here.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        hash = new ArrayList<HashMap<String, Object>>();
        listArray = new ArrayList<HashMap<String, Object>>();
        lv = (ListView) view.findViewById(R.id.lv);
        loader = (ProgressBar) view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        error = (TextView) view.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = layoutInflater.inflate(R.layout.load_more_footer, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // A pull-to-refresh starts over: getList("0") clears the rows and paging state before the
        // first page is read again.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // This method performs the actual data-refresh operation
                        // The method calls setRefreshing(false) when it's finished
                        getList("0");
                    }
                }
        );

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True once the last item is on screen, e.g. firstVisibleItem 10 plus 5 visible
                // equals 15 total; an empty list (total 0) never starts a load.
                if ((visibleItemCount + firstVisibleItem == totalItemCount) && totalItemCount != 0) {
                    if (!lastLoad) {
                        if (!loadingList) {
                            // lastPk still "0" means the first page gave no rows, so there is
                            // nothing to page from.
                            if (lastPk.contentEquals("0")) {

                            } else {
                                try {
                                    // loadingList is set before the thread starts, so later scroll
                                    // events in the same pass don't start a second load; a failure
                                    // to add the footer is ignored.
                                    loadingList = true;
                                    lv.addFooterView(footerView);
                                } catch (Exception ignored) {}

                                // Later pages are read off the UI thread; getList posts its list
                                // and view changes back through runOnUiThread.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        getList(lastPk);
                                    }
                                };
                                thread.start();
                            }
                        }
                    }
                }

                // Top offset of the first visible child, or 0 when no child is laid out.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ?
                                0 : lv.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only when the first row is at the top and not partly
                // scrolled off, so a downward swipe mid-list scrolls instead of refreshing.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        //for stopping the player
        //if the user decides to open another section
        //while listening to audio
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(bv.stopPlayers));

        // The first page is read on the UI thread; the loader stays visible until getList ends in
        // successfulLoading or loadingFailed.
        getList("0");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //show searcher
        try{
            // Shows the search view held by MainActivity; any exception from that access is
            // ignored.
            MainActivity.search.setVisibility(View.VISIBLE);
        }catch (Exception ignored){}
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onCreateView goes with the view, and so does any playback.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // killPlayer nulls exoPlayer and clears hdlr, which ends the progress loop along with the
        // player.
        killPlayer();
        super.onDestroyView();
    }

    /**
     * pk is the primary key to page from, with "0" for the first page. Each non-empty page is
     * appended to listArray, and lastPk moves to that page's last row. If the first page is empty,
     * "No favorites" is shown. If a later page is empty, paging ends.
     */
    void getList(String pk){

        // A first-page request resets paging: lastLoad off, lastPk back to "0" and every row
        // dropped, which is how pull-to-refresh starts over.
        if(pk.contentEquals("0")){
            lastLoad = false;
            lastPk = "0";
            listArray.clear();
        }

        // With no favorites at all, the page query is skipped and "No favorites" is shown.
        if(bd.countFavorites() >0){ //there are some records in db

            // Reads the page after pk; a null or empty result is taken as no more rows.
            hash = bd.getFavorites(pk);

            if(hash != null  && hash.size() > 0) {

                // A final alias of this page is captured for the runnable below, because hash may
                // be replaced by a later call before that runnable runs.
                final ArrayList<HashMap<String, Object>> page = hash;

                // Only the last row matters here: its d_pk becomes lastPk. E.g. a page whose last
                // row has pk "40" makes the next scroll load call getList("40").
                for (int i = 0; i < hash.size(); i++) {

                    HashMap<String, Object> mmap = hash.get(i);

                    if (i == hash.size() - 1) {

                        //get pk for use to lazy loading
                        lastPk = (String) mmap.get(bv.d_pk);
                    }
                }

                // The page joins the adapter's list on the UI thread, with its notify; a later
                // page is read on a worker thread.
                if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The page is appended on the UI thread, where the adapter reads
                        // listArray. The first page creates the adapter over listArray itself, so
                        // each later append needs only a notify.
                        listArray.addAll(page);
                        // updating listview
                        if (dictionaryAdapter != null) {
                            dictionaryAdapter.notifyDataSetChanged();
                        } else {
                            dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                            lv.setAdapter(dictionaryAdapter);
                        }
                    }
                });

                // hide loaders
                successfulLoading();

            }else{

                // An empty result with lastPk still "0" means the first page is empty and "No
                // favorites" is shown; otherwise a later page came back empty, so lastLoad stops
                // the scroll listener from loading again until a refresh.
                if(lastPk.contentEquals("0")){
                    loadingFailed("No favorites");
                }else{
                    lastLoad = true;
                    successfulLoading(); /* clearing loaders here */
                }
            }
        }else{ //there are no records to show so just hide loaders
            loadingFailed("No favorites");
        }
    }

    /**
     * Hides the loader and error text, ends any refresh animation, clears loadingList so scrolling
     * can load again, and drops the footer. getList posts this after the page append, so the rows
     * arrive before the loaders vanish.
     */
    void successfulLoading(){
        // Once the fragment has left its activity there is nothing to update.
        if (isAdded()) getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);

                mSwipeRefreshLayout.setRefreshing(false);
                loadingList = false;
                mSwipeRefreshLayout.setRefreshing(false);
                lv.removeFooterView(footerView);
            }
        });
    }

    /**
     * The same clean-up as successfulLoading, but the error view is shown with message; used when
     * there are no favorites to show.
     */
    void loadingFailed(final String message){
        if (isAdded()) getActivity().runOnUiThread(new Runnable() {
            public void run() {

                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                error.setText(message);
                loadingList = false;
                mSwipeRefreshLayout.setRefreshing(false);
                lv.removeFooterView(footerView);
            }
        });
    }

    /**
     * Called when playback cannot start or fails: frees the player flag, puts the row back to the
     * play state at position 0, shows msg as a toast and releases the player.
     */
    void playError(int position, final String msg){

        isPlayerFree = true;

        // Before the adapter exists there is no row state to reset.
        if (listArray != null && dictionaryAdapter != null) {

            HashMap<String, Object> resultp = new HashMap<String, Object>();
            // The row map is changed in place and set stores the same reference back; the adapter
            // reads list_audio_state and list_player_position when it next binds the row.
            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.play);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            try{

                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }catch (Exception ignored){}
        }

        try{
            if(isAdded()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }catch (Exception ignored){}

        // Runs whether or not the fragment is still added, so the player is released either way.
        killPlayer();
    }

    /**
     * Stores the position read by the progress loop into the row, and the next bind passes it to
     * the row's circular bar; called every 100 ms while a clip is ready.
     */
    void updatePlayerProgress(int position, int currentPosition){
        if (listArray != null && dictionaryAdapter != null) {

            HashMap<String, Object> resultp = new HashMap<String, Object>();
            resultp = listArray.get(position);
            resultp.put(bv.list_player_position, currentPosition);
            listArray.set(position, resultp);

            try{

                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * At STATE_ENDED, marks the row as played and resets its progress to 0; the player flag is
     * freed here as well as in killPlayer.
     */
    void updatePlayed(int position){

        isPlayerFree = true;

        if (listArray != null && dictionaryAdapter != null) {

            HashMap<String, Object> resultp = new HashMap<String, Object>();
            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.played);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            try{

                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * Sets the row to the playing state when the player stops loading; the stored position is left
     * as it is.
     */
    void updatePlaying(int position){
        if (listArray != null && dictionaryAdapter != null) {

            HashMap<String, Object> resultp = new HashMap<String, Object>();
            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.playing);
            listArray.set(position, resultp);

            try{

                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * Sets the row to the buffering state, which the adapter shows as a stop icon with a spinner;
     * called right after prepare, whenever loading starts and at STATE_BUFFERING.
     */
    void updateBuffering(int position){
        if (listArray != null && dictionaryAdapter != null) {

            HashMap<String, Object> resultp = new HashMap<String, Object>();
            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, resultp);

            try{

                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * Builds one row view per entry of data, which is the fragment's listArray, and wires each
     * row's audio, share and favorite buttons. The row widgets are fields reassigned on each bind,
     * so the listeners rely only on the final locals they capture.
     */
    public class DictionaryAdapter extends BucketListAdapter<String> {

        private Activity activity;
        ArrayList<HashMap<String, Object>> data;
        /**
         * Holds the map of the row most recently bound.
         */
        HashMap<String, Object> resultp = new HashMap<String, Object>();
        ImageView audio, favIcon;
        ProgressBar buffering;
        TextView english, chinese, pinyin, ephrase, cphrase, pphrase, audioGuide;
        RelativeLayout fav, share, download;
        LinearLayout phrases, vocabulary, phContent, vocContent;
        CircularProgressBar sBar;

        public DictionaryAdapter(Activity a, ArrayList<HashMap<String, Object>> d) {
            super(a, d);
            activity = a;
            data = d;
        }

        /**
         * Inflates a new row on each call, with no view reuse, then fills it from the row map at
         * position.
         */
        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> v) {
            LayoutInflater inflater = activity.getLayoutInflater();
            resultp = data.get(position);

            View vi = inflater.inflate(R.layout.dictionary_row, null);

            audio =  (ImageView) vi.findViewById(R.id.audio);
            audioGuide =  (TextView) vi.findViewById(R.id.audioGuide);
            sBar =  (CircularProgressBar) vi.findViewById(R.id.sBar);
            english =  (TextView) vi.findViewById(R.id.english);
            chinese =  (TextView) vi.findViewById(R.id.chinese);
            pinyin =  (TextView) vi.findViewById(R.id.pinyin);
            ephrase =  (TextView) vi.findViewById(R.id.ephrase);
            cphrase =  (TextView) vi.findViewById(R.id.cphrase);
            pphrase =  (TextView) vi.findViewById(R.id.pphrase);
            fav =  (RelativeLayout) vi.findViewById(R.id.fav);
            share =  (RelativeLayout) vi.findViewById(R.id.share);
            download =  (RelativeLayout) vi.findViewById(R.id.download);
            favIcon =  (ImageView) vi.findViewById(R.id.favIcon);
            phrases =  (LinearLayout) vi.findViewById(R.id.phrases);
            vocabulary =  (LinearLayout) vi.findViewById(R.id.vocabulary);
            phContent =  (LinearLayout) vi.findViewById(R.id.phContent);
            vocContent =  (LinearLayout) vi.findViewById(R.id.vocContent);
            buffering = (ProgressBar) vi.findViewById(R.id.buffering);

            buffering.setVisibility(View.GONE);

            // Rows carry string values under these bv keys; type must be non-null because
            // contentEquals is called on it below.
            final String id = (String) resultp.get(bv.d_id);
            String no = (String) resultp.get(bv.d_no);
            String dEnglish = (String) resultp.get(bv.d_english);
            String dChinese = (String) resultp.get(bv.d_chinese);
            String dPinyin = (String) resultp.get(bv.d_pinyin);
            String dEphrase = (String) resultp.get(bv.d_ephrase);
            String dCphrase = (String) resultp.get(bv.d_cphrase);
            String dPphrase = (String) resultp.get(bv.d_pphrase);
            String dFav = (String) resultp.get(bv.d_fav);
            final String audioUrl = (String) resultp.get(bv.d_audio);
            String status = (String) resultp.get(bv.c_status);
            String type = (String) resultp.get(bv.d_type);

            String audioState = (String) resultp.get(bv.list_audio_state);
            // Unboxing throws if a row lacks an Integer under list_player_position, so each row
            // must carry one before it is bound; playError and updatePlayed reset it to 0.
            int sBarState = (Integer) resultp.get(bv.list_player_position);

            // With no audio state, the icon and the backgrounds keep their layout defaults.
            if(audioState != null){
                if(audioState.contentEquals(bv.buffering)){
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                }else if(audioState.contentEquals(bv.playing)){
                    // While playing, the phrase and vocabulary blocks are tinted light gray; the
                    // played and play states set them back to white.
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    buffering.setVisibility(View.GONE);
                }else if(audioState.contentEquals(bv.played)){
                    audio.setImageResource(R.drawable.ic_rewind);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    buffering.setVisibility(View.GONE);
                }else{ //its play
                    audio.setImageResource(R.drawable.ic_play);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    buffering.setVisibility(View.GONE);
                }
            }

            // The stored playback position goes straight to the bar, animated over 1000 ms.
            sBar.setProgressWithAnimation(sBarState, 1000);

            // displaying rowinnerText
            english.setText(dEnglish);
            chinese.setText(dChinese);
            pinyin.setText(dPinyin);
            ephrase.setText(dEphrase);
            cphrase.setText(dCphrase);
            pphrase.setText(dPphrase);

            // Vocabulary entries show the vocabulary block; every other type shows the phrases
            // block.
            if(type.contentEquals(bv.vocabulary)){
                phrases.setVisibility(View.GONE);
                vocabulary.setVisibility(View.VISIBLE);
            }else{
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }

            // Only a "true" value switches the icon; otherwise the layout's icon stays.
            if(isFav(dFav)){
                favIcon.setImageResource(R.drawable.fav);
            }

            /* audio click button */
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tap is handled on a new thread; toasts and row updates reach the UI
                    // through runOnUiThread or the update helpers.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {

                            //the player is busy playing another audio
                            //think about interrupting that audio
                            if(!isPlayerFree){

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getContext(),
                                                "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }else{
                                // A null URL, or one containing "no audio" in any letter case, has
                                // nothing to play.
                                if(audioUrl == null || audioUrl.toLowerCase().contains("no audio")){

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(),
                                                    "No audio", Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }else{

                                    try {

                                        // Marked busy before the player is built, and it stays
                                        // busy until the end, an error or killPlayer frees it.
                                        isPlayerFree = false;

                                        ProgressiveMediaSource audioSource;
                                        String audioPath = bf.getFileNameFromURL(audioUrl);
                                        // A downloaded copy is looked for under the external
                                        // storage root, in bv.appFolder, under the file name taken
                                        // from the URL.
                                        File file = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/" + audioPath);

                                        // 1. Create a default TrackSelector
                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

                                        // 2. Create the player
                                        DefaultLoadControl loadControl = new DefaultLoadControl();

                                        // A new player for each clip; killPlayer releases it when
                                        // playback ends or fails.
                                        exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                                        if (file.exists()) {

                                            Uri uri = Uri.parse(bf.getAppFolder() + audioPath);
                                            DataSpec dataSpec = new DataSpec(uri);
                                            // The factory below returns this one FileDataSource,
                                            // opened here on the local path, for the media source
                                            // to read.
                                            final FileDataSource fileDataSource = new FileDataSource();
                                            try {
                                                fileDataSource.open(dataSpec); // the path is a local file
                                            } catch (FileDataSource.FileDataSourceException e) {
                                                e.printStackTrace();
                                            }
                                            DataSource.Factory factory = new DataSource.Factory() {
                                                @Override
                                                public DataSource createDataSource() {
                                                    return fileDataSource;
                                                }
                                            };

                                            // This is the MediaSource representing the media to be played.
                                            audioSource = new ProgressiveMediaSource.Factory(factory)
                                                    .createMediaSource(uri);

                                        } else { /* play on the fly */

                                            // With no local copy, the clip streams from audioUrl
                                            // with a user agent built from bv.appName.
                                            Uri uri = Uri.parse(audioUrl);

                                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                                                    Util.getUserAgent(getContext(), bv.appName));

                                            // This is the MediaSource representing the media to be played.
                                            audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                                    .createMediaSource(uri);
                                        }

                                        // Prepare the player with the source.
                                        exoPlayer.prepare(audioSource);

                                        // set up exo player
                                        exoPlayer.setPlayWhenReady(true); //play automatically

                                        // The row shows buffering until the listener reports that
                                        // loading has finished.
                                        updateBuffering(position);

                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(
                                                    TrackGroupArray trackGroups,
                                                    TrackSelectionArray trackSelections) {
                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                               // Loading on is shown as buffering, loading off as
                                               // playing.
                                               if(isLoading) {
                                                   updateBuffering(position);
                                               }else{
                                                   updatePlaying(position);
                                               }
                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady,
                                                                             int playbackState) {
                                                switch (playbackState) {
                                                    case Player.STATE_IDLE:
                                                        // The player does not have any media to play.

                                                        break;
                                                    case Player.STATE_BUFFERING:
                                                        // The player is buffering (loading the content)
                                                        updateBuffering(position);
                                                        break;
                                                    case Player.STATE_READY:
                                                        // The player is able to immediately play

                                                        hdlr.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // On STATE_READY a loop starts that reads the
                                                                // position into the row every 100 ms and reposts
                                                                // itself; it stops once killPlayer nulls exoPlayer
                                                                // or clears hdlr.
                                                                if(exoPlayer != null) {

                                                                    int currentPosition = 0;

                                                                    try{
                                                                        // A failed read leaves 0 as the stored position.
                                                                        currentPosition = (int) exoPlayer.getCurrentPosition();
                                                                    }catch (Exception ignored){}

                                                                    updatePlayerProgress(position, currentPosition);

                                                                    hdlr.postDelayed(this, 100);
                                                                }
                                                            }
                                                        }, 100);

                                                        break;
                                                    case Player.STATE_ENDED:
                                                        // The player has finished playing the media
                                                        updatePlayed(position);
                                                        // After the row is marked played, the player is
                                                        // released and the loop cleared.
                                                        killPlayer();
                                                        break;
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {
                                                // Any playback error resets the row and releases the
                                                // player, with this toast.
                                                playError(position, "Player interrupted");
                                            }

                                        });

                                    } catch (Exception e) {
                                        // Any exception while building the player or the source
                                        // ends the same way.
                                        playError(position, "Unable to play");
                                    }
                                }
                            }
                        }
                    };
                    thread.start();
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String shareText = "";

                    // The share text comes from database lookups by the row id, not from the row
                    // map.
                    shareText = "English: " + bf.getDictionaryTitle(id, bd) +
                            "\n\nTranslates as: " + bd.getDictionaryPinyinById(id) +
                            "\nWritten as: " +  bd.getDictionaryChineseByID(id) +
                            "\n\nCheck out this new app. Improve your " +
                            "Medical Chinese with this app now!";
                    bf.shareText(shareText, getContext());
                }
            });

            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{
                        // Unfavoriting removes the row from the list at the position captured when
                        // this row was bound, then refreshes the list.
                        bd.dictionaryUnFav(id);/* un/favorite a word */
                        listArray.remove(position);
                        dictionaryAdapter.notifyDataSetChanged();
                    }catch (Exception e){ e.printStackTrace(); }
                }
            });

            // With the pinyin setting off, both pinyin lines are hidden.
            if(!MainActivity.getPinyinSetting()){
                pinyin.setVisibility(View.GONE);
                pphrase.setVisibility(View.GONE);
            }

            return vi;
        }
    }

    /**
     * True only for a value bf.isNull accepts that reads "true" in any letter case, e.g. "TRUE"
     * gives true and "yes" gives false.
     */
    boolean isFav(String fav){
        boolean isTr = false;
        if (!bf.isNull(fav)){
            if(fav.toLowerCase().contentEquals("true")){
                isTr = true;
            }
        }

        return isTr;
    }

    //used to kill player
    //and all the loops handling the audios
    void killPlayer(){
        // The flag is freed first, so a new tap can start playback.
        isPlayerFree = true;

        if(exoPlayer != null){
            exoPlayer.release();
            exoPlayer = null;
        }

        // Clearing every callback on hdlr stops the progress loop even when a run is already
        // queued.
        hdlr.removeCallbacksAndMessages(null);
    }
}
