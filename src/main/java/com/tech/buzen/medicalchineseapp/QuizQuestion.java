/*
 * Shows one multiple-choice quiz question, loaded from the local database by the dictionary id in
 * the fragment arguments, with its four options in a RecyclerView. Phrase questions show Chinese
 * and pinyin text with one audio button for the dictionary entry. Other questions show the stored
 * name, an audio button on each option row and a button that queues missing option audio for
 * download. Choosing an option enables the mark button, which compares the choice with the stored
 * answer, writes a score of "100" or "0", and opens a result dialog; from there the user moves to
 * the next question at position dap+1 or back to the category list. Every audio button shares one
 * SimpleExoPlayer field and the isPlayerFree flag, and killPlayer releases that player on end,
 * error, a stopPlayers broadcast, view destruction or leaving the quiz.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

/**
 * Inner classes and listeners read this fragment's fields directly, so the player, the flags,
 * currAns and the question strings are shared by the header, the option rows and the dialogs.
 */
public class QuizQuestion extends Fragment{
    /**
     * Static helpers shared by every instance of this fragment. newInstance replaces bv, and each
     * onCreate replaces all three, so every open instance uses whichever helpers were created
     * last.
     */
    public static MedicalVariables bv;
    public static MedicalDB bd;
    public static MedicalFunctions bf;

    /**
     * Header audio widgets used only for phrase questions. The circular bar receives the playback
     * position in milliseconds, the progress bar is the buffering spinner, and the image switches
     * between play, stop, equaliser and rewind icons. mainDownloader is shown instead for other
     * question types.
     */
    CircularProgressBar mainSbar;
    RelativeLayout mainDownloader,mainAudioHolder;
    ProgressBar mainPbar;
    ImageView mainAudio;

    /**
     * Question row values read in onCreateView. For each option a to d there is a text (_qo), a
     * subtext (_so) and an audio URL (_ao). _attempt holds the last stored score, and _ans is the
     * answer that mark compares with the chosen option.
     */
    String _id,_type,_attempt,_qoa,_soa,_aoa,_qob,_sob,_aob,_qoc,_soc,_aoc,_qod,_sod,_aod,_ans;

    TextView question,instruction,progress,attemptState;
    ImageView attemptIcon;
    Button mark;
    private RecyclerView questionAnswerRecycler;

    /**
     * did is the dictionary id used to load the question, dname is the title shown for non-phrase
     * questions, and dap is the zero-based index of this question in
     * MainActivity.currentQuizArray.
     */
    private String dname,did;
    private int dap = 0;

    /**
     * Points at MainActivity.currentQuizArray. Each entry's "id" value is the dictionary id of a
     * question, and the list size drives both the progress text and isLast.
     */
    ArrayList<HashMap<String, String>> mainActivityQuizArray;
    /**
     * Holds the objective of the option the user last tapped. It stays empty until a choice is
     * made, which is why mark starts disabled.
     */
    String currAns = "";

    LinearLayout root,questionBar;

    /**
     * Static, so killPlayer's removeCallbacksAndMessages(null) cancels every position-polling task
     * posted through it, including tasks posted by another instance of this fragment.
     */
    private static Handler handler = new Handler();
    /**
     * The single player used by both the header button and every option row. isPlayerFree is
     * cleared when a playback starts and is set again only by killPlayer, so a second tap in the
     * meantime only shows "Please wait!". isPhrase tells the adapter whether rows get their own
     * audio buttons.
     */
    private SimpleExoPlayer exoPlayer;
    boolean isPhrase = true;
    boolean isPlayerFree = true;
    boolean isPlayListLooping = false;


    /**
     * Puts the three values into the argument bundle, and onCreate reads them back. Arguments are
     * restored when the framework recreates the fragment, while values passed to a constructor
     * would be lost.
     */
    public static QuizQuestion newInstance(String dname,String did,int dap) {
        QuizQuestion fragment = new QuizQuestion();
        Bundle args = new Bundle();
        bv = new MedicalVariables();
        args.putString(bv.ARG_DNAME, dname);
        args.putString(bv.ARG_DID, did);
        args.putInt(bv.ARG_DAPOSITION, dap);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor. The fields hold
     * these defaults until onCreate copies the real values from the arguments.
     */
    public QuizQuestion() {
        dname = "";
        did = "";
        dap = 0;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers are built here because MedicalDB needs the activity, which is available once
        // the fragment is attached.
        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity());
        bf = new MedicalFunctions();

        // If no arguments were set, did stays "" and dap stays 0, and the question lookup in
        // onCreateView runs with an empty id.
        if (getArguments() != null) {
            did = getArguments().getString(bv.ARG_DID);
            dname = getArguments().getString(bv.ARG_DNAME);
            dap = getArguments().getInt(bv.ARG_DAPOSITION);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question, container, false);
        root = (LinearLayout) view.findViewById(R.id.root);
        // A clickable root consumes taps, so touches on empty areas of this screen do not reach
        // views drawn underneath it in the same container.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });
        mainActivityQuizArray = new ArrayList<>();
        // Assigns a reference to the activity's list, not a copy, so the empty ArrayList created
        // on the line above is dropped. Later changes to currentQuizArray show up here.
        mainActivityQuizArray = MainActivity.currentQuizArray;

        attemptIcon = (ImageView) view.findViewById(R.id.attemptIcon);
        attemptState = (TextView) view.findViewById(R.id.attemptState);
        progress = (TextView) view.findViewById(R.id.progress);
        progress.setText("-/-");
        mark = (Button) view.findViewById(R.id.mark);
        // Stays disabled and unfocusable until answerSelected runs after the first option tap.
        mark.setEnabled(false);
        mark.setFocusable(false);
        questionBar = (LinearLayout) view.findViewById(R.id.questionBar);
        // Tapping the question bar leaves the quiz through quizBack, which also stops any audio.
        questionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quizBack();
            }
        });

        question = (TextView) view.findViewById(R.id.question);
        instruction = (TextView) view.findViewById(R.id.instruction);
        questionAnswerRecycler = (RecyclerView) view.findViewById(R.id.questionsList);

        mainAudioHolder = (RelativeLayout) view.findViewById(R.id.audioHolder);
        mainAudio = (ImageView) view.findViewById(R.id.audio);
        mainSbar = (CircularProgressBar) view.findViewById(R.id.sBar);
        mainPbar = (ProgressBar) view.findViewById(R.id.buffering);
        mainPbar.setVisibility(View.GONE);
        mainDownloader = (RelativeLayout) view.findViewById(R.id.downloadAll);


        // The lookup is keyed by the dictionary id, while _id (the question's own id) is what
        // showResult stores the score under. Each value is cast to String, so a non-String value
        // in the map throws ClassCastException here.
        HashMap<String, Object> question_tuple = bd.getQuestion(did);
        _id = (String) question_tuple.get(bv.q_id);
        _type = (String) question_tuple.get(bv.q_type);
        _attempt = (String) question_tuple.get(bv.q_last_attempt);
        _qoa = (String) question_tuple.get(bv.q_qoa);
        _soa = (String) question_tuple.get(bv.q_soa);
        _aoa = (String) question_tuple.get(bv.q_aoa);
        _qob = (String) question_tuple.get(bv.q_qob);
        _sob = (String) question_tuple.get(bv.q_sob);
        _aob = (String) question_tuple.get(bv.q_aob);
        _qoc = (String) question_tuple.get(bv.q_qoc);
        _soc = (String) question_tuple.get(bv.q_soc);
        _aoc = (String) question_tuple.get(bv.q_aoc);
        _qod = (String) question_tuple.get(bv.q_qod);
        _sod = (String) question_tuple.get(bv.q_sod);
        _aod = (String) question_tuple.get(bv.q_aod);
        _ans = (String) question_tuple.get(bv.q_answer);

        // Reads back the scores that showResult writes. "0" shows failed, "100" shows passed, and
        // any other value, including null, shows New. For example, a question answered wrongly
        // last time has _attempt "0" and gets the failed icon.
        if(_attempt != null && _attempt.toLowerCase().contentEquals("0")){
            attemptIcon.setImageResource(R.drawable.ic_question_failed);
            attemptState.setText("Failed last attempt");
        }else if(_attempt != null && _attempt.toLowerCase().contentEquals("100")){
            attemptIcon.setImageResource(R.drawable.ic_question_passed);
            attemptState.setText("Passed last attempt");
        }else{
            attemptIcon.setImageResource(R.drawable.ic_question_new);
            attemptState.setText("New");
        }

        // The type comparison ignores case on both sides. Only phrase questions use the header
        // audio button, and isPhrase keeps its default of true for them.
        if(_type != null && _type.toLowerCase().contentEquals(bv.phrase.toLowerCase())){
            instruction.setText(bd.getDictionaryChineseByID(did));
            question.setText(bd.getDictionaryPinyinById(did));
            mainAudioHolder.setVisibility(View.VISIBLE);
            mainDownloader.setVisibility(View.GONE);
            mainAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Playback is set up on a new thread, and every view change is posted back
                    // with runOnUiThread because views may only be touched on the UI thread.
                    Thread playAudio = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // While an earlier playback has not reached killPlayer, the tap only
                            // shows a toast. It neither stops nor restarts the current sound.
                            if(isPlayerFree == false){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(),"Please wait!",Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }

                            // A missing URL, or one containing "no audio" in any case, returns
                            // before isPlayerFree is cleared, so the player stays available for
                            // the next tap.
                            final String audio_url = bd.getDictionaryAudioID(did);
                            if(audio_url == null || audio_url.toLowerCase().contains("no audio")){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(),"No audio",Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            try{

                                // Marked busy before anything that can throw. The catch block and
                                // the ended and error callbacks all call killPlayer, which sets
                                // the flag back.
                                isPlayerFree = false;
                                String fileName = bf.getFileNameFromURL(audio_url);
                                // Same location that the bulk downloader checks, so a file
                                // downloaded through mainDownloader is found here and played
                                // without a network request.
                                final String audioAddress = bv.appFolder+"/"+fileName;
                                File file = new File(Environment.getExternalStorageDirectory(), audioAddress);

                                DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                DefaultLoadControl loadControl = new DefaultLoadControl();
                                exoPlayer =  ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                                ProgressiveMediaSource mediaSource;

                                if(file.exists()){
                                    // The playback URI comes from bf.getAppFolder(), while the
                                    // existence check above uses the external storage directory
                                    // plus bv.appFolder. Both must name the same folder for local
                                    // playback to find the file.
                                    final Uri audioUri = Uri.parse(bf.getAppFolder()+fileName);
                                    DataSpec dataSpec = new DataSpec(audioUri);

                                    // The data source is opened here, and an open failure is only
                                    // logged. The factory then hands out this same instance every
                                    // time it is asked, instead of making a new one per request.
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
                                    mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioUri);
                                } else{
                                    // When no local copy exists, the audio streams from its URL,
                                    // with a user agent built from the app name.
                                    final Uri audioUri = Uri.parse(audio_url);
                                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioUri);
                                }

                                // Preparing with playWhenReady set to true starts loading and then
                                // plays as soon as enough data is buffered. No further call is
                                // needed to begin playback.
                                exoPlayer.prepare(mediaSource);
                                exoPlayer.setPlayWhenReady(true);
                                // isAdded guards the getActivity call, which may return null once
                                // the fragment is detached. Without this guard, a late player
                                // event after leaving the screen would crash.
                                if(isAdded()){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainPbar.setVisibility(View.VISIBLE);
                                            mainAudio.setImageResource(R.drawable.ic_stop);
                                        }
                                    });
                                }
                                exoPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {
                                    @Override
                                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                    }

                                    @Override
                                    public void onLoadingChanged(boolean isLoading) {
                                        // The icon follows the loading state: stop with the
                                        // spinner while data loads, and the equaliser with no
                                        // spinner once loading finishes.
                                        if(isLoading){
                                            if(isAdded()){
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mainPbar.setVisibility(View.VISIBLE);
                                                        mainAudio.setImageResource(R.drawable.ic_stop);
                                                    }
                                                });
                                            }
                                        }else{
                                            if(isAdded()){
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mainPbar.setVisibility(View.GONE);
                                                        mainAudio.setImageResource(R.drawable.ic_graphic_eq);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                                        // STATE_ENDED shows the rewind icon and then releases the
                                        // player, so the next tap builds a new one. STATE_IDLE
                                        // changes nothing.
                                        switch (playbackState) {
                                            case Player.STATE_BUFFERING:
                                                if(isAdded()){
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mainPbar.setVisibility(View.VISIBLE);
                                                            mainAudio.setImageResource(R.drawable.ic_stop);
                                                        }
                                                    });
                                                }
                                                break;
                                            case Player.STATE_ENDED:
                                                if(isAdded()){
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mainPbar.setVisibility(View.GONE);
                                                            mainAudio.setImageResource(R.drawable.ic_rewind);
                                                        }
                                                    });
                                                }
                                                killPlayer();
                                                break;
                                            case Player.STATE_IDLE:
                                                break;
                                            case Player.STATE_READY:
                                                // Starts a task that every 100 ms copies the
                                                // playback position into the circular bar and posts
                                                // itself again. It stops once killPlayer nulls
                                                // exoPlayer and clears the handler. For example, 1.5
                                                // s into playback it sets a progress of 1500.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(exoPlayer != null){
                                                            try{
                                                                // The position is a long in milliseconds, narrowed
                                                                // to int. Any exception while reading it or posting
                                                                // to the UI is ignored, and the loop still
                                                                // reschedules.
                                                                final int point = (int) exoPlayer.getCurrentPosition();
                                                                if(isAdded()){
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            mainPbar.setVisibility(View.GONE);
                                                                            mainAudio.setImageResource(R.drawable.ic_graphic_eq);
                                                                            mainSbar.setProgress(point);
                                                                        }
                                                                    });
                                                                }
                                                            }catch (Exception ie){}
                                                            handler.postDelayed(this, 100);
                                                        }
                                                    }
                                                }, 100);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onPlayerError(ExoPlaybackException error) {
                                        // On a playback error the button returns to the play icon
                                        // with zero progress, so the user can tap it again.
                                        if(isAdded()){
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mainPbar.setVisibility(View.GONE);
                                                    mainAudio.setImageResource(R.drawable.ic_play);
                                                    mainSbar.setProgress(0);
                                                    Toast.makeText(getContext(),"Player interrupted",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                        // Released and freed, so the next tap can play.
                                        killPlayer();
                                    }
                                });

                            }catch (final Exception e){
                                // Any exception while building or preparing the player ends up
                                // here. The UI is reset the same way as for a player error, and
                                // the user sees "Unable to play".
                                if(isAdded()){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainPbar.setVisibility(View.GONE);
                                            mainAudio.setImageResource(R.drawable.ic_play);
                                            mainSbar.setProgress(0);
                                            Toast.makeText(getContext(),""+"Unable to play",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Released and freed, so the next tap can play.
                                killPlayer();
                            }
                        }
                    });

                    playAudio.start();
                }
            });
        }else{
            // Non-phrase questions show a fixed instruction and the stored name. Clearing isPhrase
            // here, before the adapter is set below, is what makes every row bind with its own
            // audio button.
            instruction.setText("VOCABULARY QUIZ");
            question.setText(dname);
            isPhrase = false;


            mainAudioHolder.setVisibility(View.GONE);
            mainDownloader.setVisibility(View.VISIBLE);

            // The bulk download covers the four option audio URLs of this question only. The
            // progress dialog and download queue live in MainActivity.
            mainDownloader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MainActivity.downloadMultipleAudios.show();
                    MainActivity.dmaTitle.setText("Preparing...");
                    MainActivity.dmaDescription.setText("Business chinese is preparing to download files");

                    // Empties the list currently held by MainActivity, then builds new entries.
                    // Each entry uses the audio URL as both its id and its audio value.
                    MainActivity.downloadURL.clear();
                    ArrayList<HashMap<String, String>> dupS = new ArrayList<>();

                    HashMap<String, String> channel = null;

                    HashMap<String, String> a = new HashMap<>();
                    a.put(bv.d_id,_aoa);
                    a.put(bv.d_audio,_aoa);
                    dupS.add(a);

                    HashMap<String, String> b = new HashMap<>();
                    b.put(bv.d_id,_aob);
                    b.put(bv.d_audio,_aob);
                    dupS.add(b);

                    HashMap<String, String> c = new HashMap<>();
                    c.put(bv.d_id,_aoc);
                    c.put(bv.d_audio,_aoc);
                    dupS.add(c);

                    HashMap<String, String> d = new HashMap<>();
                    d.put(bv.d_id,_aod);
                    d.put(bv.d_audio,_aod);
                    dupS.add(d);

                    ArrayList<HashMap<String, String>> mainDowldS = new ArrayList<>();
                    // An entry is queued only when its URL is non-null, is not exactly "no audio"
                    // (ignoring case), is longer than one character, and has no local file yet.
                    // For example, with a and c already saved and d set to "No Audio", only b is
                    // queued, so totalDownload becomes 1.
                    for (int t = 0; t < dupS.size(); t++) {
                        channel = dupS.get(t);
                        String uas = channel.get(bv.d_audio);
                        if (uas != null && !uas.toLowerCase().contentEquals("no audio") && uas.length() > 1) {
                            String fileName = bf.getFileNameFromURL(uas);
                            File file = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/" + fileName);
                            if (!file.exists()) {
                                mainDowldS.add(channel);
                            }
                        }
                    }
                    // The filtered list replaces MainActivity.downloadURL. When nothing is left to
                    // fetch, the dialog opened above is dismissed at once and the download button
                    // is hidden.
                    MainActivity.downloadURL = mainDowldS;
                    if(MainActivity.downloadURL.size() > 0){
                        MainActivity.totalDownload = MainActivity.downloadURL.size();
                        MainActivity.downloadAudios(getContext());
                    }else{
                        Toast.makeText(getContext(),"Finished",Toast.LENGTH_LONG).show();

                        mainDownloader.setVisibility(View.GONE);
                        MainActivity.downloadMultipleAudios.dismiss();
                    }

                }
            });
        }


        // Shows a one-based position. For example, dap 2 in a list of five questions displays
        // "3/5".
        progress.setText(""+(dap+1)+"/"+mainActivityQuizArray.size());

        //Create list
        List<QuizAnswer> answerModelList = new ArrayList<>();
        // The rows appear in the fixed order a, b, c, d, each built from that option's subtext,
        // text and audio URL.
        answerModelList.add(new QuizAnswer("a", _soa, _qoa, _aoa));
        answerModelList.add(new QuizAnswer("b", _sob, _qob, _aob));
        answerModelList.add(new QuizAnswer("c", _soc, _qoc, _aoc));
        answerModelList.add(new QuizAnswer("d", _sod, _qod, _aod));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        questionAnswerRecycler.setLayoutManager(linearLayoutManager);

        // The adapter is an inner class, so its rows share this fragment's player, handler,
        // isPlayerFree and isPhrase, and they report choices through answerSelected.
        AnswerRecyclerViewAdapter adapter = new AnswerRecyclerViewAdapter(answerModelList,getContext());
        questionAnswerRecycler.setAdapter(adapter);

        // Runs only after an option has been chosen. The comparison lower-cases _ans but not
        // currAns, so a stored answer "B" matches an objective "b" but not "B".
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the dictionary entry as attempted whether the answer is right or wrong.
                // showResult records it again.
                bd.dictionaryState(did, bv.stateAttempted);
                boolean isPassed;

                if(_ans != null && _ans.toLowerCase().contentEquals(currAns) ){
                    isPassed = true;

                    // The feedback sound depends on MainActivity's sound setting. A correct answer
                    // on the last question plays a different resource from a correct answer
                    // elsewhere. Any failure while preparing or playing the sound is ignored, so
                    // the result dialog still opens.
                    if(MainActivity.getSoundSetting()){
                        try{
                            // raw sound resources, addressed by their ids
                            Uri audio;
                            if(isLast()){
                                audio = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://" +getActivity().getPackageName() + "/2131689472");
                            }else{
                                audio = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://" +getActivity().getPackageName() + "/2131689473");
                            }

                            MainActivity.prePareRaw(getContext(),audio);
                            MainActivity.playRaw();

                        }catch (Exception e){}
                    }
                }else{
                    isPassed = false;

                    if(MainActivity.getSoundSetting()){
                        try{
                            // A wrong answer always plays this one resource.
                            Uri audio = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://" +getActivity().getPackageName() + "/2131689474");

                            MainActivity.prePareRaw(getContext(),audio);
                            MainActivity.playRaw();

                        }catch (Exception e){}
                    }
                }

                // _id is the question's own id, so the score is stored against the question rather
                // than against did.
                showResult(isPassed,_id);
            }
        });

        // Registered once per view. onDestroyView unregisters it, so a stopPlayers broadcast stops
        // this screen's audio only while the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(bv.stopPlayers));
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        try {
            // Hides the activity's search view on this screen. Any exception, for example if the
            // view is not set, is ignored.
            MainActivity.search.setVisibility(View.GONE);
        }catch (Exception e){}
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onCreateView goes with the view, and so does any playback.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // Releases the player and cancels polling before the view goes away. Otherwise the player
        // would keep running after its views are gone.
        killPlayer();
        super.onDestroyView();
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any stopPlayers broadcast ends playback the same way as the end of a sound, and the
            // next tap then starts fresh.
            killPlayer();
        }
    };

    /**
     * Frees the flag, releases and nulls the player, and clears every pending handler task, which
     * stops the polling loop. A second call finds exoPlayer null and only repeats the flag resets
     * and the clear.
     */
    void killPlayer(){
        isPlayerFree = true;
        if(exoPlayer != null){
            exoPlayer.release();
            exoPlayer = null;
        }
        isPlayListLooping = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds the four QuizAnswer rows. Tracking one selected position turns the separate radio
     * buttons into a single choice, and each choice is passed to answerSelected.
     */
    public class AnswerRecyclerViewAdapter extends RecyclerView.Adapter<AnswerRecyclerViewAdapter.ViewHolder>{

        private List<QuizAnswer> answerList;
        private Context context;
        /**
         * -1 means no row is checked, so every radio button starts unchecked.
         */
        private int lastSelectedPosition = -1;

        /**
         * Caches the row's views. The audio views are used only for non-phrase questions, with the
         * same roles as the header audio widgets.
         */
        public class ViewHolder extends RecyclerView.ViewHolder  {
            public TextView objective,answer,subtext;
            public RadioButton select;

            public LinearLayout answerContainer;
            public ImageView audio;
            public CircularProgressBar sbar;
            public RelativeLayout audioHolder;
            public ProgressBar pbar;

            public ViewHolder(View view) {
                super(view);

                objective = (TextView) view.findViewById(R.id.objective);
                answer = (TextView) view.findViewById(R.id.answer);
                subtext = (TextView) view.findViewById(R.id.subtext);
                select = (RadioButton) view.findViewById(R.id.select);

                answerContainer = (LinearLayout) view.findViewById(R.id.answerContainer);
                audio = (ImageView) view.findViewById(R.id.audio);
                sbar = view.findViewById(R.id.sBar);

                audioHolder = (RelativeLayout) view.findViewById(R.id.audioHolder);
                pbar = (ProgressBar) view.findViewById(R.id.buffering);
            }
        }

        public AnswerRecyclerViewAdapter(List<QuizAnswer> answerList,Context context) {
            this.answerList = answerList;
            this.context = context;
        }

        @Override
        public AnswerRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.answer_row, parent, false);

            return new AnswerRecyclerViewAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final AnswerRecyclerViewAdapter.ViewHolder holder, final int position) {
            // Subtext is shown with a leading dash. For example, "abc" becomes "-abc", and a null
            // subtext becomes "-null" through string concatenation.
            final QuizAnswer answerModel = answerList.get(position);

            holder.objective.setText(answerModel.getObjective());
            holder.answer.setText(answerModel.getAnswer());
            holder.subtext.setText("-"+answerModel.getSubtext());

            // Reset on every bind so that a recycled row does not keep a spinner from an earlier
            // playback.
            holder.pbar.setVisibility(View.GONE);

            final String _audio = answerModel.getAudio();
            if(isPhrase == false){
                holder.audioHolder.setVisibility(View.VISIBLE);

                // Each row plays its own option's URL with the same checks, player and flag as the
                // header button. The listener captures this holder, so its UI updates go to the
                // row that was tapped.
                holder.audio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        Thread playAudio = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(isPlayerFree == false){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(),"Please wait!",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }

                                // Skips URLs containing "no audio" anywhere, while the downloader
                                // above only skips exact matches.
                                if(_audio == null || _audio.toLowerCase().contains("no audio")){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(),"No audio",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                try{

                                    // Set before any step that can throw, so the catch path's
                                    // killPlayer always restores it.
                                    isPlayerFree = false;
                                    String fileName = bf.getFileNameFromURL(_audio);

                                    final String audioAddress = bv.appFolder+"/"+fileName;
                                    File file = new File(Environment.getExternalStorageDirectory(), audioAddress);

                                    DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                    DefaultLoadControl loadControl = new DefaultLoadControl();
                                    exoPlayer =  ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);


                                    ProgressiveMediaSource mediaSource;

                                    // A local copy downloaded by mainDownloader is played from
                                    // disk. Otherwise the URL is streamed.
                                    if(file.exists()){
                                        final Uri audioUri = Uri.parse(bf.getAppFolder()+fileName);
                                        DataSpec dataSpec = new DataSpec(audioUri);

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
                                        mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioUri);
                                    } else{
                                        final Uri audioUri = Uri.parse(_audio);
                                        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioUri);
                                    }

                                    exoPlayer.prepare(mediaSource);
                                    exoPlayer.setPlayWhenReady(true);
                                    // As in the header, each UI update checks isAdded first,
                                    // because getActivity can be null after the user leaves the
                                    // screen.
                                    if(isAdded()){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                holder.pbar.setVisibility(View.VISIBLE);
                                                holder.audio.setImageResource(R.drawable.ic_stop);
                                            }
                                        });
                                    }
                                    exoPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {
                                        @Override
                                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                        }

                                        @Override
                                        public void onLoadingChanged(boolean isLoading) {
                                            if(isLoading){
                                                if(isAdded()){
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.pbar.setVisibility(View.VISIBLE);
                                                            holder.audio.setImageResource(R.drawable.ic_stop);
                                                        }
                                                    });
                                                }
                                            }else{
                                                if(isAdded()){
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.pbar.setVisibility(View.GONE);
                                                            holder.audio.setImageResource(R.drawable.ic_graphic_eq);
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                                            // Same state handling as the header player, applied to
                                            // this row's spinner, icon and circular bar.
                                            switch (playbackState) {
                                                case Player.STATE_BUFFERING:
                                                    if(isAdded()){
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                holder.pbar.setVisibility(View.VISIBLE);
                                                                holder.audio.setImageResource(R.drawable.ic_stop);
                                                            }
                                                        });
                                                    }
                                                    break;
                                                case Player.STATE_ENDED:
                                                    if(isAdded()){
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                holder.pbar.setVisibility(View.GONE);
                                                                holder.audio.setImageResource(R.drawable.ic_rewind);
                                                            }
                                                        });
                                                    }
                                                    killPlayer();
                                                    break;
                                                case Player.STATE_IDLE:
                                                    break;
                                                case Player.STATE_READY:
                                                    // Polls the position every 100 ms into this row's
                                                    // bar until killPlayer nulls the player and clears
                                                    // the shared handler.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if(exoPlayer != null){
                                                                try{
                                                                    final int point = (int) exoPlayer.getCurrentPosition();
                                                                    if(isAdded()){
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                holder.pbar.setVisibility(View.GONE);
                                                                                holder.audio.setImageResource(R.drawable.ic_graphic_eq);
                                                                                holder.sbar.setProgress(point);
                                                                            }
                                                                        });
                                                                    }
                                                                }catch (Exception ie){}
                                                                handler.postDelayed(this, 100);
                                                            }
                                                        }
                                                    }, 100);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onPlayerError(ExoPlaybackException error) {
                                            // Resets this row to the play state so the user can
                                            // try again.
                                            if(isAdded()){
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        holder.pbar.setVisibility(View.GONE);
                                                        holder.audio.setImageResource(R.drawable.ic_play);
                                                        holder.sbar.setProgress(0);
                                                        Toast.makeText(getContext(),"Player interrupted",Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            // Released and freed, so the next tap can play.
                                            killPlayer();
                                        }
                                    });

                                }catch (final Exception e){
                                    // Any setup failure resets this row and frees the player for
                                    // the next tap.
                                    if(isAdded()){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                holder.pbar.setVisibility(View.GONE);
                                                holder.audio.setImageResource(R.drawable.ic_play);
                                                holder.sbar.setProgress(0);
                                                Toast.makeText(getContext(),""+"Unable to play",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    // Released and freed, so the next tap can play.
                                    killPlayer();
                                }
                            }
                        });

                        playAudio.start();

                    }
                });
            }else{
                // Phrase questions use only the header audio button, so the row audio and subtext
                // are hidden.
                holder.audioHolder.setVisibility(View.GONE);
                holder.subtext.setVisibility(View.GONE);
            }

            // Only the row at lastSelectedPosition is checked. For example, tapping row 2 sets it
            // to 2, and notifyDataSetChanged rebinds all four rows, leaving only row 2 checked.
            holder.select.setChecked(lastSelectedPosition == position);
            // position is captured at bind time. Because every selection rebinds all rows and the
            // list never changes size, the captured position stays correct.
            holder.select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastSelectedPosition = position;
                    notifyDataSetChanged();
                    answerSelected(answerModel.getObjective());
                }
            });

            // Tapping anywhere on the row selects it in the same way as tapping its radio button.
            holder.answerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.select.setChecked(true);
                    lastSelectedPosition = position;
                    notifyDataSetChanged();
                    answerSelected(answerModel.getObjective());
                }
            });



        }

        @Override
        public int getItemCount() {
            // Always four here, because onCreateView builds exactly four options.
            return answerList.size();
        }
    }

    /**
     * The dialog is not cancelable, so one of its three buttons must be pressed. Each of them
     * saves the rating choice and leaves the quiz.
     */
    void rateUs(){
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.rate_dialog);
        // Clears the window background so the layout's own background is what shows. A failure
        // here is ignored.
        try{ dialog.getWindow().setBackgroundDrawable(null); }catch (Exception ee){}

        TextView rate = (TextView)  dialog.findViewById(R.id.rate);
        TextView no = (TextView)  dialog.findViewById(R.id.no);
        TextView later = (TextView)  dialog.findViewById(R.id.later);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The context is read before quizBack, which pops the back stack immediately and
                // can detach this fragment, after which getContext would return null.
                String appPackageName = getContext().getPackageName();
                Context context = getContext();
                MainActivity.setRatingState(false);

                dialog.dismiss();
                quizBack();

                // First tries the store app's market link. If starting it fails, it opens the
                // store's web page for the same package instead.
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // keep the store out of this app's back stack
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    context.startActivity(goToMarket);
                } catch (Exception e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false stops rateUs from being offered again, while "later" stores true so it
                // shows after the next finished quiz.
                MainActivity.setRatingState(false);
                dialog.dismiss();
                quizBack();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setRatingState(true);
                dialog.dismiss();
                quizBack();
            }
        });

        dialog.show();
    }

    /**
     * The score written here ("100" or "0") is what onCreateView reads back to show passed or
     * failed. A correct answer on the last question shows the completion text, and a wrong answer
     * only offers Retry.
     */
    void showResult(final boolean result, String this_qid){
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mark_dialog);
        try{ dialog.getWindow().setBackgroundDrawable(null); }catch (Exception ee){}

        TextView title = (TextView)  dialog.findViewById(R.id.title);
        TextView description = (TextView)  dialog.findViewById(R.id.description);
        ImageView icon = (ImageView)  dialog.findViewById(R.id.icon);
        Button next = (Button) dialog.findViewById(R.id.next);


        if(result){
            if(isLast()){
                icon.setImageResource(R.drawable.congs);
                title.setText("Congratulations");
                description.setText("You have completed the category quiz.");
                next.setText("Done");
            }else{
                icon.setImageResource(R.drawable.ic_correct);
                title.setText("Correct");
                description.setText("You have passed the question.");
                next.setText("Proceed");
            }

            bd.markQuestion(this_qid,"100");
        }else{
            icon.setImageResource(R.drawable.ic_wrong);
            title.setText("Wrong");
            description.setText("Please retry the question");
            next.setText("Retry");

            bd.markQuestion(this_qid,"0");
        }

        // Marks the dictionary entry attempted again, so the entry is flagged even if mark's
        // earlier call was skipped.
        bd.dictionaryState(did, bv.stateAttempted);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();
                // A wrong answer only closes the dialog. The same question stays on screen with
                // its selection kept, so the user can pick again and mark.
                if(result){
                    if(isLast() == false){
                        // isLast being false means index dap+1 exists. For example, at dap 1 in a
                        // list of four, this reads the entry at index 2.
                        String next_did = mainActivityQuizArray.get(dap+1).get("id");

                            String local_state = bd.getDictionaryState(next_did);
                            // The next entry is marked attempted only if its state differs,
                            // compared without case, so an entry already marked is not written
                            // again.
                            if(local_state == null || !local_state.toLowerCase().contentEquals(bv.stateAttempted.toLowerCase())){
                                bd.dictionaryState(next_did,bv.stateAttempted);
                            }


                        QuizQuestion fragment = new QuizQuestion();
                        // The fragment created on the line above is replaced at once by the one
                        // newInstance returns. The next question's title comes from
                        // bf.getDictionaryTitle.
                        fragment = QuizQuestion.newInstance(bf.getDictionaryTitle(next_did,bd), next_did, dap+1);
                        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // Each question is pushed under quizQuestionsTag, so the back stack holds
                        // one entry per answered question until quizBack pops them.
                        MainActivity.ft.replace(R.id.content, fragment);
                        MainActivity.ft.addToBackStack(bv.quizQuestionsTag);
                        MainActivity.ft.commit();
                    }else{

                        // After the last question, the rating dialog appears only while the stored
                        // rating state is true. Otherwise the quiz closes directly.
                        if(MainActivity.getRatingState()){
                            rateUs();
                        }else{
                            quizBack();
                        }

                    }
                }



            }
        });



        dialog.show();
    }

    void answerSelected(String answer){
        // Called from the adapter on every tap, so mark stays enabled and currAns always holds the
        // latest choice.
        mark.setEnabled(true);
        mark.setFocusable(true);
        currAns = answer;
    }

    boolean isLast(){
        boolean isIt = false;

        // True only when dap is the last index. For example, in a list of five, dap 4 gives 5 ==
        // 5. With an empty list and dap 0, 1 != 0, so it returns false.
        if( (dap+1) == mainActivityQuizArray.size() ){
            isIt = true;
        }

        return isIt;
    }

    /**
     * Stops any audio, pops every question entry with the quiz list they were opened from, then
     * puts a fresh category quiz list in its place. If no last category is stored, only the player
     * is stopped.
     */
    void quizBack(){

        // Runs first, so audio stops even when no category is stored and nothing else happens.
        killPlayer();

        FragmentManager  sp = getActivity().getSupportFragmentManager();

        String categoryID = MainActivity.getLastQuizCategory();
        if(categoryID != null){
            CategoryQuizzes fragment = new CategoryQuizzes();
            // The fragment created on the line above is replaced by the one newInstance returns,
            // named from the stored category id.
            fragment = CategoryQuizzes.newInstance(bd.getCategoryName(categoryID),categoryID);
            // The inclusive flag removes the list's own entry too, so back from the fresh list
            // returns to where the list was opened from.
            sp.popBackStackImmediate(MainActivity.getLastQuizCallTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // add is used rather than replace because the pop above has already removed the old
            // question and list entries. Reusing the same tag lets the next quizBack pop this new
            // list in the same way.
            MainActivity.ft = sp.beginTransaction();
            MainActivity.ft.add(R.id.content, fragment);
            MainActivity.ft.addToBackStack(MainActivity.getLastQuizCallTag());
            MainActivity.ft.commit();
        }
    }

    void showSnack(String message){
        Snackbar snackbar = Snackbar.make(root,message, Snackbar.LENGTH_LONG);
        // A 700 ms duration replaces the LENGTH_LONG given to make.
        snackbar.setDuration(700);
        snackbar.show();
    }

    void play(CircularProgressBar sBar,ImageView icon){
        // Delegates to the activity, which decides how the given bar and icon are driven.
        MainActivity.play(sBar,icon);
    }

}
