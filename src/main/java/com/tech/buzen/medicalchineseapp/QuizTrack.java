/*
 * Shows a list of categories, each with its name and a quiz progress percentage. The list is
 * rebuilt from the database on creation and on a swipe to refresh. A tap opens CategoryQuizzes in
 * MainActivity's content area when the category already has stored words with quizzes. Otherwise,
 * if the network is up, the tap shows MainActivity.downloadDialog, and a worker thread stores the
 * missing dictionary pages and the quizzes, then opens the list on the main thread. State is
 * shared through MainActivity's static fields: the transaction ft, the download dialog, the
 * tooltip flag and the last quiz category and call tag.
 */
package com.tech.buzen.medicalchineseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The premium quiz page, opened from the drawer when subscribed: the leaf categories with their
 * quiz progress. A tap opens the category's quizzes, fetched first when none are stored.
 */
public class QuizTrack extends Fragment {

    /**
     * The database, the names and the helpers are created in onCreate, which runs before
     * onCreateView and every row callback that uses them.
     */
    MedicalDB bd;
    MedicalVariables bv;
    MedicalFunctions bf;
    RelativeLayout root;
    ListView lv;
    ProgressBar loader;
    TextView error;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Used both as the back stack entry name and as the call tag CategoryQuizzes reads to find its
     * way back.
     */
    final String ftag = "QuizTrack";

    public QuizTrack() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity());
        bf = new MedicalFunctions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // The layout fragment_list supplies the root, the list, the spinner, the error text and
        // the refresh layout used below.
        root = (RelativeLayout) view.findViewById(R.id.root);
        // Taps stop here instead of reaching the fragment underneath.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        lv = (ListView) view.findViewById(R.id.lv);
        loader = (ProgressBar) view.findViewById(R.id.loader);
        error = (TextView) view.findViewById(R.id.error);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList();
                // getList runs to completion on the main thread, so the refresh spinner can be
                // turned off right after it returns.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        getList();

        // A one-time tip on the first row of categories, once the list is laid out.
        if (MainActivity.getToolTipQuiz()) {
            // post delays the tip until the list has laid out its rows. If the list has no child
            // yet, or the fragment has been removed, no tip is shown and the flag stays set, so
            // the tip is tried again on the next visit.
            lv.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && lv.getChildCount() > 0) {
                        TapTarget target = TapTarget.forView(lv.getChildAt(0), "Quiz Track", "Pick a category to take its quizzes")
                                .drawShadow(true)
                                .tintTarget(false)
                                .outerCircleColor(R.color.colorAccent);
                        new TapTargetSequence(getActivity()).targets(target).start();
                        // The flag is cleared only once the sequence has started, so the tip is
                        // shown one time.
                        MainActivity.setToolTipQuiz(false);
                    }
                }
            });
        }
        return view;
    }

    void getList() {
        // The spinner is hidden whether or not rows come back. A null or empty result shows "No
        // Categories" and leaves any earlier adapter in place.
        ArrayList<HashMap<String, Object>> hash = bd.getBarenCategories("0");
        loader.setVisibility(View.GONE);
        if (hash != null && hash.size() > 0) {
            QuizTrackAdapter adapter = new QuizTrackAdapter(hash);
            adapter.enableAutoMeasure(160);
            lv.setAdapter(adapter);
            error.setVisibility(View.GONE);
        } else {
            error.setVisibility(View.VISIBLE);
            error.setText("No Categories");
        }
    }

    /**
     * The quiz list replaces this page, so back rebuilds it with fresh progress; the call tag
     * brings back from a question to the list.
     */
    void openQuizzes(String name, String id) {
        CategoryQuizzes page = CategoryQuizzes.newInstance(name, id);
        // MainActivity.ft is one static field, so the transaction is built and committed in one go
        // on the main thread. This method is called from a row tap or from runOnUiThread in
        // downloadQuizzes.
        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
        MainActivity.ft.replace(R.id.content, page);
        MainActivity.ft.addToBackStack(ftag);
        // The call tag and the category are stored before the commit, so they are set by the time
        // the quiz page reads them.
        MainActivity.setLastQuizCallTag(ftag);
        MainActivity.setLastQuizCategory(id);
        MainActivity.ft.commit();
    }

    /**
     * Runs on a worker thread; every path dismisses MainActivity.downloadDialog. The quiz list is
     * built from stored words, so a category never downloaded gets its words first, page after
     * page by "no" until the server has no more, as Categories.downloadDictionary does.
     */
    void downloadQuizzes(final String name, final String id) {
        try {
            // Dictionary pages are fetched only when the category has no stored words. Otherwise
            // the loop is skipped and only the quizzes are fetched.
            if (!bd.categoryHasDictionary(id)) {
                String no = "0";
                JSONObject page;
                // Each request sends the "no" of the last row received, starting from "0". For
                // example, if a page ends with a row whose no is "50", the next request asks with
                // "50". The loop ends at the first response whose success is not 1, and a response
                // that cannot be parsed goes to the catch below.
                while ((page = new JSONObject(bf.dictionary(no, id))).getInt("success") == 1) {
                    JSONArray rows = page.getJSONArray("dictionary");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject c = rows.getJSONObject(i);
                        no = c.getString("no");
                        bd.addDictionary(c.getString("id"), no, c.getString("d_type"), c.getString("category"),
                                c.getString("english"), c.getString("chinese"), c.getString("pinyin"),
                                c.getString("ephrase"), c.getString("cphrase"), c.getString("pphrase"),
                                c.getString("audio"), c.getString("status"), c.getString("position"));
                    }
                }
            }
            // The server's JSON is parsed here on the worker thread, but the quizzes are written
            // to the database inside the main-thread runnable below.
            final JSONObject json = new JSONObject(bf.all_quizzes(id, "0"));
            final int success = json.getInt("success");
            // The call to getString throws when the response has no "title", which sends it to the
            // catch and shows the error toast.
            json.getString("title");
            final String message = json.getString("message");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed before the result is handled, so it closes on both
                    // success and failure.
                    MainActivity.downloadDialog.dismiss();
                    if (success == 1) {
                        try {
                            JSONArray quizzes = json.getJSONArray("quizzes");
                            for (int i = 0; i < quizzes.length(); i++) {
                                JSONObject r = quizzes.getJSONObject(i);
                                // A bad quiz object stops the loop. The quizzes already added
                                // stay, and openQuizzes still runs afterwards.
                                bd.addQuestion(r.getString("qno"), r.getString("qid"), r.getString("qdic"),
                                        r.getString("qtype"), r.getString("qanswer"), r.getString("qinst"),
                                        r.getString("qquestion"), r.getString("qoa"), r.getString("soa"),
                                        r.getString("aoa"), r.getString("qob"), r.getString("sob"),
                                        r.getString("aob"), r.getString("qoc"), r.getString("soc"),
                                        r.getString("aoc"), r.getString("qod"), r.getString("sod"),
                                        r.getString("aod"), r.getString("qstatus"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        openQuizzes(name, id);
                    } else {
                        // Prefixing an empty string turns a null message into the text "null"
                        // instead of throwing.
                        Toast.makeText(getContext(), "" + message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception thrown before the runnable is posted ends up here, including network,
            // JSON and database errors.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.downloadDialog.dismiss();
                    Toast.makeText(getContext(), "Unable to download category quizzes", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Each row is inflated fresh on every call, so its percentage is read from the database
     * whenever the row is drawn.
     */
    public class QuizTrackAdapter extends BucketListAdapter<String> {
        ArrayList<HashMap<String, Object>> data;

        public QuizTrackAdapter(ArrayList<HashMap<String, Object>> d) {
            super(getActivity(), d);
            data = d;
        }

        @Override
        protected View getBucketElement(int position, HashMap<String, Object> value) {
            View rowView = getLayoutInflater().inflate(R.layout.category_row, null);
            ImageView catIcon = (ImageView) rowView.findViewById(R.id.categoryIcon);
            TextView catTitle = (TextView) rowView.findViewById(R.id.categoryTitle);
            final String _name = (String) value.get(bv.c_name);
            final String _id = (String) value.get(bv.c_id);
            // The row's title is two lines: the name, then the percentage with a % sign, for
            // example "Cardiology\n40%".
            catTitle.setText(_name + "\n" + bf.categoryQuizPercent(_id, bd) + "%");
            try {
                // The icon URL is loaded asynchronously, and the app icon is shown while it loads
                // and if the load fails. Any exception thrown while starting the load is swallowed
                // and leaves the row's default image.
                Picasso.with(getActivity())
                        .load((String) value.get(bv.c_icon))
                        .placeholder(R.drawable.icon)
                        .error(R.drawable.icon)
                        .into(catIcon);
            } catch (Exception ignored) {
            }
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This decides between three cases: stored quizzes open at once, a network
                    // connection starts a download, and no connection shows only a toast.
                    if (bd.countDictionaryWithQuizByCategory(_id) > 0) {
                        openQuizzes(_name, _id);
                    } else if (MedicalNetwork.isNetworkAvailable(getContext())) {
                        // The dialog is shown before the thread starts, because every path through
                        // downloadQuizzes ends by dismissing it.
                        MainActivity.downloadDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadQuizzes(_name, _id);
                            }
                        }).start();
                    } else {
                        Toast.makeText(getContext(), "Please turn on your internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return rowView;
        }
    }
}
