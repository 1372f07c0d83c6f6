/*
 * Shows the four licences in a plain list and starts the purchase of the one tapped. The tapped
 * position picks the product id from an array kept in the same order as the display names. buy
 * asks the billing library for that single product's details through MainActivity's static
 * billingClient, which must already exist. On an OK answer that has details, it launches the
 * purchase flow from this activity. Any other answer shows an alert.
 */
package com.tech.buzen.medicalchineseapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * The screen that offers the licences. A tap asks MainActivity.billingClient for the licence and
 * launches its purchase flow; the result reaches MainActivity's PurchasesUpdatedListener.
 */
public class Subscriptions extends AppCompatActivity {
    MedicalVariables bv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared activity_list layout is reused, so its spinner is hidden and its
        // pull-to-refresh is turned off for this fixed list.
        setContentView(R.layout.activity_list);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Go Premium");
        findViewById(R.id.loader).setVisibility(View.GONE);
        findViewById(R.id.swiperefresh).setEnabled(false);

        bv = new MedicalVariables();
        // The two arrays must stay in the same order: position 3 in the names is the lifetime
        // licence and must match position 3 in the ids.
        final String[] licenses = {bv.monthLicense, bv.sixmonthsLicense, bv.yearLicense, bv.lifetimeLicense};
        String[] names = {"Monthly subscription", "Six months subscription", "Yearly subscription", "Lifetime licence (one payment)"};
        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String license = licenses[position];
                // Only the lifetime licence is queried as a one-time in-app product. The other
                // three are queried as subscriptions.
                buy(license, license.contentEquals(bv.lifetimeLicense) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
            }
        });
    }

    void buy(String license, String skuType) {
        // The query asks for one product id, so at most one detail is expected back.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(license))
                .setType(skuType)
                .build();
        MainActivity.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull final BillingResult billingResult, @Nullable final List<SkuDetails> skuDetailsList) {
                // The billing library may answer on its own worker thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-OK code, a null list or an empty list all lead to the same alert.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null && skuDetailsList.size() > 0) {
                            // The first detail is used, since only one product was asked for.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            MainActivity.billingClient.launchBillingFlow(Subscriptions.this, flowParams);
                        } else {
                            complain("Google play purchases are not available now. Please try again later.");
                        }
                    }
                });
            }
        });
    }

    /**
     * The alert's OK button has no listener, so it only closes the alert.
     */
    private void complain(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Medical Chinese");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
