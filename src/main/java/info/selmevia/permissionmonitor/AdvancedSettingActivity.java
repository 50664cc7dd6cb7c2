/*
 * Android screen for advanced settings. It runs the PermissionUtils settings loaders, builds the
 * layout, and wires two switches, an exclusion row and two interval spinners to Settings2, then
 * sets each control from Settings2's static fields. Each listener writes through
 * Settings2.getInstance(context) only when the new value differs from the matching static field,
 * so the switch and spinner changes that updateControls makes do not save a value that is already
 * stored. The public static isActive flag is true from creation or resume and false after pause or
 * destroy.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class AdvancedSettingActivity extends AppCompatActivity {

    // 核心組件
    public Context context = this;
    /**
     * Public and static, so it can be read without an instance: true in onCreate and onResume,
     * false in onPause and onDestroy.
     */
    public static boolean isActive = false;

    // UI元素
    private SwitchCompat systemAppSwitch;
    private SwitchCompat launcherAppSwitch;
    private LinearLayout exclusionLayout;
    private Spinner countdownIntervalSpinner;
    private Spinner hideInstallTimeIntervalSpinner;

    private LinearLayout refreshIntervalRow;
    private LinearLayout hideInstallTimeIntervalLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;

        // 初始化核心功能
        PermissionUtils.loadSettings(context, this);
        PermissionUtils.loadSettingsForActivity(context, this);

        // 初始化UI
        initViews();
        setupActionBar();
        // updateControls must run after initViews because it uses the switch and spinner fields,
        // which stay null until initViews looks them up.
        updateControls();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(context.getString(R.string.advanced));
        }
    }

    private void initViews() {
        // The layout has to be inflated before any findViewById call below, or every lookup
        // returns null.
        setContentView(R.layout.activity_advanced);

        // 初始化主要控件
        exclusionLayout = findViewById(R.id.exclusionLayout);
        systemAppSwitch = findViewById(R.id.systemAppSwitch);
        launcherAppSwitch = findViewById(R.id.launcherAppSwitch);
        countdownIntervalSpinner = findViewById(R.id.countdownIntervalSpinner);
        hideInstallTimeIntervalSpinner =
                findViewById(R.id.hideInstallTimeIntervalSpinner);

        // 設置開關監聽器
        systemAppSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // setChecked in updateControls also fires this listener. For example, if
                        // the stored hideSystemApps is true, the switch goes from false to true
                        // and the listener receives true, which equals the field, so nothing is
                        // written back.
                        if (Settings2.hideSystemApps != isChecked) {
                            Settings2.getInstance(context).setHideSystemApps(isChecked);
                        }
                    }
                });

        launcherAppSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (Settings2.hideLauncherApps != isChecked) {
                            Settings2.getInstance(context).setHideLauncherApps(isChecked);
                        }
                    }
                });

        // 設置點擊監聽器
        exclusionLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(AdvancedSettingActivity.this, SelectAppActivity.class);
                        startActivity(intent);
                    }
                });

        // 設置Spinner
        setupCountdownSpinner();
        setupHideInstallTimeSpinner();
    }

    private void setupCountdownSpinner() {
        countdownIntervalSpinner = findViewById(R.id.countdownIntervalSpinner);
        refreshIntervalRow = findViewById(R.id.refreshIntervalRow);

        // The text and value arrays are parallel: the spinner position picked from the text list
        // is used directly as an index into the value list, so both resources need the same order
        // and length.
        final String[] countdownIntervalText =
                getResources().getStringArray(R.array.countdownIntervalTextArray);
        final String[] countdownIntervalValues =
                getResources().getStringArray(R.array.countdownIntervalValueArray);

        ArrayAdapter<String> countdownAdapter =
                new ArrayAdapter<String>(context, R.layout.interval_spinner, countdownIntervalText);

        countdownIntervalSpinner = findViewById(R.id.countdownIntervalSpinner);
        countdownIntervalSpinner.setAdapter(countdownAdapter);
        countdownIntervalSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (context != null) {
                                // A value entry that is not an integer is caught below and logged,
                                // and the stored interval is left unchanged.
                                int v = Integer.parseInt(countdownIntervalValues[position]);
                                // The spinner also reports a selection after the setSelection call
                                // in updateControls. This check keeps that echo of the stored
                                // value from being saved again.
                                if (Settings2.countdownInterval != v) {
                                    Settings2.getInstance(context).setCountdownInterval(v);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
    }

    private void setupHideInstallTimeSpinner() {
        hideInstallTimeIntervalLayout =
                findViewById(R.id.hideInstallTimeIntervalLayout);
        hideInstallTimeIntervalSpinner =
                findViewById(R.id.hideInstallTimeIntervalSpinner);

        final String[] hideIntervalText =
                getResources().getStringArray(R.array.hideInstallTimeIntervalTextArray);
        // Like the countdown arrays, each position in the text array maps to the same index in the
        // value array.
        final String[] hideIntervalValues =
                getResources().getStringArray(R.array.hideInstallTimeIntervalValueArray);

        ArrayAdapter<String> hideIntervalAdapter =
                new ArrayAdapter<String>(context, R.layout.interval_spinner, hideIntervalText);
        hideInstallTimeIntervalSpinner.setAdapter(hideIntervalAdapter);
        hideInstallTimeIntervalSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (context != null) {
                                int v = Integer.parseInt(hideIntervalValues[position]);
                                // The same guard as the countdown spinner applies: a selection
                                // that only restores the stored installTimeInterval is not written
                                // back.
                                if (Settings2.installTimeInterval != v) {
                                    Settings2.getInstance(context).setInstallTimeInterval(v);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
    }

    private void updateControls() {
        // 更新控件狀態
        countdownIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        hideInstallTimeIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        systemAppSwitch.setEnabled(Settings2.indicatorEnabled);
        systemAppSwitch.setChecked(Settings2.hideSystemApps);
        launcherAppSwitch.setEnabled(Settings2.indicatorEnabled);
        launcherAppSwitch.setChecked(Settings2.hideLauncherApps);

        if (countdownIntervalSpinner != null) {
            try {
                int intervalValue = Settings2.countdownInterval;
                String[] intervalValueStrings =
                        getResources().getStringArray(R.array.countdownIntervalValueArray);
                // If the stored countdownInterval matches no entry, the fourth entry (index 3) is
                // shown. The spinner listener then parses that entry and, because it differs from
                // the stored value, saves it to Settings2.
                int selectedPos = 3;

                // There is no break, so the last matching index wins when a value appears twice.
                // An entry that fails to parse jumps to the catch, which falls back to index 3.
                for (int i = 0; i != intervalValueStrings.length; i++) {
                    if (intervalValue == Integer.parseInt(intervalValueStrings[i])) {
                        selectedPos = i;
                    }
                }
                countdownIntervalSpinner.setSelection(selectedPos);
            } catch (Exception e) {
                e.printStackTrace();
                countdownIntervalSpinner.setSelection(3);
            }
            countdownIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        }


        if (hideInstallTimeIntervalSpinner != null) {
            try {
                int intervalValue = Settings2.installTimeInterval;
                String[] intervalValueStrings =
                        getResources().getStringArray(R.array.hideInstallTimeIntervalValueArray);
                // The install-time spinner falls back to the first entry (index 0) when the stored
                // value is not in the list or parsing fails.
                int selectedPos = 0;

                for (int i = 0; i != intervalValueStrings.length; i++) {
                    if (intervalValue == Integer.parseInt(intervalValueStrings[i])) {
                        selectedPos = i;
                    }
                }
                hideInstallTimeIntervalSpinner.setSelection(selectedPos);
            } catch (Exception e) {
                e.printStackTrace();
                hideInstallTimeIntervalSpinner.setSelection(0);
            }
            countdownIntervalSpinner.setEnabled(Settings2.indicatorEnabled);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home id comes from the Up arrow enabled in setupActionBar. It closes this screen
            // instead of passing the event to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set again here because onPause cleared it, so isActive stays true only while
        // the screen is in the foreground.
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
        isActive = false;
    }
}
