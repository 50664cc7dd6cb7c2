/*
 * Drives the ad-consent flow. requestConsent asks the consent SDK for the user's status and stores
 * it in MainActivity.consentStatus and in consentRequired. It then either shows a consent form or
 * runs the proceed callback. isConsentUnknown, shouldShowConsentForm and applyConsentToAdRequest
 * read these stored values, so their answers reflect whatever the last update or form close wrote.
 * When the form closes, the ad-free choice runs the granted callback, while a personalized or
 * non-personalized choice runs the proceed callback. applyConsentToAdRequest adds the
 * non-personalized extra to an ad request only when the stored status asks for it.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class AdConsentHelper {
    /**
     * Starts true, so before any update shouldShowConsentForm treats the user as needing consent;
     * it becomes false only when an update reports a location outside the EEA.
     */
    public static boolean consentRequired = true;

    /**
     * Requests the consent information and shows the consent form when the user
     * is in the EEA (or the location is unknown) and has not made a choice yet.
     */
    public static void requestConsent(final Context context,
                                      final String consentPrivacyUrl,
                                      final Runnable actionProceed, final Runnable actionConsentFormGranted) {
        // A null context returns at once, so neither callback ever runs.
        if (context == null) {
            return;
        }

        try {
            final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            String[] publisherIds = {"pub-0000000000000000"};
            // Every outcome, including running actionProceed or showing the form, happens inside
            // this listener's callbacks rather than directly in requestConsent.
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                // Held as a listener field so onConsentFormLoaded can call show on the form that
                // showConsentForm builds and loads.
                ConsentForm consentForm = null;

                @Override
                public void onConsentInfoUpdated(ConsentStatus status) {
                    // Stored before the checks below so that isConsentUnknown, called a few lines
                    // later, reads this update's value.
                    MainActivity.consentStatus = status;
                    Log.d("permission", "*** adProviders: " + ConsentInformation.getInstance(context).getAdProviders().size());

                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        // If the user's location is in the EEA (or is unknown), check if we have consent.
                        consentRequired = true;
                        Log.d("permission", "*** IN EEA / UNKNOWN LOCATION");
                        Log.d("permission", "*** onConsentInfoUpdated: " + status.toString());

                        // UNKNOWN means no choice is recorded, so only then is the form shown; any
                        // other status skips it and proceeds.
                        if (isConsentUnknown()) {
                            // If the user hasn't made a consent choice, show a consent form.
                            showConsentForm(context);
                        } else {
                            // The user has already answered the consent dialog in the past.
                            if (actionProceed != null) actionProceed.run();
                        }
                    } else {
                        consentRequired = false;

                        // The user's location is outside the EEA, so skip the consent dialog.
                        Log.d("permission", "*** NOT IN EEA");
                        if (actionProceed != null) actionProceed.run();
                    }
                }

                // On failure neither actionProceed nor actionConsentFormGranted runs, and the
                // stored status and consentRequired keep their previous values.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // Consent information failed to update.
                    Log.d("permission", "*** onFailedToUpdateConsentInfo: " + errorDescription);
                }

                private void showConsentForm(Context context) {
                    Log.d("permission", "*** showConentDialog... ");
                    URL privacyUrl = null;
                    // A malformed URL is only logged and leaves privacyUrl null, which is still
                    // passed to the builder below.
                    try {
                        privacyUrl = new URL(consentPrivacyUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    consentForm = new ConsentForm.Builder(context, privacyUrl)
                            .withListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormLoaded() {
                                    // Consent form loaded successfully.
                                    Log.d("permission", "*** onConsentFormLoaded");
                                    // The form is shown from the load callback, so it appears only
                                    // after the load started at the end of showConsentForm
                                    // completes.
                                    consentForm.show();
                                }

                                @Override
                                public void onConsentFormOpened() {
                                    // Consent form was displayed.
                                    Log.d("permission", "*** onConsentFormOpened");
                                }

                                @Override
                                public void onConsentFormClosed(
                                        ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                    // Consent form was closed.
                                    MainActivity.consentStatus = consentStatus;

                                    Log.d("permission", "*** onConsentFormClosed");

                                    // The ad-free choice wins regardless of status and runs only
                                    // actionConsentFormGranted. Otherwise only a personalized or
                                    // non-personalized status runs actionProceed, and any other
                                    // status, such as UNKNOWN, runs neither callback.
                                    if (userPrefersAdFree) {
                                        if (actionConsentFormGranted != null) actionConsentFormGranted.run();
                                    } else {
                                        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                                            if (actionProceed != null) actionProceed.run();
                                        } else if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                                            if (actionProceed != null) actionProceed.run();
                                        }
                                    }
                                }

                                @Override
                                public void onConsentFormError(String errorDescription) {
                                    // Consent form has error.
                                    Log.d("permission", "*** onConsentFormError: " + errorDescription);
                                }
                            })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .withAdFreeOption()
                            .build();

                    // Load errors reach only onConsentFormError's log, so on error no callback
                    // runs and nothing is shown.
                    consentForm.load();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the stored status is UNKNOWN. If no status is stored yet, the resulting
     * exception is caught and also gives true, so a missing status counts as unknown.
     */
    public static boolean isConsentUnknown() {
        try {
            if (MainActivity.consentStatus.equals(ConsentStatus.UNKNOWN)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * True only on KitKat or newer when consent is required and no choice is known. For example, a
     * user outside the EEA has consentRequired false, so the result is false whatever the status.
     */
    public static boolean shouldShowConsentForm(final Context context) {
        try {
            if (PermissionUtils.isKitkatOrAbove()) {
                return consentRequired && isConsentUnknown();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void applyConsentToAdRequest(final Context context, AdRequest.Builder adRequestBuilder) {
        if (context == null || adRequestBuilder == null) return;

        // Null is checked first, so isConsentUnknown is not reached with a missing status here; in
        // all three cases the builder is left untouched.
        if (MainActivity.consentStatus == null || !consentRequired || isConsentUnknown()) {
            // No consent status, outside the EEA, or no consent choice made yet
            return;
        }

        Bundle extras = null;
        // Request an ad without personalization.
        if (MainActivity.consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
            extras = new Bundle();
            extras.putString("npa", "1");
        }

        if (extras != null) {
            Log.d("permission", "*** NPA");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            Log.d("permission", "*** PA");
        }
    }

}
