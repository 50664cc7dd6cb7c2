/*
 * Calls PermissionUtils and BGService helpers directly and checks their edge cases on set inputs.
 * It also launches MainActivity twice, where device detection decides whether the warning row
 * shows. Static inputs such as Settings2.hidelist and the ShadowBuild fields are set inline within
 * each test.
 */
package info.selmevia.permissionmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PermissionInfo;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
    }

    @Test
    public void purchaseSignaturesVerifyOnlyWithTheirKey() throws Exception {
        // A fresh RSA pair signs the JSON with SHA1withRSA. Both the signature and the public key
        // are then Base64-encoded, the form verifySignature takes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"remove_ad\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(PermissionUtils.verifySignature(key, data, signature));
        // Changed data, the app's own public key, an empty signature, or a Base64 string that is
        // not this data's signature each give false.
        assertFalse(PermissionUtils.verifySignature(key, data.replace('0', '1'), signature));
        assertFalse(PermissionUtils.verifySignature(UpgradeActivity.getPublicKey(), data, signature));
        assertFalse(PermissionUtils.verifySignature(key, data, ""));
        assertFalse(PermissionUtils.verifySignature(key, data, "bm90IGEgc2lnbmF0dXJl"));
    }

    @Test
    public void exclusionMatchesNameAndSemicolonAndAlwaysTheInstaller() {
        // Names match whole entries between semicolons, so "d" and "c" miss "c.d". The installer
        // package passes with this list even though it is absent, but with a null list it is
        // refused.
        Settings2.hidelist = "a.b;c.d;";
        assertTrue(BGService.isInstallerOrWhitelisted("c.d"));
        assertFalse(BGService.isInstallerOrWhitelisted("d"));
        assertFalse(BGService.isInstallerOrWhitelisted("c"));
        assertTrue(BGService.isInstallerOrWhitelisted("com.google.android.packageinstaller"));
        Settings2.hidelist = null;
        assertFalse(BGService.isInstallerOrWhitelisted("com.google.android.packageinstaller"));
    }

    @Test
    public void dangerousPermissionsKeepTheirGrantAndTheAppsTarget() {
        // Of the four requested permissions, only the two defined through TestSupport come back,
        // in request order. The signature-or-system one and the one with no PermissionInfo are
        // left out.
        TestSupport.definePermission("CAMERA", "CAMERA");
        TestSupport.definePermission("READ_SMS", "SMS");
        PermissionInfo system = new PermissionInfo();
        system.name = "com.example.SYSTEM";
        system.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM;
        shadowOf(app.getPackageManager()).addPermissionInfo(system);
        // The boolean array gives the granted state of each requested permission in order: CAMERA
        // false, the rest true. Target SDK 22 is copied into each item.
        TestSupport.install("com.example.cam", 22, new String[]{"android.permission.CAMERA", "com.example.UNDEFINED",
                "com.example.SYSTEM", "android.permission.READ_SMS"}, new boolean[]{false, true, true, true});
        // Setting FLAG_UPDATED_SYSTEM_APP here is what the systemApp assertion checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.cam").applicationInfo.flags |=
                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

        ArrayList<PermissionItem> items = PermissionUtils.getDangerousPermissions(app.getPackageManager(), "com.example.cam");
        assertEquals(2, items.size());
        assertEquals("android.permission.CAMERA", items.get(0).permissionInfo.name);
        assertFalse(items.get(0).granted);
        assertTrue(items.get(1).granted);
        assertEquals(22, items.get(1).targetSdkVersion);
        assertTrue(items.get(1).systemApp);
        // An unknown package gives an empty list, not null or an exception.
        assertTrue(PermissionUtils.getDangerousPermissions(app.getPackageManager(), "com.example.none").isEmpty());
    }

    @Test
    public void timeHelpersTruncateAndIgnoreOrder() {
        Date start = new Date(0);
        // 1800999 ms is 1800.999 s, which truncates to 1800 and is inside the limit. 1801000 ms is
        // 1801 s and outside, with the arguments given in the reverse order.
        assertTrue(PermissionUtils.isWithinSeconds(start, new Date(1800999), 1800));
        assertFalse(PermissionUtils.isWithinSeconds(new Date(1801000), start, 1800));
        // 36 hours truncates to 1 day, again with the later date passed first.
        assertEquals(1, PermissionUtils.daysBetween(new Date(36 * 3600000L), start));
        assertEquals("07", PermissionUtils.padTwoDigits(7));
        // A zero is added only below 10, so 123 stays three digits.
        assertEquals("123", PermissionUtils.padTwoDigits(123));
    }

    @Test
    public void deviceChecksDecideTheMainScreensWarning() {
        // The brand alone is not enough: the first model is rejected and the second accepted, and
        // the main screen then shows that brand's warning.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("Mi A2");
        assertFalse(PermissionUtils.isXiaomiDevice());
        ShadowBuild.setModel("Redmi Note 8");
        assertTrue(PermissionUtils.isXiaomiDevice());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Xiaomi devices may stop the monitor in the background",
                ((TextView) activity.findViewById(R.id.tvExtraWarning)).getText().toString());

        // A brand that differs from the manufacturer still matches on the manufacturer. The last
        // brand and manufacturer pair hides the warning row entirely.
        ShadowBuild.setBrand("Honor");
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(PermissionUtils.isHuaweiDevice());
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
        assertTrue(PermissionUtils.isGoogleDevice());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.extraWarningLayout).getVisibility());
    }

    @Test
    public void packageActionsFallBackOrIgnoreNoPackage() {
        // No store app installed: the web page.
        BGService.openStorePage(app, "com.example.cam");
        // The web fallback carries the package name as the id query parameter.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.cam", TestSupport.nextActivity().getDataString());

        // Empty and null package names start nothing, so both calls leave the activity queue
        // empty.
        BGService.uninstallPackage(app, "");
        BGService.openAppDetailsSettings(app, null);
        assertNull(TestSupport.nextActivity());
    }
}
