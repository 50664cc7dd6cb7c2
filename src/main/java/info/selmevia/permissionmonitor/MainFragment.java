/*
 * Settings screen that copies the static fields of Settings2 into switches and spinners and writes
 * user changes back through the Settings2 setters. onCreateView stores the host activity as
 * context. bindViews then looks up views and attaches listeners, setupExtraWarning configures the
 * maker-specific warning row, and updateViews syncs every control last, because it reads that
 * row's visibility. Turning the enable switch on or off also drives BGService monitoring and, on
 * Nougat or above, the quick settings tile. The Android 8 warning row leads through a dialog to
 * the system notification access settings via NLService.
 */
package info.selmevia.permissionmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class MainFragment extends Fragment {
    public static int configTitleRes = R.string.config;
    public static int actionBarIconRes = R.drawable.ic_action_bar;
    private Context context;
    private View rootView;
    private SwitchCompat systemAppSwitch;
    private SwitchCompat launcherAppSwitch;
    private SwitchCompat enableSwitch;
    private SwitchCompat moveSwitch;
    private Spinner countdownIntervalSpinner;
    private TextView android8WarningText;
    private LinearLayout android8WarningLayout;
    private ImageView android8ExtraWarningIcon;
    private AlertDialog notificationDialog;
    private LinearLayout refreshIntervalRow;
    private LinearLayout exclusionLayout;
    private LinearLayout extraWarningLayout;
    private ImageView extraWarningIcon;
    private TextView extraWarningText;
    private ImageView typeIcon1;
    private ImageView typeIcon2;
    private ImageView typeIcon3;
    private LinearLayout warningTitleLayout;
    private LinearLayout hideInstallTimeIntervalLayout;
    private Spinner hideInstallTimeIntervalSpinner;

    /**
     * Attaches an empty argument bundle, so getArguments() returns a bundle rather than null.
     */
    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity is the context for every Settings2 call, resource lookup and dialog
        // below; the spinner listeners check it for null before writing.
        this.context = this.getActivity();
        prepareContext();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_main, container, false);
        this.bindViews();
        // Extra-warning button
        this.setupExtraWarning();
        // Must follow setupExtraWarning: updateViews decides warningTitleLayout from
        // extraWarningLayout's visibility, and only setupExtraWarning sets that visibility.
        this.updateViews();
        return this.rootView;
    }

    /**
     * Pushes the stored Settings2 values into the controls. While the indicator is off, every
     * control except the enable switch is disabled and the Android 8 row is hidden. setChecked
     * fires a switch listener only when the state actually changes. Requires bindViews and
     * setupExtraWarning to have run first.
     */
    private void updateViews(){
        this.countdownIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        this.hideInstallTimeIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        this.enableSwitch.setChecked(Settings2.indicatorEnabled);
        this.systemAppSwitch.setEnabled(Settings2.indicatorEnabled);
        this.systemAppSwitch.setChecked(Settings2.hideSystemApps);
        this.launcherAppSwitch.setEnabled(Settings2.indicatorEnabled);
        this.launcherAppSwitch.setChecked(Settings2.hideLauncherApps);
        this.moveSwitch.setEnabled(Settings2.indicatorEnabled);
        this.moveSwitch.setChecked(Settings2.movable);

        if(this.countdownIntervalSpinner!=null){
            try {
                int countdownIntervalNum = Settings2.countdownInterval;
                String[] countdownIntervalValues = getResources().getStringArray(R.array.countdownIntervalValueArray);
                // Position 3 is the fallback when the stored interval matches no entry in
                // countdownIntervalValueArray; otherwise the matching position wins, the last one
                // if several match. For example, a stored 5 and an array whose entry at position 2
                // is "5" select position 2.
                int index = 3;
                for(int j=0;j!=countdownIntervalValues.length;j++)  {
                    if(countdownIntervalNum == Integer.parseInt(countdownIntervalValues[j])){
                        index = j;
                    }
                }
                this.countdownIntervalSpinner.setSelection(index);
            }catch (Exception ex){
                ex.printStackTrace();
                this.countdownIntervalSpinner.setSelection(3);
            }
            this.countdownIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        }

        if(this.hideInstallTimeIntervalSpinner!=null){
            try {
                int hideInstallTimeIntervalNum = Settings2.installTimeInterval;
                String[] values = getResources().getStringArray(R.array.hideInstallTimeIntervalValueArray);
                // Same lookup for the install-time setting, but with position 0 as the fallback.
                int index = 0;
                for(int j=0;j!=values.length;j++)  {
                    if(hideInstallTimeIntervalNum == Integer.parseInt(values[j])){
                        index = j;
                    }
                }
                this.hideInstallTimeIntervalSpinner.setSelection(index);
            }catch (Exception ex){
                ex.printStackTrace();
                this.hideInstallTimeIntervalSpinner.setSelection(0);
            }
            this.countdownIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        }

        // The Android 8 row is shown only on Oreo or above and only while the indicator is
        // enabled; below Oreo it is always hidden.
        if (PermissionUtils.isOreoOrAbove()) {
            if (this.android8WarningLayout != null) {
                if (Settings2.indicatorEnabled) {
                    this.android8WarningLayout.setVisibility(View.VISIBLE);
                } else {
                    this.android8WarningLayout.setVisibility(View.GONE);
                }
            }
        }else{
            if (this.android8WarningLayout != null) {
                this.android8WarningLayout.setVisibility(View.GONE);
            }
        }

        // The shared warning heading is visible whenever at least one warning row is. Both layouts
        // must already be bound, or this throws NullPointerException.
        if(this.extraWarningLayout.getVisibility()==View.VISIBLE ||
                this.android8WarningLayout.getVisibility()==View.VISIBLE){
            this.warningTitleLayout.setVisibility(View.VISIBLE);
        }else{
            this.warningTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the views, tints the three type icons, and then attaches listeners. Switch changes
     * go straight to Settings2, while the spinners, the exclusion row and the Android 8 row each
     * get their own setup.
     */
    private void bindViews() {
        this.warningTitleLayout = this.rootView.findViewById(R.id.warningTitleLayout);
        // Android 8 Warning
        this.android8WarningLayout = this.rootView.findViewById(R.id.android8WarningLayout);

        // other warning
        this.extraWarningLayout = this.rootView.findViewById(R.id.extraWarningLayout);

        // Exclusion list
        this.exclusionLayout = this.rootView.findViewById(R.id.exclusionLayout);

        this.systemAppSwitch = this.rootView.findViewById(R.id.systemAppSwitch);
        this.launcherAppSwitch = this.rootView.findViewById(R.id.launcherAppSwitch);
        this.enableSwitch = this.rootView.findViewById(R.id.enableSwitch);
        this.moveSwitch = this.rootView.findViewById(R.id.moveSwitch);
        this.countdownIntervalSpinner = this.rootView.findViewById(R.id.countdownIntervalSpinner);
        this.hideInstallTimeIntervalLayout = this.rootView.findViewById(R.id.hideInstallTimeIntervalLayout);
        this.hideInstallTimeIntervalSpinner = this.rootView.findViewById(R.id.hideInstallTimeIntervalSpinner);

        this.typeIcon1 = this.rootView.findViewById(R.id.ivType1_1);
        this.typeIcon2 = this.rootView.findViewById(R.id.ivType2_1);
        this.typeIcon3 = this.rootView.findViewById(R.id.ivType3_1);

        // Each sample icon gets a different FloatingPanel color, drawn over the shared panel
        // background color.
        this.typeIcon1.setColorFilter(FloatingPanel.accentColor);
        this.typeIcon2.setColorFilter(FloatingPanel.iconTintColor);
        this.typeIcon3.setColorFilter(FloatingPanel.blackColor);

        this.typeIcon1.setBackgroundColor(FloatingPanel.panelBackgroundColor);
        this.typeIcon2.setBackgroundColor(FloatingPanel.panelBackgroundColor);
        this.typeIcon3.setBackgroundColor(FloatingPanel.panelBackgroundColor);

        this.systemAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Writes only when the new state differs from the stored flag, which avoids a
                // needless synchronous preference commit.
                if(Settings2.hideSystemApps!=isChecked){
                    Settings2.getInstance(MainFragment.this.context).setHideSystemApps(isChecked);
                }
            }
        });

        this.launcherAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Same guarded write, here for the launcher-app flag.
                if(Settings2.hideLauncherApps!=isChecked){
                    Settings2.getInstance(MainFragment.this.context).setHideLauncherApps(isChecked);
                }
            }
        });

        this.moveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unlike the other switches, this saves unconditionally, then re-syncs the
                // controls and asks BGService to refresh. The nested updateViews call does not
                // loop: it sets this switch to the value just saved, so no further change event
                // fires.
                Settings2.getInstance(MainFragment.this.context).setMovable(isChecked);
                updateViews();
                BGService.requestRefresh();
            }
        });

        this.enableSwitch = this.rootView.findViewById(R.id.enableSwitch);
        this.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The confirmation snackbar appears only when turning on, and only once
                // MainActivity reports user interaction; the cast requires the host to be
                // MainActivity.
                if(isChecked) {
                    if(((MainActivity)getActivity()).userInteracted){
                        try {
                            Snackbar.make(rootView, R.string.permission_bar_enabled, Snackbar.LENGTH_SHORT).show();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }

                try {
                    // Saving comes first because the setMonitoringEnabled call below reads
                    // Settings2.indicatorEnabled, which this setter has just updated.
                    Settings2.getInstance(MainFragment.this.context).setIndicatorEnabled(isChecked);

                    // When enabling with a running service, the overlay is refreshed and
                    // monitoring is switched off. The next call, made with the now-true flag, then
                    // sets it again starting from the off state.
                    if (BGService.instance != null && isChecked) {
                        BGService.instance.refreshOverlay();
                        BGService.setMonitoringEnabled(false, MainFragment.this.context);
                    }

                    // Runs on every change; when disabling, this passes false.
                    BGService.setMonitoringEnabled(Settings2.indicatorEnabled, MainFragment.this.context);
                    updateViews();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // update quick settings tile
                if (PermissionUtils.isNougatOrAbove()) {
                    // Sits outside the try, so the tile is updated even when saving or the service
                    // calls threw.
                    AppTileService4Android7.updateTile(MainFragment.this.context, false);
                }
            }
        });

        // Both spinners take their labels from a text array and their stored values from a
        // parallel value array, so the two arrays must list entries in the same order.
        setupCountdownSpinner();
        setupInstallTimeSpinner();

        // Exclusion list
        this.exclusionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the activity that edits the exclusion list; no result is read back here.
                final Intent intent = new Intent();
                intent.setClass(getActivity(), SelectAppActivity.class);
                startActivity(intent);
            }
        });

        // Android Oreo notification request
        this.setupAndroid8Warning();
    }

    /**
     * Position p shows hideInstallTimeIntervalTextArray[p] and stores Integer.parseInt of
     * hideInstallTimeIntervalValueArray[p] as Settings2.installTimeInterval. The value array is
     * read once into a final local, so the listener does not reload resources on each selection.
     */
    private void setupInstallTimeSpinner(){
        this.hideInstallTimeIntervalLayout = this.rootView.findViewById(R.id.hideInstallTimeIntervalLayout);

        this.hideInstallTimeIntervalSpinner = this.rootView.findViewById(R.id.hideInstallTimeIntervalSpinner);

        final String[] nameArray = getResources().getStringArray(R.array.hideInstallTimeIntervalTextArray);
        final String[] values = getResources().getStringArray(R.array.hideInstallTimeIntervalValueArray);

        ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(this.context, R.layout.interval_spinner, nameArray);

        this.hideInstallTimeIntervalSpinner.setAdapter(nameAdapter);

        this.hideInstallTimeIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Skips the write while the fragment has no context. Selections made by
                    // updateViews also reach here, and the inequality check then avoids rewriting
                    // an unchanged value.
                    if (MainFragment.this.context != null) {
                        int newInterval = Integer.parseInt(values[position]);
                        if (Settings2.installTimeInterval != newInterval) {
                            Settings2.getInstance(MainFragment.this.context).setInstallTimeInterval(newInterval);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // refresh interval
    private void setupCountdownSpinner(){
        // Counterpart of setupInstallTimeSpinner for the countdown interval: position p stores
        // Integer.parseInt(countdownIntervalValueArray[p]) as Settings2.countdownInterval, with
        // the same context and inequality guards.
        this.countdownIntervalSpinner = this.rootView.findViewById(R.id.countdownIntervalSpinner);
        this.refreshIntervalRow = this.rootView.findViewById(R.id.refreshIntervalRow);

        final String[] nameArray = getResources().getStringArray(R.array.countdownIntervalTextArray);
        final String[] values = getResources().getStringArray(R.array.countdownIntervalValueArray);

        ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(this.context, R.layout.interval_spinner, nameArray);

        this.countdownIntervalSpinner = this.rootView.findViewById(R.id.countdownIntervalSpinner);

        this.countdownIntervalSpinner.setAdapter(nameAdapter);
        this.countdownIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (MainFragment.this.context != null) {
                        int newInterval = Integer.parseInt(values[position]);
                        if (Settings2.countdownInterval != newInterval) {
                            Settings2.getInstance(MainFragment.this.context).setCountdownInterval(newInterval);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Decides whether the extra-warning row is shown and what it says, from the device flags
     * isXiaomi, isGoogle, isHuawei and isSony. isGeneric is true only when none of those four is
     * set.
     */
    private void setupExtraWarning(){
        boolean isXiaomi = PermissionUtils.isXiaomiDevice();
        boolean isGoogle = PermissionUtils.isGoogleDevice();
        boolean isHuawei = PermissionUtils.isHuaweiDevice();
        boolean isSony = PermissionUtils.isSonyDevice();
        PermissionUtils.isSamsungDevice();
        boolean isGeneric = !isXiaomi && !isGoogle && !isHuawei && !isSony;
        // The text and icon are looked up here, since bindViews binds only the layout of this row.
        this.extraWarningLayout = this.rootView.findViewById(R.id.extraWarningLayout);
        this.extraWarningText = this.rootView.findViewById(R.id.tvExtraWarning);
        this.extraWarningIcon = this.rootView.findViewById(R.id.ivExtraWarning);
        // The listener captures the device flags computed once per view creation, so every click
        // uses the same result.
        this.extraWarningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a Google device, clicking the row opens no dialog.
                if (!isGoogle) {
                    MainFragment.this.showExtraWarningDialog(MainFragment.this.context, isXiaomi, isGoogle, isHuawei, isSony, isGeneric);
                }
            }
        });
        // The icon and the whole row forward to the text's click, so the isGoogle check above
        // governs every entry point.
        this.extraWarningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment.this.extraWarningText.performClick();
            }
        });
        this.extraWarningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment.this.extraWarningText.performClick();
            }
        });
        // The row is visible for isXiaomi, isHuawei, isSony or isGeneric, so it is hidden only
        // when isGoogle is set. Message priority is Xiaomi, then Huawei, then Sony, then the
        // general text.
        if (isXiaomi || isHuawei || isSony || isGeneric) {
            this.extraWarningLayout.setVisibility(View.VISIBLE);
            String msg = this.context.getString(R.string.attention_ge);
            if (isXiaomi) {
                msg = this.context.getString(R.string.attention_mi);
            } else if (isHuawei) {
                msg = this.context.getString(R.string.attention_hw);
            } else if (isSony) {
                msg = this.context.getString(R.string.attention_sy);
            }
            this.extraWarningText.setText(msg);
            return;
        }
        this.extraWarningLayout.setVisibility(View.GONE);
    }

    /**
     * Builds a non-cancelable dialog from extra_warning_dialog, with its title chosen by the same
     * maker priority as the row text. The content has a long-running pair and an autostart pair of
     * views. Sony hides the autostart pair. A Google-only device, which the click listener never
     * lets through, would leave all four texts empty. With a null context nothing is shown.
     */
    private void showExtraWarningDialog(Context context, boolean isXiaomi, boolean isGoogle, boolean isHuawei, boolean isSony, boolean isGeneric) {
        if (context != null) {
            String title = context.getString(R.string.attention_ge);
            if (isXiaomi) {
                title = context.getString(R.string.attention_mi);
            } else if (isHuawei) {
                title = context.getString(R.string.attention_hw);
            } else if (isSony) {
                title = context.getString(R.string.attention_sy);
            }

            View contentView = LayoutInflater.from(context).inflate(R.layout.extra_warning_dialog, null);
            TextView titleTxt1 = contentView.findViewById(R.id.tvLongRunningTitle);
            TextView contentTxt1 = contentView.findViewById(R.id.tvLongRunningContent);
            TextView titleTxt2 = contentView.findViewById(R.id.tvAutoStartTitle);
            TextView contentTxt2 = contentView.findViewById(R.id.tvAutoStartContent);
            titleTxt1.setVisibility(View.VISIBLE);
            contentTxt1.setVisibility(View.VISIBLE);
            titleTxt2.setVisibility(View.VISIBLE);
            contentTxt2.setVisibility(View.VISIBLE);
            String subTitle = "";
            String subContent = "";
            String subTitle2 = "";
            String subContent2 = "";
            if (isXiaomi) {
                subTitle = context.getString(R.string.long_running_warning_title);
                subContent = context.getString(R.string.long_running_warning_mi);
                subTitle2 = context.getString(R.string.autostart_title);
                subContent2 = context.getString(R.string.autostart_warning_mi);
            } else if (isHuawei) {
                subTitle = context.getString(R.string.long_running_warning_title);
                subContent = context.getString(R.string.long_running_warning_hw);
                subTitle2 = context.getString(R.string.autostart_title);
                subContent2 = context.getString(R.string.autostart_warning_hw);
            } else if (isSony) {
                subTitle = context.getString(R.string.long_running_warning_title);
                subContent = context.getString(R.string.long_running_warning_mi);
                subTitle2 = "";
                subContent2 = "";
                titleTxt2.setVisibility(View.GONE);
                contentTxt2.setVisibility(View.GONE);
            } else if (isGeneric) {
                subTitle = context.getString(R.string.long_running_warning_title);
                subContent = context.getString(R.string.long_running_warning_ge);
                subTitle2 = context.getString(R.string.autostart_title);
                subContent2 = context.getString(R.string.autostart_warning_ge);
            }
            titleTxt1.setText(subTitle);
            contentTxt1.setText(subContent);
            titleTxt2.setText(subTitle2);
            contentTxt2 .setText(subContent2);

            String okButtonMsg = context.getString(R.string.ok);
            // The OK button runs no code of its own.
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            // Only the OK label and its listener are passed; the content view carries the texts
            // set above.
            PermissionUtils.showUncancelableViewDialog(context, title, okButtonMsg, positiveListener, 16, contentView);
        }
    }

    /**
     * Wires the Android 8 row; its text view and icon are only stored. A click checks the version
     * again before calling checkNotificationAccess, so the row does nothing below Oreo.
     */
    private void setupAndroid8Warning(){
        this.warningTitleLayout = this.rootView.findViewById(R.id.warningTitleLayout);
        this.android8WarningText = this.rootView.findViewById(R.id.tvAndroid8Warning);
        this.android8WarningLayout = this.rootView.findViewById(R.id.android8WarningLayout);
        this.android8ExtraWarningIcon = this.rootView.findViewById(R.id.ivAndroid8ExtraWarning);

        this.android8WarningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PermissionUtils.isOreoOrAbove()) {
                    checkNotificationAccess();
                }
            }
        });
    }

    /**
     * Returns false after showing the notification access dialog on Oreo or above. It returns true
     * below Oreo, or when the version check throws.
     */
    public boolean checkNotificationAccess() {
        try {
            if (PermissionUtils.isOreoOrAbove()) {
                this.showNotificationAccessDialog();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Dismisses the previous dialog before creating a new one, so notificationDialog holds at most
     * one shown dialog and repeated clicks do not stack dialogs. Next page opens the settings;
     * Cancel runs nothing.
     */
    private void showNotificationAccessDialog() {

        // context is set only in onCreateView; before that, nothing is shown.
        if(this.context==null) {return;}

        try {
            this.dismissDialog();

            String title = this.getString(R.string.require_notification_access);
            String subTitle = getString(R.string.require_notification_access_permission);
            String okButtonMsg = this.getString(R.string.next_page);
            String cancelButtonMsg = getString(R.string.cancel);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openNotificationSettings();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            View contentView = LayoutInflater.from(this.context).inflate(R.layout.access_notification_holder, null);

            this.notificationDialog = PermissionUtils.showCustomViewDialog(this.context, title, okButtonMsg, cancelButtonMsg,
                    positiveListener, negativeListener, 16, contentView);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Both branches open the notification access settings. Only when access is still missing does
     * it first call NLService.launchMainWhenPermitted before leaving for settings.
     */
    private void openNotificationSettings(){
        if (this.context != null) {
            if (!NLService.isNotificationAccessGranted(this.context)) {
                NLService.launchMainWhenPermitted(this.context);
                NLService.openNotificationAccessSettings(this.context);
            } else {
                NLService.openNotificationAccessSettings(this.context);
            }
        }
    }

    /**
     * Does nothing when no dialog exists or it is already closed.
     */
    private void dismissDialog() {
        if (this.notificationDialog != null && this.notificationDialog.isShowing()) {

            this.notificationDialog.dismiss();
        }
    }

    public void resetView() {
    }

    public void clearView(){
    }

    private void prepareContext(){}

    private void initState(){

    }
}
