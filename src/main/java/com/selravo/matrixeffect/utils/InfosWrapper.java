/*
 * Opens this app's store listing, keyed by its application id, or the publisher's store search, as
 * view intents through Util.launchUrl.
 */
package com.selravo.matrixeffect.utils;

import android.content.Context;

import com.selravo.matrixeffect.BuildConfig;

/**
 * Store pages for the "forGoogle" flavor.
 */
public class InfosWrapper {

    public static void rate(Context context) {
        Util.launchUrl(context, "market://details?id=" + BuildConfig.APPLICATION_ID);
    }

    public static void otherApps(Context context) {
        Util.launchUrl(context, "market://search?q=pub:Selravo");
    }
}
