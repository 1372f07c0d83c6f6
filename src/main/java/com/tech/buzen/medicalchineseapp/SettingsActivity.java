/*
 * Runs the settings screen. It copies five on/off settings from static getters on MainActivity
 * into switches, and each switch writes its new state back through the matching setter. Rows open
 * a blocking dialog while categories are downloaded again on a worker thread, show join dialogs
 * for two social pages, send feedback, open the store page and share the app. For users without a
 * subscription it loads an interstitial ad in onCreate and shows it from onBackPressed once it has
 * loaded.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    final Context context = this;
    /**
     * Static and replaced with fresh instances on every onCreate.
     */
    static MedicalVariables variables;
    static MedicalFunctions functions;
    static MedicalDB database;
    LinearLayout
            refreshContent,
            feedback,
            rateUs,
            shareApp,
            facebook,
            instagram;
    Switch autoupdate, pinyin, sound, notification, dailyword;
    Dialog downloadDialog;

    /**
     * Stays null when the user has a subscription, because the ad is only created inside the
     * subscription check below.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set only by onAdLoaded; onBackPressed reads it before trying to show the ad.
     */
    boolean isAdReady = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        if (!MainActivity.getSubScriptionState()) {
            interstitialAd = new InterstitialAd(this, context.getString(R.string.fb_placement_interstitial));
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Accepts the callback only for this activity's own ad instance.
                    if (interstitialAd != null && interstitialAd == ad) {
                        isAdReady = true;
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            // Loading is asynchronous; the ad becomes ready only once onAdLoaded fires, which may
            // be never if onError is called instead.
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
        }


        downloadDialog = new Dialog(context);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user cannot close it; every path in appContentUpdate dismisses it
        // instead.
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        try {
            // Removes the window background so the layout's own drawable is what shows; any
            // exception here is ignored.
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception ex) {
        }

        database = new MedicalDB(context);

        functions = new MedicalFunctions();
        variables = new MedicalVariables();


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("SettingsActivity");


        refreshContent = (LinearLayout) findViewById(R.id.refreshContent);
        instagram = (LinearLayout) findViewById(R.id.instagram);
        facebook = (LinearLayout) findViewById(R.id.facebook);
        feedback = (LinearLayout) findViewById(R.id.feedback);
        rateUs = (LinearLayout) findViewById(R.id.rateus);
        shareApp = (LinearLayout) findViewById(R.id.shareapp);
        autoupdate = (Switch) findViewById(R.id.autoupdate);
        pinyin = (Switch) findViewById(R.id.pinyin);
        sound = (Switch) findViewById(R.id.sound);
        notification = (Switch) findViewById(R.id.notifcations);
        dailyword = (Switch) findViewById(R.id.dailyword);


        // Switch states are set before the listeners below are attached, so this initial
        // setChecked does not call the setters back.
        if (MainActivity.getAutoUpdateSetting()) {
            autoupdate.setChecked(true);
        } else {
            autoupdate.setChecked(false);
        }
        if (MainActivity.getPinyinSetting()) {
            pinyin.setChecked(true);
        } else {
            pinyin.setChecked(false);
        }
        if (MainActivity.getSoundSetting()) {
            sound.setChecked(true);
        } else {
            sound.setChecked(false);
        }
        if (MainActivity.getNotificationSetting()) {
            notification.setChecked(true);
        } else {
            notification.setChecked(false);
        }

        if (MainActivity.getDailyWordSettings()) {
            dailyword.setChecked(true);
        } else {
            dailyword.setChecked(false);
        }


        autoupdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {

                MainActivity.setAutoUpdateSetting(state);
            }
        });


        pinyin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                MainActivity.setPinyinSetting(state);
            }
        });

        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                MainActivity.setSoundSetting(state);
            }
        });

        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {

                MainActivity.setNotificationSetting(state);

            }
        });

        dailyword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {

                MainActivity.setDailyWordSettings(state);
            }
        });

        refreshContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MedicalNetwork.isNetworkAvailable(context)) {

                    // The dialog is shown on the UI thread before the worker starts, so the later
                    // dismiss always has a showing dialog to close.
                    downloadDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            appContentUpdate();
                        }
                    }).start();

                } else {
                    Toast.makeText(context, "No Internet connection", Toast.LENGTH_SHORT).show();
                }

            }


        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog fb = new Dialog(context);
                fb.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // This dialog cannot be cancelled by back or an outside tap; only the cancel and
                // join views close it.
                fb.setCancelable(false);
                fb.setContentView(R.layout.facebook_dialog);
                try {
                    fb.getWindow().setBackgroundDrawable(null);
                } catch (Exception ex) {
                }

                Button join = (Button) fb.findViewById(R.id.join);
                TextView cancel = (TextView) fb.findViewById(R.id.cancel);

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fb.dismiss();

                    }
                });


                join.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the page with an ACTION_VIEW intent, which the system hands to
                        // whatever app handles the link, then closes the dialog.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/example-app-page/")));

                        fb.dismiss();


                    }
                });

                fb.show();

            }
        });

        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same pattern as the first social dialog, with its own layout and page link.
                final Dialog ig = new Dialog(context);
                ig.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ig.setCancelable(false);
                ig.setContentView(R.layout.instagram_dialog);
                try {
                    ig.getWindow().setBackgroundDrawable(null);
                } catch (Exception ex) {
                }

                Button join = (Button) ig.findViewById(R.id.join);
                TextView cancel = (TextView) ig.findViewById(R.id.cancel);

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ig.dismiss();

                    }
                });


                join.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example_app_page")));

                        ig.dismiss();

                    }
                });

                ig.show();


            }
        });


        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                functions.feedback(SettingsActivity.this);
            }
        });

        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market scheme first; if starting it throws, for example
                // because no app handles that scheme, the catch opens the same details page over
                // HTTP instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack, while NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));

                }

            }
        });

        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the activity context with the promotional text to the shared share
                // helper.
                functions.shareText("Newest Medical Chinese App. Try this amazing app now! .\n" + "\n", SettingsActivity.this.context);
            }
        });


    }


    /**
     * Runs on the worker thread started by the refresh row. It downloads only categories and
     * records today's date as the last update, but only when the reply reports success 1. Whatever
     * the outcome, the download dialog is dismissed on the UI thread, with no error text shown to
     * the user.
     */
    void appContentUpdate() {
        try {
            String result = functions.categories("");

            try {
                JSONObject jobj = new JSONObject(result);

                int success = jobj.getInt("success");
                // Title and message are read only so that a reply missing either key raises
                // JSONException and takes the error path.
                jobj.getString("title");
                jobj.getString("message");

                if (success == 1) {
                    // The date is saved before the categories are parsed, so it is set even if
                    // every entry below fails to parse.
                    MainActivity.setLastUpdate(MedicalFunctions.today());

                    final JSONArray categoryArray = jobj.getJSONArray("categories");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Entries are added one by one; a malformed entry is logged and
                            // skipped, and the dialog closes after the loop.
                            for (int i = 0; i < categoryArray.length(); i++) {
                                try {
                                    JSONObject j = categoryArray.getJSONObject(i);

                                    String id = j.getString("id");
                                    String parent_id = j.getString("parent_id");
                                    String name = j.getString("name");
                                    String icon = j.getString("icon");
                                    String paid = j.getString("paid");
                                    String position = j.getString("position");
                                    String status = j.getString("status");
                                    database.addCategory(id, parent_id, name, position, icon, paid, status);
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            downloadDialog.dismiss();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            downloadDialog.dismiss();
                        }
                    });

                }
            } catch (JSONException e1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                    }
                });
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                    }
                });
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    downloadDialog.dismiss();
                }
            });
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow takes the same path as back, so leaving either way can trigger the ad.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the activity is already finishing when the ad is shown over it.
        super.onBackPressed();
        if (isAdReady) {
            try {
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    // An invalidated ad is not shown; leaving the screen then shows nothing.
                    if (interstitialAd.isAdInvalidated()) {
                        return;
                    }
                    interstitialAd.show();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
}
