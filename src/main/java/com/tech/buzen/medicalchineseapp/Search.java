/*
 * Runs a dictionary search screen whose results come from the local database first and from the
 * server only as a fallback. A non-empty text change or the keyboard search action calls
 * startSearch, which calls searchOffline. If the database has rows but none match, searchOnline
 * starts a thread that runs searchDictionary, stores each returned entry and lists it. The shown
 * rows are maps in listArray, which DictionaryAdapter draws. A row's audio button builds an
 * ExoPlayer whose callbacks write play state and progress back into that row's map and refresh the
 * list. isPlayerFree gates playback, and killPlayer releases the player and clears the shared
 * handler.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen that holds the search field, the result list and at most one audio player at a time,
 * gated by isPlayerFree.
 */
public class Search extends AppCompatActivity {

    final Context context = this;

    /**
     * These three fields are static and reassigned in each onCreate, so code reading them through
     * the class sees the instances from the last created screen.
     */
    public static MedicalDB bd;
    public static MedicalVariables bv;
    public static MedicalFunctions bf;

    /**
     * Static, so one handler is shared by every instance of the screen; killPlayer removes all of
     * its pending runnables, which is what stops the progress loop.
     */
    private static Handler handler = new Handler();
    /**
     * Null whenever no audio is playing; the click thread assigns it and killPlayer releases it
     * and sets it back to null.
     */
    private SimpleExoPlayer exoPlayer;

    RelativeLayout root, back;
    EditText search;

    /** Listview */
    public static ListView lv;
    public static DictionaryAdapter dictionaryAdapter;
    /**
     * listArray is the list the adapter draws and that favIt and the update methods change in
     * place; the field searchList is filled only by searchDictionary, because searchOffline uses a
     * local variable of the same name.
     */
    ArrayList<HashMap<String, Object>> listArray, searchList;

    /** Miscellenous */
    JSONArray jsonArray = null;

    /** Strings */
    String currURL = "", currDictionary = "";

    /** Booleans */
    boolean isPlayerFree = true;

    /** Progress bar */
    ProgressBar loader;

    /** Text views */
    TextView error;

    /**
     * Sets up views and the two search triggers; both triggers run the local search on the UI
     * thread, and only the online step leaves it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        /** Init */
        bv       = new MedicalVariables();
        bd        = new MedicalDB(context);
        bf       = new MedicalFunctions();

        /** Relative layout */
        root = (RelativeLayout) findViewById(R.id.root);

        /** List view */
        lv = (ListView) findViewById(R.id.lv);

        /** Progress bar */
        loader = (ProgressBar) findViewById(R.id.loader);
        // The loader stays hidden until a search starts, and the error text view also serves as
        // the result-count line.
        loader.setVisibility(View.GONE);

        /** Text view */
        error = (TextView) findViewById(R.id.error);
        error.setText("");

        // Both lists start empty rather than null, so the null checks in the row-update methods
        // pass from the start.
        searchList = new ArrayList<HashMap<String, Object>>();
        listArray = new ArrayList<HashMap<String, Object>>();

        back = (RelativeLayout) findViewById(R.id.back);

        search = (EditText) findViewById(R.id.search);
        // Returns true only for the search action, which marks the key event as consumed; any
        // other action returns false so the keyboard's default handling still runs.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change that leaves text runs a full search, so typing "ab" searches for "a"
                // and then for "ab". Clearing the field triggers nothing, so the last results and
                // status stay on screen.
                String text = s.toString();

                if (text.length() > 0) {
                    startSearch();
                }
            }
        });

        /** On back */
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that the player is released before the screen
                // closes.
                onBackPressed();
            }
        });
    }

    /** Search */
    void startSearch() {
        // An empty field can reach this method only through the keyboard search action, because
        // the text watcher skips empty text. The text is passed on untrimmed, so a field holding
        // two spaces is searched as it is.
        String text = search.getText().toString();
        if (text.length() > 0) {
            loader.setVisibility(View.VISIBLE);

            String keyword = search.getText().toString();
            // Built once here and reused by every failure path downstream; for the keyword fever
            // it reads No results for 'fever'.
            String errorTitle = "No results for '" + keyword + "'";
            // Passed as the limit argument of the local database query, as a string.
            String limit = "50";

            searchOffline(keyword, errorTitle, limit);
        } else {
            error.setText("Enter word to search");
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Stops and releases any playing audio before the default back handling finishes the screen.
     */
    @Override
    public void onBackPressed() {
        killPlayer();

        super.onBackPressed();
    }

    /** Fetch matching entries from the server and store them locally */
    void searchDictionary(String search_term, final String errorTitle){
        // Runs on the thread started by searchOnline, so every view change here is posted with
        // runOnUiThread. The response must hold an integer success, a title and a message. If any
        // of the three is missing, a JSONException is thrown and the caller's errorTitle is shown,
        // even when success is 1.
        try {
            String result = bf.searchDictionary(search_term);

            try {
                // Try parsing the string to a JSON object
                JSONObject jObj = new JSONObject(result);

                int success = jObj.getInt("success");
                final String title = jObj.getString("title");
                final String message = jObj.getString("message");

                // Only success equal to 1 reads the dictionary array; the rows are built on the UI
                // thread because they touch the list view.
                if (success == 1) {
                    final JSONArray jsonArray = jObj.getJSONArray("dictionary");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before filling. listArray is then pointed at this same list,
                            // so the adapter's data and searchList become one object.
                            searchList.clear();

                            for (int i=0; i < jsonArray.length(); i++) {
                                // Each object needs all thirteen string keys. A missing key throws
                                // inside this try, so only that row is skipped and logged, and the
                                // loop moves on to the next row.
                                try {
                                    JSONObject jsonobject = jsonArray.getJSONObject(i);
                                    String no = jsonobject.getString("no");
                                    String id = jsonobject.getString("id");
                                    String d_type = jsonobject.getString("d_type");
                                    String category = jsonobject.getString("category");
                                    String english = jsonobject.getString("english");
                                    String chinese = jsonobject.getString("chinese");
                                    String pinyin = jsonobject.getString("pinyin");
                                    String ephrase = jsonobject.getString("ephrase");
                                    String cphrase = jsonobject.getString("cphrase");
                                    String pphrase = jsonobject.getString("pphrase");
                                    String audio = jsonobject.getString("audio");
                                    String status = jsonobject.getString("status");
                                    String position = jsonobject.getString("position");

                                    HashMap<String, Object> resultp = new HashMap<String, Object>();

                                    // An id already stored is read back without being written
                                    // again. A new id is inserted and then read back, so the
                                    // listed map always comes from the database and never straight
                                    // from the JSON.
                                    if (bd.isDictionaryExisting(id)) {
                                        resultp = bd.getDictionaryById(id);
                                    } else {
                                        /** Save to database */
                                        bd.addDictionary(id, no, d_type, category,
                                                english, chinese, pinyin, ephrase, cphrase,
                                                pphrase, audio, status, position);

                                        resultp = bd.getDictionaryById(id);
                                    }

                                    searchList.add(resultp);
                                    listArray = searchList;

                                    /** Call adapter */
                                    dictionaryAdapter   = new DictionaryAdapter(Search.this, listArray);
                                    lv.setAdapter(dictionaryAdapter);

                                    loader.setVisibility(View.GONE);

                                    /** Error messages */
                                    try {
                                        // The count is the length of the response array; 1 gives
                                        // "1 result" and 2 gives "2 results". A length of 0 never
                                        // reaches here, because the loop body does not run.
                                        int l = jsonArray.length();

                                        if (l > 1) {
                                            error.setText(l + " results");
                                            loader.setVisibility(View.GONE);
                                        } else {
                                            error.setText(l + " result");
                                            loader.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                        error.setText("");
                                        loader.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // An empty array has no row to end the search with.
                            if (jsonArray.length() == 0) {
                                error.setText(errorTitle);
                                loader.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-1 success value is shown with the caller's message, not the
                            // title or message from the response, over an emptied list.
                            error.setText(errorTitle);
                            lv.setAdapter(null);
                            loader.setVisibility(View.GONE);
                        }
                    });
                }

            } catch (JSONException e) {
                /** Unable to parse data */
                runOnUiThread(new Runnable() {
                    // A response that cannot be parsed shows the caller's message but, unlike the
                    // non-1 branch, leaves the current list on screen.
                    @Override
                    public void run() {
                        error.setText(errorTitle);
                        loader.setVisibility(View.GONE);
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A null pointer raised while reading the response gets the same message and also
                // keeps the current list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText(errorTitle);
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        } catch (final Exception e) {
            // Covers failures of bf.searchDictionary itself, before any parsing, with the same
            // message and loader reset.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error.setText(errorTitle);
                    loader.setVisibility(View.GONE);
                }
            });
            e.printStackTrace();
        }
    }

    /** Show snack */
    void showSnack(String message) {
        // The long-duration constant is replaced by setDuration(700), so the snackbar shows for
        // 700 milliseconds, anchored on the root layout.
        int time = Snackbar.LENGTH_LONG;

        Snackbar snackbar = Snackbar
                .make(root, message, time)
                .setDuration(700);
        snackbar.show();
    }

    /** Search the local database, falling back to an online search */
    void searchOffline(String keyword, String noResult, String limit) {
        // Has three outcomes. An empty database shows a notice and never goes online. A database
        // with rows but no match clears the list and goes online. Matches replace listArray with
        // the query result.
        loader.setVisibility(View.VISIBLE);

        // Only the row count decides whether any dictionary content is present; the keyword plays
        // no part in this check.
        long countDictionary = bd.countDictionary();

        if (countDictionary > 0) {
            ArrayList<HashMap<String, Object>> searchList = bd.searchDictionary(keyword, limit);

            if (searchList.size() > 0) {
                listArray = searchList;

                /** Call adapter */
                dictionaryAdapter   = new DictionaryAdapter(Search.this, listArray);
                lv.setAdapter(dictionaryAdapter);

                loader.setVisibility(View.GONE);

                /** Error messages */
                try {
                    int l = searchList.size();

                    // One match shows "1 result" and five show "5 results".
                    if (l > 1) {
                        error.setText(l + " results");
                    } else {
                        error.setText(l + " result");
                    }
                } catch (Exception e) {
                    error.setText("");
                }
            } else {
                // The loader stays visible until searchDictionary, or the no-network branch of
                // searchOnline, hides it.
                loader.setVisibility(View.VISIBLE);
                // The notice keeps the keyword message on the first line and adds the online
                // status on a second line.
                error.setText(noResult + "\nSeaching Online...");
                lv.setAdapter(null);

                /** Save searched words to local database from server */
                searchOnline(keyword, noResult);
            }
        } else {
            loader.setVisibility(View.GONE);
            error.setText("No category downloaded yet!!");
        }
    }

    /** Save newly searched words to offline database */
    void searchOnline(final String key, final String failError) {
        // The network check runs on the calling UI thread. Each call with a connection starts its
        // own new thread that runs searchDictionary.
        if (MedicalNetwork.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    searchDictionary(key, failError);
                }
            }).start();
        } else {
            error.setText("No internet connection!!");
            loader.setVisibility(View.GONE);
        }
    }

    /** Adapter */
    void playError(final int position, final String message) {
        // Called both from the player's error callback and from the click thread's catch, so the
        // view updates are posted to the UI thread. The flag is freed first, and the row goes back
        // to the play state with progress 0.
        isPlayerFree = true;

        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = new HashMap<String, Object>();

            // The map is changed in place and the same object is stored back, so the adapter,
            // which holds this list, sees the change once it is notified.
            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.play);
            resultp.put(bv.list_player_position, 0);

            listArray.set(position, resultp);

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {}
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {}

        // Runs last, so the player is released after the row and the toast have been queued.
        killPlayer();
    }

    /** Adapter */
    void favIt(final int position, final boolean fav) {
        // Writes the string form of the flag from bf.booleanString; isFav later treats only a
        // case-insensitive "true" as a favourite.
        if (listArray != null) {
            HashMap<String, Object> resultp = new HashMap<String, Object>();

            resultp = listArray.get(position);
            resultp.put(bv.d_fav, bf.booleanString(fav));

            listArray.set(position, resultp);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dictionaryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** Adapter */
    void updatePlayerProgress(final int position, final int current) {
        // Called from the handler loop about every 100 ms while the player is ready. It stores the
        // player's position in milliseconds, which the row passes to its circular bar.
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = new HashMap<String, Object>();

            resultp = listArray.get(position);
            resultp.put(bv.list_player_position, current);

            listArray.set(position, resultp);

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {}
        }
    }

    /** Adapter */
    void updatePlayed(final int position) {
        // Marks playback as finished, with state played, progress 0 and the player flag freed, so
        // the row shows the rewind icon.
        isPlayerFree = true;

        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = new HashMap<String, Object>();

            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.played);
            resultp.put(bv.list_player_position, 0);

            listArray.set(position, resultp);

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {}
        }
    }

    /** Adapter */
    void updatePlaying(final int position) {
        // Changes only the state, so the stored progress value stays as it was.
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = new HashMap<String, Object>();

            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.playing);

            listArray.set(position, resultp);

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {}
        }
    }

    /** Adapter */
    void updateBuffering(final int position) {
        // Sets the state that shows the stop icon and the spinner on the row.
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = new HashMap<String, Object>();

            resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.buffering);

            listArray.set(position, resultp);

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {}
        }
    }

    /** Check if string is true */
    boolean isFav(String value) {
        // Values that bf.isNull flags count as not favourite. Otherwise only "true" in any letter
        // case counts, so "TRUE" is a favourite and "1" or "yes" is not.
        boolean fav = false;

        if (bf.isNull(value)) {
            fav = false;
        } else {
            if (value.toLowerCase().contentEquals("true")) {
                fav = true;
            } else {
                fav = false;
            }
        }

        return fav;
    }

    /** Dictionary adapter */
    public class DictionaryAdapter extends BucketListAdapter<String> {
        /** Activity */
        private Activity mActivity;

        /** ArrayList */
        ArrayList<HashMap<String, Object>> data;

        /** HashMap */
        HashMap<String, Object> resultp = new HashMap<String, Object>();

        /** Image views */
        ImageView audio, favIcon;

        /** Progress bars */
        ProgressBar buffering;
        CircularProgressBar sBar;

        /** Text views */
        TextView english, chinese, pinyin, ephrase, cphrase, pphrase, audioGuide;

        /** Relative layout */
        RelativeLayout share, download, fav;

        /** Linear layout */
        LinearLayout phrases, vocabulary, phContent, vocContent;

        /**
         * Keeps the list reference it is given, not a copy, so changes the activity makes to
         * listArray's maps appear after notifyDataSetChanged.
         */
        public DictionaryAdapter(Activity activity, ArrayList<HashMap<String, Object>> dictionary) {
            super(activity, dictionary);

            /** Assign to global */
            this.mActivity  = activity;
            this.data       = dictionary;
        }

        /**
         * Inflates a new row on every call and reads the map by position from data. The view
         * fields are reassigned each time, so they point at the last row built, and the click
         * listeners rely only on final locals.
         */
        @Override
        protected View getBucketElement(final int position, final HashMap<String, Object> item) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            resultp = data.get(position);

            View row = inflater.inflate(R.layout.dictionary_row, null);

            /** Image view */
            audio = (ImageView) row.findViewById(R.id.audio);

            /** Text views */
            audioGuide = (TextView) row.findViewById(R.id.audioGuide);
            sBar = (CircularProgressBar) row.findViewById(R.id.sBar);

            english = (TextView) row.findViewById(R.id.english);
            chinese = (TextView) row.findViewById(R.id.chinese);
            pinyin = (TextView) row.findViewById(R.id.pinyin);
            ephrase = (TextView) row.findViewById(R.id.ephrase);
            cphrase = (TextView) row.findViewById(R.id.cphrase);
            pphrase = (TextView) row.findViewById(R.id.pphrase);

            /** Relative layout */
            fav = (RelativeLayout) row.findViewById(R.id.fav);
            share = (RelativeLayout) row.findViewById(R.id.share);
            download = (RelativeLayout) row.findViewById(R.id.download);

            /** Image view */
            favIcon = (ImageView) row.findViewById(R.id.favIcon);

            /** Linear layout */
            phrases = (LinearLayout) row.findViewById(R.id.phrases);
            vocabulary = (LinearLayout) row.findViewById(R.id.vocabulary);
            phContent = (LinearLayout) row.findViewById(R.id.phContent);
            vocContent = (LinearLayout) row.findViewById(R.id.vocContent);

            /** Progress bar */
            buffering = (ProgressBar) row.findViewById(R.id.buffering);
            buffering.setVisibility(View.GONE);

            final String _id       = (String) resultp.get(bv.d_id);
            String _no       = (String) resultp.get(bv.d_no);
            String _english  = (String) resultp.get(bv.d_english);
            String _chinese  = (String) resultp.get(bv.d_chinese);
            String _pinyin   = (String) resultp.get(bv.d_pinyin);
            String _ephrase  = (String) resultp.get(bv.d_ephrase);
            String _cphrase  = (String) resultp.get(bv.d_cphrase);
            String _pphrase  = (String) resultp.get(bv.d_pphrase);
            final String _fav      = (String) resultp.get(bv.d_fav);
            final String _audio    = (String) resultp.get(bv.d_audio);
            String _status   = (String) resultp.get(bv.d_status);
            String _type     = (String) resultp.get(bv.d_type);
            String audioState    = (String) resultp.get(bv.list_audio_state);
            // Each map must hold an Integer under the player-position key; a missing value fails
            // when it is unboxed to int.
            int positionInt    = (Integer) resultp.get(bv.list_player_position);

            /** Audio state */
            if (audioState != null) {
                // Buffering shows the stop icon and spinner; playing shows the equalizer icon over
                // light gray panels; played shows rewind; any other value shows play. A null state
                // leaves the layout's defaults.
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

            /** Circular bar */
            sBar.setProgressWithAnimation(positionInt, 1000);

            /** Preset */
            english.setText(_english);
            chinese.setText(_chinese);
            pinyin.setText(_pinyin);
            ephrase.setText(_ephrase);
            cphrase.setText(_cphrase);
            pphrase.setText(_pphrase);

            // Only the vocabulary type shows the vocabulary block; any other type, or none, shows
            // the phrases block.
            if (_type != null) {
                if (_type.contentEquals(bv.vocabulary)) {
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

            // Only a favourite changes the icon; any other value keeps the icon from the layout.
            if (isFav(_fav)) {
                favIcon.setImageResource(R.drawable.fav);
            }

            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a thread. Busy and no-audio cases only post a toast, and
                    // player setup runs off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (isPlayerFree == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                boolean audioIsValid = true;
                                // Audio counts as missing when the value is null or contains "no
                                // audio" in any letter case, for example "No Audio".
                                if (_audio == null || _audio.toLowerCase().contains("no audio")) {
                                    audioIsValid = false;
                                } else {
                                    audioIsValid = true;
                                }

                                if (audioIsValid == true) {
                                    try {
                                        // Set before the player is built, so a second tap during
                                        // setup gets "Please wait!".
                                        isPlayerFree = false;

                                        String filename = bf.getFileNameFromURL(_audio);

                                        // A local copy is looked for under external storage at the
                                        // app folder plus the file name taken from the audio URL.
                                        String path = bv.appFolder + "/" + filename;

                                        File file = new File(Environment.getExternalStorageDirectory(), path);

                                        /** Player instance */
                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                        DefaultLoadControl loadControl = new DefaultLoadControl();
                                        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);

                                        /** Player source and renderer */
                                        ProgressiveMediaSource.Factory mediaSourceFactory;
                                        Uri uri;

                                        if (file.exists()) {
                                            // The URI is built from bf.getAppFolder() plus the
                                            // file name, which is a separate expression from the
                                            // path checked by exists().
                                            uri = Uri.parse(bf.getAppFolder() + filename);

                                            /** Create players */
                                            final DataSpec dataSpec = new DataSpec(uri);
                                            // The file source is opened here, and the factory
                                            // hands back this same opened instance each time it is
                                            // asked; an open failure is only logged.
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

                                            mediaSourceFactory = new ProgressiveMediaSource.Factory(factory);
                                        } else {
                                            // Without a local copy, the audio URL itself is
                                            // streamed through the default data source factory,
                                            // with a user agent built from bv.appName.
                                            uri = Uri.parse(_audio);

                                            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                                                    Util.getUserAgent(context, bv.appName));

                                            mediaSourceFactory =
                                                    new ProgressiveMediaSource.Factory(dataSourceFactory);
                                        }

                                        /** Load audio */
                                        exoPlayer.prepare(mediaSourceFactory.createMediaSource(uri));
                                        // Playback begins as soon as it is ready, and the row is
                                        // marked buffering before the listener is attached.
                                        exoPlayer.setPlayWhenReady(true);

                                        /** Update */
                                        updateBuffering(position);

                                        /** Listener */
                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                                // Loading maps to buffering and its end maps to
                                                // playing, alongside the state changes below.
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

                                                    // Starts a loop on the static handler that reads the
                                                    // position every 100 ms and reposts itself while
                                                    // exoPlayer is non-null. Each entry into READY posts
                                                    // another loop, and killPlayer stops them all.
                                                    case Player.STATE_READY:
                                                        /** Update player */
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (exoPlayer != null) {
                                                                    int currentPosition = 0;

                                                                    try {
                                                                        currentPosition = (int) exoPlayer.getCurrentPosition();
                                                                    } catch (Exception e) {}

                                                                    updatePlayerProgress(position, currentPosition);

                                                                    handler.postDelayed(this, 100);
                                                                }
                                                            }
                                                        }, 100);
                                                        break;

                                                    // Marks the row as played before releasing the
                                                    // player, which frees it for the next tap.
                                                    case Player.STATE_ENDED:
                                                        updatePlayed(position);

                                                        killPlayer();

                                                        break;
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {
                                                // A playback error resets the row and releases the
                                                // player with "Player interrupted"; a failure while
                                                // setting up gives "Unable to play".
                                                playError(position, "Player interrupted");
                                            }

                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
                                        });
                                    } catch (Exception e) {
                                        playError(position, "Unable to play");
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }
            });

            /** On share */
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text comes from database lookups by id, not from the row's map.
                    String shareText = "English: " + bf.getDictionaryTitle(_id, bd)
                            + "\n\nTranslates as: " + bd.getDictionaryPinyinById(_id)
                            + "\nWritten as: " + bd.getDictionaryChineseByID(_id)
                            + "\n\nCheck out this new app. Improve your Medical Chinese with this app now!";

                    bf.shareText(shareText, context);
                }
            });

            /** Favorite */
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Decides with _fav as it was when the row was built; favIt then refreshes
                        // the list, which rebuilds the row, so the next tap sees the new value.
                        if (isFav(_fav) == false) {
                            /** Fav */
                            bd.dictionaryFav(_id);

                            favIt(position, true);
                        } else {
                            /** Un fav */
                            bd.dictionaryUnFav(_id);

                            favIt(position, false);
                        }
                    } catch (Exception e) {}
                }
            });

            /** Hide pinyin when disabled in settings */
            if (!MainActivity.getPinyinSetting()) {
                // Hides both the pinyin line and the pinyin phrase.
                pinyin.setVisibility(View.GONE);
                pphrase.setVisibility(View.GONE);
            }

            return row;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closed some other way than back, the screen still releases its player.
        killPlayer();
        super.onDestroy();
    }

    /** Release player */
    void killPlayer() {
        // Frees the flag even when no player exists. A second call finds exoPlayer null and only
        // clears the handler again.
        isPlayerFree = true;

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        // A null token removes every pending runnable and message on the shared handler, which
        // ends the 100 ms progress loop.
        handler.removeCallbacksAndMessages(null);
    }
}
