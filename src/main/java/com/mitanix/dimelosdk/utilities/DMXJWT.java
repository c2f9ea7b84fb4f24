/*
 * Reads claims out of a JSON Web Token and builds signed tokens from a stored payload. Reading
 * splits the token on dots, URL-safe Base64-decodes the middle segment, and copies a fixed set of
 * claims into a map, logging failures and giving nulls or an empty map in their place. Building
 * needs initWithPayload first; each signing method joins the Base64URL header and payload with a
 * dot and appends an HMAC over that text, chosen by the header's alg.
 */
package com.mitanix.dimelosdk.utilities;

import android.util.Base64;

import com.mitanix.dimelosdk.helpers.DimeLog;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Library to encode JSON data into JSON Web Token
 */
public class DMXJWT {
    private JSONObject mPayload;

    /**
     * Returns the second of exactly three dot-separated segments, so "a.b.c" gives "b", while
     * "a.b" or a null token gives null; the signature segment is not checked.
     */
    private static String extractJWTPayload(String jwt) {
        if (jwt == null) {
            DimeLog.d("JWT is null");
            return null;
        }
        // split takes a regex, so the dot is escaped; an unescaped dot would match every
        // character.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            DimeLog.d("Bad JWT format");
            return null;
        }
        return parts[1];
    }

    /**
     * Copies the known claims as strings and stores null for any that are absent; extra is parsed
     * from its string form into a JSONObject, and is null when missing or not valid JSON. Claims
     * outside this set are dropped.
     */
    private static void fillPayloadHash(HashMap<String, Object> payload,
                                        JSONObject jsonObject) {
        payload.put("userId", getJSONField(jsonObject, "userId"));
        payload.put("userName", getJSONField(jsonObject, "userName"));
        payload.put("company", getJSONField(jsonObject, "company"));
        payload.put("email", getJSONField(jsonObject, "email"));
        payload.put("firstname", getJSONField(jsonObject, "firstname"));
        payload.put("lastname", getJSONField(jsonObject, "lastname"));
        payload.put("home_phone", getJSONField(jsonObject, "home_phone"));
        payload.put("mobile_phone", getJSONField(jsonObject, "mobile_phone"));
        payload.put("apiKey", getJSONField(jsonObject, "apiKey"));
        payload.put("installationId",
                getJSONField(jsonObject, "installationId"));
        payload.put("iat", getJSONField(jsonObject, "iat"));
        try {
            payload.put("extra", new JSONObject(
                    getJSONField(jsonObject, "extra")));
        } catch (Exception e) {
            payload.put("extra", null);
        }
    }

    private static String getJSONField(JSONObject jsonObject, String key) {
        try {
            // getString throws for a missing key, which is caught and logged so the caller gets
            // null instead.
            return jsonObject.getString(key);
        } catch (Exception e) {
            DimeLog.d("No " + key + " found in the JWT token");
        }
        return null;
    }

    /**
     * Returns an empty map when the token does not have three segments or its decoded payload is
     * not a JSON object; otherwise the map is filled by fillPayloadHash.
     */
    public static HashMap<String, Object> getJWTPayloadHash(String jwt) {
        HashMap<String, Object> payload = new HashMap<>();
        String encodedToken = extractJWTPayload(jwt);
        if (encodedToken != null) {
            byte[] payloadData = Base64.decode(encodedToken,
                    Base64.URL_SAFE);
            try {
                // The decoded bytes are turned into text with the platform default charset.
                JSONObject jsonObject = new JSONObject(new String(payloadData));
                fillPayloadHash(payload, jsonObject);
            } catch (Exception e) {
                DimeLog.d("Bad payload JSON structure");
            }
        }
        return payload;
    }

    /**
     * Reads iat from the decoded payload and returns true when there is no iat or iat is at or
     * after the current epoch second; a null token gives false. Example: iat 1000 gives true when
     * now is 999 and false when now is 1001.
     */
    public static boolean isNotExpired(String jwt) {
        if (jwt != null) {
            long iat = -1;
            if (getJWTPayloadHash(jwt).get("iat") != null) {
                iat = Long.parseLong(getJWTPayloadHash(jwt).get("iat")
                        .toString());
            }
            // Milliseconds are divided by 1000 so now is in seconds, the unit it is compared with.
            long now = System.currentTimeMillis() / 1000L;
            return (iat == -1 || iat >= now);
        }
        return false;
    }

    /**
     * Returns this so a payload can be set and a signing method called in one chain; both signing
     * methods read mPayload, so this must be called first.
     */
    public DMXJWT initWithPayload(JSONObject pay) {
        mPayload = pay;
        return this;
    }

    /**
     * Only HS256 and HS512 are handled; any other alg leaves sig null, which makes both signing
     * methods return null.
     */
    byte[] signatureForData(byte[] plainText, byte[] key, String alg) {
        byte[] sig = null;
        if (alg.equals("HS256")) {
            sig = DMXData.MitanixHMACSHA256(key, plainText);
        } else if (alg.equals("HS512")) {
            sig = DMXData.MitanixHMACSHA512(key, plainText);
        }
        return sig;
    }

    /**
     * Returns null when jwtSecretKey is null; the header carries installationKey as kid, and the
     * secret's bytes in the default charset are the HMAC key.
     */
    public String signedTokenWithJwtSecret(String clientKey, String appKey, String installationKey, String jwtSecretKey, Error outError) {
        if (jwtSecretKey == null) {
            return null;
        }

        JSONObject jHeaders = new JSONObject();
        try {
            jHeaders.put("typ", "JWT");
            jHeaders.put("kid", installationKey);
            // The header object was just created, so alg is set to HS256 here.
            if (!jHeaders.has("alg")) {
                jHeaders.put("alg", "HS256");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String headers = DMXData.MitanixBase64URLWithData(jHeaders.toString().getBytes());
        String payload = DMXData.MitanixBase64URLWithData(mPayload.toString().getBytes());

        // The signature covers this exact header.payload text, encoded as US-ASCII, which
        // Base64URL output fits.
        String headersPayload = headers + "." + payload;
        byte[] sig = null;
        try {
            sig = signatureForData(headersPayload.getBytes(Charset.forName("US-ASCII")), jwtSecretKey.getBytes(), jHeaders.getString("alg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null signature, from an unknown alg or a failure while signing, yields null rather
        // than an unsigned token.
        if (sig == null) {
            return null;
        }
        return headersPayload + "." + DMXData.MitanixBase64URLWithData(sig);
    }

    /**
     * Same steps as signedTokenWithJwtSecret but with raw key bytes and no kid in the header.
     */
    public String signedTokenWithSecret(byte[] secretKey_, Error outError) {
        JSONObject jHeaders = new JSONObject();
        try {
            jHeaders.put("typ", "JWT");
            if (!jHeaders.has("alg")) {
                jHeaders.put("alg", "HS256");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String headers = DMXData.MitanixBase64URLWithData(jHeaders.toString().getBytes());
        String payload = DMXData.MitanixBase64URLWithData(mPayload.toString().getBytes());

        String headersPayload = headers + "." + payload;
        byte[] sig = null;
        try {
            sig = signatureForData(headersPayload.getBytes(Charset.forName("US-ASCII")), secretKey_, jHeaders.getString("alg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sig == null) {
            return null;
        }
        return headersPayload + "." + DMXData.MitanixBase64URLWithData(sig);
    }

}
