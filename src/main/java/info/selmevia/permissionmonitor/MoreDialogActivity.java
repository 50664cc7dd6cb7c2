/*
 * Shows one package's label and icon and offers four actions on it. Each action goes to a
 * BGService helper together with the package name read in onCreate. The dialog then closes,
 * whichever action was chosen.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dialog opened from the floating panel's menu for the package in the "pk" extra. Each action
 * finishes it; with no package it finishes at once.
 */
public class MoreDialogActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listener below passes the activity, not the listener, to
     * BGService.
     */
    private Context context = this;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getIntent().getStringExtra("pk");
        // Both null and the empty string finish before setContentView, so no layout is inflated
        // and the findViewById calls below never run.
        if (packageName == null || packageName.equals("")) {
            finish();
            return;
        }

        setContentView(R.layout.activity_more_dialog);

        ((TextView) findViewById(R.id.tvLabel)).setText(PermissionUtils.getAppLabel(packageName, context));
        ((ImageView) findViewById(R.id.ivIcon)).setImageDrawable(PermissionUtils.getAppIcon(packageName, context));

        // One listener serves all four buttons and picks the action by view id. A click from any
        // other view would only finish the dialog.
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnAppInfo) {
                    BGService.openAppDetailsSettings(context, packageName);
                } else if (id == R.id.btnUninstall) {
                    BGService.uninstallPackage(context, packageName);
                } else if (id == R.id.btnStorePage) {
                    BGService.openStorePage(context, packageName);
                } else if (id == R.id.btnShare) {
                    BGService.shareApp(context, packageName);
                }
                // Runs after the chosen action has been started, so the dialog closes behind
                // whatever screen that action opens.
                finish();
            }
        };
        findViewById(R.id.btnAppInfo).setOnClickListener(actionListener);
        findViewById(R.id.btnUninstall).setOnClickListener(actionListener);
        findViewById(R.id.btnStorePage).setOnClickListener(actionListener);
        findViewById(R.id.btnShare).setOnClickListener(actionListener);
    }
}
