/*
 * Shows a list of lesson categories read from the local database, either the top-level list or,
 * when created with a parent id and name, that parent's children under a back bar. In top-level
 * mode a header row shows the daily word. If the local table is empty, categories are fetched on a
 * worker thread, stored on the UI thread, and the list is rebuilt. Tapping a row opens a nested
 * category list, a subscription screen for locked rows, or a dictionary screen, downloading that
 * dictionary page by page first if needed. Many widgets and helpers are static fields, so every
 * instance overwrites the ones the others see.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for both levels of the category tree; loadContent picks the mode from the pid and
 * pname arguments.
 */
public class Categories extends Fragment {

    /**
     * The static helpers bf, bd and bv are rebuilt by each instance's onCreate (bv also by
     * newInstance), so all Categories instances share whichever objects were created most
     * recently.
     */
    public static MedicalFunctions bf;
    /**
     * Replaced by every getList or getChildList call; the download handlers call
     * notifyDataSetChanged on whichever adapter is current, so row badges redraw after a
     * dictionary download.
     */
    public static CategoriesAdapter categoriesAdapter;
    /**
     * Rows backing the adapter; each load assigns the list returned by bd instead of appending to
     * it.
     */
    ArrayList<HashMap<String,Object>> hash;
    public static ListView lv;
    public static MedicalDB bd;
    public static MedicalVariables bv;
    ProgressBar loader;
    TextView error;
    Dialog setupDialog;
    RelativeLayout root;
    final String ftag = "Categories";
    private static final String ARG_PNAME = "pname";
    private static final String ARG_PID = "pid";
    /**
     * Static bar views are rebound by every onCreateView, so a nested instance takes them over
     * from its parent instance.
     */
    static LinearLayout categoryBar;
    static TextView categoryTitle;
    static RelativeLayout categoryBack;
    /**
     * Empty by default; loadContent treats an empty or null pid or pname as top-level mode.
     */
    private String pname = "";
    private String pid = "";
    static TextView audioGuide;
    static ImageView audio;
    static LinearLayout options,phrases,vocabulary;
    static TextView isDaily;
    static RelativeLayout fav,share,download;
    static ImageView favIcon;
    /**
     * Daily-word row, inflated from the dictionary row layout and added as the list header. It is
     * removed in child mode, when the daily word setting is off, or when the dictionary table is
     * empty.
     */
    static View header;
    static TextView english,chinese,pinyin,cphrase,ephrase,pphrase;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Daily word values copied from the database row in onCreateView; shared statically across
     * instances.
     */
    static String _id,_no,_english,_chinese,_pinyin,_ephrase,_cphrase,_pphrase,_type;
    JSONArray jsonArray = null;
    /**
     * Set to true only by getList once it has attached an adapter; appContentUpdate reads it to
     * decide whether to call loadContent after fetching categories. getChildList never sets it.
     */
    boolean listSet = false;
    /**
     * Holds the "no" of the last fully parsed dictionary row. It is a field because it is written
     * inside a UI-thread runnable and read when the next page's thread is started. For example, a
     * page whose last row has no "50" leads to the request downloadDictionary("50", id, cname).
     */
    String newLno = "0";
    static String currURL = "";
    static String currDictionary = "";
    /**
     * Packs the parent name and id into the argument bundle so they survive fragment re-creation.
     * It also makes the activity's search view visible, ignoring any exception such as the view
     * not existing yet.
     */
    public static Categories newInstance(String pname, String pid) {
        Categories fragment = new Categories();
        Bundle args = new Bundle();
        bv = new MedicalVariables();

        args.putString(ARG_PNAME, pname);
        args.putString(ARG_PID, pid);
        fragment.setArguments(args);
        try{
            MainActivity.search.setVisibility(View.VISIBLE);
        }catch (Exception ex){}
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh helpers are created per instance, with bd bound to this activity, before any view
        // code runs.
        bv = new MedicalVariables();
        bd = new MedicalDB(getActivity());
        bf = new MedicalFunctions();

        try{
            MainActivity.search.setVisibility(View.VISIBLE);
        }catch (Exception ex){}

        // Without arguments, pid and pname keep their empty defaults, which selects the top-level
        // list.
        if (getArguments() != null) {

            pid = getArguments().getString(ARG_PID);
            pname = getArguments().getString(ARG_PNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.categories,

                container, false);

        try{
            MainActivity.search.setVisibility(View.VISIBLE);
        }catch (Exception ex){}
        hash = new ArrayList<HashMap<String, Object>>();
        // Non-cancelable dialog shown by downloadCategories while the first category fetch runs.
        // Every appContentUpdate outcome dismisses it, as long as the fragment is still added.
        setupDialog = new Dialog(getContext());
        setupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupDialog.setCancelable(false);
        setupDialog.setContentView(R.layout.setup_dialog);
        try{
            setupDialog.getWindow().setBackgroundDrawable(null);
        }catch (Exception ex){}
        root = (RelativeLayout) rootView.findViewById(R.id.root);
        // Swallow clicks so they don't reach views underneath
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        lv = (ListView) rootView.findViewById(R.id.lv);
        loader = (ProgressBar) rootView.findViewById(R.id.loader);
        // Initial state: spinner on, error text hidden and empty. getList, getChildList or
        // downloadCategories change this state later.
        loader.setVisibility(View.VISIBLE);
        error = (TextView) rootView.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        categoryBar = (LinearLayout) rootView.findViewById(R.id.categoryBar);
        // Hidden here; only getChildList shows it.
        categoryBar.setVisibility(View.GONE);
        categoryBack = (RelativeLayout) rootView.findViewById(R.id.categoryBack);
        categoryTitle = (TextView) rootView.findViewById(R.id.categoryTitle);

        // Header setup is wrapped whole, so any exception, for example a failed database lookup,
        // silently skips the rest of it and leaves the header as far as it got.
        try{

            header = getLayoutInflater().inflate(R.layout.dictionary_row, null);
            // The header is attached before loadContent sets an adapter.
            lv.addHeaderView(header);

            audio = (ImageView)header.findViewById(R.id.audio);
            audioGuide = (TextView)header.findViewById(R.id.audioGuide);
            audioGuide.setVisibility(View.GONE);
            options = (LinearLayout)header.findViewById(R.id.options);
            options.setVisibility(View.GONE);
            isDaily = (TextView)header.findViewById(R.id.isDaily);
            isDaily.setVisibility(View.VISIBLE);

            english = (TextView)header.findViewById(R.id.english);
            chinese = (TextView)header.findViewById(R.id.chinese);
            pinyin = (TextView)header.findViewById(R.id.pinyin);
            ephrase = (TextView)header.findViewById(R.id.ephrase);
            cphrase = (TextView)header.findViewById(R.id.cphrase);
            pphrase = (TextView)header.findViewById(R.id.pphrase);
            fav = (RelativeLayout) header.findViewById(R.id.fav);
            share = (RelativeLayout) header.findViewById(R.id.share);
            download = (RelativeLayout) header.findViewById(R.id.download);
            favIcon = (ImageView)header.findViewById(R.id.favIcon);
            phrases = (LinearLayout)header.findViewById(R.id.phrases);
            vocabulary = (LinearLayout)header.findViewById(R.id.vocabulary);
            phrases.setVisibility(View.GONE);
            // Looks up the dictionary row whose id bd reports as the current daily word. Values
            // are read with the key names held in bv.
            HashMap<String,Object> results = bd.getDictionaryById(bd.getSetDailyWordId());

            _id = (String) results.get(bv.d_id);
            _no = (String) results.get(bv.d_no);
            _english = (String) results.get(bv.d_english);
            _chinese = (String) results.get(bv.d_chinese);
            _pinyin = (String) results.get(bv.d_pinyin);
            _ephrase = (String) results.get(bv.d_ephrase);
            _cphrase = (String) results.get(bv.d_cphrase);
            _pphrase = (String) results.get(bv.d_pphrase);
            _type = (String) results.get(bv.d_type);

            {

                english.setText(_english);
                chinese.setText(_chinese);
                pinyin.setText(_pinyin);

                english.setText(_english);
                chinese.setText(_chinese);
                pinyin.setText(_pinyin);
                ephrase.setText(_ephrase);
                cphrase.setText(_cphrase);
                pphrase.setText(_pphrase);
                // Chooses the layout: a type equal to bv.vocabulary shows the vocabulary block,
                // and any other type, including null, shows the phrases block.
                if(_type != null) {
                    if (_type.contentEquals(bv.vocabulary)) {
                        phrases.setVisibility(View.GONE);
                        vocabulary.setVisibility(View.VISIBLE);
                    } else {
                        vocabulary.setVisibility(View.GONE);
                        phrases.setVisibility(View.VISIBLE);
                    }
                }else{
                    vocabulary.setVisibility(View.GONE);
                    phrases.setVisibility(View.VISIBLE);
                }

                // Pinyin is hidden when the user setting is off. The same check runs again after
                // loadContent below.
                if(MainActivity.getPinyinSetting() == false){
                    pinyin.setVisibility(View.GONE);
                }
                // Audio, share, download and favourite controls are hidden, so the header is
                // display-only.
                audio.setVisibility(View.GONE);
                share.setVisibility(View.GONE);
                download.setVisibility(View.GONE);
                fav.setVisibility(View.GONE);


            }
        }catch (Exception ex){}

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

        // Pull-to-refresh re-fetches the category list. The spinner is stopped by
        // appContentUpdate, or immediately by updateAppContent when offline.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAppContent();
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The top of the first visible child is used, or 0 when no rows are laid out.
                // Refresh is enabled only when the list is scrolled fully to the top. For example,
                // with item 0 visible but its top at -30 px, refresh is disabled and a downward
                // drag scrolls the list instead.
                int topRowVerticalPosition =
                        (absListView.getChildCount() == 0) ?
                                0 : absListView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });


        // Reads the database synchronously on the UI thread and fills the list, or starts a
        // download.
        loadContent();

        try {
            if(MainActivity.getPinyinSetting() == false){
                try {
                    pinyin.setVisibility(View.GONE);
                }catch (Exception ex){}
            }
            // Removes the header when the daily word is turned off or the dictionary table has no
            // rows. In child mode getChildList has already removed it, and the call is guarded.
            if(MainActivity.getDailyWordSettings() == false || bd.countDictionary() < 1){
                try {
                    lv.removeHeaderView(header);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }catch (Exception ex){}


        return rootView;
    }

    /**
     * setDuration(700) replaces the LENGTH_LONG duration, so the snackbar stays about 700 ms.
     */
    void showSnack(String msg){
        Snackbar.make(root, msg, Snackbar.LENGTH_LONG)
                .setDuration(700).show();
    }

    /**
     * Top-level load. When the categories table has rows and the parent "0" query returns any, it
     * builds the adapter, sizes it by screen class, and hides the spinner. Otherwise
     * downloadCategories shows the empty state and starts a fetch.
     */
    void getList()
    {

        if(bd.countCategories() > 0){
            hash.clear();
            hash = bd.getCategories("0");
            if(hash != null && hash.size() > 0){
                categoriesAdapter = new CategoriesAdapter(getActivity(), hash);
                Configuration config = getResources().getConfiguration();
                // Example: screenLayout 0x12 masked with SCREENLAYOUT_SIZE_MASK (0x0F) gives 2,
                // the normal size, so enableAutoMeasure(100) is called. An undefined size of 0
                // reaches the default branch and no value is set.
                int screenLayout = 0;
                try {
                    // The field is read by reflection. If that fails, the value 1 is used, which
                    // falls into the small-screen case.
                    Field f = config.getClass().getDeclaredField("screenLayout");
                    screenLayout = f.getInt(config);
                } catch (Exception e) {
                    screenLayout = 1;
                }

                //  screenLayout size values
                //	4 = SCREENLAYOUT_SIZE_XLARGE
                //	3 = SCREENLAYOUT_SIZE_LARGE
                //	2 = SCREENLAYOUT_SIZE_NORMAL
                //	1 = SCREENLAYOUT_SIZE_SMALL
                //	0 = SCREENLAYOUT_SIZE_UNDEFINED

                switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        categoriesAdapter.enableAutoMeasure(80);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        categoriesAdapter.enableAutoMeasure(100);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        categoriesAdapter.enableAutoMeasure(120);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        categoriesAdapter.enableAutoMeasure(150);
                        break;
                    default:
                        break;
                }
                lv.setAdapter(categoriesAdapter);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                listSet = true;
                // At most one automatic refresh per day: it runs when auto-update is on and the
                // stored last-update string differs from today's. appContentUpdate stores today's
                // value only on a successful fetch.
                if (MainActivity.getAutoUpdateSetting() && MainActivity.getLastUpdate().contentEquals(MedicalFunctions.today()) == false) {
                    updateAppContent();
                }
            }else{
                downloadCategories();
            }
        }else{
            downloadCategories();
        }
    }

    /**
     * Shows "No Categories". When online, it also opens the setup dialog and starts
     * updateAppContent, whose success path calls loadContent again because listSet is still false.
     * When offline, the message becomes "No internet connection" and nothing else happens.
     */
    void downloadCategories(){
        // runOnUiThread runs the block immediately when the caller is already on the UI thread, as
        // getList is.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                error.setText("No Categories");
                if (MedicalNetwork.isNetworkAvailable(getContext())) {
                    setupDialog.show();
                    updateAppContent();
                } else {
                    error.setText("No internet connection");
                }
            }
        });
    }

    /**
     * Child mode needs both pid and pname non-null and non-empty. If either is missing, the
     * top-level list is shown.
     */
    void loadContent(){
        if(pid != null && pname != null && pid.length() > 0 && pname.length() > 0){
            getChildList(pid,pname);
        }else {
            getList();
        }
    }

    /**
     * Child-level load. It shows the bar titled with the parent name, removes the daily-word
     * header, and makes a bar tap pop the back stack. If the categories table is empty, or the
     * parent has no children, the spinner and list are left as they are; a toast is shown only for
     * the second case.
     */
    void getChildList(final String pcode,final String pname)
    {
        categoryTitle.setText(pname);
        categoryBar.setVisibility(View.VISIBLE);
        lv.removeHeaderView(header);

        categoryBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });



        if(bd.countCategories() > 0){
            // Uses the parent's id as pcode, with the same second argument "0" that getList
            // passes.
            hash = bd.getChildCategories(pcode,"0");
            if(hash != null && hash.size() > 0){
                categoriesAdapter = new CategoriesAdapter(getActivity(), hash);
                Configuration config = getResources().getConfiguration();
                int screenLayout = 0;
                try {
                    Field f = config.getClass().getDeclaredField("screenLayout");
                    screenLayout = f.getInt(config);
                } catch (Exception e) {
                    screenLayout = 1;
                }

                //  screenLayout size values
                //	4 = SCREENLAYOUT_SIZE_XLARGE
                //	3 = SCREENLAYOUT_SIZE_LARGE
                //	2 = SCREENLAYOUT_SIZE_NORMAL
                //	1 = SCREENLAYOUT_SIZE_SMALL
                //	0 = SCREENLAYOUT_SIZE_UNDEFINED

                switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                    // Child lists pass larger values than the top-level list for the same screen
                    // class, for example 120 instead of 100 on a normal screen.
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        categoriesAdapter.enableAutoMeasure(90);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        categoriesAdapter.enableAutoMeasure(120);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        categoriesAdapter.enableAutoMeasure(160);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        categoriesAdapter.enableAutoMeasure(180);
                        break;
                    default:
                        break;
                }
                lv.setAdapter(categoriesAdapter);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
            }else{
                Toast.makeText(getContext(), "No content", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inner class, so each row can reach the fragment's bd, bf, getActivity and download methods.
     * One row view is built per getBucketElement call.
     */
    public class CategoriesAdapter extends BucketListAdapter<String> {
        private Activity mActivity;
        ArrayList<HashMap<String,Object>> data;
        /**
         * resultp and the view fields are overwritten on every getBucketElement call. Click
         * listeners capture the final locals _name and _id, so each row keeps its own values.
         */
        HashMap<String,Object> resultp = new HashMap<String, Object>();
        TextView catTitle;
        ImageView catIcon,paid;
        CardView catCard;
        public CategoriesAdapter(Activity a, ArrayList<HashMap<String,Object>> d) {
            super(a, d);
            mActivity = a;
            data = d;
        }

        @Override
        protected View getBucketElement(final int position, HashMap<String,Object> value) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            // Reads the row from the adapter's own list by position; the value parameter is not
            // used.
            resultp = data.get(position);
            // A new row view is inflated on every call; no view is reused.
            View rowView = inflater.inflate(R.layout.category_row, null);
            catIcon = (ImageView) rowView.findViewById(R.id.categoryIcon);
            catTitle = (TextView) rowView.findViewById(R.id.categoryTitle);
            paid = (ImageView) rowView.findViewById(R.id.paid);
            catCard = (CardView) rowView.findViewById(R.id.catCard);
            String _pk = (String) resultp.get(bv.c_pk);
            final String _name = (String) resultp.get(bv.c_name);
            final String _id = (String) resultp.get(bv.c_id);
            String _icon = (String) resultp.get(bv.c_icon);
            String _paid = (String) resultp.get(bv.c_paid);
            String _status = (String) resultp.get(bv.c_status);
            String _position = (String) resultp.get(bv.c_position);
            catTitle.setText(_name);
            // Picasso loads the icon URL into the row, showing the app icon while loading and on
            // failure. The callback does nothing, and any exception thrown while starting the load
            // is ignored.
            try {
                Picasso.with(getActivity())
                        .load(_icon)
                        .placeholder(R.drawable.icon) //placeholder imageView
                        .error(R.drawable.icon) //error imageview
                        .into(catIcon, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {


                            }
                        });
            }catch (Exception ex){}

            // Three-way choice: a category with children opens a nested list. A category is locked
            // when there is no subscription and its paid value is anything but "false" in any
            // case, so null counts as paid. Every other category gets a progress badge. For
            // example, "FALSE" lowercases to "false" and is free.
            if(bd.hasChildren(_id)){
                paid.setVisibility(View.GONE);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Categories fragment;
                        final String ftag = "Categories";
                        fragment = new Categories();
                        // The child list is added on top of this one and recorded under the tag
                        // "Categories", so the back bar or back key returns here.
                        fragment = Categories.newInstance(_name,_id);
                        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
                        MainActivity.ft.add(R.id.content, fragment);
                        MainActivity.ft.addToBackStack(ftag);
                        MainActivity.ft.commit();
                    }
                });
            }else if(MainActivity.getSubScriptionState() == false && (_paid == null || _paid.toLowerCase().contentEquals("false") == false) ){
                paid.setVisibility(View.VISIBLE);
                paid.setImageResource(R.drawable.ic_is_paid);
                try {
                    // setImageAlpha takes 0 to 255, so 50 is about 20 percent opacity and 75 about
                    // 29 percent. The view alpha values are fractions from 0 to 1.
                    paid.setImageAlpha(50);
                    catTitle.setAlpha(0.85f);
                    catIcon.setImageAlpha(75);
                    catCard.setAlpha(0.7f);
                }catch (Exception ex){}
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),Subscriptions.class);
                        startActivity(intent);
                    }
                });

            }else {
                // Badge order: no dictionary rows gives the download icon; rows but no attempt
                // gives the new icon; attempted at 100 percent gives the complete icon; any other
                // attempted percentage gives the in-process icon. The children check inside
                // isCategoryDownloaded is always false here because the first branch caught those
                // rows.
                if(isCategoryDownloaded(_id) == true){
                    if(bd.isCategoryAttempted(_id) == true){
                        if(bf.categoryQuizPercent(_id,bd) == 100){
                            paid.setVisibility(View.VISIBLE);
                            paid.setImageResource(R.drawable.ic_category_complete);
                        }else{
                            paid.setVisibility(View.VISIBLE);
                            paid.setImageResource(R.drawable.in_process);
                        }

                    }else {
                        paid.setVisibility(View.VISIBLE);
                        paid.setImageResource(R.drawable.ic_new_gray);
                    }
                }else{
                    paid.setVisibility(View.VISIBLE);
                    paid.setImageResource(R.drawable.ic_category_download);
                }
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Without stored dictionary rows, the tap starts the paged download,
                            // which opens the tabs when it ends if rows were stored. Otherwise the
                            // tabs open directly.
                            if(bd.categoryHasDictionary(_id) == false){
                                downloadCategoryDictionary(_name,_id);
                            }else{
                                openCategoryTabs(_name,_id);
                            }
                        }catch (Exception ex){}

                    }
                });
            }
            return rowView;
        }
    }

    /**
     * Adds the dictionary tabs fragment above this list under the tag bv.category_tabs. Any
     * exception, such as the fragment no longer having an activity, is ignored.
     */
    void openCategoryTabs(String categoryName ,String categoryId){
        try {
            CategoryDictionaryTabs fragment = new CategoryDictionaryTabs();
            final String ftag = bv.category_tabs;
            fragment = CategoryDictionaryTabs.newInstance(categoryName, categoryId);
            MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
            MainActivity.ft.add(R.id.content, fragment);
            MainActivity.ft.addToBackStack(ftag);
            MainActivity.ft.commit();
        }catch (Exception ex){}
    }

    /**
     * True when the category has child categories or stored dictionary rows; false only when
     * neither holds.
     */
    boolean isCategoryDownloaded(String categoryId){
        if(bd.hasChildren(categoryId)) {
            return true;
        }else if(bd.categoryHasDictionary(categoryId)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Pops the top back-stack entry. With an empty stack it does nothing.
     */
    void back(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MainActivity.search.setVisibility(View.VISIBLE);
        }catch (Exception ex){}
    }


    /**
     * Builds a non-cancelable dialog on the UI thread, so the user must choose a button. "Setup
     * Now" starts SetUp with the extra key bv.setup set to bv.categories, and "Cancel" finishes
     * the hosting activity.
     */
    public void setup()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Set Up!");
                builder.setMessage("Medical Chinese is missing some resources and would like to download them from online.")
                        .setCancelable(false)
                        .setPositiveButton("Setup Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(),SetUp.class);
                                intent.putExtra(bv.setup,bv.categories);
                                getContext().startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                }catch(Exception ex){}
            }
        });
    }

    /*downloading*/

    public void downloadCategoryDictionary(final String cname,final String cid){
        // When online, shows the shared download dialog and starts paging from "0" on a new
        // thread. When offline, only a toast is shown and the dialog never opens.
        if(MedicalNetwork.isNetworkAvailable(getContext())){
            MainActivity.downloadDialog.show();
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadDictionary("0",cid,cname);
                }
            });
            thread.start();
        }else{
            Toast.makeText(getContext(), "Please turn on your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads one category's dictionary in pages and runs on a worker thread. Each successful
     * page is stored on the UI thread, and then the next page is requested starting from the "no"
     * of the last row received. The chain ends only when the server answers with success other
     * than 1, the network is gone, or an exception occurs. Each of those paths dismisses
     * MainActivity.downloadDialog. Once the fragment has left its activity, no UI step runs and the
     * chain ends.
     */
    void downloadDictionary(String lastNo,final String id,final String cname) {
        String dResult = "";
        try {
            // Network call on the worker thread. Its text result is parsed below.
            dResult = bf.dictionary(lastNo,id);
            try {
                JSONObject json = new JSONObject(dResult);
                final int success = json.getInt("success");
                // The title value is discarded, but getString throws JSONException when the key is
                // absent, so a response without "title" or "message" is treated as a result error.
                json.getString("title");
                final String smessage = json.getString("message");
                if (success == 1) {
                    final JSONArray jsonArray = json.getJSONArray("dictionary");
                    if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each row is stored through bd.addDictionary. A row missing any key
                            // throws inside its own try, is logged, and is skipped, while the loop
                            // continues with the next row.
                            for (int jai = 0; jai < jsonArray.length(); jai++) {
                                try {
                                    JSONObject c = jsonArray.getJSONObject(jai);
                                    String uno = c.getString("no");
                                    String uid = c.getString("id");
                                    String utype = c.getString("d_type");
                                    String ucategory = c.getString("category");
                                    String uenglish = c.getString("english");
                                    String uchinese = c.getString("chinese");
                                    String upinyin = c.getString("pinyin");
                                    String uephrase = c.getString("ephrase");
                                    String ucphrase = c.getString("cphrase");
                                    String upphrase = c.getString("pphrase");
                                    String uAudio = c.getString("audio");
                                    String ustatus = c.getString("status");
                                    String uposition = c.getString("position");
                                    newLno = c.getString("no");
                                    bd.addDictionary(uid,uno,utype,ucategory,uenglish,uchinese,upinyin,uephrase,ucphrase,upphrase,uAudio,ustatus,uposition);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The network is checked again before the next page is requested. If
                            // it is gone, the chain ends here: the dialog is closed, badges are
                            // redrawn, and the tabs open if any rows were stored.
                            if (MedicalNetwork.isNetworkAvailable(getContext())) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDictionary(newLno,id,cname);
                                    }
                                });
                                thread.start();

                            }else{
                                Toast.makeText(getContext(), "No Internet connection", Toast.LENGTH_SHORT).show();
                                MainActivity.downloadDialog.dismiss();
                                try{
                                    categoriesAdapter.notifyDataSetChanged();
                                }catch (Exception ex){}
                                if(bd.categoryHasDictionary(id) == true){
                                    openCategoryTabs(cname,id);
                                }
                            }
                        }
                    });
                }else{
                    // A success value other than 1 is how the paging stops. The server's message
                    // is toasted, the dialog is dismissed, badges redraw, and the tabs open when
                    // at least one dictionary row exists for this category.
                    if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), ""+smessage, Toast.LENGTH_SHORT).show();
                            MainActivity.downloadDialog.dismiss();
                            try{
                                categoriesAdapter.notifyDataSetChanged();
                            }catch (Exception ex){}
                            if(bd.categoryHasDictionary(id) == true){
                                openCategoryTabs(cname,id);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Dictionary Result Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                        MainActivity.downloadDialog.dismiss();
                    }
                });
                e.printStackTrace();
            }catch (NullPointerException ex){
                if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Network Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                        MainActivity.downloadDialog.dismiss();
                    }
                });
            }
        }catch (Exception ex){
            if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "Unknown Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                    MainActivity.downloadDialog.dismiss();
                }
            });
            ex.printStackTrace();
        }
    }


    /**
     * When no network is available, only the refresh spinner is stopped.
     */
    public void updateAppContent()
    {
        if (MedicalNetwork.isNetworkAvailable(getContext())) {
            // The fetch runs on a new thread because appContentUpdate performs network I/O and
            // then posts its results back to the UI thread.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    appContentUpdate();
                }
            });
            thread.start();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches the full category list with "0". Success stores every row, closes the setup dialog,
     * and stops the refresh spinner. Any failure only closes the dialog and stops the spinner. All
     * UI work is skipped once the fragment is no longer added.
     */
    void appContentUpdate() {
        String cResult = "";
        try {
            cResult = bf.categories("0");
            try {
                JSONObject json = new JSONObject(cResult);
                final int success = json.getInt("success");
                json.getString("title");
                json.getString("message");
                if (success == 1) {
                    // The date is saved before the isAdded check, so a successful fetch counts as
                    // today's update even if the rows are never stored because the fragment left.
                    MainActivity.setLastUpdate(MedicalFunctions.today());
                    final JSONArray jsonArray = json.getJSONArray("categories");
                    if(isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int jai = 0; jai < jsonArray.length(); jai++) {
                                    try {
                                        JSONObject c = jsonArray.getJSONObject(jai);
                                        String uid = c.getString("id");
                                        String uparentId = c.getString("parent_id");
                                        String uname = c.getString("name");
                                        String uicon = c.getString("icon");
                                        String upaid = c.getString("paid");
                                        String uposition = c.getString("position");
                                        String ustatus = c.getString("status");
                                        // addCategory receives position before icon, an order that
                                        // differs from the order the keys are read.
                                        bd.addCategory(uid, uparentId, uname, uposition, uicon, upaid, ustatus);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // This already runs on the UI thread, so runOnUiThread executes
                                // the block at once rather than posting it.
                                if(isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupDialog.dismiss();
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                }
                                // Only a list that getList has not yet filled, such as after an
                                // empty first launch or in child mode, is reloaded here. An
                                // already attached adapter is not rebuilt.
                                if(listSet == false && isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            loadContent();
                                        }
                                    });
                                }
                            }
                        });
                    }

                }else{
                    // A success value other than 1 leaves the stored categories and the
                    // last-update date untouched.
                    if(isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupDialog.dismiss();
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                if(isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupDialog.dismiss();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
                e.printStackTrace();
            }catch (NullPointerException ex){
                if(isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupDialog.dismiss();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }catch (Exception ex){
            // Exceptions from the network call land here. The dialog and spinner are cleared only
            // while the fragment is still added.
            if(isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
            ex.printStackTrace();
        }
    }


}
