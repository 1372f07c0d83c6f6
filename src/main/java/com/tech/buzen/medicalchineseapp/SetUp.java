/*
 * Runs the first-time content download: it checks whether the local database already holds
 * categories and dictionary rows, and if not it fetches one of them on a worker thread, chosen by
 * the "setup" intent extra. getList is the entry point, called from onResume and from a pull-down
 * refresh. The download methods parse the JSON reply, write the rows on the UI thread and hand
 * over to checkIfDone, which either finishes the screen or shows a retry message. Leaving early
 * through back or up is guarded by allComplete and a confirmation dialog.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetUp extends AppCompatActivity {
    final Context context = this;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, and replaced with fresh instances on every onCreate, so other code reading them sees
     * the objects of the latest SetUp.
     */
    public static MedicalVariables bv;
    public static MedicalFunctions bf;
    public static MedicalDB bd;
    RelativeLayout root;
    ListView lv;
    ProgressBar loader;
    TextView error;
    /**
     * Which download to run; a lower-cased value equal to bv.dictionary selects the dictionary,
     * and any other value selects categories.
     */
    String setup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Set Up");

        bv = new MedicalVariables();
        bd = new MedicalDB(context);
        bf = new MedicalFunctions();
        root = (RelativeLayout) findViewById(R.id.root);
        lv = (ListView) findViewById(R.id.lv);
        loader = (ProgressBar) findViewById(R.id.loader);
        // The loader starts visible; every failure and empty-result path below hides it again.
        loader.setVisibility(View.VISIBLE);
        error = (TextView) findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");
        try {
            // If the activity was started without extras, getExtras() returns null and the call
            // throws, so the catch falls back to the category download.
            setup = getIntent().getExtras().getString(bv.setup);
        } catch (Exception e) {
            setup = bv.categories;
        }
        
        // Swipe To Refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull-down reruns the same check-and-download as onResume, so a retry after any error
        // goes through the same network and completion checks.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { getList(); }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Uses the pixel top of the first child, because firstVisibleItem alone is 0 even
                // when that row is half scrolled off.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ?
                                0 : lv.getChildAt(0).getTop();
                // Refresh is enabled only when the list sits exactly at its top. For example,
                // firstVisibleItem 0 with a top of 0 enables it, but a top of -20 disables it, so
                // dragging down inside a scrolled list scrolls instead of refreshing.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

    }

    /**
     * Without a network it only shows an error. With a network it finishes at once if both tables
     * already hold rows; otherwise it starts a new thread for the selected download, so the
     * network call stays off the UI thread.
     */
    void getList(){
        if(MedicalNetwork.isNetworkAvailable(context)){
            if(allComplete()){
                closeSetUp();
            }else {
                new Thread(new Runnable() {
                    public void run() {
                        // The lower-casing applies to setup only; bv.dictionary is compared
                        // exactly as it is.
                        if(setup.toLowerCase().contentEquals(bv.dictionary)){
                            downloadDictionary();
                        }else {
                            downloadCategories();
                        }
                    }
                }).start();
            }
        }else{
            loader.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            error.setText("No Internet Connection");
            error.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on the worker thread started by getList. Only the network call and JSON parsing happen
     * here; the database writes and all view changes are posted to the UI thread.
     */
    void downloadCategories() {
        try {
            String result = bf.categories("");
            Log.e("Result: ", "-->" + result);

            try {
                JSONObject jobj = new JSONObject(result);

                // The reply must contain success, title and message; getString throws
                // JSONException when a key is missing, so a reply without a title goes to the
                // parse-error branch even though the title itself is discarded.
                int success = jobj.getInt("success");
                jobj.getString("title");
                final String message = jobj.getString("message");

                if (success == 1) {

                    final JSONArray categoryArray = jobj.getJSONArray("categories");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Each category is parsed on its own, so one malformed entry is
                            // skipped and logged while the rest are still stored.
                            for(int i = 0; i < categoryArray.length(); i++) {
                                try {
                                    JSONObject j = categoryArray.getJSONObject(i);

                                    String id = j.getString("id");
                                    String parent_id = j.getString("parent_id");
                                    String name = j.getString("name");
                                    String icon = j.getString("icon");
                                    String paid= j.getString("paid");
                                    String position= j.getString("position");
                                    String status = j.getString("status");

                                    bd.addCategory(id, parent_id, name,position, icon, paid, status);
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            // Runs after the loop on the UI thread, so the row count it checks
                            // includes every category added above.
                            checkIfDone(bv.categories);
                        }
                    });

                }else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A reply with success other than 1 shows the server's own message
                            // text.
                            error.setText(""+message);
                            error.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            } catch (JSONException e1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        error.setText("Category Result Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        error.setText("Network Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    error.setText("Unknown Error. Please slide down to retry");
                    error.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            e.printStackTrace();
        }
    }



    /**
     * Works like downloadCategories but for dictionary entries. It passes the stored latest word
     * number to the dictionary request, and every entry is stored with thirteen string fields.
     */
    void downloadDictionary() {
        try {
            String result = bf.dictionary(bd.getLastestWordNo(), null);
            Log.e("Result: ", "-->" + result);

            try {
                JSONObject jobj = new JSONObject(result);

                int success = jobj.getInt("success");
                jobj.getString("title");
                final String message = jobj.getString("message");

                if (success == 1) {

                    final JSONArray jsonArray = jobj.getJSONArray("dictionary");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            for(int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    JSONObject j = jsonArray.getJSONObject(i);

                                    String no = j.getString("no");
                                    String id = j.getString("id");
                                    String d_type = j.getString("d_type");
                                    String category = j.getString("category");
                                    String english= j.getString("english");
                                    String chinese= j.getString("chinese");
                                    String pinyin= j.getString("pinyin");
                                    String ephrase= j.getString("ephrase");
                                    String cphrase= j.getString("cphrase");
                                    String pphrase= j.getString("pphrase");
                                    String audio= j.getString("audio");
                                    String status = j.getString("status");
                                    String position = j.getString("position");
                                    // Parameter order differs from the JSON read order: id comes
                                    // before no.
                                    bd.addDictionary(id, no, d_type, category, english, chinese, pinyin, ephrase, cphrase, pphrase, audio, status, position);
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            checkIfDone(bv.dictionary);
                        }
                    });

                }else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            error.setText(""+message);
                            error.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            } catch (JSONException e1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        error.setText("CategoryDictionaryVocabulary Result Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        error.setText("Network Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    error.setText("Unknown Error. Please slide down to retry");
                    error.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Only the table named by data is checked. For example, after a dictionary download with 0
     * categories stored, a dictionary count above 0 still closes the screen.
     */
    void checkIfDone(String data){
        if(data.toLowerCase().contentEquals(bv.dictionary)) {
            if(bd.countDictionary() > 0) {
                closeSetUp();
                return;
            }
        }else{
            if(bd.countCategories() > 0) {
                closeSetUp();
                return;
            }
        }
        // Nothing was stored, so the loader stops and a pull down retries.
        error.setText("No content. Please slide down to retry");
        error.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * All exit paths go through here, so this is the single place that ends the setup screen.
     */
    void closeSetUp(){
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow goes through the same completion guard as the back key.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        // getList runs before super.onResume, so the check and download start each time the screen
        // becomes visible, including the first time after onCreate.
        getList();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly only when both tables hold rows; otherwise the user must
        // confirm.
        if(allComplete()) {
            closeSetUp();
        }else{
            warn();
        }
    }


    boolean allComplete(){
        // Both counts must be above zero; a table with one or more rows counts as done.
        return ((bd.countCategories() > 0) && (bd.countDictionary() > 0));
    }



    /**
     * Posts the dialog building to the UI thread, so it can be called from any thread.
     */
    public void warn(){
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Back!");
                alertDialogBuilder
                        .setMessage("Are you sure you would like to go back before Medical Chinese is not yet fully setup?")
                        .setCancelable(true)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                closeSetUp();
                            }
                        });

                // The empty handler only lets the button's default dismiss close the dialog, so
                // the user stays on the setup screen.
                alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // Any exception from show is swallowed, so no dialog appears in that case and the
                // screen stays open.
                try{
                    alertDialog.show();
                }catch(Exception e){

                }
            }
        });

    }
}
