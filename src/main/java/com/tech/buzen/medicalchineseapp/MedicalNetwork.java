/*
 * Reports whether the device has an active network, giving false when the connectivity service is
 * unavailable.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.Context;
import android.net.ConnectivityManager;

public class MedicalNetwork {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null) return false;
        else {
            return cm.getActiveNetworkInfo() != null;
        }
    }

}
