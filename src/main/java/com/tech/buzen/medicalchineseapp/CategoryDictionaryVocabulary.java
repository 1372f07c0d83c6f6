/*
 * Shows one category's dictionary entries of one type as a paged list read from the local
 * MedicalDB. Each entry's audio plays through ExoPlayer, from a downloaded file when one exists
 * and streamed from its URL otherwise. onCreate takes the category and type from the arguments;
 * getList appends pages to listArray behind DictionaryAdapter; the update methods write audio
 * state and progress into those row maps and then notify the adapter. Row taps and the play-all
 * run share one exoPlayer field and the isPlayerFree flag, and killPlayer releases the player. The
 * fragment also starts bulk audio downloads, fetches quizzes when none are stored, and shows a
 * native ad to non-subscribers.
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
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDictionaryVocabulary extends Fragment {
    /**
     * Static, so every instance of this fragment shares it. It carries the 100 ms progress-polling
     * runnables, and killPlayer removes every callback on it, which also stops polling posted by
     * any other instance.
     */
    private static Handler handler = new Handler();
    /**
     * Used both as the back-stack name and as the last quiz caller tag when openQuizList adds the
     * quiz page.
     */
    final String ftag = "CategoryDictionaryVocabulary";
    LinearLayout t_phContent, t_vocContent;
    TextView t_english, t_chinese, t_pinyin, t_ephrase, t_cphrase, t_pphrase;
    LinearLayout t_phrases, t_vocabulary;
    TextView t_audioGuide;

    /**
     * Static, so it can outlive one instance. onCreate nulls it so the first getList of a new
     * instance builds an adapter bound to that instance's listArray.
     */
    public static DictionaryAdapter dictionaryAdapter;
    JSONArray jsonArray = null;
    /**
     * downloadAll is hidden by setAudioDownloadArray once every category audio file is already on
     * storage.
     */
    static RelativeLayout playAll, downloadAll;
    static LinearLayout phrases, footer;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static helpers, recreated in each onCreate. bv supplies the argument keys, the row-map keys
     * such as d_id and the audio state constants compared below.
     */
    public static MedicalVariables bv;
    public static MedicalDB bd;
    public static MedicalFunctions bf;
    /**
     * Primary key of the last row of the most recently loaded page, used as the cursor for the
     * next page. "0" means no page has yielded rows yet, so the scroll listener does not page, and
     * getList treats a request for "0" as a restart.
     */
    String lastPk = "0";
    /**
     * Set once a page after the first comes back empty. It blocks further paging until
     * getList("0") clears it.
     */
    boolean lastLoad = false;
    /**
     * True from the moment a scroll-triggered page load starts until successfulLoading or
     * errorLoading clears it on the UI thread, so only one page load runs at a time.
     */
    boolean loadingList = false;
    View footerView;
    //Audio variables
    String currURL = "";
    String currDictionary = "";
    /**
     * The only player. Row taps and playList both assign it, and killPlayer releases it and sets
     * it to null, which also ends the polling loops that check it.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Built in the constructor, registered for bv.stopPlayers in onCreateView and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver mMessageReceiver;
    public static ListView lv;
    ProgressBar loader;
    TextView error;
    Dialog downloadDialog;
    Button quiz;
    ImageView sAudio;
    CircularProgressBar sBar;
    ProgressBar sPbar;
    /**
     * False while a player is claimed. Row taps then show "Please wait!", and the play-all button
     * acts as a stop button instead.
     */
    boolean isPlayerFree = true;
    /**
     * playList does nothing while this is false. killPlayer and stopPlayerCloseTurbo both clear
     * it, and the end-of-item handler sets it again.
     */
    boolean isPlayListLooping = false;
    /**
     * Row maps behind the adapter. Each map holds the database fields under bv keys, plus
     * list_audio_state and list_player_position, which the update methods overwrite.
     */
    ArrayList<HashMap<String, Object>> listArray;
    /**
     * Dictionary ids in play order for the play-all run; playList indexes into it.
     */
    ArrayList<String> playlist;
    RelativeLayout root;
    /**
     * Keeps the rating dialog to one showing per fragment instance, however often the list end is
     * reached.
     */
    boolean ratingCalled = false;
    /**
     * Overlay that shows the entry currently playing in the play-all run; a tap on it stops the
     * run.
     */
    RelativeLayout turboCard;
    //variables
    private String cname = "";
    private String cid = "";
    private String dcType = "";
    /**
     * Holds the ad object once onAdLoaded fires. Rows show the ad only when nativeAd == isAd,
     * which is true only after the current ad has finished loading.
     */
    private Ad isAd;
    private NativeAd nativeAd;
    String TAG = "Vocab Ad";

    /**
     * The receiver is created here so it already exists when onCreateView registers it. Any
     * bv.stopPlayers broadcast stops playback and hides the turbo card.
     */
    public CategoryDictionaryVocabulary() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopPlayerCloseTurbo();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, cid, cname and dcType stay empty strings, and the later database
        // lookups run with those values.
        super.onCreate(savedInstanceState);
        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity());
        bf = new MedicalFunctions();
        if (getArguments() != null) {
            cid = getArguments().getString(bv.ARG_CID);
            cname = getArguments().getString(bv.ARG_CNAME);
            dcType = getArguments().getString(bv.ARG_DCTYPE);
        }
        // Drops any adapter left in the static field by an earlier instance, so getList must build
        // a fresh one.
        dictionaryAdapter = null;
    }

    /**
     * Wires every view and listener, registers the stop receiver, starts the first page load on
     * the calling thread and, for non-subscribers, requests the ad.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.category_dictionary, container, false);

        // The circular bar, the spinner and the turbo card all start hidden; only the play-all run
        // shows or updates them.
        sBar = (CircularProgressBar) root.findViewById(R.id.sBar);
        sBar.setVisibility(View.GONE);
        sAudio = (ImageView) root.findViewById(R.id.audio);
        sPbar = (ProgressBar) root.findViewById(R.id.buffering);
        sPbar.setVisibility(View.GONE);
        turboCard = (RelativeLayout) root.findViewById(R.id.turboCard);
        turboCard.setVisibility(View.GONE);
        turboCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayerCloseTurbo();
            }
        });

        t_english = root.findViewById(R.id.english);
        t_chinese = root.findViewById(R.id.chinese);
        t_pinyin = root.findViewById(R.id.pinyin);
        t_ephrase = root.findViewById(R.id.ephrase);
        t_cphrase = root.findViewById(R.id.cphrase);
        t_pphrase = root.findViewById(R.id.pphrase);
        t_phrases = root.findViewById(R.id.phrases);
        t_vocabulary = root.findViewById(R.id.vocabulary);
        t_phContent = root.findViewById(R.id.phContent);
        t_vocContent = root.findViewById(R.id.vocContent);

        //progress dialog
        downloadDialog = new Dialog(getContext());
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        // The window background is cleared inside a try, so a failure here leaves the default
        // background and does not stop view creation.
        try {
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception ex) {
        }
        // Registering a listener makes the root clickable, so taps on empty space are consumed
        // here and do not reach views of a fragment added underneath.
        this.root = root.findViewById(R.id.root);
        this.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Both lists are created before any listener can fire; getList and the play-all button
        // fill them.
        listArray = new ArrayList<>();
        playlist = new ArrayList<>();
        lv = (ListView) root.findViewById(R.id.lv);
        loader = (ProgressBar) root.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        error = (TextView) root.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");
        playAll = (RelativeLayout) root.findViewById(R.id.playAll);
        quiz = (Button) root.findViewById(R.id.quiz);
        downloadAll = (RelativeLayout) root.findViewById(R.id.downloadAll);

        //play all audios
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a run when the player is free and stops the current
                // playback when it is not.
                if (isPlayerFree) {
                    // The count is checked first so an empty category gets a toast instead of a
                    // run that would stop at index 0 straight away.
                    if (bd.countDictionaryByCategoryByType(cid, dcType) > 0) {
                        isPlayListLooping = true;
                        playlist.clear();
                        // Reads the whole category without a page limit, so the run covers entries
                        // that are not yet loaded into the list.
                        ArrayList<HashMap<String, Object>> dictItem = bd.getCategoryDictionaryByTypeNoLimit(cid, dcType);
                        for (int j = 0; j < dictItem.size(); j++) {
                            String currDictID = (String) dictItem.get(j).get(bv.d_id);
                            playlist.add(currDictID);
                        }
                        // playList builds the player and waits between items, so it starts on its
                        // own thread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                playList(0);
                            }
                        });
                        t.start();
                    } else {
                        Toast.makeText(getContext(), "No content", Toast.LENGTH_LONG).show();
                    }
                } else {
                    //Stop the player
                    stopPlayerCloseTurbo();
                }
            }
        });

        //Download all audios
        downloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the UI thread; setAudioDownloadArray decides whether there is anything
                // left to download.
                setAudioDownloadArray();
            }
        });

        //Footers
        footer = root.findViewById(R.id.footer);
        // The tooltip shows once: the flag is cleared right after it is drawn, so later instances
        // skip it.
        if (MainActivity.getToolTipContent()) {
            drawTip(downloadAll, "Download all category audios for easier and faster playing while learning");
            MainActivity.setToolTipContent(false);
        }


        //Opening quiz details page
        quiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quizzes already stored for the category open straight away. Otherwise they are
                // fetched, which needs a network connection.
                if (bd.countDictionaryWithQuizByCategory(cid) > 0) {
                    //Show category quizzes
                    openQuizList();
                } else {
                    //Check if Internet connection is available
                    if (MedicalNetwork.isNetworkAvailable(getContext())) {
                        //Download quizzes
                        downloadDialog.show();
                        // The download and JSON parsing run off the UI thread;
                        // downloadCategoryQuizzes posts every outcome back to it.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadCategoryQuizzes(cid, cname);
                            }
                        });
                        t.start();
                    } else {
                        alert("No connection", "Please check your internet connection");
                    }
                }
            }
        });
        // One footer view is inflated and reused; it is added while a page loads and removed by
        // successfulLoading or errorLoading.
        LayoutInflater inflaterFooter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflaterFooter.inflate(R.layout.load_more_footer, null);

        mSwipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull to refresh restarts from the first page on the UI thread,
                        // clearing listArray and building a new adapter.
                        getList("0");
                    }
                }
        );

        // Handles both the load-more paging and enabling or disabling pull to refresh.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. For example, first visible 10 plus 5 visible
                // equals a total of 15. An empty list gives a total of 0 and is skipped.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // The rating prompt needs an odd session count, the rating state set, and no
                    // prompt shown yet by this instance.
                    if (MainActivity.getAppSession() % 2 == 1) {
                        if (MainActivity.getRatingState()) {
                            if (!ratingCalled) {
                                bf.rateScrollDialog(getContext());
                                ratingCalled = true;
                            }
                        }
                    }
                    if (!lastLoad) {
                        if (!loadingList) {
                            // With lastPk still "0" no page has produced a cursor, so nothing
                            // further is requested.
                            if (!lastPk.contentEquals("0")) {
                                try {
                                    // The flag is set before the thread starts, so the many
                                    // onScroll calls that arrive during the load do not start more
                                    // loads.
                                    loadingList = true;
                                    lv.addFooterView(footerView);
                                } catch (Exception ex) {
                                }

                                // The next page is read on a worker thread; getList posts the list
                                // update to the UI thread itself.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getList(lastPk);
                                    }
                                });
                                t.start();

                            }
                        }
                    }
                }
                // Top offset of the first child; an empty or missing list counts as 0, which is at
                // the top.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ?
                                0 : lv.getChildAt(0).getTop();
                // Pull to refresh is enabled only at the very top, meaning the first item is index
                // 0 and its top is not scrolled above the list edge, so swipes mid-list scroll the
                // list instead of refreshing.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });

        // Paired with the unregister in onDestroyView, so one registration exists per view
        // lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(bv.stopPlayers));
        // The first page loads here on the UI thread, and its UI updates are posted back to that
        // same thread.
        getList("0");
        // Subscribers never request an ad, so nativeAd stays null and no row shows an ad
        // container.
        if (!MainActivity.getSubScriptionState()) {
            loadNativeAd();
        }
        return root;
    }

    /**
     * Requests one native ad with the placement id from string resources. When it loads, the ad is
     * stored in isAd and the adapter is notified so rows 1 and 7 are rebuilt with it. Any
     * exception while building the request is only printed.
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

                    // Ignores load callbacks for any ad other than the one held in nativeAd.
                    if ((nativeAd == null || nativeAd != ad)) {
                        return;
                    }

                    isAd = ad;

                    // The adapter may not exist yet when the ad arrives; then the first adapter
                    // built later shows the ad on its own.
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
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad when the fragment itself is destroyed, later than the view teardown.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onCreateView goes with the view, and so does any playback.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // Clears the play-all flag, releases the player and removes every pending progress
        // callback before the views go away.
        stopPlayerCloseTurbo();
        super.onDestroyView();
    }

    /**
     * Builds each row from listArray. Row buttons play audio, share, favourite and show the native
     * ad, and each builds its state from the row map, so state changes go through the map and a
     * notify.
     */
    public class DictionaryAdapter
            extends BucketListAdapter<String> {

        private Activity mActivity;
        /**
         * Overwritten on every getBucketElement call. The click listeners capture the local
         * strings read from it, not the map itself.
         */
        HashMap<String, Object> resultp = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> data;

        /**
         * getList passes listArray here, so data is the same list object the update methods
         * mutate.
         */
        public DictionaryAdapter(Activity context, ArrayList<HashMap<String, Object>> d) {
            super(context, d);
            mActivity = context;
            this.data = d;
        }

        @Override
        protected View getBucketElement(int bucketPosition, HashMap<String, Object> element) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            // Row content comes from data at bucketPosition; the element parameter is not read.
            resultp = data.get(bucketPosition);
            View view;
            // A new row view is inflated on every call, so nothing from a previous row's state
            // carries over.
            view = inflater.inflate(R.layout.dictionary_row, null);

            //Set variables
            ImageView audio = (ImageView) view.findViewById(R.id.audio);
            TextView audioGuide = (TextView) view.findViewById(R.id.audioGuide);
            CircularProgressBar sBar = (CircularProgressBar) view.findViewById(R.id.sBar);
            TextView english = (TextView) view.findViewById(R.id.english);
            TextView chinese = (TextView) view.findViewById(R.id.chinese);
            TextView pinyin = (TextView) view.findViewById(R.id.pinyin);
            TextView ephrase = (TextView) view.findViewById(R.id.ephrase);
            TextView cphrase = (TextView) view.findViewById(R.id.cphrase);
            TextView pphrase = (TextView) view.findViewById(R.id.pphrase);
            RelativeLayout quiz = (RelativeLayout) view.findViewById(R.id.quiz);
            RelativeLayout fav = (RelativeLayout) view.findViewById(R.id.fav);
            RelativeLayout share = (RelativeLayout) view.findViewById(R.id.share);
            RelativeLayout download = (RelativeLayout) view.findViewById(R.id.download);
            ImageView favIcon = (ImageView) view.findViewById(R.id.favIcon);

            LinearLayout phrases = view.findViewById(R.id.phrases);
            LinearLayout vocabulary = view.findViewById(R.id.vocabulary);
            final LinearLayout phContent = view.findViewById(R.id.phContent);
            final LinearLayout vocContent = view.findViewById(R.id.vocContent);
            ProgressBar buffering = (ProgressBar) view.findViewById(R.id.buffering);
            buffering.setVisibility(View.GONE);

            //Checking Facebook Ads
            NativeAdLayout nativeAdLayout = (NativeAdLayout) view.findViewById(R.id.native_ad_container);
            // The ad container starts hidden and opens only at positions 1 and 7, and only after
            // the current ad has loaded.
            nativeAdLayout.setVisibility(View.GONE);
            int adPosition = 1;
            if (bucketPosition == adPosition || bucketPosition == 7) {
                if (nativeAd != null) {
                    if (nativeAd == isAd) {
                        Log.e("Checking", "Going to show ad");
                        // The same ad object serves both ad rows. Unregistering first detaches the
                        // previous row, so only the ad row built most recently stays registered
                        // for clicks and impressions. Failures inside leave the container shown
                        // but possibly empty.
                        try {
                            // Unregister last ad
                            nativeAd.unregisterView();

                            // Add the Ad view into the ad container.
                            nativeAdLayout.setVisibility(View.VISIBLE);
                            nativeAdLayout.removeAllViews();
                            // Inflate the Ad view.
                            LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_fan, nativeAdLayout, false);
                            // inflate with attachToRoot false returns a view without a parent;
                            // this check only matters if one was set.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeAllViews();
                            }
                            nativeAdLayout.addView(adView);

                            // Add the AdChoices icon
                            LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.ad_choices_container);
                            AdOptionsView adOptionsView = new AdOptionsView(getActivity(), nativeAd, nativeAdLayout);
                            adChoicesContainer.removeAllViews();
                            adChoicesContainer.addView(adOptionsView, 0);

                            //Get Items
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
                            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                            // Clickable areas of the ad.
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(nativeAdTitle);
                            clickableViews.add(nativeAdCallToAction);
                            nativeAd.registerViewForInteraction(
                                    adView,
                                    nativeAdMedia,
                                    nativeAdIcon,
                                    clickableViews);
                        } catch (Exception ex) {
                        }

                    }
                }
            }


            // Entry fields are read by bv keys; an absent key gives null, and setText then shows
            // nothing.
            String d_id = (String) resultp.get(bv.d_id);
            String d_no = (String) resultp.get(bv.d_no);
            String d_type = (String) resultp.get(bv.d_type);
            String d_english = (String) resultp.get(bv.d_english);
            String d_chinese = (String) resultp.get(bv.d_chinese);
            String d_pinyin = (String) resultp.get(bv.d_pinyin);
            String d_ephrase = (String) resultp.get(bv.d_ephrase);
            String d_cphrase = (String) resultp.get(bv.d_cphrase);
            String d_pphrase = (String) resultp.get(bv.d_pphrase);
            String d_fav = (String) resultp.get(bv.d_fav);
            String d_audio = (String) resultp.get(bv.d_audio);
            String d_state = (String) resultp.get(bv.d_state);
            String d_status = (String) resultp.get(bv.d_status);

            String audio_state = (String) resultp.get(bv.list_audio_state);
            // The cast needs an Integer under this key in every row map; a missing key makes the
            // unboxing throw.
            int player_position = (int) resultp.get(bv.list_player_position);

            // Maps the playback state to the row look. Buffering shows the stop icon with the
            // spinner; playing shows the equaliser icon on a grey background; played shows the
            // rewind icon on white; any other value shows the play icon on white. A null state
            // leaves the layout defaults.
            if (audio_state != null) {
                if (audio_state.contentEquals(bv.buffering)) {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                } else if (audio_state.contentEquals(bv.playing)) {
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    buffering.setVisibility(View.GONE);
                } else if (audio_state.contentEquals(bv.played)) {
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

            // Animates over 1000 ms to the position in milliseconds written by
            // updatePlayerProgress; updatePlayed and playError reset it to 0.
            sBar.setProgressWithAnimation(player_position, 1000);
            quiz.setVisibility(View.GONE);
            english.setText(d_english);
            chinese.setText(d_chinese);
            pinyin.setText(d_pinyin);
            ephrase.setText(d_ephrase);
            cphrase.setText(d_cphrase);
            pphrase.setText(d_pphrase);

            // A type equal to bv.vocabulary shows the vocabulary block; any other type, and a null
            // type, show the phrase block.
            if (d_type != null) {
                if (d_type.contentEquals(bv.vocabulary)) {
                    phrases.setVisibility(View.GONE);
                    vocabulary.setVisibility(View.VISIBLE);
                } else {
                    vocabulary.setVisibility(View.GONE);
                    phrases.setVisibility(View.VISIBLE);
                }
            } else {
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }


            // Only the favourite icon is set here; an unfavourited row keeps the icon from the
            // layout.
            if (isFav(d_fav)) {
                favIcon.setImageResource(R.drawable.fav);
            }

            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player is built off the UI thread, and toasts are posted back with
                    // runOnUiThread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isPlayerFree) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // A null audio value, or one containing "no audio" in any letter
                                // case, counts as no audio; for example "No Audio Yet" matches.
                                if (d_audio == null || d_audio.toLowerCase().contains("no audio")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    try {
                                        // The player is claimed before it is built, so a second
                                        // tap during setup already sees it busy.
                                        isPlayerFree = false;
                                        ProgressiveMediaSource mediaSource;
                                        String fileName = bf.getFileNameFromURL(d_audio);
                                        String path = bv.appFolder + "/" +
                                                fileName;
                                        // A downloaded file is looked for as bv.appFolder plus the
                                        // URL's file name under external storage. The Uri below is
                                        // built from bf.getAppFolder() instead, so both must name
                                        // the same file.
                                        File mp3File = new File(Environment.getExternalStorageDirectory(), path);
                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                        DefaultLoadControl loadControl = new DefaultLoadControl();
                                        exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
                                        // Plays the stored copy when it exists; otherwise streams
                                        // d_audio over HTTP with the app name as user agent.
                                        if (mp3File.exists()) {
                                            Uri uri = Uri.parse(bf.getAppFolder() + fileName);
                                            DataSpec dataSpec = new DataSpec(uri);
                                            // The source is opened here, and a failure to open is
                                            // only printed. The factory below hands back this one
                                            // instance each time it is asked.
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
                                            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
                                        } else {
                                            Uri uri = Uri.parse(d_audio);
                                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                                        }

                                        exoPlayer.prepare(mediaSource);
                                        exoPlayer.setPlayWhenReady(true);
                                        // The row shows buffering at once, before the first player
                                        // event arrives.
                                        updateBuffering(bucketPosition);
                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                                // Loading on maps to buffering and loading off maps
                                                // to playing, so the row flips to playing once the
                                                // data is fetched.
                                                if (isLoading) {
                                                    updateBuffering(bucketPosition);
                                                } else {
                                                    updatePlaying(bucketPosition);
                                                }
                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                switch (playbackState) {
                                                    case Player.STATE_BUFFERING: {
                                                        updateBuffering(bucketPosition);
                                                        break;
                                                    }
                                                    case Player.STATE_READY: {
                                                        // Each entry into the ready state starts a loop that
                                                        // writes the position into the row every 100 ms. The
                                                        // loop ends once exoPlayer is null or killPlayer
                                                        // removes the handler's callbacks.
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (exoPlayer != null) {
                                                                    int currentPosition;
                                                                    try {
                                                                        currentPosition = (int) exoPlayer.getCurrentPosition();
                                                                    } catch (Exception exe) {
                                                                        currentPosition = 0;
                                                                    }

                                                                    updatePlayerProgress(bucketPosition, currentPosition);
                                                                    handler.postDelayed(this, 100);
                                                                }
                                                            }
                                                        }, 100);
                                                        break;
                                                    }
                                                    case Player.STATE_IDLE: {
                                                        break;
                                                    }
                                                    case Player.STATE_ENDED: {
                                                        // updatePlayed frees the player and resets the row's
                                                        // position before killPlayer releases it.
                                                        updatePlayed(bucketPosition);
                                                        killPlayer();
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {
                                                // A playback error resets the row to the play state,
                                                // toasts and releases the player.
                                                playError(bucketPosition, "Player interrupted");
                                            }
                                        });
                                    } catch (Exception ex) {
                                        // Any exception while the player is built also releases
                                        // the claimed player through playError, so a failed tap
                                        // does not leave it busy.
                                        playError(bucketPosition, "Unable to play");
                                    }
                                }

                            }
                        }

                    });
                    t.start();

                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share text is rebuilt from database lookups by id, not from the row
                    // fields shown on screen.
                    String eng =
                            "English: " +
                                    bf.getDictionaryTitle(d_id, bd) + "\n\n" +
                                    "Translates as: " +
                                    bd.getDictionaryPinyinById(d_id) + "\n" +
                                    "Written as: " +
                                    bd.getDictionaryChineseByID(d_id) + "\n\n";
                    String mid =
                            "Check out this new app. Improve your Medical Chinese with this app now!";
                    bf.shareText(eng + mid, getContext());
                }
            });
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Toggles based on d_fav as read when the row was built. favIt writes the
                        // new value into the row map and notifies, so the rebuilt row captures the
                        // updated value for the next tap.
                        if (!isFav(d_fav)) {
                            bd.dictionaryFav(d_id);
                            favIt(bucketPosition, true);
                        } else {
                            bd.dictionaryUnFav(d_id);
                            favIt(bucketPosition, false);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            // Rows are inflated fresh, so the pinyin lines only need hiding here and never
            // restoring.
            if (!MainActivity.getPinyinSetting()) {
                pinyin.setVisibility(View.GONE);
                pphrase.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Fills and shows the turbo card for one dictionary id. The worker thread only posts to the UI
     * thread, so the database read and every view change run on the UI thread.
     */
    void showTurboCard(String dict_id) {
        final String id = dict_id;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        turboCard.setVisibility(View.VISIBLE);
                        // Uses a direct database lookup by id, since playlist entries may not be
                        // loaded into listArray.
                        HashMap<String, Object> r = bd.getDictionaryById(id);
                        String d_id = (String) r.get(bv.d_id);
                        String d_no = (String) r.get(bv.d_no);
                        String d_english = (String) r.get(bv.d_english);
                        String d_chinese = (String) r.get(bv.d_chinese);
                        String d_pinyin = (String) r.get(bv.d_pinyin);
                        String d_ephrase = (String) r.get(bv.d_ephrase);
                        String d_cphrase = (String) r.get(bv.d_cphrase);
                        String d_pphrase = (String) r.get(bv.d_pphrase);
                        String d_type = (String) r.get(bv.d_type);
                        t_english.setText(d_english);
                        t_chinese.setText(d_chinese);
                        t_pinyin.setText(d_pinyin);
                        t_english.setText(d_english);
                        t_chinese.setText(d_chinese);
                        t_pinyin.setText(d_pinyin);
                        t_ephrase.setText(d_ephrase);
                        t_cphrase.setText(d_cphrase);
                        t_pphrase.setText(d_pphrase);
                        if (d_type != null) {
                            if (d_type.contentEquals(bv.vocabulary)) {
                                t_phrases.setVisibility(View.GONE);
                                t_vocabulary.setVisibility(View.VISIBLE);
                            } else {
                                t_vocabulary.setVisibility(View.GONE);
                                t_phrases.setVisibility(View.VISIBLE);
                            }
                        } else {
                            t_vocabulary.setVisibility(View.GONE);
                            t_phrases.setVisibility(View.VISIBLE);
                        }
                        // Only the word pinyin line is hidden when the pinyin setting is off; the
                        // phrase pinyin stays visible.
                        if (!MainActivity.getPinyinSetting()) {
                            t_pinyin.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Adds the quiz page over R.id.content with add, not replace, so this fragment stays
     * underneath and comes back on Back.
     */
    void openQuizList() {
        CategoryQuizzes page = new CategoryQuizzes();
        page = CategoryQuizzes.newInstance(cname, cid);
        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
        MainActivity.ft.add(R.id.content, page);
        MainActivity.ft.addToBackStack(ftag);
        // Records this fragment's tag as the caller of the quiz page, next to the back-stack entry
        // of the same name.
        MainActivity.setLastQuizCallTag(ftag);
        MainActivity.ft.commit();
    }

    /**
     * Rebuilds the shared MainActivity.url list from the rows' audio values. Null values, "no
     * audio" in any letter case, and values of one character or fewer are left out; for example
     * "x.mp3", "NO AUDIO" and "a" give just "x.mp3". A null list leaves MainActivity.url
     * unchanged.
     */
    void setAudioArray(ArrayList<HashMap<String, Object>> audios) {
        if (audios != null) {
            MainActivity.url.clear();
            for (int j = 0; j < audios.size(); j++) {
                HashMap<String, Object> item = audios.get(j);
                String u = (String) item.get(bv.d_audio);
                if (u != null) {
                    if (u.toLowerCase().contentEquals("no audio") || u.length() <= 1) {

                    } else {
                        //Add to group
                        MainActivity.url.add(u);
                    }
                }
            }
        }
    }

    /**
     * Collects the category's audio rows that are valid and not yet on storage and hands them to
     * MainActivity to download. When none remain it reports Finished and hides the button. It runs
     * on the UI thread, including the file checks.
     */
    void setAudioDownloadArray() {
        // The shared progress dialog opens first and is dismissed here only when nothing needs
        // downloading; otherwise MainActivity.downloadAudios owns it.
        MainActivity.downloadMultipleAudios.show();
        MainActivity.dmaTitle.setText("Preparing...");
        MainActivity.dmaDescription.setText("Medical chinese is preparing to download files");
        MainActivity.downloadURL.clear();
        // Reads by category only, so audio of every type in the category is included, not just
        // dcType.
        ArrayList<HashMap<String, String>> downloadList = bd.getCategoryDictionaryAudioArray(cid);
        ArrayList<HashMap<String, String>> validDL = new ArrayList<>();
        for (int j = 0; j < downloadList.size(); j++) {
            HashMap<String, String> item = downloadList.get(j);
            String u = item.get(bv.d_audio);
            // Only an exact "no audio" match, in any letter case, is rejected here, unlike the
            // contains test used for playback, so a value such as "no audio yet" is kept.
            if (u == null || u.toLowerCase().contentEquals("no audio") || u.length() <= 1) {

            } else {
                //Check if file is available
                boolean isFile = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/" +
                        bf.getFileNameFromURL(u)).exists();
                if (!isFile) {
                    //Add to group
                    validDL.add(item);
                }
            }
        }
        // The list is replaced by a new object rather than filled, so the clear above only empties
        // the previous list.
        MainActivity.downloadURL = validDL;
        if (MainActivity.downloadURL.size() > 0) {
            // totalDownload holds the count of files queued, for the download progress in
            // MainActivity.
            MainActivity.totalDownload = MainActivity.downloadURL.size();
            MainActivity.downloadAudios(getContext());
        } else {
            Toast.makeText(getContext(), "Finished", Toast.LENGTH_LONG).show();
            downloadAll.setVisibility(View.GONE);
            MainActivity.downloadMultipleAudios.dismiss();
        }
    }

    /**
     * Shows a snackbar on the root view for 700 ms, overriding the long duration set first.
     */
    void showSnack(String message) {
        Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                .setDuration(700)
                .show();
    }

    /**
     * Loads the page after cursor pk for this category and type, and may be called from the UI
     * thread or a worker thread. "0" restarts from the top; a non-empty page moves lastPk to its
     * last row's key and is appended on the UI thread; an empty page either shows the empty
     * message or marks the list finished.
     */
    void getList(String pk) {
        // A null cursor skips the reset and is passed straight to the page query.
        if (pk != null) {
            if (pk.contentEquals("0")) {
                lastLoad = false;
                listArray.clear();
            }
        }
        // An empty dictionary table means no category data at all, which gets a different message
        // than an empty category.
        if (bd.countDictionary() > 0) {
            if (bd.countDictionaryByCategoryByType(cid, dcType) > 0) {
                // The page query runs on the caller's thread; only the list and view changes are
                // posted to the UI thread.
                ArrayList<HashMap<String, Object>> dictionaries = bd.getCategoryDictionaryByType(cid, dcType, pk);
                if (dictionaries != null && dictionaries.size() > 0) {
                    // The loop only picks the last row's key. For example, a page whose last row
                    // has key "57" sets lastPk to "57", and the next scroll asks for
                    // getList("57").
                    for (int i = 0; i < dictionaries.size(); i++) {
                        HashMap<String, Object> dic = dictionaries.get(i);
                        if (i == dictionaries.size() - 1) {
                            lastPk = (String) dic.get(bv.d_pk);
                        }
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The rows join the adapter's list here, on the UI thread, with its notify.
                            listArray.addAll(dictionaries);
                            // A restart builds a new adapter even when one exists, so the list
                            // returns to the top. A later page only notifies, and if that throws,
                            // the adapter is rebuilt over the same listArray.
                            if (dictionaryAdapter != null) {
                                try {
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
                            // Posts the end-of-load view changes, which also clear loadingList.
                            successfulLoading();
                        }
                    });
                } else {
                    // An empty page with no cursor yet means the category shows nothing; with a
                    // cursor, the earlier pages were all there is, so paging stops.
                    if (lastPk.contentEquals("0")) {
                        errorLoading("No " + dcType + " for " + cname + "! Refresh to download");
                    } else {
                        //Confirm last load here
                        lastLoad = true;
                        successfulLoading();
                    }
                }
            } else {
                // The category has no entries of this type at all, so no page is read.
                errorLoading("No " + dcType + " for " + cname + "! Refresh to download");
            }
        } else {
            errorLoading("Category resources missing!");
        }
    }

    void successfulLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view changes and the loadingList reset share one UI runnable, so paging can
                // resume only after the footer is removed.
                lv.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                // Dismissing is harmless when the dialog is not showing, so every load outcome
                // dismisses it.
                downloadDialog.dismiss();
                lv.removeFooterView(footerView);
                loadingList = false;
            }
        });
    }

    void errorLoading(String errorloading) {
        final String message = errorloading;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is hidden and the message shown in its place; a later successful load
                // reverses this.
                lv.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                error.setText(message);
                downloadDialog.dismiss();
                lv.removeFooterView(footerView);
                loadingList = false;
            }
        });
    }

    /**
     * Frees the player, returns the row to the play state with position 0, notifies, toasts the
     * message and releases the player. The isAdded checks skip UI work once the fragment is
     * detached, since playback callbacks can arrive after that.
     */
    void playError(int position, String message) {
        isPlayerFree = true;
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> it = new HashMap<>();
            // Works on the same map object the list holds, so the set call stores the same
            // reference back.
            it = listArray.get(position);
            it.put(bv.list_audio_state, bv.play);
            it.put(bv.list_player_position, 0);
            listArray.set(position, it);
            try {
                if(isAdded()) {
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
        // The toast is posted separately from the row update, so it still shows when no adapter
        // exists yet.
        final String messagel = message;
        try {
            if(isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), messagel, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception ex) {

        }
        killPlayer();
    }

    /**
     * Writes the new favourite value into the row map and rebuilds the rows; the database change
     * has already been made by the caller.
     */
    void favIt(int position, boolean fav) {
        if (listArray != null) {
            HashMap<String, Object> it = new HashMap<>();
            it = listArray.get(position);
            it.put(bv.d_fav, bf.booleanString(fav));
            listArray.set(position, it);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dictionaryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Called by the 100 ms polling loop, so while a row plays the adapter is notified ten times a
     * second, each time with the latest position in milliseconds.
     */
    void updatePlayerProgress(int position, int playerPosition) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> it = new HashMap<>();
            it = listArray.get(position);
            it.put(bv.list_player_position, playerPosition);
            listArray.set(position, it);
            try {
                if(isAdded()) {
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
     * Frees the player as well as marking the row, so a new tap can start as soon as playback
     * ends.
     */
    void updatePlayed(int position) {
        isPlayerFree = true;
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> it = new HashMap<>();
            it = listArray.get(position);
            it.put(bv.list_audio_state, bv.played);
            it.put(bv.list_player_position, 0);
            listArray.set(position, it);
            try {
                if(isAdded()) {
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
     * Sets only the state, not the position, so the progress written by the polling loop carries
     * through.
     */
    void updatePlaying(int position) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> it = new HashMap<>();
            it = listArray.get(position);
            it.put(bv.list_audio_state, bv.playing);
            listArray.set(position, it);
            try {
                if(isAdded()) {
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
     * Leaves the player claimed; the row shows the stop icon and spinner until loading finishes.
     */
    void updateBuffering(int position) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> it = new HashMap<>();
            it = listArray.get(position);
            it.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, it);
            try {
                if(isAdded()) {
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
     * True only for a value that bf.isNull accepts as present and that equals "true" ignoring
     * case; for example "TRUE" gives true and "1" gives false.
     */
    boolean isFav(String data) {
        boolean isFav = false;
        if (!bf.isNull(data)) {
            if (data.toLowerCase().contentEquals("true")) {
                isFav = true;
            }
        }
        return isFav;
    }

    /**
     * Starts a one-target tap-target sequence around the given view with a fixed title.
     */
    void drawTip(View v, String message) {
        TapTarget target = TapTarget.forView(v, "Download Audios", message)
                .drawShadow(true)
                .outerCircleColor(R.color.colorAccent);
        TapTargetSequence sequence = new TapTargetSequence(getActivity()).targets(target);
        sequence.start();
    }

    public void alert(String t, String m) {
        final String title = t;
        final String message = m;
        // Posted to the UI thread because downloadCategoryQuizzes calls this from its worker path
        // as well. A failing show, for example on a finishing activity, is ignored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = builder.create();

                try {
                    alertDialog.show();
                } catch (Exception exp) {

                }
            }
        });
    }

    /**
     * Plays the entry at index, then schedules index + 1, each step on a new thread, until the
     * index passes the end, the flag is cleared, or an item fails. Each call rechecks
     * isPlayListLooping, so a stop between items ends the run at the next call.
     */
    public void playList(final int index) {
        if (isPlayListLooping) {
            // Claims the player for the whole run, so row taps say "Please wait!" and the play-all
            // button stops the run.
            isPlayerFree = false;
            // An index past the end stops the run; for example, with three ids the call for index
            // 3 closes the turbo card.
            if (playlist.size() > 0 && playlist.size() > index) {
                String did = playlist.get(index);
                showTurboCard(did);
                // The audio value comes from the database by id, not from the loaded rows.
                final String url = bd.getDictionaryAudioID(did);
                // An entry without audio shows a toast and moves to the next index on a new thread
                // at once, with no pause.
                if (url == null || url.toLowerCase().contains("no audio")) {
                    try {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                    //Play next item
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int nextIndex = index + 1;
                            playList(nextIndex);
                        }
                    });
                    t.start();
                } else {
                    try {
                        // The player is built as in the row tap: a stored copy when one exists
                        // under the app folder, otherwise the URL is streamed.
                        isPlayerFree = false;
                        ProgressiveMediaSource mediaSource;
                        String fileName = bf.getFileNameFromURL(url);
                        String path = bv.appFolder + "/" +
                                fileName;
                        File mp3File = new File(Environment.getExternalStorageDirectory(), path);
                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                        DefaultLoadControl loadControl = new DefaultLoadControl();
                        exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
                        if (mp3File.exists()) {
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
                            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
                        } else {
                            Uri uri = Uri.parse(url);
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                        }

                        exoPlayer.prepare(mediaSource);
                        exoPlayer.setPlayWhenReady(true);
                        // These events drive the turbo card widgets, not any list row.
                        exoPlayer.addListener(new Player.EventListener() {
                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                            }

                            @Override
                            public void onLoadingChanged(boolean isLoading) {
                                if (isLoading) {
                                    playListItemBuffering();
                                } else {
                                    playListItemPlaying();
                                }
                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                switch (playbackState) {
                                    case Player.STATE_BUFFERING: {
                                        playListItemBuffering();
                                        break;
                                    }
                                    case Player.STATE_READY: {
                                        // Polls the position every 100 ms into the turbo card bar
                                        // until exoPlayer becomes null or killPlayer removes the
                                        // handler's callbacks.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (exoPlayer != null) {
                                                    int currentPosition;
                                                    try {
                                                        currentPosition = (int) exoPlayer.getCurrentPosition();
                                                    } catch (Exception exe) {
                                                        currentPosition = 0;
                                                    }

                                                    playListItemUpdateProgress(currentPosition);
                                                    handler.postDelayed(this, 100);
                                                }
                                            }
                                        }, 100);
                                        break;
                                    }
                                    case Player.STATE_IDLE: {
                                        break;
                                    }
                                    case Player.STATE_ENDED: {
                                        // The card shows the played state before the player is
                                        // released.
                                        playListItemPlayed();
                                        killPlayer();
                                        // killPlayer clears isPlayListLooping, so it is set back
                                        // to true here before the pause. Without this, the later
                                        // playList(index + 1) call would return at once and the
                                        // playlist would stop after one item. stopPlayerCloseTurbo
                                        // clears the flag again, so a stop during the pause still
                                        // ends the run. The player stays claimed through the
                                        // pause, so a tap then stops the run instead of starting
                                        // a second player.
                                        isPlayListLooping = true;
                                        isPlayerFree = false;
                                        // The pause runs on its own thread so this listener
                                        // callback returns at once.
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Pause between items, scaled by the turbo speed setting
                                                    int turboSpeed = MainActivity.getTurboSpeed();
                                                    // The pause grows by 100 ms per speed step. A
                                                    // setting of 0 gives 100 ms, one sleep; a setting of
                                                    // 2 gives 300 ms, so the loop sleeps at g = 0, 100
                                                    // and 200.
                                                    turboSpeed = 100 + turboSpeed * 100;
                                                    int turboTimer = 100;
                                                    for (int g = 0; g < turboSpeed; g += turboTimer) {
                                                        Thread.sleep(turboTimer);
                                                    }
                                                } catch (InterruptedException e) {

                                                } finally {
                                                    // Runs even after an interrupt, so the next call
                                                    // always happens, and playList's flag check decides
                                                    // whether it plays anything.
                                                    int nextIndex = index + 1;
                                                    playList(nextIndex);
                                                }
                                            }
                                        });
                                        t.start();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onPlayerError(ExoPlaybackException error) {
                                // A playback error ends the run, because playListItemError calls
                                // killPlayer, which clears isPlayListLooping.
                                playListItemError("Unable to play");
                            }
                        });
                    } catch (Exception ex) {
                        // A failure while building the player also ends the run the same way.
                        playListItemError("Unable to play");
                    }
                }

            } else {
                // Reaching the end hides the card and frees the player, just like a manual stop.
                stopPlayerCloseTurbo();
            }

        }
    }

    /**
     * Each tick writes the position into the card's bar and also shows the spinner with the stop
     * icon.
     */
    void playListItemUpdateProgress(int progress) {
        final int currentPosition = progress;
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sBar.setProgress(currentPosition);
                        sPbar.setVisibility(View.VISIBLE);
                        sAudio.setImageResource(R.drawable.ic_stop);
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Resets the bar to 0 and shows the spinner while the current item loads.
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

    /**
     * Shows the rewind icon with the bar at 0 once an item finishes.
     */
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

    /**
     * Shows the equaliser icon and hides the spinner once loading stops; the polling ticks then
     * update the bar.
     */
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
     * Frees the player, resets the card widgets to the play state, toasts the message and releases
     * the player, which also clears the play-all flag.
     */
    void playListItemError(String data) {
        final String message = data;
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

    void stopPlayerCloseTurbo() {
        // Clearing the flag first means a pending playList call from a pause thread returns
        // without playing.
        isPlayListLooping = false;
        killPlayer();
        // Also reached from onDestroyView and from broadcasts, so the UI work is skipped when the
        // fragment is not attached.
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
     * Releases playback. Every end-of-play path calls this after updating its views.
     */
    void killPlayer() {
        isPlayerFree = true;
        if (exoPlayer != null) {
            // Null after release, so any polling runnable that still runs sees no player and stops
            // posting.
            exoPlayer.release();

            exoPlayer = null;
        }
        // Any release ends a play-all run; the end-of-item handler sets the flag again when it
        // wants the run to continue.
        isPlayListLooping = false;
        // A null token removes every callback and message on the shared static handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on a worker thread. It fetches the category's quizzes as JSON, stores each question
     * through bd.addQuestion on the UI thread, then opens the quiz list. Every outcome dismisses
     * the download dialog and, on failure, shows an alert.
     */
    void downloadCategoryQuizzes(String cid, String cname) {
        try {
            // The request is made with cursor "0", the same first-page value getList uses.
            final String jsonStr = bf.category_quizzes(cid, "0");
            try {
                // A parse error, or an absent "success", "title" or "message" key, makes org.json
                // throw JSONException, which gives the communication error alert. A
                // NullPointerException here gives the app error alert instead.
                final JSONObject json = new JSONObject(jsonStr);
                int success = json.getInt("success");
                String title = json.getString("title");
                String message = json.getString("message");
                // Only a success value of 1 stores anything; any other value reports that the
                // category has no quizzes.
                if (success == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A response without a "quizzes" array goes to the inner catch,
                                // which dismisses the dialog and shows the communication error.
                                JSONArray quizzes = json.getJSONArray("quizzes");
                                for (int i = 0; i < quizzes.length(); i++) {
                                    try {
                                        // Every listed key is read with getString, so a question
                                        // lacking any of them throws and is skipped, while the
                                        // rest are still stored.
                                        JSONObject r = quizzes.getJSONObject(i);
                                        String qno = r.getString("qno");
                                        String qid = r.getString("qid");
                                        String qdic = r.getString("qdic");
                                        String qtype = r.getString("qtype");
                                        String qanswer = r.getString("qanswer");
                                        String qinst = r.getString("qinst");
                                        String qquestion = r.getString("qquestion");
                                        String qoa = r.getString("qoa");
                                        String soa = r.getString("soa");
                                        String aoa = r.getString("aoa");
                                        String qob = r.getString("qob");
                                        String sob = r.getString("sob");
                                        String aob = r.getString("aob");
                                        String qoc = r.getString("qoc");
                                        String soc = r.getString("soc");
                                        String aoc = r.getString("aoc");
                                        String qod = r.getString("qod");
                                        String sod = r.getString("sod");
                                        String aod = r.getString("aod");
                                        String qstatus = r.getString("qstatus");
                                        // The inserts run inside the UI-thread runnable, one call
                                        // per question, in array order.
                                        bd.addQuestion(
                                                qno,
                                                qid,
                                                qdic,
                                                qtype,
                                                qanswer,
                                                qinst,
                                                qquestion,
                                                qoa,
                                                soa,
                                                aoa,
                                                qob,
                                                sob,
                                                aob,
                                                qoc,
                                                soc,
                                                aoc,
                                                qod,
                                                sod,
                                                aod,
                                                qstatus);
                                    } catch (
                                            JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The list opens even if every question was skipped, since only a
                                // failure to read the array stops it.
                                downloadDialog.dismiss();
                                openQuizList();

                            } catch (JSONException ee) {
                                downloadDialog.dismiss();
                                alert("Communication Error", "Unable to download category quizzes");
                            }
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                            alert("No content", "This category has no quizzes.");
                        }
                    });

                }

            } catch (JSONException e) {
                //Run error here
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        alert("Communication Error", "Unable to download category quizzes");
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException p) {
                //Run error here
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        alert("App Error", "Unable to download category quizzes");
                    }
                });
            }

        } catch (Exception ex) {
            //Run error here
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadDialog.dismiss();
                    alert("Error", "Unable to download category quizzes");
                }
            });
            // Any other exception, including one from the request itself, gets the generic error
            // alert.
            ex.printStackTrace();
        }
    }

}
