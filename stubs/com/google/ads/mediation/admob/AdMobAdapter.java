// Stand-in for Google Mobile Ads' AdMob adapter class: only its class literal keys the network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
