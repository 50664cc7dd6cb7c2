/*
 * Shows a numbered checklist of the permissions the monitor needs: overlay always, usage access
 * from Lollipop, and notification access from Oreo. Tapping a row opens the matching system
 * settings page and hands the application context to a waiter in BGService or NLService. Each row
 * reads its grant state live every time it is drawn. On every resume the list is redrawn and the
 * Next button is shown only when every required item is granted. If every item is already granted
 * when the list is built, the activity starts the monitor service and goes straight to
 * MainActivity.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for permission checks, the adapter and the
     * inflater.
     */
    public Context context = this;
    private ListView listView;
    private PermissionAdapter adapter;
    private TextView emptyView;
    private FloatingActionButton nextButton;
    private TextView privacyPolicyView;
    private View headerView;
    private View footerView;

    /**
     * The single list behind the adapter and the click handler. The order in which buildItems adds
     * entries sets the row numbers.
     */
    private List<PermissionItem> items = new ArrayList<>();
    private PermissionItem overlayItem;
    private PermissionItem usageItem;
    private PermissionItem notificationItem;

    private boolean launchedFlag = false;
    /**
     * Set when the user is sent to overlay settings. If overlay is still denied on the next
     * resume, restartWarningShown is switched on.
     */
    private boolean overlayRequested = false;
    /**
     * Once true, the overlay row shows a red restart warning for the rest of this activity
     * instance.
     */
    private boolean restartWarningShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initToolbar();

        this.showUpgradePromptIfNeeded();
    }

    private void initToolbar() {
        // The layout must be set before initViews looks up views by id.
        this.setContentView(R.layout.activity_permission_check);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        }

        this.initViews();
    }

    private void initViews() {
        // If everything is already granted, buildItems calls proceedToMain, which calls finish().
        // The rest of this method still runs, because finish only takes effect afterwards.
        this.buildItems();

        privacyPolicyView = this.findViewById(R.id.tvPrivacyPolicy);
        emptyView = this.findViewById(R.id.emptyView);
        listView = this.findViewById(R.id.lvPermission);
        listView.setEmptyView(emptyView);

        // setup header view
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.permission_check_row_header, null);
        // The header takes list position 0, so every row position is offset by
        // getHeaderViewsCount().
        listView.addHeaderView(headerView);

        // setup footer view
        footerView = inflater.inflate(R.layout.dummy_footer, null);
        // Passing false makes the footer unselectable, so taps on it never reach the item click
        // handler.
        listView.addFooterView(footerView, null, false);


        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"));
                    context.startActivity(intent);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        nextButton = this.findViewById(R.id.fabNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToMain();
            }
        });

        // Built over the same items list, so changes to the list and notifyDataSetChanged are
        // enough to refresh the rows.
        adapter = new PermissionAdapter(context, R.layout.permission_list_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // With one header, tapping the first permission row gives position 1 and index
                    // 0, the overlay item. Tapping the header gives -1, so items.get throws and
                    // the catch below swallows it.
                    int resolvedIndex = position - listView.getHeaderViewsCount();
                    PermissionItem item = items.get(resolvedIndex);
                    if (item.key.equals("overlay")) {
                        // Overlay settings open only while overlay is denied; tapping an already
                        // granted overlay row just refreshes the button.
                        if (PermissionUtils.canDrawOverlays(context) == false) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            overlayRequested = true;
                            BGService.waitForOverlayPermission(getApplicationContext());
                        }
                    }
                    else if (item.key.equals("notificationAccess")) {
                        // Settings open first, then a poller starts with the application context,
                        // which outlives this activity. The poller reopens this checklist once
                        // access appears.
                        NLService.openNotificationAccessSettings(context);
                        NLService.launchPermissionCheckWhenPermitted(getApplicationContext());
                    }
                    else if (item.key.equals("usageAccess")) {
                        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                        startActivity(intent);

                        // Usage-access settings open on every tap, even when access is already
                        // granted.
                        BGService.waitForUsageAccess(getApplicationContext());
                    }

                    // This runs right after settings are launched, usually before anything has
                    // changed; onResume refreshes again when the user comes back.
                    updateNextButton();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void proceedToMain() {
        try {
            // The monitor service is started before leaving. finish() removes this checklist, so
            // Back from MainActivity does not return to it.
            BGService.startMonitorService(context);

            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            startActivity(intent);

            finish();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildItems() {
        // Items are added only while the list is empty, so calling this again cannot duplicate
        // rows.
        if (items.size() == 0) {
            this.overlayItem = new PermissionItem();
            overlayItem.key = "overlay";
            overlayItem.title = this.getString(R.string.draw_overlay);
            overlayItem.description = this.getString(R.string.draw_overlay_permission_request);
            overlayItem.granted = false;
            overlayItem.required = true;
            overlayItem.previewResId = R.drawable.preview_overlay;

            items.add(overlayItem);

            if (PermissionUtils.isLollipopOrAbove()) {
                this.usageItem = new PermissionItem();
                usageItem.key = "usageAccess";
                usageItem.title = this.getString(R.string.usage_access);
                usageItem.description = this.getString(R.string.usage_access_desc);
                usageItem.granted = false;
                usageItem.required = true;
                // 0 means no preview; the adapter hides the first preview image for any value of 0
                // or less.
                usageItem.previewResId = 0;

                items.add(usageItem);
            }

            if (PermissionUtils.isOreoOrAbove()) {
                this.notificationItem = new PermissionItem();
                notificationItem.key = "notificationAccess";
                notificationItem.title = this.getString(R.string.notification_access);
                notificationItem.description = this.getString(R.string.notification_access_desc);
                notificationItem.granted = false;
                // Not required, so it never hides the Next button, but it still blocks the
                // automatic skip in allPermissionsGranted.
                notificationItem.required = false;
                notificationItem.previewResId = R.drawable.hide_notification_preview;

                items.add(notificationItem);
            }
        }

        // The automatic skip needs every listed item granted, required or not.
        if (allPermissionsGranted()) {
            proceedToMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user returns here from each settings page, so the button and rows are re-evaluated
        // now.
        this.updateNextButton();

        this.showRestartWarningIfOverlayMissing();
    }

    private void showRestartWarningIfOverlayMissing() {
        // The warning appears only when overlay was requested from this screen and is still
        // missing on return.
        if (this.overlayRequested && PermissionUtils.canDrawOverlays(this) == false) {
            this.restartWarningShown = true;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For example, with overlay and usage access granted but notification access denied, the
     * button is shown and enabled because notification access is not required. Any missing
     * required item hides it with GONE.
     */
    private void updateNextButton() {
        if (items != null) {
            if (requiredPermissionsGranted()) {

                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setBackgroundColor(Color.parseColor("#018786"));
            }
            else {

                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
                nextButton.setBackgroundColor(Color.GRAY);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks every item live against the system. Any key it does not recognise counts as denied.
     * An empty list returns true.
     */
    private boolean allPermissionsGranted() {
        if (items != null) {
            if (items.size() > 0) {
                for (int i = 0; i != items.size(); ++i) {
                    PermissionItem item = items.get(i);
                    if (item.key.equals("overlay")) {
                        if (PermissionUtils.canDrawOverlays(context) == false) {
                            return false;
                        }
                    }
                    else if (item.key.equals("notificationAccess")) {
                        if (NLService.isNotificationAccessGranted(context) == false) {
                            return false;
                        }
                    }
                    else if (item.key.equals("usageAccess")) {
                        if (PermissionUtils.hasUsageStatsPermission(context) == false) {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Runs the same live checks as allPermissionsGranted, but skips items that are not required.
     * An empty or all-optional list therefore returns true.
     */
    private boolean requiredPermissionsGranted() {
        if (items != null) {
            if (items.size() > 0) {
                for (int i = 0; i != items.size(); ++i) {
                    PermissionItem item = items.get(i);
                    if (item.required) {
                        if (item.key.equals("overlay")) {
                            if (PermissionUtils.canDrawOverlays(context) == false) {
                                return false;
                            }
                        }
                        else if (item.key.equals("notificationAccess")) {
                            if (NLService.isNotificationAccessGranted(context) == false) {
                                return false;
                            }
                        }
                        else if (item.key.equals("usageAccess")) {
                            if (PermissionUtils.hasUsageStatsPermission(context) == false) {
                                return false;
                            }
                        }
                        else {
                            return false;
                        }

                    }
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Redraws rows from the activity's items list and asks the system for each row's grant state
     * on every getView call, so a notifyDataSetChanged after returning from settings shows the
     * current state.
     */
    class PermissionAdapter extends ArrayAdapter<PermissionItem> {
        Context context;
        int layoutResId;

        public PermissionAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResId = layoutResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and its holder stored in the tag only once; recycled rows reuse
            // that holder.
            if(convertView == null) {
                convertView = View.inflate(getContext(), layoutResId, null);
                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The adapter position does not count the header, so it indexes items directly.
            PermissionItem item = items.get(position);
            // Row numbers are 1-based: the first item shows "1".
            holder.numberView.setText("" + (position+1));
            holder.titleView.setText(item.title);
            holder.descriptionView.setText(item.description);

            // A key not matched below stays false and is drawn as not granted.
            boolean granted = false;

            if (item.key.equals("overlay")) {
                granted = PermissionUtils.canDrawOverlays(context);
            }
            else if (item.key.equals("notificationAccess")) {
                granted = NLService.isNotificationAccessGranted(context);
            }
            else if (item.key.equals("usageAccess")) {
                // Drawing this row also stores the usage-access result in
                // BGService.checklistUsageAccessGranted.
                BGService.checklistUsageAccessGranted = PermissionUtils.hasUsageStatsPermission(context);
                granted = BGService.checklistUsageAccessGranted;
            }

            // indicate permission status
            if (granted) {
                holder.descriptionView.setText(PermissionCheckActivity.this.getString(R.string.granted));
                holder.iconView.setImageResource(R.drawable.ic_permission_check_ok);

                // hide note and preview images
                holder.secondaryView.setVisibility(View.GONE);
                holder.preview1View.setVisibility(View.GONE);
                holder.preview2View.setVisibility(View.GONE);

                holder.descriptionView.setTextColor(Color.LTGRAY);
            }
            else {
                holder.descriptionView.setText(item.description);
                holder.descriptionView.setTextColor(Color.LTGRAY);
                holder.iconView.setImageResource(R.drawable.ic_permission_check_next);

                // show note and preview images
                holder.secondaryView.setVisibility(View.VISIBLE);

                // Zero marks no image; only positive resource ids are shown.
                if (item.previewResId > 0) {
                    holder.preview1View.setImageResource(item.previewResId);
                    holder.preview1View.setVisibility(View.VISIBLE);
                }
                else {
                    holder.preview1View.setVisibility(View.GONE);
                }

                if (item.preview2ResId > 0) {
                    holder.preview2View.setImageResource(item.preview2ResId);
                    holder.preview2View.setVisibility(View.VISIBLE);
                }
                else {
                    holder.preview2View.setVisibility(View.GONE);
                }
            }

            // indicate if it is required / optional / recommended
            if (item.required) {
                holder.secondaryView.setText(context.getString(R.string.required));
                holder.secondaryView.setTextColor(Color.RED);
            }
            else if (item.key.equals("locationAccess")) {
                holder.secondaryView.setText(context.getString(R.string.optional));
                holder.secondaryView.setTextColor(Color.parseColor("#0288D1"));
            }
            else if (item.key.equals("notificationAccess")) {
                // PermissionUtils' device check picks a red "recommended" label instead of the
                // blue "optional/recommended" one.
                if (PermissionUtils.isXiaomiDevice()) {
                    holder.secondaryView.setText(context.getString(R.string.recommended));
                    holder.secondaryView.setTextColor(Color.RED);
                }
                else {
                    holder.secondaryView.setText(context.getString(R.string.optional_recommended));
                    holder.secondaryView.setTextColor(Color.BLUE);
                }
            }
            else {
                holder.secondaryView.setText(context.getString(R.string.optional_recommended));
                holder.secondaryView.setTextColor(Color.BLUE);
            }

            // Applied last, so on the overlay row it replaces the red "required" label set above.
            if (restartWarningShown && item.key.equals("overlay")) {
                holder.secondaryView.setText(context.getString(R.string.restart_overlay_warning));
                holder.secondaryView.setTextColor(Color.RED);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Reads the activity's items list directly for the row count.
            if (items == null) {
                return 0;
            }
            else {
                return items.size();
            }
        }
    }

    /**
     * Caches the seven child views of a row, looked up once when the row is inflated.
     */
    static class ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public TextView secondaryView;
        public TextView numberView;
        public ImageView iconView;
        public ImageView preview1View;
        public ImageView preview2View;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.tvTitle);
            descriptionView = view.findViewById(R.id.tvDescription);
            secondaryView = view.findViewById(R.id.tvDescription2);
            numberView = view.findViewById(R.id.tvNumber);
            iconView = view.findViewById(R.id.image);
            preview1View = view.findViewById(R.id.preview1);
            preview2View = view.findViewById(R.id.preview2);
        }
    }

    /**
     * Runs only on KitKat and above, when the second PermissionUtils check returns false and the
     * remove-ads purchase flag is off. requestConsent receives two callbacks: the first is empty
     * and the second opens UpgradeActivity.
     */
    private void showUpgradePromptIfNeeded() {
        if (PermissionUtils.isKitkatOrAbove() && PermissionUtils.isGenymotion() == false) {
            if (Settings2.buyRemoveAd == false) {
                AdConsentHelper.requestConsent(this, "http://policy.example/consent", new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(PermissionCheckActivity.this, UpgradeActivity.class);
                        PermissionCheckActivity.this.startActivity(intent);
                    }
                });
            }
        }

    }
}
