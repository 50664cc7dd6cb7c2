package info.selmevia.permissionmonitor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.ads.consent.ConsentStatus;

/**
 * Main window: hosts MainFragment on top of BillingActivity's purchase re-sync and rate prompt.
 */
public class MainActivity extends BillingActivity {

    /**
     * Written and read by AdConsentHelper.
     */
    public static ConsentStatus consentStatus;
    /**
     * True from onResume to onPause. BGService then holds the countdown and reports this app in
     * front.
     */
    public static boolean isActive = false;
    public static MainActivity instance = null;
    /**
     * Set once the user touches the screen; MainFragment shows its snackbar only then.
     */
    public boolean userInteracted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_main);
        setTitle(MainFragment.configTitleRes);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(MainFragment.actionBarIconRes);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
