/*
 * Implements a draggable overlay panel shown through a WindowManager. The constructor stores the
 * manager and layout params, and init then inflates the layout, finds the views, hides the
 * permission icons and applies the static colors and sizes. Most setters check their views for
 * null, so before init they do nothing. Callers fill the panel through setters such as setMessage,
 * setCounterText and setPackageName, and toggle the icons and menu. Touches move the window by
 * rewriting layoutParams during a drag and, on release, save the position to Settings2 for the
 * current orientation. Settings2.movable gates both dragging and the visibility of the menu button
 * and move strip.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Registers itself as its own touch listener in init; onTouch always returns false.
 */
public class FloatingPanel extends LinearLayout implements View.OnTouchListener {
    /**
     * These statics are read only in init, so changing them affects panels built afterwards.
     */
    public static float messageTextSize = 9.0f;
    public static float counterTextSize = 9.0f;

    public static int accentColor = Color.parseColor("#00695C");
    public static int blackColor = Color.parseColor("#000000");
    public static int iconTintColor = Color.parseColor("#BDBDBD");
    public static int movePanelColor = Color.parseColor("#aa444444");
    public static int panelBackgroundColor = Color.parseColor("#E0E0E0");
    public static int menuIconColor = Color.parseColor("#444444");
    public static int textColor = Color.parseColor("#757575");

    private LinearLayout panelHolder;
    public ImageView launcherIcon;

    public ImageView moveButton;
    public ImageView menuButton;
    public ImageView exitButton;
    private LinearLayout movePanel;
    public ImageView contactIcon;
    public ImageView calendarIcon;
    public ImageView smsIcon;
    public ImageView phoneIcon;
    public ImageView locationIcon;
    public ImageView micIcon;
    public ImageView cameraIcon;
    public ImageView storageIcon;
    public ImageView sensorIcon;
    private View splitter;
    public TextView messageText;
    public TextView noPermissionText;
    public TextView counterText;

    private WindowManager windowManager;
    private int touchStartX = 0;
    private int touchStartY = 0;
    /**
     * The finger's offset inside the panel at ACTION_DOWN; subtracting it from raw screen
     * coordinates keeps the same point of the panel under the finger.
     */
    private float touchOffsetX = 0;
    private float touchOffsetY = 0;
    private boolean dragging = false;
    private WindowManager.LayoutParams layoutParams;
    private View panelView;
    private boolean useExitBoundary = false;
    private Context context;
    /**
     * True from the first down or move until the next up; isTouched exposes it to callers.
     */
    private boolean touched = false;
    private ArrayList<ImageView> iconViews = new ArrayList<>();
    private boolean menuEnabled = true;
    /**
     * Stays empty until setPackageName runs, and openMoreDialog does nothing while it is empty or
     * null.
     */
    private String packageName = "";

    public FloatingPanel(Context context, WindowManager wm, WindowManager.LayoutParams params) {
        super(context);
        this.context = context;
        this.windowManager = wm;
        this.layoutParams = params;
    }

    public void init() {
        // With a null parent, the layout root's own layout attributes are dropped, so panelParams
        // below supplies its size and margins.
        panelView = LayoutInflater.from(context).inflate(R.layout.floating_panel, null);

        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        int spacing = (int) PermissionUtils.dpToPx(context, 5f);
        panelParams.setMargins(spacing, spacing, spacing, spacing);
        addView(panelView, panelParams);

        // Touches on this container reach onTouch, which drives dragging.
        this.setOnTouchListener(this);

        panelHolder = panelView.findViewById(R.id.floatingPanelHolder);
        movePanel = panelView.findViewById(R.id.movePanel);
        splitter = panelView.findViewById(R.id.vsplitter);

        movePanel.setBackgroundColor(movePanelColor);
        panelHolder.setBackgroundColor(panelBackgroundColor);

        launcherIcon = panelView.findViewById(R.id.ivLaucher);
        moveButton = panelView.findViewById(R.id.btnMove);
        menuButton = panelView.findViewById(R.id.btnMenu);
        exitButton = panelView.findViewById(R.id.btnExit);
        contactIcon = panelView.findViewById(R.id.ivContact);
        calendarIcon = panelView.findViewById(R.id.ivCalendar);
        smsIcon = panelView.findViewById(R.id.ivSMS);
        phoneIcon = panelView.findViewById(R.id.ivPhone);
        locationIcon = panelView.findViewById(R.id.ivLocation);
        micIcon = panelView.findViewById(R.id.ivMic);
        cameraIcon = panelView.findViewById(R.id.ivCamera);
        storageIcon = panelView.findViewById(R.id.ivStorage);
        sensorIcon = panelView.findViewById(R.id.ivSensor);

        // The exit button starts hidden; isTouchOnPanel's boundary mode still reads its top edge.
        exitButton.setVisibility(View.GONE);

        messageText = panelView.findViewById(R.id.tvMessage);
        noPermissionText = panelView.findViewById(R.id.tvNoPermission);
        counterText = panelView.findViewById(R.id.tvCounter);
        messageText.setText("");
        messageText.setTextColor(textColor);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize);

        noPermissionText.setText("");
        noPermissionText.setTextColor(textColor);
        noPermissionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize);

        counterText.setText("");
        counterText.setTextColor(textColor);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, counterTextSize);

        menuButton.setColorFilter(menuIconColor);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreDialog();
            }
        });

        // Every permission icon starts hidden. Callers reveal individual icons, and resetIcons
        // hides them all again.
        hideView(contactIcon);
        hideView(calendarIcon);
        hideView(smsIcon);
        hideView(phoneIcon);
        hideView(locationIcon);
        hideView(micIcon);
        hideView(storageIcon);
        hideView(cameraIcon);
        hideView(sensorIcon);

        // resetIcons walks only this list, so an icon left out here is never hidden by it.
        // clear() keeps entries from doubling if init runs again.
        iconViews.clear();
        iconViews.add(contactIcon);
        iconViews.add(calendarIcon);
        iconViews.add(smsIcon);
        iconViews.add(phoneIcon);
        iconViews.add(locationIcon);
        iconViews.add(micIcon);
        iconViews.add(storageIcon);
        iconViews.add(cameraIcon);
        iconViews.add(sensorIcon);

        int alpha = getPanelAlpha();
        styleIcon(context, contactIcon, alpha);
        styleIcon(context, calendarIcon, alpha);
        styleIcon(context, smsIcon, alpha);
        styleIcon(context, phoneIcon, alpha);
        styleIcon(context, locationIcon, alpha);
        styleIcon(context, micIcon, alpha);
        styleIcon(context, storageIcon, alpha);
        styleIcon(context, cameraIcon, alpha);
        styleIcon(context, sensorIcon, alpha);
        // The launcher icon gets the same 16 dp size and padding as the permission icons but no
        // tint.
        sizeLauncherIcon(context, launcherIcon, alpha);

        // Applies Settings2.movable to the menu button and move strip right after setup.
        updatePanelVisibility();
    }

    private void openMoreDialog() {
        try {
            // Nothing opens until setPackageName has supplied a non-empty name.
            if (packageName == null || packageName.equals("")) return;

            Intent intent = new Intent();
            intent.setClass(context, MoreDialogActivity.class);
            // NEW_TASK lets a non-activity context start the activity; with it, CLEAR_TASK
            // finishes any activities already in the target task first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The dialog activity receives the package under the extra key "pk".
            intent.putExtra("pk", packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideView(View v) {
        if (v != null) v.setVisibility(View.GONE);
    }

    private static void sizeLauncherIcon(Context context, ImageView iv, int alpha) {
        if (iv == null) return;

        // Padding is in raw pixels, 3 px on each side, while the size below is in dp.
        iv.setPadding(3, 0, 3, 0);
        int dimen = (int) PermissionUtils.dpToPx(context, 16);

        // The size is applied only when layout params exist, as they do for views inflated inside
        // a parent; otherwise the view keeps its layout size.
        if (iv.getLayoutParams() != null) {
            iv.getLayoutParams().height = dimen;
            iv.getLayoutParams().width = dimen;
        }
    }

    private static void styleIcon(Context context, ImageView iv, int alpha) {
        if (iv == null) return;

        iv.setPadding(3, 0, 3, 0);

        // Every permission icon gets the same static tint, read at the time init runs.
        iv.setColorFilter(iconTintColor);

        int dimen = (int) PermissionUtils.dpToPx(context, 16);

        if (iv.getLayoutParams() != null) {
            iv.getLayoutParams().height = dimen;
            iv.getLayoutParams().width = dimen;
        }
    }

    public void setShadow(TextView tv) {
        if (tv == null) return;
        // Draws a black shadow with radius 1, offset one pixel left and one pixel down.
        tv.setShadowLayer(1, -1, 1, Color.BLACK);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the panel is not movable, touches are ignored entirely and touched is left
        // unchanged.
        if (!Settings2.movable) return false;
        if (layoutParams == null) return false;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touched = true;
            if (dragging) {
                // Example: a down at (20, 10) inside the panel followed by a move to raw (300,
                // 500) puts the window at (280, 490).
                layoutParams.x = (int) event.getRawX() - (int) touchOffsetX;
                layoutParams.y = (int) event.getRawY() - (int) touchOffsetY;

                windowManager.updateViewLayout(FloatingPanel.this, layoutParams);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = true;

            // Reset on every down so a down outside the drag area cannot resume an earlier drag.
            dragging = false;
            if (isTouchOnPanel(event)) {
                dragging = true;
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                touchStartX = layoutParams.x;
                touchStartY = layoutParams.y;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (dragging) {
                // Portrait and landscape positions are stored separately, so each orientation
                // keeps its own spot.
                if (PermissionUtils.isPortrait(context)) {
                    Settings2.getInstance(context).setFloatingPortX(layoutParams.x);
                    Settings2.getInstance(context).setFloatingPortY(layoutParams.y);
                } else {
                    Settings2.getInstance(context).setFloatingLandX(layoutParams.x);
                    Settings2.getInstance(context).setFloatingLandY(layoutParams.y);
                }
            }

            // Cleared on every up, whether or not a drag happened.
            dragging = false;
            touched = false;
        }

        return false;
    }

    public boolean isTouched() {
        return touched;
    }

    private boolean isTouchOnPanel(MotionEvent event) {
        // In boundary mode only touches at or above the exit button's top start a drag, and an
        // exception counts as off the panel; otherwise every down starts one.
        if (useExitBoundary) {
            try {
                float buttonTop = exitButton.getTop();
                if (event.getY() <= buttonTop) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    public void setMessage(String message) {
        try {
            if (messageText != null) {
                // Concatenating with "" turns a null message into the text "null" instead of
                // throwing.
                messageText.setText("" + message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessageVisible(boolean visible) {
        try {
            if (messageText != null) {
                if (visible) messageText.setVisibility(View.VISIBLE);
                else messageText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNoPermissionMessage(String message) {
        try {
            if (noPermissionText != null) {
                noPermissionText.setText("" + message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTvNoPermissionVisible(boolean visible) {
        try {
            if (noPermissionText != null) {
                if (visible) noPermissionText.setVisibility(View.VISIBLE);
                else noPermissionText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetIcons() {
        try {
            // Hides only the nine permission icons; the launcher icon and text views are
            // untouched. Before init the list is empty, so nothing changes.
            for (ImageView iv : iconViews) {
                iv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void moveTo(int x, int y) {
        // Needs only constructor state, so it works before init; unlike a drag release, it does
        // not save the position to Settings2.
        if (layoutParams == null) return;
        if (windowManager == null) return;

        layoutParams.x = x;
        layoutParams.y = y;

        windowManager.updateViewLayout(FloatingPanel.this, layoutParams);
    }

    public void refreshPackage() {
        try {
            if (launcherIcon != null) {
                // If the icon lookup or setter throws, the catch below hides the launcher icon
                // instead.
                Drawable icon = PermissionUtils.getAppIcon(packageName, context);
                launcherIcon.setImageDrawable(icon);
                launcherIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            launcherIcon.setVisibility(View.GONE);
        }
    }

    public void hideLauncher() {
        try {
            if (launcherIcon != null) {
                launcherIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu shows only when menuEnabled is set and hide is false.
     */
    public void updateMenuVisibility(boolean hide) {
        try {
            if (menuButton != null) {
                // With menuEnabled false the menu stays hidden whatever hide says.
                if (menuEnabled) {
                    if (hide) {
                        menuButton.setVisibility(View.GONE);
                    } else {
                        menuButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    menuButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCounterText(int seconds) {
        try {
            if (counterText != null) {
                // The minutes part is always "0", so seconds is expected to stay below 60.
                counterText.setText("0:" + PermissionUtils.padTwoDigits(seconds));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at the end of init and may run again after Settings2.movable changes; when movable, it
     * shows the menu button even if updateMenuVisibility hid it.
     */
    public void updatePanelVisibility() {
        if (movePanel == null) return;

        if (Settings2.movable) {
            menuButton.setVisibility(View.VISIBLE);
            movePanel.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.GONE);
            movePanel.setVisibility(View.GONE);
        }
    }

    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

    private int getPanelAlpha() {
        return 255;
    }
}
