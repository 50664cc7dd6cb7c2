package info.selmevia.permissionmonitor.billing;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase data against the store's RSA signature. A key that can't be built, or a bad
 * signature, answers false; nothing here throws to the caller.
 */
public class Security {

    /**
     * Builds the RSA key from its Base64 X.509 form, or returns null when that fails.
     */
    public static PublicKey generatePublicKey(String base64PublicKey) {
        try {
            byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            Log.w("moneybb", "Public key cannot be built: " + e);
            return null;
        }
    }

    public static boolean verify(PublicKey publicKey, String data, String base64Signature) {
        if (publicKey == null) {
            return false;
        }

        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(data.getBytes("UTF-8"));
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w("moneybb", "Signature cannot be checked: " + e);
            return false;
        }
    }
}
