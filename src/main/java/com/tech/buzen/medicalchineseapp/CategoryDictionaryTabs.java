/*
 * Shows a category screen with a title bar, a back button and two tabs, Vocabulary and Phrases,
 * each a child fragment given the category name, id and a dictionary type. newInstance packs the
 * name and id into the arguments, onCreate reads them back, and onCreateView builds the tabs from
 * them. Going back may show MainActivity's interstitial ad, sends a stop broadcast, pops the back
 * stack and makes MainActivity's search view visible again, which onResume hides.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class CategoryDictionaryTabs extends Fragment
{
    private String cname="", cid="";
    /**
     * Static, so all instances share these helpers and each onCreate replaces them with new
     * objects.
     */
    public static MedicalVariables bv;
    public static MedicalDB bd;
    public static MedicalFunctions bf;

    MedicalTabAdapter generalTabAdapter;
    ViewPager pager;
    private TabLayout tabLayout;
    static RelativeLayout categoryBack;
    static TextView categoryTitle;
    static LinearLayout categoryBar;

    public static CategoryDictionaryTabs newInstance(String cname, String cid)
    {
        CategoryDictionaryTabs categoryDictionaryTabs=new CategoryDictionaryTabs();
        Bundle args=new Bundle();

        // Created here because newInstance runs before any onCreate and needs the argument key
        // names.
        bv=new MedicalVariables();
        args.putString(bv.ARG_CNAME, cname);
        args.putString(bv.ARG_CID, cid);
        categoryDictionaryTabs.setArguments(args);

        return categoryDictionaryTabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bv=new MedicalVariables();
        bd=new MedicalDB(getActivity());
        bf=new MedicalFunctions();

        // Without arguments cname and cid stay empty; if a key is missing getString returns null
        // and the title below reads "null" after concatenation.
        if (getArguments() != null)
        {
            cid=getArguments().getString(bv.ARG_CID);
            cname=getArguments().getString(bv.ARG_CNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView=inflater.inflate(R.layout.category_dictionary_tabs, container, false);

        categoryBar=(LinearLayout)rootView.findViewById(R.id.categoryBar);
        categoryBack=(RelativeLayout)rootView.findViewById(R.id.categoryBack);
        categoryTitle=(TextView)rootView.findViewById(R.id.categoryTitle);
        categoryTitle.setText(cname+"");

        categoryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        pager=(ViewPager)rootView.findViewById(R.id.pager);
        tabLayout=(TabLayout) rootView.findViewById(R.id.tabLayout);
        generalTabAdapter=new MedicalTabAdapter(getChildFragmentManager());

        CategoryDictionaryVocabulary categoryDictionaryVocabulary=new CategoryDictionaryVocabulary();
        Bundle argsv=new Bundle();
        argsv.putString(bv.ARG_CNAME, cname);
        argsv.putString(bv.ARG_CID, cid);
        // Both tabs get the same name and id; only the dictionary type tells vocabulary from
        // phrases.
        argsv.putString(bv.ARG_DCTYPE, bv.vocabulary);
        generalTabAdapter.addFragment(categoryDictionaryVocabulary,"Vocabulary",argsv);

        CategoryDictionaryPhrases categoryDictionaryPhrases=new CategoryDictionaryPhrases();
        Bundle argsp=new Bundle();
        argsp.putString(bv.ARG_CNAME, cname);
        argsp.putString(bv.ARG_CID, cid);
        argsp.putString(bv.ARG_DCTYPE, bv.phrase);
        generalTabAdapter.addFragment(categoryDictionaryPhrases,"Phrases",argsp);

        pager.setAdapter(generalTabAdapter);
        tabLayout.setupWithViewPager(pager);

        return rootView;
    }

    void back()
    {
        // The ad is shown before the pop; an exception from showing it is logged and navigation
        // carries on.
        if(MainActivity.isAdReady)
        {
            try
            {
                MainActivity.interstitialAd.show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // A local broadcast with the stopPlayers action reaches only receivers registered within
        // this app.
        stopPlayerBroadcast();
        FragmentManager fm=getActivity().getSupportFragmentManager();

        // Popping happens only when the back stack holds an entry; otherwise this screen stays.
        if(fm.getBackStackEntryCount()>0)
        {
            fm.popBackStack();
        }

        try
        {
            // Undoes the hiding done in onResume; any failure, such as search still being null, is
            // ignored.
            MainActivity.search.setVisibility(View.VISIBLE);
        }
        catch(Exception e){}
    }

    private void stopPlayerBroadcast()
    {
        Intent intent=new Intent(bv.stopPlayers);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // The search view stays hidden while this screen is shown and back() restores it.
            MainActivity.search.setVisibility(View.GONE);
        }
        catch(Exception e){}
    }
}
