// Plain stand-in for the Google Mobile Ads SDK (not rebuilt here): the banner size names.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
