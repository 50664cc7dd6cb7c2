/*
 * Stand-in for the ad network's AdMob adapter class; it only names whose network extras a bundle
 * is.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
