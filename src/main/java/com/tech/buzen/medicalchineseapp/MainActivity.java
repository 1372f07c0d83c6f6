/*
 * Hosts the app's main screen: a drawer-driven fragment container, a Play Billing client whose
 * results set a stored subscription flag, and an interstitial ad that only non-subscribers get.
 * Most shared state lives in static fields that onCreate fills in: preferences, editor, media
 * player, dialogs and queues. The static helpers and settings accessors therefore only work once
 * onCreate has run. Audio plays through one shared MediaPlayer, either as a single prepared source
 * or as a URL queue played item by item. Bulk audio downloads run as a chain: downloadAudios
 * updates a progress dialog, downloadQueuedAudios passes the head of the queue to the system
 * DownloadManager, and its completion receiver drops that entry and calls downloadAudios again
 * until the queue is empty.
 */
package com.tech.buzen.medicalchineseapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also serves as the drawer's item listener, and it handles back navigation, the options menu and
 * storage permission results.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    //Billing
    public static BillingClient billingClient;
    /**
     * Receives the results of purchase flows started on billingClient. A purchase counts only when
     * it is in PURCHASED state and its first SKU equals one of the four license constants; any
     * later SKUs in the list are not looked at. On a match the flag is stored and the task is
     * restarted, so the new MainActivity reads subscribed as true in onCreate and skips the
     * interstitial setup.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                            (purchase.getSkus().get(0).contentEquals(bv.monthLicense) ||
                            purchase.getSkus().get(0).contentEquals(bv.sixmonthsLicense) ||
                            purchase.getSkus().get(0).contentEquals(bv.yearLicense) ||
                            purchase.getSkus().get(0).contentEquals(bv.lifetimeLicense))) {
                        // subscribed() stores the flag and finishes this instance before the
                        // restart intent is built below.
                        subscribed();
                        //go back to main so premium is active
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so
                        // no screen built under the old free state stays on the stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        MainActivity.this.finish();
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A user cancel and any other non-OK code both get a dialog plus a toast, only
                // with different dialog text; neither path changes the stored flag.
                complain("Error purchasing!. You have cancelled the purchase process.");
                setWaitScreen("Purchase Error!");
            } else {
                // Handle any other error messages
                complain("Error purchasing!. Unable to complete purchase.");
                setWaitScreen("Purchase Error!");
            }
        }
    };
    //static
    public static SharedPreferences pref;
    /**
     * One editor shared by every setter. Each setter puts its value and calls apply, which updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public static SharedPreferences.Editor editor;
    /**
     * Shared by every navigation method. Each one begins a fresh transaction into it before adding
     * a fragment, so it only ever holds the most recent transaction.
     */
    public static FragmentTransaction ft;
    public static Fragment currentFragment;
    public static Dialog downloadDialog, downloadMultipleAudios;
    /**
     * Drives the progress updates in play. That method's completion handler clears every pending
     * task on this handler, not only the progress runnable.
     */
    public static Handler hdlr = new Handler();
    public static CardView search;
    public static MediaPlayer mPlayer;
    /**
     * Queue of audio sources that prePareQueue plays in order. Index 0 is the item being played,
     * and it is removed when that item completes.
     */
    public static ArrayList<String> url;
    @SuppressLint("StaticFieldLeak")
    public static Toolbar toolbar;
    /**
     * downloadURL is the bulk download queue: each map is read for its d_audio URL and its d_id
     * key, and index 0 is the entry currently being downloaded.
     */
    public static ArrayList<HashMap<String, String>> downloadURL, currentQuizArray;
    /**
     * Denominator of the percentage shown by downloadAudios. The finished count is this value
     * minus the remaining queue size, so it has to hold the queue length from the start of the
     * batch.
     */
    public static int totalDownload = 0;
    public static InterstitialAd interstitialAd;
    /**
     * Set to true only in onAdLoaded for the current interstitial; onBackPressed checks it before
     * trying to show the ad.
     */
    public static boolean isAdReady = false;
    //Variables and Objects
    static MedicalFunctions bf;
    static MedicalDB bd;
    static MedicalVariables bv;
    /**
     * This activity, kept so that the static download code can reach system services, register
     * receivers and show toasts.
     */
    static Context staticContext;
    /**
     * Bound to the main looper, so runOnUI can be called from the download receiver or any other
     * thread and its runnable still runs on the UI thread.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    @SuppressLint("StaticFieldLeak")
    public static TextView dmaTitle, dmaDescription;
    DrawerLayout drawer;
    final Context context = this;

    /**
     * The billing client starts first. Then pref, editor and the three helpers are assigned,
     * before resetAdUnlocks, the session counter and the subscription check read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The billing library requires enablePendingPurchases before build; the listener passed
        // here receives all later purchase results.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        final MainActivity self = this;
        // The connection is asynchronous. On success, in-app purchases and subscriptions are each
        // queried, and each query writes the stored flag on its own.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    self.queryInventories(BillingClient.SkuType.INAPP);
                    self.queryInventories(BillingClient.SkuType.SUBS);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only reported to the user with a dialog.
                complain("Google play purchases connection failed!");
            }
        });

        staticContext = this;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
        bd = new MedicalDB(context);
        bf = new MedicalFunctions();
        bv = new MedicalVariables();
        //---------
        //Unlock Ads
        resetAdUnlocks();
        //---------
        //Update app session
        int appSession = getAppSession();
        // getAppSession defaults to 1, so the first launch stores 2 and the second stores 3. The
        // survey and the rating prompt on exit only fire when this stored value is odd.
        setAppSession(appSession + 1);
        //------
        //Permission
        if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.e("Permission","Has Permission");
        } else {
            Log.e("Permission","No Permission");
            // Write permission is requested at startup. The answer arrives in
            // onRequestPermissionsResult under the same request code that the download chain uses.
            EasyPermissions.requestPermissions(
                    this,
                    context.getString(R.string.write_file),
                    bv.WRITE_REQUEST_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        //Interstitial
        boolean subState = getSubScriptionState();
        // Only users whose stored flag reads false get an interstitial created and loaded.
        if(!subState) {
            interstitialAd = new InterstitialAd(this, context.getString(R.string.fb_placement_interstitial));
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                }

                // The identity check ignores a callback for any ad object other than the one now
                // held in the static field, such as one built by an earlier instance of this
                // activity.
                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    if (interstitialAd != null) {
                        if (interstitialAd == ad) {
                            isAdReady = true;
                        }
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            };

            // Loading is asynchronous, so isAdReady turns true only once onAdLoaded fires for this
            // ad.
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
        }
        // Each creation starts with fresh empty lists, so audio or downloads queued by a previous
        // instance are dropped.
        url = new ArrayList<>();
        downloadURL = new ArrayList<>();
        currentQuizArray = new ArrayList<>();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.app_name);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Tapping the drawer header only closes the drawer.
        View view = navigationView.getHeaderView(0);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDrawer();
                    }
                }
        );

        search = findViewById(R.id.search);
        search.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The search card opens Search without the subscription check that the
                        // drawer's dictionary item applies.
                        Intent intent = new Intent(MainActivity.this, Search.class);
                        startActivity(intent);
                    }
                }
        );

        //----
        //MediaPlayer
        mPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            );
        } else {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mPlayer.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener after a failure.
                    return true;
                    }
                }
        );
        //Download Dialog
        downloadDialog = new Dialog(context);
        // No title and not cancelable, so the dialog stays up until code dismisses it.
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        try {
            // Removing the window background leaves only the layout's own drawing. The catch
            // covers a dialog whose window is null.
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
            // ignored
        }


        //First Load
        clearTransactions();
        // The first screen replaces the container without a back stack entry. It therefore stays
        // as the base under the fragments the drawer adds later, and it is what remains after
        // clearTransactions.
        ft = getSupportFragmentManager().beginTransaction();
        currentFragment = new Categories();
        Bundle bundle = new Bundle();
        currentFragment.setArguments(bundle);
        ft.replace(R.id.content, currentFragment);
        ft.commit();

        // A second dialog with the same layout, used only for bulk download progress through
        // dmaTitle and dmaDescription.
        downloadMultipleAudios = new Dialog(context);
        downloadMultipleAudios.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadMultipleAudios.setCancelable(false);
        downloadMultipleAudios.setContentView(R.layout.download_dialog);
        try {
            downloadMultipleAudios.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
            // ignored
        }
        dmaTitle = downloadMultipleAudios.findViewById(R.id.action);
        dmaDescription = downloadMultipleAudios.findViewById(R.id.description);

        //---------------
        //In-app survey after a short delay
        final MainActivity mAct = this;
        // Waits about one second in ten 100 ms sleeps, off the UI thread, then checks three stored
        // values before calling inAppSurvey. An interrupt skips the survey entirely.
        new Thread() {
            public void run() {
                try {
                    int i = 0;
                    while (i < 1000) {
                        sleep(100);
                        i += 100;
                    }
                    //Prompt the survey on odd sessions while rating reminders are on
                    if (getAppSession() % 2 == 1) {
                            if (getRatingState()) {
                                if (getSurvey()) {
                                    bf.inAppSurvey(context, mAct);
                                }
                            }
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Saves the flag, then finishes. The purchase listener starts the replacement activity after
     * this returns.
     */
    private void subscribed() {
        //set it true
        setSubScription(true);
        finish();
    }

    /**
     * setWaitScreen
     *
     * @param set_visible
     */
    public void setWaitScreen(String set_visible) {

        // The argument is only shown as a short toast; no screen state changes.
        Toast.makeText(this, set_visible, Toast.LENGTH_SHORT).show();

    }

    /**
     * Restores the subscription state from existing purchases of the given type.
     */
    private void queryInventories(@BillingClient.SkuType String skuType) {
        // The result arrives on a callback, and the flag is written only when the response code is
        // OK. Any purchase in PURCHASED state whose first SKU matches one of the four licenses
        // writes true. An OK result without such a purchase, including an empty list, writes
        // false. Because onCreate runs this for both INAPP and SUBS, whichever callback finishes
        // last decides the stored value.
        billingClient.queryPurchasesAsync(
                skuType,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        // purchases returned
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            boolean hasSub = false;
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                        (purchase.getSkus().get(0).contentEquals(bv.monthLicense) ||
                                        purchase.getSkus().get(0).contentEquals(bv.sixmonthsLicense) ||
                                        purchase.getSkus().get(0).contentEquals(bv.yearLicense) ||
                                        purchase.getSkus().get(0).contentEquals(bv.lifetimeLicense))) {
                                    hasSub = true;
                                }
                            }
                            if (hasSub) {
                                setSubScription(true);
                            } else {
                                setSubScription(false);
                            }
                        }
                    }
                });
    }

    /**
     * Deletes category unlocks older than 30 days. The stored timestamp of each entry and the
     * current time are parsed with the same format, and the elapsed milliseconds are cut down to
     * whole days by integer division.
     */
    void resetAdUnlocks() {
        AdDB adDB = new AdDB(context);
        ArrayList<HashMap<String, Object>> adUnlocks = adDB.getAdUnlockedCategories();
        if (adUnlocks != null) {
            if (adUnlocks.size() > 0) {
                for (int i = 0; i < adUnlocks.size(); i++) {
                    HashMap<String, Object> map = adUnlocks.get(i);
                    String category_id = (String) map.get(bv.cau_id);
                    String category_date = (String) map.get(bv.cau_date);
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bv.dateTimeFormat);
                    Date date_now, date_saved;
                    // A null or unparsable timestamp only skips that entry; the loop goes on with
                    // the next one.
                    try {
                        date_saved = dateFormat.parse(category_date);
                        date_now = dateFormat.parse(bf.Now());
                        long diff = date_now.getTime() - date_saved.getTime();
                        long seconds = diff / 1000;
                        long minutes = seconds / 60;
                        long hours = minutes / 60;
                        long days = hours / 24;
                        // Example: 719 hours elapsed gives 29 days and the unlock stays; 720 hours
                        // gives 30 and it is deleted. Any partial day is dropped before the
                        // comparison.
                        if (days > 29) {
                            //30 days passed
                            adDB.deleteCategoryFromAdUnlock(category_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /**
     * Every pause broadcasts the stop action, so any receiver of that action is notified each time
     * this activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        stopPlayerBroadcast();
        super.onPause();
    }


    /**
     * Returns 0 both when nothing is stored and when the read throws, for example while pref is
     * still null because onCreate has not run.
     */
    public static int getTurboSpeed() {
        int speed = 0;
        try {
            speed = pref.getInt(bv.setting_speed, 0);
        } catch (Exception e) {
            // ignored
        }
        return speed;
    }

    /**
     * Unlike the getter, this has no guard, so editor must already have been set by onCreate.
     */
    public static void setTurboSpeed(int value) {
        editor.putInt(bv.setting_speed, value);
        editor.apply();
    }

    /**
     * Shows the message in a modal alert titled with the app name; the OK button only dismisses
     * it.
     */
    private void complain(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Medical Chinese");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /***
     * getToolTipContent
     *
     * @return boolean
     */
    public static boolean getToolTipContent() {
        // Reads true until something stores false; the quiz tooltip getter below follows the same
        // rule.
        return pref.getBoolean(bv.toolTipCategoryContent, true);
    }

    /***
     * setToolTipContent
     *
     * @param value
     */
    public static void setToolTipContent(boolean value) {
        editor.putBoolean(bv.toolTipCategoryContent, value);
        editor.apply();
    }

    /***
     * getToolTipQuiz
     *
     * @return boolean
     */
    public static boolean getToolTipQuiz() {
        return pref.getBoolean(bv.toolTipCategoryQuiz, true);
    }

    /***
     * setToolTipQuiz
     *
     * @param value
     */
    public static void setToolTipQuiz(boolean value) {
        editor.putBoolean(bv.toolTipCategoryQuiz, value);
        editor.apply();
    }

    /***
     * getAdCoins
     *
     * @return int
     */
    public static int getAdCoins() {
        // Reads 0 when nothing has been stored.
        return pref.getInt(bv.ad_coins, 0);
    }

    /***
     * setAdCoins
     *
     * @param value
     */
    public static void setAdCoins(int value, boolean add) {
        // Reads the stored count, changes it and writes it back: add as true adds the value, false
        // subtracts it. Example: with 5 stored, setAdCoins(3, false) stores 2. Nothing clamps the
        // result, so setAdCoins(7, false) from 5 stores -2.
        int amount = getAdCoins();
        if (add) {
            amount += value;
        } else {
            amount -= value;
        }
        editor.putInt(bv.ad_coins, amount);
        editor.apply();
    }

    public static boolean getSurvey() {
        // Unset reads as true, so the survey is offered until something turns it off.
        return pref.getBoolean(bv.setting_survey, true);
    }

    public static void setSurvey(boolean value) {
        editor.putBoolean(bv.setting_survey, value);
        editor.apply();
    }

    public static int getAppSession() {
        // Returns 1 before the first write. onCreate then raises it by one on each creation of
        // this activity, including the restart after a purchase.
        return pref.getInt(bv.appSession, 1);
    }

    public static void setAppSession(int value) {
        editor.putInt(bv.appSession, value);
        editor.apply();
    }

    public static boolean getRatingState() {
        // Read by both the survey thread and the exit dialog. rateUs stores false for its rate and
        // no buttons and true for later.
        return pref.getBoolean(bv.setting_remind_rate, true);
    }

    public static void setRatingState(boolean value) {
        editor.putBoolean(bv.setting_remind_rate, value);
        editor.apply();
    }

    //PREMIUM
    public static boolean getSubScriptionState() {
        // Defaults to false. It is read to gate the interstitial, the quiz track and the
        // dictionary item, and it is written by queryInventories and subscribed.
        return pref.getBoolean(bv.setting_is_subscribed, false);
    }

    public static String getLastQuizCategory() {
        // Null until a quiz category is stored. While it is null, back on the quiz questions
        // screen does nothing.
        return pref.getString(bv.setting_last_quiz_cat, null);
    }

    public static void setSubScription(boolean value) {
        editor.putBoolean(bv.setting_is_subscribed, value);
        editor.apply();
    }

    public static void setLastQuizCategory(String value) {
        editor.putString(bv.setting_last_quiz_cat, value);
        editor.apply();
    }

    public static String getLastQuizCallTag() {
        // The back stack name that onBackPressed pops to, and that it reuses for the rebuilt quiz
        // list.
        return pref.getString(bv.setting_last_quiz_call_tag, null);
    }

    public static void setLastQuizCallTag(String value) {
        editor.putString(bv.setting_last_quiz_call_tag, value);
        editor.apply();
    }

    public static String getLastUpdate() {
        // Unset reads as two dashes rather than null, so callers can display it directly.
        return pref.getString(bv.setting_lastupdate, "--");
    }

    public static void setLastUpdate(String value) {
        editor.putString(bv.setting_lastupdate, value);
        editor.apply();
    }

    /**
     * This getter and the pinyin, sound, notification and daily word getters below all read true
     * when their key was never written.
     */
    public static boolean getAutoUpdateSetting() {
        return pref.getBoolean(bv.setting_autoupdate, true);
    }

    public static void setAutoUpdateSetting(boolean value) {
        editor.putBoolean(bv.setting_autoupdate, value);
        editor.apply();
    }

    public static boolean getPinyinSetting() {
        return pref.getBoolean(bv.setting_pinyin, true);
    }

    public static void setPinyinSetting(boolean value) {
        editor.putBoolean(bv.setting_pinyin, value);
        editor.apply();
    }

    public static boolean getSoundSetting() {
        return pref.getBoolean(bv.setting_sounds, true);
    }

    public static void setSoundSetting(boolean value) {
        editor.putBoolean(bv.setting_sounds, value);
        editor.apply();
    }

    public static boolean getNotificationSetting() {
        return pref.getBoolean(bv.setting_notifications, true);
    }

    public static void setNotificationSetting(boolean value) {
        editor.putBoolean(bv.setting_notifications, value);
        editor.apply();
    }

    public static boolean getDailyWordSettings() {
        return pref.getBoolean(bv.setting_dailyword, true);
    }

    public static void setDailyWordSettings(boolean value) {
        editor.putBoolean(bv.setting_dailyword, value);
        editor.apply();
    }

    /***
     * prePareQueue
     * @param sProgress
     * @param audio
     * @throws IOException
     */
    public static void prePareQueue(final CircularProgressBar sProgress, final ImageView audio) throws IOException {
        // Reset first so that setDataSource is allowed whatever state the player was in. With an
        // empty queue the player is left reset and idle, which ends the chain.
        mPlayer.reset();

        if (url.size() > 0) {
            // prepare is synchronous, so the call blocks until the head URL is ready. A source
            // that cannot be read throws IOException to the caller.
            mPlayer.setDataSource(url.get(0));
            mPlayer.prepare();
            // play sets its own completion listener, so the queue's is set after it.
            play(sProgress, audio);
            // After each item finishes, the head is dropped, about 1.2 s passes in 100 ms sleeps,
            // and prePareQueue calls itself for the new head. Example: three URLs play with two
            // pauses between them, then the empty-queue check stops the chain.
            mPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                // Guarded so that removing from an already emptied list does not
                                // throw out of the callback.
                                url.remove(0);
                            } catch (Exception e) {
                                // ignored
                            }

                            int time_wait = 0;
                            while (time_wait < 1200) {
                                try {
                                    Thread.sleep(100);
                                    time_wait += 100;
                                } catch (InterruptedException e) {
                                    // An interrupt cuts the wait short and goes straight on to the
                                    // next item.
                                    break;
                                }
                            }
                            try {
                                // If the next source cannot be read, its IOException is swallowed
                                // and the queue stops there, with that item still at its head.
                                prePareQueue(sProgress, audio);
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
            );
        }
    }

    /***
     * prePareAudio
     * @param _url
     * @throws IOException
     */
    public static void prePareAudio(String _url) throws IOException {
        // Loads one source synchronously without starting it; the caller then starts playback, for
        // example with play.
        mPlayer.reset();
        mPlayer.setDataSource(_url);
        mPlayer.prepare();
    }

    /**
     * Same as prePareAudio, but the Uri is resolved through the given Context, as resource and
     * content Uris need.
     */
    public static void prePareRaw(Context context, Uri myUri) throws IOException {
        mPlayer.reset();
        mPlayer.setDataSource(context, myUri);
        mPlayer.prepare();
    }

    public static void playRaw() {
        mPlayer.start();
    }

    /***
     * play
     * @param sProgress
     * @param audio
     */
    public static void play(final CircularProgressBar sProgress, final ImageView audio) {
        audio.setImageResource(R.drawable.ic_graphic_eq);
        mPlayer.start();
        // Progress is set from getCurrentPosition, a value in milliseconds, and animated over 1000
        // ms.
        sProgress.setProgressWithAnimation(mPlayer.getCurrentPosition(), 1000);
        // The runnable reposts itself every 100 ms, so progress keeps updating until something
        // removes callbacks from hdlr.
        hdlr.postDelayed(
                new Runnable() {
                    public void run() {
                        int pos = mPlayer.getCurrentPosition();
                        sProgress.setProgressWithAnimation(pos, 1000);
                        hdlr.postDelayed(this, 100);
                    }
                },
                100
        );
        // Replaces any earlier completion listener, since MediaPlayer keeps only one.
        mPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        audio.setImageResource(R.drawable.ic_rewind);
                        sProgress.setProgress(0);
                        // Passing null clears every pending task on the shared hdlr, which also
                        // stops the self-posting progress runnable.
                        hdlr.removeCallbacksAndMessages(null);
                    }
                }
        );
    }

    public static void pause() {
        // Pauses without a reset, so a later start resumes from the same position.
        mPlayer.pause();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the action.
     */
    private void stopPlayerBroadcast() {
        Intent stopPlayer = new Intent(bv.stopPlayers);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopPlayer);
    }

    /**
     * Every back press stops playback and broadcasts the stop action before back does anything
     * else. An open drawer is closed. Otherwise the name of the top back stack entry is compared,
     * ignoring case, with the quiz questions tag and then with the category tabs tag, and any
     * other entry is simply popped. With no entries the exit dialog opens.
     */
    @Override
    public void onBackPressed() {
        mPlayer.stop();
        stopPlayerBroadcast();//stop ALl Players
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            try {
                final FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    final int count = fm.getBackStackEntryCount();
                    // Name of the most recent back stack entry. If that entry was added without a
                    // name, toLowerCase throws, and the outer catch turns that into the exit
                    // dialog.
                    final String fragment_name = getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
                    if (fragment_name.toLowerCase().contentEquals(bv.quizQuestionsTag.toLowerCase())) {
                        String last_quiz_category = getLastQuizCategory();
                        if (last_quiz_category != null) {
                            Fragment quiz_fragment = new CategoryQuizzes();
                            // The quiz list is rebuilt from the stored category id and the name
                            // looked up for it, not from any state of the fragment being left.
                            String quizzes_category_name = bd.getCategoryName(last_quiz_category);
                            quiz_fragment = CategoryQuizzes.newInstance(quizzes_category_name, last_quiz_category);
                            fm.popBackStackImmediate(getLastQuizCallTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);//questions and the list they came from
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.content, quiz_fragment);
                            ft.addToBackStack(getLastQuizCallTag());//source call tag
                            ft.commit();
                        }
                    }
                    else if (fragment_name.toLowerCase().contentEquals(bv.category_tabs.toLowerCase())) {
                        // Leaving the category tabs screen shows the search card again. It is also
                        // the one place in this class that shows the interstitial, and only when
                        // the ad has loaded and has not been invalidated.
                        fm.popBackStack();
                        search.setVisibility(View.VISIBLE);
                        if (isAdReady) {
                            try {
                                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                                    if (!interstitialAd.isAdInvalidated()) {
                                        interstitialAd.show();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else {
                        fm.popBackStack();
                    }
                } else {
                    // No back stack entries means the base screen is showing, so back asks whether
                    // to exit.
                    exit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while handling back falls back to the exit dialog instead of
                // crashing.
                exit();
            }
        }
    }

    /**
     * Pops every back stack entry. popBackStack is queued, so it runs before the transaction that
     * the callers commit right after it. The catch swallows failures such as a call made after
     * state has been saved.
     */
    void clearTransactions() {
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ie) {
            // ignored
        }
    }

    void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the settings item is handled here; other ids fall through to the superclass.
        if (id == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Learn, favorites, downloads and recommended each clear the back stack and add their
        // fragment over the base screen under their own tag. Quiz and dictionary require the
        // stored subscription flag; without it the Subscriptions screen opens instead.
        int id = item.getItemId();
        if (id == R.id.learn) {
            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Categories();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            // add rather than replace keeps the base screen underneath, so back pops this single
            // entry and shows the base screen again.
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("categories");
            ft.commit();
        } else if (id == R.id.quiz) {
            if (getSubScriptionState()) {
                clearTransactions();
                ft = getSupportFragmentManager().beginTransaction();
                currentFragment = new QuizTrack();
                Bundle bundle = new Bundle();
                currentFragment.setArguments(bundle);
                ft.add(R.id.content, currentFragment);
                ft.addToBackStack("quiztrack");
                ft.commit();
            } else {
                Intent premium = new Intent(this, Subscriptions.class);
                startActivity(premium);
            }
        } else if (id == R.id.dictionary) {
            if (getSubScriptionState()) {
                Intent dictionary = new Intent(this, Search.class);
                startActivity(dictionary);
            } else {
                Intent premium = new Intent(this, Subscriptions.class);
                startActivity(premium);
            }
        } else if (id == R.id.favorites) {
            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Favorites();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("favorites");
            ft.commit();
        } else if (id == R.id.downloads) {
            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Downloads();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("downloads");
            ft.commit();
        } else if (id == R.id.recommended) {
            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Recommended();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("recommended");
            ft.commit();
        } else if (id == R.id.settings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        }
        // Looks the drawer up again instead of using the field. It closes after every item, and
        // returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /***
     * openDictionary
     */
    public void openDictionary() {
        // Follows the drawer pattern: clear the back stack, then add the vocabulary fragment under
        // the dictionary tag. It does not check the subscription flag itself.
        clearTransactions();
        ft = getSupportFragmentManager().beginTransaction();
        currentFragment = new CategoryDictionaryVocabulary();
        Bundle bundle = new Bundle();
        currentFragment.setArguments(bundle);
        ft.add(R.id.content, currentFragment);
        ft.addToBackStack("dictionary");
        ft.commit();
    }

    /***
     * exit
     */
    public void exit() {
        // Posts to the UI thread, so it can be called from any thread. Yes opens the rating dialog
        // on an odd session with reminders on, and that dialog finishes the activity itself;
        // otherwise Yes finishes at once. No only closes the dialog.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Exit!");
                        alertDialogBuilder
                                .setMessage("Are you sure you would like to exit Medical Chinese?")
                                .setCancelable(true)
                                .setPositiveButton(
                                        "Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if (getAppSession() % 2 == 1 && getRatingState()) {
                                                    rateUs();
                                                } else {
                                                    finish();
                                                }
                                            }
                                        }
                                )
                                .setNegativeButton(
                                        "No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        }
                                );
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        try {
                            // show is guarded because it throws if the activity's window is no
                            // longer valid.
                            alertDialog.show();
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                }
        );
    }

    /***
     * rateUs
     */
    void rateUs() {
        // Not cancelable, so one of the three buttons has to be pressed. Each button stores the
        // reminder setting, dismisses the dialog and finishes the activity.
        final Dialog rateus = new Dialog(context);
        rateus.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateus.setCancelable(false);
        rateus.setContentView(R.layout.rate_dialog);
        try {
            rateus.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
            // ignored
        }
        TextView rate = rateus.findViewById(R.id.rate);
        TextView no = rateus.findViewById(R.id.no);
        TextView later = rateus.findViewById(R.id.later);
        rate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackageName = context.getPackageName();
                        setRatingState(false);//app has been rated we do not need a remind
                        rateus.dismiss();
                        // Tries the store app's market scheme first. If no activity can handle it,
                        // the catch opens the store's web page for the same package.
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // These flags keep the store screen out of this task's history and open it
                        // as its own document.
                        goToMarket.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        );
                        try {
                            context.startActivity(goToMarket);
                        } catch (Exception e) {
                            context.startActivity(
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)
                                    )
                            );
                        }
                        finish();
                    }
                }
        );
        no.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRatingState(false);//user has declined it we do not need a remind
                        rateus.dismiss();
                        finish();
                    }
                }
        );
        later.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRatingState(true);//remind the user later
                        rateus.dismiss();
                        finish();
                    }
                }
        );
        rateus.show();
    }

    /**
     * ===================================================================================================
     * downloadAudios
     * ===================================================================================================
     *
     * @param activity
     */
    public static void downloadAudios(final Context activity) {
        //Confirm One Exist
        if (downloadURL != null) {
            // Serves as the entry point and also as the step called after each file ends. A null
            // or empty queue dismisses the progress dialog with a toast. Without storage
            // permission it asks for it instead, and a grant restarts the chain from
            // onRequestPermissionsResult.
            if (downloadURL.size() > 0) {
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (downloadURL.size() > 0) {
                        // The progress text is posted to the UI thread; the download of the head
                        // entry then starts on the calling thread.
                        runOnUI(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        int done = 0;
                                        int percent_int = 0;
                                        try {
                                            // Example: totalDownload 8 with 6 entries left gives
                                            // done 2 and 200.0 / 8 = 25.0, shown as 25% and 2/8.
                                            // Math.round picks the nearest whole percent, so 1 of
                                            // 3 shows 33%.
                                            done = totalDownload - downloadURL.size();
                                            double done_double, percent_double;
                                            done_double = done * 100.0;
                                            percent_double = done_double / totalDownload;
                                            percent_int = (int) Math.round(percent_double);
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                        dmaTitle.setText("Downloading ... " + percent_int + "%");
                                        dmaDescription.setText("Medical Chinese is downloading file resources for offline learning - " + done + "/" + totalDownload);
                                    }
                                }
                        );
                        downloadQueuedAudios();
                    } else {
                        runOnUI(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadMultipleAudios.dismiss();
                                    }
                                }
                        );

                    }
                } else {
                    // The cast throws if activity is not an AppCompatActivity. The answer goes to
                    // that activity's permission callback.
                    EasyPermissions.requestPermissions(
                            (AppCompatActivity) activity,
                            activity.getString(R.string.write_file),
                            bv.WRITE_REQUEST_CODE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                runOnUI(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(staticContext, "Download closed", Toast.LENGTH_LONG).show();
                                downloadMultipleAudios.dismiss();
                            }
                        }
                );
            }
        } else {
            runOnUI(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(staticContext, "Download closed", Toast.LENGTH_LONG).show();
                            downloadMultipleAudios.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * ===================================================================================================
     * showDownloading
     * ===================================================================================================
     *
     * @param dialog
     * @param action
     * @param direction
     * @param description
     */
    public static void showDownloading(Dialog dialog, String action, String direction, String description) {
        // Fills the dialog's action, direction and description views and shows it. The dialog's
        // layout has to contain all three ids, because a missing one makes findViewById return
        // null and setText throw.
        try {
            dialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
            // ignored
        }
        TextView actionText = dialog.findViewById(R.id.action);
        TextView directionText = dialog.findViewById(R.id.direction);
        TextView descriptionText = dialog.findViewById(R.id.description);
        actionText.setText(action);
        directionText.setText(direction);
        descriptionText.setText(description);
        dialog.show();
    }

    /**
     * downloadQueuedAudios
     */
    private static void downloadQueuedAudios() {

        // Reads index 0 without a size check, so it may only be called with a non-empty queue, as
        // downloadAudios ensures.
        HashMap<String, String> download_details = downloadURL.get(0);
        final String audio_url = download_details.get(bv.d_audio);

        //==========================
        //Set file name
        final String fileName = bf.getFileNameFromURL(audio_url);

        //==========================
        //Get app folder
        String appFolder = bf.getAppFolder();

        //=============================
        //Confirm App Folder exists
        File theAppFolder = new File(appFolder);
        // Creates the folder and any missing parent folders before the download is queued.
        if (!theAppFolder.exists()) {
            theAppFolder.mkdirs();
        }

        //=============================
        //Download Manager
        try {

            //Initialize the download manager
            final DownloadManager downloadManager = (DownloadManager) staticContext.getSystemService(Context.DOWNLOAD_SERVICE);
            //Create Uri
            Uri uri = Uri.parse(audio_url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            //Set Details
            request.setDescription("Downloading resources");
            // The file goes under the app folder in public external storage, which is why
            // downloadAudios checks write permission first.
            request.setDestinationInExternalPublicDir("/" + bv.appFolder, fileName);
            request.setVisibleInDownloadsUi(true);
            // The request shows in the Downloads app but raises no notification, and it may use
            // Wi-Fi or mobile data.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // enqueue the request to download and get the reference
            final long downloadReference = downloadManager.enqueue(request);

            //Confirm Download complete
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    //check for downloaded Id
                    long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    //download was completed
                    if (downloadReference == downLoadId) {
                        // Each file has its own receiver; it is done once its file completes.
                        context.unregisterReceiver(this);
                        // The status is read back from the download manager because a completion
                        // broadcast also arrives for a failed download.
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downLoadId);

                        //cursor
                        Cursor cursor = downloadManager.query(query);

                        //Column for status
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // With no row the status switch is skipped; the cursor is closed in both
                        // cases.
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(columnIndex);
                            //Column for reason code if the download failed or paused
                            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            //Column uri
                            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            //Uri
                            String localUri;
                            localUri = cursor.getString(uriIndex);
                            //Reason
                            int reason = cursor.getInt(columnReason);
                            switch (status) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    //Download has completed
                                    runOnUI(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the UI thread, so queue changes and the
                                                    // next downloadAudios call line up with the progress
                                                    // updates. The entry's id is recorded with the file
                                                    // name before index 0 is removed.
                                                    bd.downloaded(downloadURL.get(0).get(bv.d_id), fileName);
                                                    //Remove completed download
                                                    downloadURL.remove(0);
                                                    //Download next queue
                                                    downloadAudios(staticContext);
                                                }
                                            }
                                    );
                                    break;
                                // Paused, pending and running statuses leave the queue as it is.
                                case DownloadManager.STATUS_PAUSED:
                                    //Paused because of network
                                    break;
                                case DownloadManager.STATUS_PENDING:
                                    //Download is about to start
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    //Downloading
                                    break;
                                // A failed file is dropped and the chain goes on, so one bad
                                // download costs only that file.
                                case DownloadManager.STATUS_FAILED:
                                    //Download Failed
                                    runOnUI(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(staticContext, "Download failed", Toast.LENGTH_SHORT).show();
                                                    //Remove failed download
                                                    downloadURL.remove(0);
                                                    //Download next queue
                                                    downloadAudios(staticContext);
                                                }
                                            }
                                    );
                                    break;
                            }
                        }
                        cursor.close();
                    }
                }
            };
            // Registered on the activity held in staticContext; the receiver unregisters itself
            // when its own download id arrives.
            staticContext.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            // Any exception while building, queuing or registering, such as from a malformed URL,
            // shows a toast, drops the head and moves on, the same way a failed download does.
            Toast.makeText(staticContext, "Audio File Error", Toast.LENGTH_SHORT).show();
            //Remove failed download
            downloadURL.remove(0);
            //Download next queue
            downloadAudios(staticContext);
        }

    }

    /***
     * runOnUI
     * @param runnable
     */
    public static void runOnUI(Runnable runnable) {
        // post queues the runnable even when the caller is already on the UI thread, so it runs
        // after the current work, not immediately.
        UIHandler.post(runnable);
    }


    /**
     * onRequestPermissionsResult
     * Handles the storage permission result
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // A grant under the write code restarts downloadAudios with whatever is queued; when
        // nothing is queued, that call takes its empty-queue branch and shows its closing toast. A
        // refusal, or any other request code, dismisses the progress dialog and shows a toast
        // explaining why.
        if (requestCode == bv.WRITE_REQUEST_CODE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                downloadAudios(context);
            } else {
                runOnUI(
                        new Runnable() {
                            @Override
                            public void run() {
                                downloadMultipleAudios.dismiss();
                                Toast.makeText(context, "Medical Chinese requires storage permission to download audio", Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        } else {
            runOnUI(
                    new Runnable() {
                        @Override
                        public void run() {
                            downloadMultipleAudios.dismiss();
                            Toast.makeText(context, "Unable to open storage permission request", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }


}
