/*
 * Static helpers for a permission-monitoring Android app. They cover package queries through
 * PackageManager (labels, icons, requested and dangerous permissions, target SDK, system status),
 * device-brand and API-level checks, network and screen state, dialog builders, and notification
 * channel setup. Many methods catch exceptions and return a neutral default such as false, 0, -1,
 * null or an empty list, so callers cannot tell "no" from "could not tell". The class keeps a
 * small amount of shared static state: a cached PowerManager, the two channels built by
 * createNotificationChannels, and a home-launcher package cache that the first qualifying
 * isHomeLauncherPackage call fills. The channel fields stay null until createNotificationChannels
 * has run on Android O or later.
 */
package info.selmevia.permissionmonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import info.selmevia.permissionmonitor.billing.Security;

import java.io.File;
import java.lang.reflect.Field;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PermissionUtils {
    public static boolean enabled = true;
    private static PowerManager powerManager;
    public static NotificationChannel defaultChannel, minChannel;
    private static String defaultChannelId = "default";
    private static String minChannelId = "min";
    /**
     * Computed once, when the class is initialised, by probing /proc/uid_stat. It is not rechecked
     * later, even if the directory's readability changes.
     */
    private static boolean procUidStatExists = uidStatDirExists();
    /**
     * The "#" pattern prints no fractional digits. The "#.#" pattern below prints at most one, so
     * 2.46 formats as "2.5" and 3.0 formats as "3".
     */
    public static DecimalFormat integerFormat = new DecimalFormat("#");
    public static DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private static final Pattern slashPattern = Pattern.compile("/");
    /**
     * Cache for isHomeLauncherPackage, keyed by package name. Only presence matters; every stored
     * value is true.
     */
    public static Hashtable<String, Boolean> homeLauncherPackages = new Hashtable<String, Boolean>();

    /**
     * Counts a network that is still connecting as active, unlike isNetworkConnected, which
     * requires a finished connection. Returns false when either the service or the active network
     * is missing.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return false;
        } else {
            return activeNetwork.isConnectedOrConnecting();
        }
    }

    /**
     * The millisecond difference is divided before abs is taken, so it truncates toward zero and
     * argument order does not matter. For example, a 5,900 ms gap becomes 5 seconds and passes a
     * limit of 5.
     */
    public static boolean isWithinSeconds(Date earlyDate, Date lateDate, int seconds) {
        long duration = lateDate.getTime() - earlyDate.getTime();
        long diffInSeconds = Math.abs(duration / 1000);
        if (diffInSeconds <= seconds)
            return true;

        return false;
    }

    public static void setUnderline(TextView tv) {
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * The positive and negative listeners are passed straight to the builder, and either may be
     * null. Clicking either button dismisses the dialog.
     */
    public static void showTwoButtonDialog(Context context, String title, String text, String okText, String cancelText, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(text);

        builder.setNegativeButton(cancelText, cancelClick);

        builder.setPositiveButton(okText, okClick);

        builder.show();

    }

    public static void showDialogWithTextSize(Context context, String title, String text, String okText, DialogInterface.OnClickListener okClick, int textSizeSp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(text);

        builder.setPositiveButton(okText, okClick);

        // The message TextView only exists once show() has built the dialog, so the lookup has to
        // come after show. If it returns null, the resulting exception is logged and the dialog
        // stays on screen.
        AlertDialog dialog = builder.show();

        try {
            TextView textView = dialog.findViewById(android.R.id.message);
            // The int-to-float overload of setTextSize treats the value as scaled pixels, so 16
            // means 16 sp.
            textView.setTextSize(textSizeSp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the package name itself when the package is not installed or has no label.
     */
    public static String getAppLabel(String strPackage, Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(strPackage, 0);
            CharSequence s = applicationInfo.loadLabel(packageManager);
            if (s != null)
                return s.toString();
            else
                return strPackage;
        } catch (NameNotFoundException e) {
        }
        return strPackage;
    }

    /**
     * Returns null both when the package is not installed and when icon loading throws. Callers
     * must handle a null drawable.
     */
    public static Drawable getAppIcon(String strPackage, Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(strPackage, 0);
            } catch (final NameNotFoundException e) {
            }
            return applicationInfo != null ? packageManager.getApplicationIcon(applicationInfo) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void openAppDetails(Context context, String packageName) {
        try {
            final Intent intent = new Intent();
            // GINGERBREAD and later open the app-details settings screen through a package: URI.
            // Older releases address the settings activity by class name, with the package passed
            // as an extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", packageName, null));
            } else {
                // The extra key depends on the release: FROYO (API 8) reads "pkg", and earlier
                // versions read the longer key.
                final String appPkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");

                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra(appPkgName, packageName);
            }
            // Receivers call this too, and a context outside an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The duration is truncated to whole days before abs is taken. For example, 36 hours gives 1,
     * and 23 hours gives 0. The divisor 86,400,000 fits in an int, so the literal product does not
     * overflow.
     */
    public static long daysBetween(final Date early, final Date late) {
        long duration = late.getTime() - early.getTime();
        return Math.abs(duration / (24 * 60 * 60 * 1000));
    }


    /**
     * Only on API 15 through 23, it uses reflection to clear ViewConfiguration's
     * sHasPermanentMenuKey on the instance for this context. The action bar then shows an overflow
     * button even on devices with a hardware menu key. Reflection failures, including Errors, are
     * ignored.
     */
    public static void forceShowOverflowMenu(Context context) {
        if (context != null) {
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    ViewConfiguration config = ViewConfiguration.get(context);
                    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                    if (menuKeyField != null) {
                        menuKeyField.setAccessible(true);
                        menuKeyField.setBoolean(config, false);
                    }
                }
            } catch (Exception e) {
            } catch (Error e2) {
            }
        }
    }

    /**
     * Returns this app's own first-install time in epoch milliseconds, or -1 if its package info
     * cannot be read.
     */
    public static long getFirstInstallTime(Context context) {
        long time = -1;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            time = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Masks out the size bits of screenLayout. LARGE and XLARGE both count, while SMALL, NORMAL
     * and UNDEFINED do not. isLargeScreen below computes the same thing.
     */
    public static boolean isTabletScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Base64 input is decoded with default flags. Each decoded byte is then XORed with the key
     * byte at index i % keyLen, so the key repeats along the data. For example, with keyLen 4,
     * byte 5 uses key byte 1. The result is built as a String in the platform default charset.
     */
    public static String base64XorDecode(String respBase64, String key) {
        byte[] respBytes = Base64.decode(respBase64, 0);
        int len = respBytes.length;
        byte[] keyBytes = key.getBytes();
        int keyLen = keyBytes.length - 1;
        byte[] output = new byte[len];

        for (int i = 0; i < len; i++) {
            output[i] = (byte) (respBytes[i] ^ keyBytes[i % keyLen]);
        }

        return new String(output);
    }

    /**
     * Null data or an empty signature fails before any key work is done. Otherwise the result is
     * whatever Security.verify reports for the key built from the Base64 public key.
     */
    public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        if (signedData == null) {
            Log.e("moneybb", "data is null");
            return false;
        }

        if (TextUtils.isEmpty(signature)) {
            Log.w("moneybb", "Signature is empty.");
            return false;
        }

        PublicKey key = Security.generatePublicKey(base64PublicKey);
        boolean verified = Security.verify(key, signedData, signature);
        if (!verified) {
            Log.w("moneybb", "Signature verification failed.");
            return false;
        }
        return true;
    }

    /**
     * The activity argument is not used. Both overloads just ask the Settings2 instance for this
     * context to load its settings.
     */
    public static void loadSettingsForActivity(final Context context, AppCompatActivity activity) {
        loadSettings(context, activity);
    }

    public static void loadSettings(Context context, Activity activity) {
        Settings2 settings = Settings2.getInstance(context);
        settings.loadSettings();
    }

    /**
     * Always false below Lollipop. Only MODE_ALLOWED counts as granted, so MODE_DEFAULT,
     * MODE_IGNORED and MODE_ERRORED all return false.
     */
    @SuppressLint("NewApi")
    public static boolean hasUsageStatsPermission(Context context) {
        boolean has = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                has = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (NameNotFoundException e) {
                has = false;
            }
        }

        return has;
    }

    /**
     * Lollipop MR1 is API 22, so this holds for API 22 and below.
     */
    public static boolean isApiAtMost22() {
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Also reports true when the release string starts with "5.", which covers builds whose
     * SDK_INT is below LOLLIPOP. If reading the release throws, only SDK_INT decides.
     */
    public static boolean isLollipopByRelease() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ||
                    Build.VERSION.RELEASE.startsWith("5.")) {
                return true;
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return true;
        }
        return false;
    }

    /**
     * Unlike the other dialog helpers, this one returns the shown dialog so the caller can dismiss
     * it or reach into customView. It sets no message, so the text-size step may find no view;
     * that exception is logged and ignored.
     */
    public static AlertDialog showCustomViewDialog(Context context, String title, String okText, String cancelText, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick, int textSizeSp, View customView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        builder.setView(customView);

        builder.setNegativeButton(cancelText, cancelClick);

        builder.setPositiveButton(okText, okClick);

        AlertDialog dialog = builder.show();

        try {
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Caches the PowerManager from the first non-null context and reuses it for later calls,
     * whatever context is passed.
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOn(final Context context) {
        if (context == null) {
            return false;
        }
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager.isScreenOn();
    }


    /**
     * True only when /proc/uid_stat exists, is a directory and is readable. Any exception counts
     * as absent.
     */
    public static boolean uidStatDirExists() {
        try {
            File uidStatDir = new File("/proc/uid_stat/");
            return uidStatDir.exists() && uidStatDir.isDirectory() && uidStatDir.canRead();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prefixes a single zero when the value is below 10, so 7 becomes "07" and 12 stays "12".
     */
    public static String padTwoDigits(long number) {
        return (number >= 10 ? String.valueOf(number) : "0" + String.valueOf(number));
    }

    /**
     * Requires both that the store package is installed and that its label is something other than
     * "Market". A missing package gives false.
     */
    public static boolean hasPlayStore(Context context) {
        boolean has = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            if (label != null && !label.equals("Market"))
                has = true;
        } catch (NameNotFoundException e) {
        }
        return has;
    }

    /**
     * Check if the given package uses the given permission.
     */
    public static boolean requestsPermission(PackageManager pm, String pkg_name,
                                             String perm_name) {
        // Each requested name is resolved through getPermissionInfo, and the resolved name is
        // compared. Requested permissions that no installed package defines throw and are skipped,
        // so they can never match. A missing package gives false.
        try {
            PackageInfo pInfo = pm.getPackageInfo(pkg_name,
                    PackageManager.GET_PERMISSIONS);

            // does the package have any required permissions?
            if (pInfo.requestedPermissions != null) {
                for (String permName : pInfo.requestedPermissions) {
                    try {
                        PermissionInfo permInfo = pm.getPermissionInfo(
                                permName, PackageManager.GET_META_DATA);
                        if (permInfo.name.equals(perm_name)) {
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Returns 0 for a null, empty or "N/A" name, a missing package, missing application info, or
     * any exception. Callers should read 0 as "unknown".
     */
    public static int getTargetSdkVersion(PackageManager pm, String pkg_name) {
        try {
            if (pkg_name == null || pkg_name.equals("") ||
                    pkg_name.equals("N/A")) {
                return 0;
            }
            PackageInfo pInfo = pm.getPackageInfo(pkg_name,
                    PackageManager.GET_PERMISSIONS);
            if (pInfo == null || pInfo.applicationInfo == null) {
                return 0;
            }
            return pInfo.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds one PermissionItem per requested permission whose base protection level is dangerous,
     * together with its grant flag, the package's target SDK and whether it is a system app.
     * Failures return an empty list. An exception in the middle of the loop returns the items
     * already collected.
     */
    public static ArrayList<PermissionItem>
    getDangerousPermissions(PackageManager pm, String pkg_name) {
        ArrayList<PermissionItem> result = new ArrayList<>();
        try {
            PackageInfo pInfo = pm.getPackageInfo(pkg_name,
                    PackageManager.GET_PERMISSIONS);
            if (pInfo == null || pInfo.requestedPermissions == null ||
                    pInfo.requestedPermissionsFlags == null) {
                return result;
            }
            String requestedPermissions[] = pInfo.requestedPermissions;
            int requestedPermissionsFlags[] = pInfo.requestedPermissionsFlags;
            int targetSdk = 0;
            boolean isSys = false;
            if (pInfo.applicationInfo != null) {
                targetSdk = pInfo.applicationInfo.targetSdkVersion;
                // Both preinstalled apps and updated system apps count as system here, because
                // isUserApp checks both flags.
                isSys = isUserApp(pInfo.applicationInfo) == false;
            }

            // requestedPermissions and requestedPermissionsFlags are parallel arrays, so the same
            // index i reads a permission's name and its grant flag.
            for (int i = 0; i != requestedPermissions.length; i++) {
                String reqPerm = requestedPermissions[i];
                PermissionInfo info;
                try {
                    info = pm.getPermissionInfo(reqPerm,
                            PackageManager.GET_META_DATA);
                } catch (Exception e) {
                    // Permissions not defined on this device cannot be classified, so they are
                    // left out instead of ending the scan.
                    continue;
                }
                // Only the base level is compared, so extra protection flags do not hide a
                // dangerous permission. For example, a level of 0x21 masked with 0xF gives 1,
                // which is PROTECTION_DANGEROUS.
                boolean isDangerous = ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS);
                if (!isDangerous) {
                    continue;
                }
                boolean isGranted = ((requestedPermissionsFlags[i]
                        & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);

                PermissionItem item = new PermissionItem();
                item.permissionInfo = info;
                item.granted = isGranted;
                item.targetSdkVersion = targetSdk;
                item.systemApp = isSys;
                result.add(item);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Divides densityDpi by 5.45 and truncates. For example, 480 dpi gives 88.07 and returns 88.
     */
    public static int getDensityLevel(Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return (int) (density / 5.45F);
    }

    public static void bindInfoDialogOnClick(TextView tv, final String title,
                                             final String content, final Context context, final int textSizeSp) {
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK listener does nothing; the button click alone dismisses the dialog.
                DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                PermissionUtils.showDialogWithTextSize(context, title, content, context.getString(R.string.ok),
                        okClick, textSizeSp);
            }
        });
    }

    /**
     * Multiplies by the display density factor. For example, 60 dp at density 3.0 gives 180 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = dp * (metrics.density);
        return px;
    }

    /**
     * Tries the vnd.youtube URI first, for an installed app. Only ActivityNotFoundException falls
     * back to the web URL, and any other failure is just logged.
     */
    public static void openYoutubeVideo(Context context, String videoId) {
        if (context != null) {
            String url = "http://www.youtube.com/watch?v=" + videoId;
            Intent appIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("vnd.youtube:" + videoId));

            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            try {
                context.startActivity(appIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    context.startActivity(webIntent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isGoogleDevice() {
        boolean isGoogle = false;
        try {
            if (Build.BRAND.toLowerCase(Locale.US).contains("google")) {
                isGoogle = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGoogle;
    }

    /**
     * Matches case-insensitively on BRAND first and then on MANUFACTURER, so either field alone is
     * enough. Null or empty fields are skipped.
     */
    public static boolean isHuaweiDevice() {
        try {
            final String brandStr = Build.BRAND;
            if (brandStr != null && !brandStr.equals("")) {
                String brand = brandStr.toLowerCase(Locale.US);
                if (brand.contains("huawei") ||
                        brand.contains("emotion") ||
                        brand.contains("emotion ui") ||
                        brand.contains("emotionui") ||
                        brand.contains("emui")) {
                    return true;
                }
            }

            final String mfrStr = Build.MANUFACTURER;
            if (mfrStr != null && !mfrStr.equals("")) {
                String mfr = mfrStr.toLowerCase(Locale.US);
                if (mfr.contains("huawei") ||
                        mfr.contains("emotion") ||
                        mfr.contains("emotion ui") ||
                        mfr.contains("emotionui") ||
                        mfr.contains("emui"))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Any brand containing "xiaomi" counts, except models named exactly "Mi A1" through "Mi A5".
     * If the model check throws, the device still counts as Xiaomi.
     */
    public static boolean isXiaomiDevice() {
        if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
            try {
                if (Build.MODEL.equals("Mi A1") || Build.MODEL.equals("Mi A2")
                        || Build.MODEL.equals("Mi A3") || Build.MODEL.equals("Mi A4")
                        || Build.MODEL.equals("Mi A5"))
                    return false;
                else
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Sony is detected from BRAND, while isSamsungDevice below checks MANUFACTURER. Both are
     * case-insensitive substring matches.
     */
    public static boolean isSonyDevice() {
        try {
            String brand = Build.BRAND.toLowerCase(Locale.US);
            if (brand.contains("sony") || brand.contains("xperia"))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSamsungDevice() {
        boolean isSamsung = false;
        try {
            if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
                isSamsung = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSamsung;
    }

    /**
     * Underlines the text and opens the URL with ACTION_VIEW on click. If no app can handle the
     * link, the error is logged and nothing else happens.
     */
    public static void linkTextViewToUrl(TextView tv, final String url, final Context context) {
        try {
            setUnderline(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        context.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also true on preview builds whose codename is "O" before SDK_INT reaches 26.
     */
    public static boolean isOreoOrAbove() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || "O".equals(Build.VERSION.CODENAME)) {
                return true;
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return true;
        }
        return false;
    }

    public static boolean isApi27OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isKitkatOrAbove() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Does nothing before API 26 or with a null context, and defaultChannel and minChannel then
     * stay null. Both channels are silent, with no lights or vibration and private lock-screen
     * visibility. The default channel also bypasses Do Not Disturb.
     */
    public static void createNotificationChannels(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);
        defaultChannel = new NotificationChannel(defaultChannelId,
                context.getString(R.string.notification_channel_default_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        defaultChannel.setDescription(appName);
        defaultChannel.setSound(null, null);
        defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Configure the notification channel.
        defaultChannel.enableLights(false);
        defaultChannel.enableVibration(false);
        defaultChannel.setBypassDnd(true);

        minChannel = new NotificationChannel(minChannelId,
                context.getString(R.string.notification_channel_min_name),
                NotificationManager.IMPORTANCE_MIN);
        minChannel.setDescription(minChannelId);
        // Configure the notification channel.
        minChannel.setSound(null, null);
        minChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        minChannel.enableLights(false);
        minChannel.enableVibration(false);
        try {
            // The ids are fixed, so calling this again re-registers the same channels. Android
            // keeps the importance and sound of a channel that already exists, so later edits here
            // do not reach existing installs.
            notificationManager.createNotificationChannel(defaultChannel);
            notificationManager.createNotificationChannel(minChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifications must be posted with these ids for the settings above to apply.
     */
    public static String getDefaultChannelId() {
        return defaultChannelId;
    }

    public static String getMinChannelId() {
        return minChannelId;
    }

    /**
     * Resolves the theme's actionBarSize into pixels. If the theme does not define it, the result
     * is 60 dp converted with dpToPx.
     */
    public static int getActionBarHeight(Context context) {
        if (context != null) {
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources()
                        .getDisplayMetrics());
                return actionBarHeight;
            }
        }

        return (int) PermissionUtils.dpToPx(context, 60);
    }

    /**
     * This is a case-sensitive substring check on MANUFACTURER.
     */
    public static boolean isGenymotion() {
        return Build.MANUFACTURER.contains("Genymotion");
    }

    /**
     * Matches any package containing ".systemui", not one exact name. A null name throws inside
     * the try and returns false, as in the two checks below.
     */
    public static boolean isSystemUiPackage(String packageName) {
        boolean same = false;
        try {
            if (packageName.contains(".systemui")) {
                same = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return same;
    }

    public static boolean isSettingsPackage(String packageName) {
        boolean same = false;
        try {
            if (packageName.equals("com.android.settings")) {
                same = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return same;
    }

    public static boolean isPackageInstallerPackage(String packageName) {
        boolean same = false;
        try {
            if (packageName.equals("com.android.packageinstaller")) {
                same = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return same;
    }

    // Check permission about SYSTEM_ALERT_WINDOW
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean isHomeLauncherPackage(Context context, String targetPackage) {
        boolean result = false;
        try {
            if (context != null) {
                // The cache is filled only by a call that finds it empty and gets a non-null
                // package. That call marks every home activity's package and tests targetPackage in
                // the same pass. Later calls only read the cache. If the query returns no home
                // apps, the cache stays empty and the next call queries again.
                if (homeLauncherPackages.size() == 0 && targetPackage != null) {
                    final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                    mainIntent.addCategory(Intent.CATEGORY_HOME);
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> homeAppList =
                            packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
                    if (!homeAppList.isEmpty()) {
                        for (ResolveInfo resolveInfo : homeAppList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            homeLauncherPackages.put(packageName, true);
                            if (packageName.equals(targetPackage)) {
                                result = true;
                            }
                        }
                    }
                } else {
                    // Hashtable rejects null keys, so a null targetPackage with a filled cache
                    // throws here. The catch below then makes the result false.
                    result = homeLauncherPackages.containsKey(targetPackage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses reflection to attach a MiuiNotification with customizedIcon set to true to the
     * notification's extraNotification field. On devices without that class or field, an exception
     * is thrown and silently ignored, leaving the notification unchanged.
     */
    public static void enableMiuiNotificationIcon(Notification n) {
        try {
            Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiNotificationClass.newInstance();
            Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);
            Field extraNotificationField =
                    n.getClass().getField("extraNotification");
            extraNotificationField.setAccessible(true);
            extraNotificationField.set(n, miuiNotification);
        } catch (Exception e) {
        }
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Compares the package's first signature with the first signature of the "android" system
     * package. A missing package returns false.
     */
    public static boolean isSystemSigned(Context context, final String packageName) {
        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo appPackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sysPackageInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if (appPackageInfo != null && appPackageInfo.signatures != null && sysPackageInfo.signatures[0].equals(appPackageInfo.signatures[0]))
                return true;
        } catch (NameNotFoundException e) {
        }
        return false;
    }

    /**
     * False when FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set. For example, flags of 0x81 masked
     * with 0x81 give a non-zero value, which means a system app.
     */
    public static boolean isUserApp(ApplicationInfo info) {
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (info.flags & mask) == 0;
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Requires a completed connection, so a network that is still connecting gives false here but
     * true in hasActiveNetwork.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context); // safe for null

        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    /**
     * Because setCancelable is false, the Back key and taps outside the dialog do not close it.
     * Only the positive button dismisses it.
     */
    public static void showUncancelableViewDialog(Context context, String title, String okText, DialogInterface.OnClickListener okClick, int textSizeSp, View customView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setView(customView);

        builder.setCancelable(false);

        builder.setPositiveButton(okText, okClick);

        AlertDialog dialog = builder.show();

        try {
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextSize(textSizeSp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
