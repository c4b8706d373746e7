/*
 * Inflates the test layout and sets up the interstitial once in onCreate. On every resume it runs
 * the inherited ad handling and screen-view report, giving itself as context and "Test4" as the
 * screen name.
 */
package com.selravo.matrixeffect.activities;

import android.content.Context;
import android.os.Bundle;

import com.selravo.matrixeffect.R;

/**
 * The launcher start: the effect in a full-screen MatrixView.
 */
public class TestActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        // INTERSTITIAL
        configureInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        manageInterstitialAd();
        sendScreenView(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getScreenName() {
        return "Test4";
    }
}
