/*
 * Keeps the one interstitial instance in a static field for all screens and counts screen views in
 * a private "ads" preferences file. init zeroes the count on reset or when it was never written,
 * incCounter adds one, and mustBeDisplayed compares the count with VIEWS_BEFORE_AD. In this class
 * only init sets the count back to zero.
 */
package com.selravo.matrixeffect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial shared by every screen, and the persisted count of screen views that paces it.
 */
public class UtilAds {

    public static InterstitialAd INTERSTITIAL_AD;

    /**
     * The interstitial is shown once every VIEWS_BEFORE_AD screen views.
     */
    private static final int VIEWS_BEFORE_AD = 4;
    private static final String COUNTER = "adCounter";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    public static void init(Context context, boolean reset) {
        if (reset || !prefs(context).contains(COUNTER)) {
            prefs(context).edit().putInt(COUNTER, 0).commit();
        }
    }

    public static void incCounter(Context context) {
        prefs(context).edit().putInt(COUNTER, prefs(context).getInt(COUNTER, 0) + 1).commit();
    }

    public static boolean mustBeDisplayed(Context context) {
        return prefs(context).getInt(COUNTER, 0) >= VIEWS_BEFORE_AD;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }
}
