/*
 * Stand-in for the ad-consent library's consent status, which no registry here serves.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
