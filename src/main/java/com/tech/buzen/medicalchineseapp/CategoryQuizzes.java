/*
 * Shows one category's quizzes: a circular bar with the category's completion percent, a vertical
 * list whose single row holds a horizontal list of quiz cards, and a button that opens the current
 * quiz. On every resume, getCategoryDictionaryWithQuiz reloads the category's entries on a
 * background thread. It picks the entry the button opens, publishes the list through the static
 * QuizDataMode array and MainActivity.currentQuizArray, and refreshes the outer adapter. That
 * adapter's row builds a LessonItemAdapter over the same static array, and opening a quiz pushes a
 * QuizQuestion fragment onto the back stack. downloadAll stores a JSON list of questions in the
 * database and always closes the download dialog, while LinePagerIndicatorDecoration draws line
 * indicators under a horizontal list.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryQuizzes extends Fragment {


    /**
     * Static, so every instance and both inner adapters share these helpers; newInstance and each
     * onCreate replace them with fresh objects.
     */
    public static MedicalDB bd;
    public static MedicalVariables bv;
    public static MedicalFunctions bf;
    /**
     * Static view references that point at the views of whichever instance of this fragment most
     * recently built its view.
     */
    static LinearLayout categoryBar;
    static RelativeLayout categoryBack;
    static TextView categoryTitle;

    LinearLayout root;
    Button attempt;

    Dialog downloadDialog;
    QuizAdapter adapter;
    /**
     * The one placeholder row object for the outer list; it goes into quizsAdapterHolder at most
     * once and its content is never read.
     */
    QuizDataMode quizData;
    ArrayList<QuizItemMode> quizItem;
    ArrayList<QuizDataMode> quizsAdapterHolder;

    /**
     * Entries read from the database for this category; the card code reads each map through the
     * bv.d_id and bv.d_state keys.
     */
    ArrayList<HashMap<String, Object>> quizsArray;

    // Store instance variables
    private String cname = "";
    private String cid = "";

    /**
     * Target of the attempt button: set to the first entry, then overwritten by every entry whose
     * state is attempted, so the last attempted entry wins; the empty starting values make the
     * click show a toast until the first load finishes.
     */
    String firstID = "";
    String firstName = "";
    int firstDap = 0;
    /**
     * Set by the percent thread when the category reaches 100, after which the load loop hides the
     * attempt button instead of choosing a target.
     */
    boolean isQuizComplete = false;


    // newInstance constructor for creating fragment with arguments
    public static CategoryQuizzes newInstance(String name, String cid) {
        // The category name and id travel in the argument bundle under keys held by
        // MedicalVariables, so bv is created here to read those keys before any onCreate has run.
        CategoryQuizzes fragmentFirst = new CategoryQuizzes();
        Bundle args = new Bundle();
        bv = new MedicalVariables();
        args.putString(bv.ARG_CNAME, name);
        args.putString(bv.ARG_CID, cid);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize class variables
        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity());
        bf = new MedicalFunctions();
        // Get back arguments
        if (getArguments() != null) {
            // With no arguments, cid and cname keep their empty defaults, so database lookups run
            // with an empty category id.
            cid = getArguments().getString(bv.ARG_CID);
            cname = getArguments().getString(bv.ARG_CNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_quizzes, container, false);

        //  Get theme bar and back button
        categoryBar = (LinearLayout) view.findViewById(R.id.categoryBar);
        categoryBack = (RelativeLayout) view.findViewById(R.id.categoryBack);
        categoryTitle = (TextView) view.findViewById(R.id.categoryTitle);

        //  Set bar name
        categoryTitle.setText("" + cname);

        //  Bar back button enabled
        categoryBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        percent = (TextView) view.findViewById(R.id.percent);
        sbar = (CircularProgressBar) view.findViewById(R.id.sBar);

        // The percent is computed off the UI thread and posted back to it; any exception,
        // including a null activity after the fragment detaches, is swallowed and leaves the bar
        // as the layout draws it. For example, a result of 75 shows "75%" and a result of 100 also
        // marks the quiz complete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int per = bf.categoryQuizPercent(cid, bd);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sbar.setProgress(per);
                            percent.setText("" + per + "%");
                        }
                    });
                    if (per == 100) {
                        isQuizComplete = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();

        // Built once per view and not cancelable, so only the dismiss calls in downloadAll close
        // it once it is shown.
        downloadDialog = new Dialog(getContext());
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);

        //  Initialize the root layout
        root = (LinearLayout) view.findViewById(R.id.root);

        //  Disable Touch events on the root layout
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        attempt = (Button) view.findViewById(R.id.attempt);

        //  Initialize arrays
        quizsArray = new ArrayList<>();
        quizsAdapterHolder = new ArrayList<>();
        quizData = new QuizDataMode();

        RecyclerView my_recycler_view;
        // Get the list holding the horizontal quiz items
        my_recycler_view = (RecyclerView) view.findViewById(R.id.recycler);
        // Improve its performance
        my_recycler_view.setHasFixedSize(true);
        my_recycler_view.setNestedScrollingEnabled(false);
        // Initiate the adapter with data
        adapter = new QuizAdapter(getContext(), quizsAdapterHolder);
        // Layout manager of the recycler view
        my_recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Attach data to the recycler view
        my_recycler_view.setAdapter(adapter);

        attempt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are empty until the background load sets them, which is how a tap
                // before loading finishes is told apart.
                if (firstID != null && firstID.length() > 0 && firstName != null && firstName.length() > 0) {
                    openQuiz(firstID, firstName, firstDap);
                } else {
                    Toast.makeText(getContext(), "Questions not yet loaded", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    /**
     * setDuration(700) replaces the LENGTH_SHORT duration, so the bar shows for 700 ms.
     */
    void showSnack(String snack) {
        Snackbar.make(root, snack, Snackbar.LENGTH_SHORT)
                .setDuration(700)
                .show();
    }

    /**
     * Each entry's title comes from its dictionary type, and its name and id are copied into a
     * list for MainActivity. Example: states locked, attempted, locked with the quiz not complete
     * set the button to "Continue Quiz" and the target to entry 1 with firstDap 1. With the quiz
     * complete, the button is hidden instead.
     */
    void getCategoryDictionaryWithQuiz() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A count of zero leaves the list, the button target and the adapter exactly as
                // they were.
                int size = bd.countDictionaryWithQuizByCategory(cid);
                if (size > 0) {
                    // A new list is read; the one the cards show stays whole until the notify.
                    quizsArray = bd.getCategoryDictionaryWithQuizzes(cid, "0");
                    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                    for (int i = 0; i < quizsArray.size(); i++) {
                        HashMap<String, Object> result = quizsArray.get(i);
                        final String d_id = (String) result.get(bv.d_id);
                        String type = bd.getDictionaryType(d_id);
                        final String d_name = bf.getDictionaryTitleByType(d_id, type, bd);
                        // A null state skips the attempted check, so such an entry can only become
                        // the target by being first.
                        final String d_state = (String) result.get(bv.d_state);
                        HashMap<String, String> sub = new HashMap<>();
                        sub.put("name", d_name);
                        sub.put("id", d_id);
                        arrayList.add(sub);
                        if (i == 0) {
                            firstID = d_id;
                            firstName = d_name;
                            firstDap = i;
                        }
                        if (!isQuizComplete) {
                            if (d_state != null) {
                                // Both sides are lowercased, so the stored state matches
                                // bv.stateAttempted whatever its letter case.
                                if (d_state.toLowerCase().contentEquals(bv.stateAttempted.toLowerCase())) {
                                    // isAdded is checked before getActivity because the fragment
                                    // may detach while this thread is still running.
                                    if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                attempt.setText("Continue Quiz");
                                            }
                                        });
                                    }
                                    firstID = d_id;
                                    firstName = d_name;
                                    firstDap = i;
                                }
                            }
                        } else {
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        attempt.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                    // Name and id pairs are handed to MainActivity in the same order as the cards.
                    MainActivity.currentQuizArray = arrayList;
                    // The outer adapter does not read its row object; its one row binds the static
                    // array set here, so a reload on resume adds no second row.
                    QuizDataMode.setArray(quizsArray);
                    if (quizsAdapterHolder.isEmpty()) quizsAdapterHolder.add(quizData);
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * With an empty back stack nothing happens; otherwise the top entry, such as a quiz added by
     * openQuiz, is popped.
     */
    void back() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    TextView percent;
    CircularProgressBar sbar;

    /**
     * Posts to the UI thread, and only while the fragment is attached, then fills the action,
     * direction and description views of the download_dialog layout and shows the dialog.
     */
    void showDownloading(final Dialog dialog, final String action, final String direction, final String description) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removing the window background is guarded, so a dialog without a window
                        // still gets its texts set and is shown.
                        dialog.getWindow().setBackgroundDrawable(null);
                    } catch (Exception ignored) {
                    }
                    TextView act = (TextView) dialog.findViewById(R.id.action);
                    TextView dir = (TextView) dialog.findViewById(R.id.direction);
                    TextView des = (TextView) dialog.findViewById(R.id.description);
                    act.setText(action);
                    dir.setText(direction);
                    des.setText(description);
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onResume() {
        // The reload starts before super.onResume, but it only starts a thread, so the list fills
        // in after resume returns.
        getCategoryDictionaryWithQuiz();
        super.onResume();
    }

    /**
     * Does nothing when the entry has no downloaded questions. The quiz is added on top of
     * R.id.content rather than replacing it, so this fragment stays below it. The back-stack entry
     * lets back() pop it, and the category id is recorded after the commit.
     */
    void openQuiz(String did, String name, int position) {
        if (bd.dictionaryHasQuestion(did)) {
            new QuizQuestion();
            QuizQuestion quiz = QuizQuestion.newInstance(name, did, position);
            MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
            MainActivity.ft.add(R.id.content, quiz);
            MainActivity.ft.addToBackStack(bv.quizQuestionsTag);
            MainActivity.ft.commit();
            MainActivity.setLastQuizCategory(cid);
        }
    }


    /**
     * Fetches on the calling thread and does all UI and database writes through runOnUiThread. The
     * response must hold success, title and message. A success of 1 inserts every well-formed
     * quiz, while any other value shows "No content". A parse failure shows "Communication Error",
     * a NullPointerException shows "App Error", and any other failure, including one from the
     * fetch, shows "Error".
     */
    void downloadAll() {
        try {
            String content = bf.category_quizzes(cid, "0");
            try {
                final JSONObject json = new JSONObject(content);
                int success = json.getInt("success");
                // The results are discarded; these calls only require the keys to be present,
                // since a missing one throws a JSONException and leads to the Communication Error
                // alert.
                json.getString("title");
                json.getString("message");
                if (success == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing or malformed quizzes array is ignored as a whole,
                                // while a bad single quiz only skips that quiz; either way the
                                // dialog is still dismissed below.
                                JSONArray quizs = json.getJSONArray("quizzes");
                                for (int i = 0; i < quizs.length(); i++) {
                                    try {
                                        JSONObject quiz = quizs.getJSONObject(i);
                                        String qno = quiz.getString("qno");
                                        String qid = quiz.getString("qid");
                                        String qdic = quiz.getString("qdic");
                                        String qtype = quiz.getString("qtype");
                                        String qanswer = quiz.getString("qanswer");
                                        String qinst = quiz.getString("qinst");
                                        String qquestion = quiz.getString("qquestion");
                                        String qoa = quiz.getString("qoa");
                                        String soa = quiz.getString("soa");
                                        String aoa = quiz.getString("aoa");
                                        String qob = quiz.getString("qob");
                                        String sob = quiz.getString("sob");
                                        String aob = quiz.getString("aob");
                                        String qoc = quiz.getString("qoc");
                                        String soc = quiz.getString("soc");
                                        String aoc = quiz.getString("aoc");
                                        String qod = quiz.getString("qod");
                                        String sod = quiz.getString("sod");
                                        String aod = quiz.getString("aod");
                                        String qstatus = quiz.getString("qstatus");
                                        bd.addQuestion(qno, qid, qdic, qtype, qanswer, qinst, qquestion, qoa, soa, aoa, qob, sob, aob, qoc, soc, aoc, qod, sod, aod, qstatus);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException ignored) {
                            }
                            downloadDialog.dismiss();
                            // Rebinding the outer row rebuilds the card adapter, so cards whose
                            // questions were just stored switch from the download icon to their
                            // state icon.
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                            alert("No content", "This category has no content.");
                        }
                    });
                }
            } catch (JSONException e) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        alert("Communication Error", "Unable to download category quizs");
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException e) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        alert("App Error", "Unable to download category quiz content");
                    }
                });
            }
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadDialog.dismiss();
                    alert("Error", "Unable to download category quiz content");
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Always posts to the UI thread. The Ok button does nothing beyond closing the dialog, and
     * show() is guarded because it throws when the activity's window is gone.
     */
    public void alert(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                final AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Each bind builds a fresh LessonItemAdapter over QuizDataMode.getArray(), so every
     * notifyDataSetChanged makes the cards reflect the latest array and database state.
     */
    public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.ItemRowHolder> {

        private ArrayList<QuizDataMode> dataList;
        private Context mContext;

        public QuizAdapter(Context context, ArrayList<QuizDataMode> dataList) {
            this.dataList = dataList;
            this.mContext = context;
        }

        @Override
        public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_horizontal, null);
            ItemRowHolder mh = new ItemRowHolder(v);
            return mh;
        }

        @Override
        public void onBindViewHolder(final ItemRowHolder itemRowHolder, int i) {

            QuizDataMode singleSectionItems = dataList.get(i);

            ArrayList<HashMap<String, Object>> single_section_items = QuizDataMode.getArray();

            LessonItemAdapter itemListDataAdapter = new LessonItemAdapter(mContext, single_section_items);

            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than throwing.
            return (null != dataList ? dataList.size() : 0);
        }

        public class ItemRowHolder extends RecyclerView.ViewHolder {

            protected RecyclerView recycler_view_list;

            public ItemRowHolder(View view) {
                super(view);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            }
        }
    }

    /**
     * One card per entry, with the icon chosen by state. With questions stored, a locked entry
     * that is not first in its category gets the lock icon, an attempted one the retry icon and
     * any other the play icon. Without stored questions the card gets the download icon.
     */
    public class LessonItemAdapter extends RecyclerView.Adapter<LessonItemAdapter.SingleItemRowHolder> {

        private ArrayList<HashMap<String, Object>> itemsList;
        private Context mContext;
        /**
         * Reassigned on every bind; the click listener captures the final locals taken from it,
         * not this field.
         */
        HashMap<String, Object> resultp = new HashMap<>();

        public LessonItemAdapter(Context context, ArrayList<HashMap<String, Object>> itemsList) {
            this.itemsList = itemsList;
            this.mContext = context;
        }

        @Override
        public SingleItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_row, null);
            SingleItemRowHolder mh = new SingleItemRowHolder(v);
            return mh;
        }

        @Override
        public void onBindViewHolder(final SingleItemRowHolder holder, final int position) {
            try {
                resultp = itemsList.get(position);
                final String _id = (String) resultp.get(bv.d_id);
                String type = bd.getDictionaryType(_id);
                final String _name = bf.getDictionaryTitleByType(_id, type, bd);
                final String _state = (String) resultp.get(bv.d_state);
                holder.quizPosition.setText("Translate");
                holder.quizName.setText(_name);
                try {
                    if (bd.dictionaryHasQuestion(_id)) {
                        // The first entry of a category is never shown as locked, whatever its
                        // stored state, so a category always has an openable quiz.
                        if (_state.toLowerCase().contentEquals("locked") &&
                                !bd.isFirstInCategory(_id, cid)) {
                            holder.state.setImageResource(R.drawable.ic_locked);
                        } else if (_state.toLowerCase().contentEquals("attempted")) {
                            holder.state.setImageResource(R.drawable.ic_retry);
                        } else {
                            holder.state.setImageResource(R.drawable.ic_play_white);
                        }
                    } else {
                        holder.state.setImageResource(R.drawable.ic_download_white);
                    }
                } catch (Exception ignored) {
                }
                // The click repeats the database checks at click time, so questions stored after
                // binding are seen. A locked, non-first entry gets a toast naming its own title;
                // otherwise the quiz opens with the card's position.
                holder.quizCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bd.dictionaryHasQuestion(_id)) {
                            if (_state.toLowerCase().contentEquals("locked") &&
                                    !bd.isFirstInCategory(_id, cid)) {
                                Toast.makeText(getContext(), "Please complete previous quiz (" + bf.getDictionaryTitleByType(_id, bd.getDictionaryType(_id), bd), Toast.LENGTH_SHORT).show();
                            } else {
                                openQuiz(_id, _name, position);
                            }
                        } else {
                            Toast.makeText(getContext(), "Unable to open quiz question", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than throwing.
            return (null != itemsList ? itemsList.size() : 0);
        }

        public class SingleItemRowHolder extends RecyclerView.ViewHolder {

            protected TextView quizPosition;
            protected TextView quizName;
            protected ImageView state;
            protected CardView quizCard;

            public SingleItemRowHolder(View view) {
                super(view);
                this.quizName = (TextView) view.findViewById(R.id.quizName);
                this.quizPosition = (TextView) view.findViewById(R.id.quizPosition);
                this.state = (ImageView) view.findViewById(R.id.state);
                this.quizCard = (CardView) view.findViewById(R.id.quizCard);
            }
        }
    }

    /**
     * Draws one short line per adapter item, centred along the bottom of the list, in space that
     * getItemOffsets reserves. The first visible item's line is highlighted, and the highlight
     * slides toward the next line during a swipe.
     */
    public static class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

        /**
         * ARGB values: opaque white for the active line and white with 0x66 alpha for the others.
         */
        private int colorActive = 0xFFFFFFFF;
        private int colorInactive = 0x66FFFFFF;

        /**
         * Density comes from the system display metrics rather than a view's context, and every
         * size below is scaled by it.
         */
        private final float DP = Resources.getSystem().getDisplayMetrics().density;

        private final int mIndicatorHeight = (int) (DP * 16);
        private final float mIndicatorStrokeWidth = DP * 2;
        private final float mIndicatorItemLength = DP * 16;
        private final float mIndicatorItemPadding = DP * 4;
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
        private final Paint mPaint = new Paint();

        public LinePagerIndicatorDecoration() {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(mIndicatorStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            // Every draw rereads the adapter's count, so the number of lines follows data changes.
            int itemCount = parent.getAdapter().getItemCount();

            // center horizontally, calculate width and subtract half from center
            float totalLength = mIndicatorItemLength * itemCount;
            float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
            float indicatorTotalWidth = totalLength + paddingBetweenItems;
            // Example at density 2 with 5 items: lines of 32 px and gaps of 8 px give 5*32 + 4*8 =
            // 192 px, so in a 1080 px wide list the first line starts at 444 px.
            float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

            // center vertically in the allotted space
            float indicatorPosY = parent.getHeight() - mIndicatorHeight / 2F;

            drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

            // find active page (which should be highlighted)
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // NO_POSITION, for example with no items laid out, leaves only the inactive lines
            // drawn.
            int activePosition = layoutManager.findFirstVisibleItemPosition();
            if (activePosition == RecyclerView.NO_POSITION) {
                return;
            }

            // find offset of active page (if the user is scrolling)
            final View activeChild = layoutManager.findViewByPosition(activePosition);
            int left = activeChild.getLeft();
            int width = activeChild.getWidth();

            // on swipe the active item will be positioned from [-width, 0]
            // interpolate offset for smooth animation
            float progress = mInterpolator.getInterpolation(left * -1 / (float) width);

            // progress maps the active child's left edge from 0 to -width onto 0 to 1 before
            // interpolation. Example: width 300 and left -150 give 0.5, which the
            // accelerate-decelerate curve keeps at 0.5.
            drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
        }

        /**
         * Starting at indicatorStartX, each line is drawn one line length plus one gap after the
         * previous one.
         */
        private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {

            mPaint.setColor(colorInactive);

            // width of item indicator including padding
            final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

            float start = indicatorStartX;
            for (int i = 0; i < itemCount; i++) {
                // draw the line for every item
                c.drawLine(start, indicatorPosY, start + mIndicatorItemLength, indicatorPosY, mPaint);
                start += itemWidth;
            }
        }

        /**
         * With progress 0 the whole active line is redrawn in the active colour. Otherwise the
         * active line loses partialLength from its left end and the next line gains the same
         * length from its start. Example: 32 px lines at progress 0.5 leave 16 px lit on each, and
         * the last item never lights a line past the end.
         */
        private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY,
                                    int highlightPosition, float progress, int itemCount) {

            mPaint.setColor(colorActive);

            // width of item indicator including padding
            final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

            if (progress == 0F) {
                // no swipe, draw a normal indicator
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                c.drawLine(highlightStart, indicatorPosY,
                        highlightStart + mIndicatorItemLength, indicatorPosY, mPaint);
            } else {
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                // calculate partial highlight
                float partialLength = mIndicatorItemLength * progress;

                // draw the cut off highlight
                c.drawLine(highlightStart + partialLength, indicatorPosY,
                        highlightStart + mIndicatorItemLength, indicatorPosY, mPaint);

                // draw the highlight overlapping to the next item as well
                if (highlightPosition < itemCount - 1) {
                    highlightStart += itemWidth;
                    c.drawLine(highlightStart, indicatorPosY,
                            highlightStart + partialLength, indicatorPosY, mPaint);
                }
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every item gets this bottom offset, and indicatorPosY sits half of it above the
            // list's bottom edge, which centres the lines in the reserved strip.
            outRect.bottom = mIndicatorHeight;
        }
    }
}
