/*
 * Exercises the consent prompt that PermissionCheckActivity shows through AdConsentHelper, and how
 * the static MainActivity.consentStatus shapes ad requests. AdConsentHelper reads that static
 * directly, and the tests start from no status after TestSupport.reset.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
    }

    /**
     * Returns null when no alert dialog has been shown since the last ShadowAlertDialog.reset.
     * That is how the answered case is checked.
     */
    private AlertDialog consentPrompt() {
        Robolectric.buildActivity(PermissionCheckActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void adFreeChoiceOpensTheStoreAndAnAdsChoiceIsKept() {
        // The neutral button is the ad-free choice. It opens UpgradeActivity and records no
        // answer, so the next launch prompts again.
        consentPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(UpgradeActivity.class.getName(), className(TestSupport.nextActivity()));

        ShadowAlertDialog.reset();
        consentPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(TestSupport.nextActivity());
        assertEquals(ConsentStatus.PERSONALIZED, MainActivity.consentStatus);
        assertFalse(AdConsentHelper.shouldShowConsentForm(app));

        // Answered: no prompt the next time.
        ShadowAlertDialog.reset();
        assertNull(consentPrompt());
        assertEquals(ConsentStatus.PERSONALIZED, MainActivity.consentStatus);
    }

    @Test
    public void adRequestsAreNonPersonalizedOnlyWhenThatWasChosenWhereRequired() {
        AdRequest.Builder builder = new AdRequest.Builder();
        MainActivity.consentStatus = ConsentStatus.PERSONALIZED;
        AdConsentHelper.applyConsentToAdRequest(app, builder);
        // A personalized choice adds no AdMob extras bundle.
        assertNull(builder.build().getNetworkExtrasBundle(AdMobAdapter.class));

        MainActivity.consentStatus = ConsentStatus.NON_PERSONALIZED;
        // A non-personalized choice counts only where consent is required. Only then is "npa" set
        // to "1" in the AdMob extras.
        AdConsentHelper.consentRequired = false;
        AdConsentHelper.applyConsentToAdRequest(app, builder);
        assertNull(builder.build().getNetworkExtrasBundle(AdMobAdapter.class));

        AdConsentHelper.consentRequired = true;
        AdConsentHelper.applyConsentToAdRequest(app, builder);
        // The same builder is reused for all three calls, and extras appear only after this third
        // one, so the two earlier nulls are not hidden by it.
        assertEquals("1", builder.build().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void consentFormIsDueWhileNoChoiceIsKnown() {
        assertTrue(AdConsentHelper.shouldShowConsentForm(app)); // no status yet
        MainActivity.consentStatus = ConsentStatus.UNKNOWN;
        // UNKNOWN counts as no choice, while an answered status stops the form.
        assertTrue(AdConsentHelper.shouldShowConsentForm(app));
        MainActivity.consentStatus = ConsentStatus.NON_PERSONALIZED;
        assertFalse(AdConsentHelper.shouldShowConsentForm(app));
    }
}
