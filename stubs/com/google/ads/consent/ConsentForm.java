/*
 * Stand-in for the ad-consent library's consent form; the ad service is not rebuilt. show() offers
 * the options the builder enabled as a dialog's buttons, stores the choice and reports the form
 * closed with it. An ad-free choice stores nothing.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalized;
    private final boolean nonPersonalized;
    private final boolean adFree;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalized = builder.personalized;
        nonPersonalized = builder.nonPersonalized;
        adFree = builder.adFree;
    }

    /**
     * The library loads its form asynchronously and can report onConsentFormError instead. Here
     * onConsentFormLoaded is called at once, inside load().
     */
    public void load() {
        if (listener != null) listener.onConsentFormLoaded();
    }

    /**
     * The library shows its own web form and needs load() to finish first. This show() builds a
     * plain AlertDialog and works without load().
     */
    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage("May ads use your data to be personalized? Privacy policy: " + privacyUrl)
                .setCancelable(false);
        if (personalized) dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED, false));
        if (nonPersonalized) dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED, false));
        if (adFree) dialog.setNeutralButton("Ad-free", choice(null, true));
        dialog.show();

        if (listener != null) listener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status, final boolean prefersAdFree) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ConsentInformation information = ConsentInformation.getInstance(context);
                if (status != null) information.setConsentStatus(status);
                if (listener != null) listener.onConsentFormClosed(information.getConsentStatus(), prefersAdFree);
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
