/*
 * Shows a screen of recommended apps as cards, and opens each card's app store listing in a
 * separate task when tapped. The layout is inflated and the click listeners are attached in
 * onCreateView. On every resume, the host activity's shared search view is made visible again.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

public class Recommended extends Fragment{
    LinearLayout rl;
    CardView businessChinese;
    CardView legalChinese;
    public Recommended() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container itself.
        View v=inflater.inflate(R.layout.recommended,container,false);
        rl= v.findViewById(R.id.rl);
        businessChinese = v.findViewById(R.id.business_chinese);
        legalChinese = v.findViewById(R.id.legal_chinese);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        businessChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    String url ="http://play.google.com/store/apps/details?id=com.tech.buzen.businesschinese";
                    Uri uri = Uri.parse(url);
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    // NEW_DOCUMENT with MULTIPLE_TASK opens the listing in a new task on each tap.
                    likeIng.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    // Any exception, such as a missing context or no activity that can handle the
                    // URI, is caught, so the tap then has no visible effect.
                    getContext().startActivity(likeIng);
                }catch (Exception e)
                {}
            }
        });
        legalChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    String url = "http://play.google.com/store/apps/details?id=com.tech.buzen.legalchinese";
                    Uri uri = Uri.parse(url);
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    // These are the same flags and handling as the business card, with only the
                    // target listing changed.
                    likeIng.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    getContext().startActivity(likeIng);
                }catch (Exception e)
                {}

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // search is a static view owned by MainActivity. It is shown on each resume, and any
            // exception, such as the field still being null, is swallowed.
            MainActivity.search.setVisibility(View.VISIBLE);
        }catch (Exception e)
        {}

    }
}
