// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: the class only
// keys the AdMob network extras of a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
