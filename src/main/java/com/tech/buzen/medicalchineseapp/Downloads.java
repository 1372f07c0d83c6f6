/*
 * Shows the stored downloads as a list, plays a row's audio file from external storage with
 * ExoPlayer, and deletes a row's file and stored entry after a confirmation dialog. getList loads
 * the rows into listArray and binds a new DictionaryAdapter to it. A row's play button starts a
 * background thread that builds the player, and the player's listener calls updateBuffering,
 * updatePlaying, updatePlayerProgress, updatePlayed or playError. Those methods write state into
 * the shared row maps and ask the adapter to redraw on the UI thread. The isPlayerFree flag gates
 * new playback, and killPlayer releases the player and cancels the progress polling on the shared
 * handler.
 */
package com.tech.buzen.medicalchineseapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Fragment that owns the list views, the single player instance and the row maps that both the
 * player callbacks and the adapter read and write.
 */
public class Downloads extends Fragment {

    /**
     * Static fields, reassigned in every onCreate, so all code here, the inner adapter included,
     * reads whichever instances were created most recently.
     */
    public static MedicalVariables bv;
    public static MedicalFunctions bf;
    public static MedicalDB bd;

    /**
     * Static so the UI-thread redraw runnables reach the adapter bound by the latest getList;
     * while it is null the update methods skip their row edits.
     */
    public static DictionaryAdapter dictionaryAdapter;
    public static ListView lv;
    ProgressBar loader;
    TextView error;
    RelativeLayout root;
    /**
     * After a successful load, listArray and hash point at the same list, and the adapter's data
     * is that list too, so edits made by position show on the next redraw.
     */
    ArrayList<HashMap<String, Object>> hash;
    ArrayList<HashMap<String, Object>> listArray;
    JSONArray jsonArray = null;
    /**
     * The progress poll runs on this handler, and killPlayer clears every callback and message on
     * it, so anything else posted here would be cleared as well.
     */
    private static Handler handler = new Handler();
    /**
     * At most one player is referenced at a time; it is created on a row's background thread and
     * set to null by killPlayer, and the progress poll checks for null before reading the
     * position.
     */
    private SimpleExoPlayer exoPlayer;

    SwipeRefreshLayout mSwipeRefreshLayout ;

    /**
     * Set to false when a play tap starts building a player; playError, updatePlayed and
     * killPlayer set it back to true, and a tap while it is false only shows "Please wait!".
     */
    boolean isPlayerFree = true;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so a stop broadcast only
     * reaches this fragment while its view exists.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killPlayer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // New helper instances on every creation, ready before onCreateView and onResume use them.
        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity());
        bf = new MedicalFunctions();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView    = inflater.inflate(R.layout.fragment_list, container, false);

        // Giving root a click listener makes it clickable, so it consumes taps that no child
        // handles instead of passing them to views behind the fragment.
        root =  rootView.findViewById(R.id.root);
        root.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                //Don't do anything
            }
        });

        // Fresh lists for each new view; the spinner stays visible and the error text hidden until
        // getList picks one of them.
        hash  = new ArrayList<>();
        listArray = new ArrayList<>();

        lv = (ListView) rootView.findViewById(R.id.lv);
        loader = (ProgressBar) rootView.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        error = (TextView) rootView.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads the rows; both getList branches end by turning the refresh
        // animation off.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getList();
                    }
                }
        );

        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // topRowVerticalPosition is the top edge of the first visible child, or 0 with no
                // children. Refresh is enabled only when item 0 is first and its top is not above
                // the list, so an item 0 with top -12 px keeps refresh off and a downward swipe
                // scrolls the list instead.
                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });

        // The same receiver object is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(bv.stopPlayers));

        return rootView;
    }

    /**
     * setDuration(700) overrides LENGTH_LONG, so the bar stays up for 700 ms.
     */
    void showSnack(String _msg)
    {
        // Whatever you want to display as a snackbar
        Snackbar.make(root, _msg, Snackbar.LENGTH_LONG).setDuration(700).show();
    }

    /**
     * Builds a new adapter on every call from the rows returned by getDownloads("0"). When
     * countDownloads() is not positive, or the load returns null or no rows, error() shows the
     * empty state instead.
     */
    void getList()
    {
        // With no downloads counted, the list is emptied and the "No downloads" message appears.
        if(Downloads.bd.countDownloads() > 0)
        {

            // Because listArray points at this same list after an earlier load, clearing it also
            // empties the rows the current adapter draws until the new list is bound.
            hash.clear();

            hash = bd.getDownloads("0");

            if(hash == null || hash.size() <= 0)
            {
                error();
            }
            else
            {
                // From here on the update methods edit these maps by position.
                listArray = hash;

                dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                // Bound through the static field so redraws posted from the player thread notify
                // this adapter.
                lv.setAdapter(Downloads.dictionaryAdapter);

                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
        else
        {
            error();
        }
    }

    /**
     * Shows the empty state and detaches the list's adapter; dictionaryAdapter keeps its old
     * value, so update methods may still edit and notify it.
     */
    void error()
    {
        loader.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        error.setText("No downloads");
        lv.setAdapter(null);
    }

    /**
     * Called after a delete to reload the rows, which either rebinds a new adapter or shows the
     * empty state.
     */
    void updateAdapter()
    {
        getList();
    }

    /**
     * Resets the row to its play state with progress 0, shows message as a toast, then releases
     * the player. It is called from the row thread and from the player's error callback, so UI
     * work goes through runOnUiThread, and isAdded() is checked because getActivity() returns null
     * once the fragment is detached.
     */
    void playError(final int position, final String message)
    {
        isPlayerFree = true;

        if(listArray != null && Downloads.dictionaryAdapter != null)
        {
            HashMap<String, Object> resultp = new HashMap<>();
            // position must still be a valid index into listArray. The map is changed in place, so
            // set() stores the same object.
            resultp  = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.play);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            try
            {
                if(isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Downloads.dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
            catch(Exception r)
            {

            }
        }

        try
        {
            if(isAdded())
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        //Stored here to update UI if on Main thread
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
        catch(Exception r)
        {

        }

        // Runs even when the row edit was skipped, so the player is released in every case.
        Downloads.this.killPlayer();

    }

    /**
     * Called by the poll every 100 ms with the player's position in milliseconds; the value is
     * stored as the row's progress and handed to the circular bar when the row is drawn. Each call
     * triggers a full notifyDataSetChanged, so the visible rows are rebuilt at that rate.
     */
    void updatePlayerProgress(final int position, final int _audioProgress)
    {
        if(listArray != null && Downloads.dictionaryAdapter != null)
        {
            HashMap<String, Object> resultp = new HashMap<>();
            resultp  = listArray.get(position);
            resultp.put(bv.list_player_position, _audioProgress);
            listArray.set(position, resultp);

            try
            {
                if(isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Downloads.dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
            catch(Exception r)
            {

            }
        }
    }

    /**
     * Called when playback reaches STATE_ENDED, just before killPlayer; setting the flag here lets
     * another row start.
     */
    void updatePlayed(final int position)
    {
        //Mark the row as played and reset its progress
        isPlayerFree = true;

        if(listArray != null && Downloads.dictionaryAdapter != null)
        {
            HashMap<String, Object> resultp = new HashMap<>();
            resultp  = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.played);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            try
            {
                if(isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Downloads.dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }


            }
            catch(Exception r)
            {

            }
        }

    }

    /**
     * Unlike updatePlayed and playError, it leaves isPlayerFree false and the stored progress
     * unchanged; the listener calls it when loading stops.
     */
    void updatePlaying(final int position)
    {
        if(listArray != null && Downloads.dictionaryAdapter != null)
        {

            HashMap<String, Object> resultp = new HashMap<>();
            resultp  = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.playing);
            listArray.set(position, resultp);


            try
            {
                if(isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Downloads.dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
            catch(Exception r)
            {

            }
        }
    }

    /**
     * Called right after prepare and again whenever the player reports loading or STATE_BUFFERING;
     * the row then shows the stop icon with its spinner.
     */
    void updateBuffering(final int position)
    {
        if(listArray != null && Downloads.dictionaryAdapter != null)
        {
            HashMap<String, Object> resultp = new HashMap<>();
            resultp  = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, resultp);


            try
            {
                if(isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Downloads.dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            catch(Exception r)
            {

            }
        }
    }
    /**
     * A second call finds exoPlayer null and only frees the flag and clears the handler again.
     * Clearing the handler stops the 100 ms progress poll, and a poll that runs anyway stops
     * itself because it checks exoPlayer for null before reposting.
     */
    void killPlayer()
    {
        isPlayerFree = true;
        if(exoPlayer != null)
        {
            exoPlayer.release();
            exoPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * _download is the row's display name, used both as the file name under bv.appFolder on
     * external storage and as the key passed to deleteDownload. On Yes, unless
     * bf.isNull(_download) is true, the file is removed if it is there, the stored entry is
     * removed and the list reloads.
     */
    public void deleteAudio(final String _download)
    {
        this.getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Downloads.this.getContext());

                builder.setTitle("Delete Audio?");
                builder.setMessage("Are you sure you would like to delete this downloaded audio file?")
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        //Remove the file from local storage
                                        if (!Downloads.bf.isNull(_download))
                                        {
                                            String file_name = _download;

                                            String path = bv.appFolder + "/" + file_name;

                                            // The path is relative to the external storage root,
                                            // so folder F and name n resolve to root/F/n; the play
                                            // button checks existence on the same location.
                                            File file = new File(Environment.getExternalStorageDirectory(), path);
                                            if(file.exists())
                                            {
                                                // The result of delete() is not read, and the stored
                                                // entry below is removed whether or not a file was
                                                // found.
                                                file.delete();
                                            }

                                            bd.deleteDownload(_download);

                                            updateAdapter();
                                        }
                                    }
                                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing dialog box
                        // If the "No" button is pressed, this block of
                        // code will be executed.

                    }
                });

                // Remember, create doesn't show the dialog
                AlertDialog alert = builder.create();
                // Any exception from show() is ignored, in which case no dialog appears and
                // nothing is deleted.
                try
                {
                    alert.show();
                }
                catch(Exception rr)
                {
                }
            }
        });
    }

    /**
     * Reloads the list on every resume; any exception while showing MainActivity.search is
     * ignored.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        getList();

        try
        {
            MainActivity.search.setVisibility(View.VISIBLE);
        }
        catch(Exception r)
        {

        }
    }

    @Override
    public void onDestroyView()
    {
        // The receiver registered in onCreateView goes with the view, and so does any playback.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // Stops playback and the progress poll along with the view.
        killPlayer();
        super.onDestroyView();
    }

    /**
     * Only the first permission and its first result are read; a toast appears when that entry is
     * not WRITE_EXTERNAL_STORAGE or was not granted, and a grant needs no action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        if (requestCode == bv.WRITE_REQUEST_CODE)
        {
            // Assumes both arrays hold at least one entry when the request code matches.
            if(!permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getContext(), "Medical Chinese requires storage permission to download audio", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one row view per call from the maps in data, which is the list the fragment passed as
     * listArray, so state written by the update methods shows on the next redraw.
     */
    public class DictionaryAdapter extends BucketListAdapter<String> {


        /**
         * Overwritten on every getBucketElement call, so it only holds the most recently built
         * row's map; the row views below work the same way.
         */
        HashMap<String, Object> resultp = new HashMap<>();
        private Activity mActivity;

        ArrayList<HashMap<String, Object>> data;

        public DictionaryAdapter(Activity a,  ArrayList<HashMap<String, Object>> d)
        {
            super(a, d);
            mActivity = a;
            data= d;
        }

        TextView name;
        ImageView audio;
        ImageView delete;
        ProgressBar buffering;


        @SuppressLint({"ClickableViewAccessibility", "NewApi"})
        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> element)
        {


            //Declare variables
            final LayoutInflater inflater = (mActivity).getLayoutInflater();

            // The row is read from data by position, so edits made through listArray by position
            // show here.
            resultp = new HashMap<>();
            resultp = data.get(position);

            // A new view is inflated for every row with no reuse, and with a null parent the root
            // layout parameters from the XML are not applied.
            View rowView = inflater.inflate(R.layout.download_row, null);

            audio = (ImageView) rowView.findViewById(R.id.audio);
            delete = (ImageView) rowView.findViewById(R.id.delete);
            name = (TextView) rowView.findViewById(R.id.name);
            buffering = rowView.findViewById(R.id.buffering);
            CircularProgressBar circularProgressBar =  rowView.findViewById(R.id.sBar);

            final String pk = (String) resultp.get(bv.dw_pk);
            final String url = (String) resultp.get(bv.dw_url);
            final String _name = (String) resultp.get(bv.dw_name);
            String _audioState = (String) resultp.get(bv.list_audio_state);
            // The cast unboxes the stored value, so every row map must hold an Integer under this
            // key or drawing the row throws.
            int _audioProgress = (int) resultp.get(bv.list_player_position);

            name.setText(_name);

            // buffering shows the stop icon with the spinner, playing shows the equalizer, played
            // shows rewind, and any other value shows play; a null state leaves the layout's
            // default icon and spinner.
            if(_audioState != null)
            {
                if(_audioState.contentEquals(bv.buffering))
                {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);


                }
                else if(_audioState.contentEquals(bv.playing))
                {
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    buffering.setVisibility(View.GONE);

                }
                else if(_audioState.contentEquals(bv.played))
                {
                    audio.setImageResource(R.drawable.ic_rewind);
                    buffering.setVisibility(View.GONE);

                }
                else//show play button
                {
                    audio.setImageResource(R.drawable.ic_play);
                    buffering.setVisibility(View.GONE);
                }
            }
            //Show user how much progress is remaining with audio playback
            circularProgressBar.setProgressWithAnimation(_audioProgress, 1000);

            delete.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The row's display name is passed as both the file name and the stored key to
                    // delete.
                    deleteAudio(_name);


                }
            });

            audio.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {

                    // Each tap starts its own thread; while isPlayerFree is false that thread only
                    // posts a toast to the UI thread.
                    Thread t = new Thread(new Runnable() {
                        public void run()
                        {
                            if(isPlayerFree == false)
                            {

                                Downloads.this.getActivity().runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        //Stored here to update UI if on Main thread
                                        Toast.makeText(Downloads.this.getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {

                                try {
                                    // Set before any setup, so a failure below reaches playError
                                    // through the outer catch, which sets it back to true.
                                    isPlayerFree = false;

                                    String file_name = _name;

                                    String path = bv.appFolder + "/" + file_name;

                                    File file = new File(Environment.getExternalStorageDirectory(), path);

                                    TrackSelector trackSelector = new DefaultTrackSelector();
                                    LoadControl loadControl = new DefaultLoadControl();

                                    // A new player is built for every play, before the file check,
                                    // so a missing file still creates one that playError then
                                    // releases through killPlayer.
                                    exoPlayer = ExoPlayerFactory.newSimpleInstance(Downloads.this.getActivity(), trackSelector, loadControl);

                                    if (file.exists() == true) {

                                        Uri uri = Uri.parse(bf.getAppFolder() + file_name);

                                        // The FileDataSource is opened here, and the factory below
                                        // hands out this same instance every time instead of
                                        // creating new ones; an open failure is only printed.
                                        final DataSpec dataSpec = new DataSpec(uri);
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

                                        MediaSource audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);


                                        // prepare followed by setPlayWhenReady(true) starts
                                        // playback once enough data is loaded; updateBuffering
                                        // marks the row at once, and the listener then moves it
                                        // between buffering, playing and played.
                                        exoPlayer.prepare(audioSource);

                                        exoPlayer.setPlayWhenReady(true);

                                        updateBuffering(position);

                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {


                                                // Loading true shows buffering, and loading false is
                                                // shown as playing.
                                                if (isLoading == true) {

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

                                                    // Marks the row played and frees the flag, then
                                                    // releases the player, which also clears the
                                                    // progress poll.
                                                    case Player.STATE_ENDED:
                                                        updatePlayed(position);
                                                        killPlayer();
                                                        break;

                                                    case Player.STATE_IDLE:
                                                        break;

                                                    // Each STATE_READY report posts a new poll that
                                                    // reposts itself every 100 ms while exoPlayer is not
                                                    // null; reaching READY twice, for example after a
                                                    // rebuffer, leaves two polls running until
                                                    // killPlayer clears the handler.
                                                    case Player.STATE_READY:

                                                        handler.postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                if (exoPlayer != null) {
                                                                    int _audioProgress = 0;
                                                                    try {
                                                                        // The position is in milliseconds, so 2.5 s into the
                                                                        // file stores 2500 as the row's progress; if the
                                                                        // read throws, 0 is stored.
                                                                        _audioProgress = (int) exoPlayer.getCurrentPosition();
                                                                    } catch (Exception r) {
                                                                        //not recording progress
                                                                    }

                                                                    updatePlayerProgress(position, _audioProgress);
                                                                    // Recall run method every 100 ms...
                                                                    handler.postDelayed(this, 100);
                                                                }
                                                            }
                                                        }, 100);
                                                    break;
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {


                                                // Any playback error resets the row, shows "Player
                                                // interrupted" and releases the player through
                                                // playError.
                                                playError(position, "Player interrupted");

                                            }


                                        });

                                    } else {

                                        // No file at the checked path, so the row resets and the
                                        // toast reports that the file is gone.
                                        playError(position, "Resource no longer on device");
                                    }

                                } catch (Exception r) {
                                    // Any exception during setup lands here, resets the row, frees
                                    // the flag and releases whatever player was built.
                                    playError(position, "Unable to play");

                                }
                            }
                        }
                    });
                        t.start();

                }
            });

            return rowView;
        }

    }
}
