/*
 * Repeats AdActivity's interstitial handling for preference screens, using the same static
 * UtilAds.INTERSTITIAL_AD. Because of that, an ad loaded here can be shown from an AdActivity
 * screen and the other way round. configureInterstitialAd has to run before manageInterstitialAd
 * or loadInterstitialAd, since both expect the shared ad to be set. The main difference is in
 * setInterstitialAd, which decides when the shared instance is replaced.
 */
package com.selravo.matrixeffect.activities;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selravo.matrixeffect.utils.MatrixEffectApplication;
import com.selravo.matrixeffect.utils.UtilAds;

public abstract class AdPreferenceActivity extends AppCompatPreferenceActivity {

    /**
     * Unlike AdActivity, replaces the shared ad whenever it is missing or not yet loaded and loads
     * the new one at once. A loaded shared ad is kept, and the new instance is dropped.
     */
    private void setInterstitialAd(InterstitialAd interstitialAd) {

        if (UtilAds.INTERSTITIAL_AD == null || !UtilAds.INTERSTITIAL_AD.isLoaded()) {
            UtilAds.INTERSTITIAL_AD = interstitialAd;
            loadInterstitialAd();
        }
    }

    private InterstitialAd getInterstitialAd() {
        return UtilAds.INTERSTITIAL_AD;
    }

    /**
     * Dereferences the shared ad directly, so a stored instance is required.
     */
    protected void loadInterstitialAd() {
        Context context = getContext();

        if (context != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            getInterstitialAd().loadAd(adRequest);
        }
    }

    protected void configureInterstitialAd() {
        Context context = getContext();

        if (context != null) {
            UtilAds.init(getContext(), false);

            InterstitialAd interstitial = new InterstitialAd(context);
            // Insert the Ad Unit ID
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            setInterstitialAd(interstitial);
        }
    }

    protected void resetAndLoadInterstitialAd() {
        resetInterstitialAd();
        loadInterstitialAd();
    }

    protected void resetInterstitialAd() {
        UtilAds.init(getContext(), true);
    }

    protected void manageInterstitialAd() {
        manageInterstitialAd(true);
    }

    /**
     * Shows only if mustBeDisplayed is true, the caller allows it, there is a connection and the
     * ad is loaded. Otherwise the ad may only be loaded.
     */
    protected void manageInterstitialAd(boolean needToDisplayIfReady) {
        Context context = getContext();

        if (context != null) {
            UtilAds.incCounter(context);

            InterstitialAd interstitial = getInterstitialAd();

            if (UtilAds.mustBeDisplayed(context) && needToDisplayIfReady) {
                boolean cnxInternet = UtilAds.isConnected(context);

                if (cnxInternet && interstitial != null) {
                    if (interstitial.isLoaded()) {
                        // show Interstitial Ad if connection
                        interstitial.show();
                        resetAndLoadInterstitialAd();
                    } else loadInterstitialAd();
                }
            }

            // Runs whether or not an ad was shown, so an unloaded, non-null ad is requested even
            // when display was skipped.
            if (interstitial != null && !interstitial.isLoaded()) loadInterstitialAd();
        }
    }

    /**
     * Expects the activity's application to be a MatrixEffectApplication, since the cast fails
     * otherwise.
     */
    protected void sendScreenView(Activity app) {
        Tracker tracker = ((MatrixEffectApplication) app.getApplication()).getTracker(MatrixEffectApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName(getScreenName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public abstract Context getContext();
    public abstract String getScreenName();
}
