/*
 * Computes HMAC digests with SHA-256 or SHA-512 through the platform Mac API, and encodes bytes as
 * single-line, unpadded base64url. Both HMAC methods share one helper that turns any failure into
 * a null result.
 */
package com.mitanix.dimelosdk.utilities;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC signing and base64url encoding for DMXJWT.
 */
public class DMXData {

    public static byte[] MitanixHMACSHA256(byte[] key, byte[] data) {
        return hmac("HmacSHA256", key, data);
    }

    public static byte[] MitanixHMACSHA512(byte[] key, byte[] data) {
        return hmac("HmacSHA512", key, data);
    }

    /**
     * Returns null when the key is empty or the algorithm is unavailable.
     */
    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            // The result is 32 bytes for SHA-256 and 64 for SHA-512.
            return mac.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is only printed, so callers have to check for null.
            return null;
        }
    }

    public static String MitanixBase64URLWithData(byte[] data) {
        // Uses - and _ instead of + and /, with no line breaks and no trailing '='. For example, a
        // 32-byte SHA-256 digest becomes 43 characters.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
