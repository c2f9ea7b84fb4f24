/*
 * Exercises the token helper from payload to claims. Payloads carry a user, an issue time in epoch
 * seconds and an "extra" claim holding JSON as a string. The tests sign them, recompute the
 * signature with the platform's HmacSHA256 and read back the header fields and decoded claims.
 * They also check the expiry rules. One test sets up the SDK against the test chat server, hands
 * the threads activity an expired token and expects it to finish at once.
 */
package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.mitanix.dimelosdk.main.ThreadsListActivity;

import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import sg.com.m1.sunshine.AppTest;

public class DMXJWTTest extends AppTest {
    /**
     * Seconds, not milliseconds, to match the "iat" claim the tokens carry.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void expiredTokenClosesTheChat() {
        startMainActivity();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        // Any token whose iat lies in the past counts as expired (see expiryRules), so 60 seconds
        // back is enough.
        String expired = new DMXJWT().initWithPayload(payload("ann", now() - 60)).signedTokenWithSecret("k".getBytes(), null);
        Intent intent = new Intent(app, ThreadsListActivity.class).putExtra("mitanix_jwt", expired);
        assertTrue(Robolectric.buildActivity(ThreadsListActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void signedTokenVerifiesAndReadsBack() throws Exception {
        String token = new DMXJWT().initWithPayload(payload("ann>>>", now() + 60)).signedTokenWithJwtSecret("c", "a", "kid-1", "secret", null);
        String[] parts = token.split("\\.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        // The third segment, decoded as URL-safe Base64, must equal the HMAC of "header.payload"
        // under the same secret, byte for byte.
        assertArrayEquals(mac.doFinal((parts[0] + "." + parts[1]).getBytes()), Base64.decode(parts[2], Base64.URL_SAFE));
        JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE)));
        assertEquals("kid-1", header.getString("kid"));
        assertEquals("HS256", header.getString("alg"));
        // "extra" went in as a string but comes back as a JSONObject, so getJWTPayloadHash parses
        // it. An absent claim such as email reads as null.
        HashMap<String, Object> claims = DMXJWT.getJWTPayloadHash(token);
        assertEquals("ann>>>", claims.get("userId"));
        assertEquals("ACME", ((JSONObject) claims.get("extra")).getString("org"));
        assertNull(claims.get("email"));
        assertTrue(DMXJWT.isNotExpired(token));
    }

    @Test
    public void signingNeedsASecret() {
        DMXJWT jwt = new DMXJWT().initWithPayload(payload("ann", now()));
        // Both a null and an empty secret make this variant return null instead of a token.
        assertNull(jwt.signedTokenWithJwtSecret("c", "a", "kid-1", null, null));
        assertNull(jwt.signedTokenWithJwtSecret("c", "a", "kid-1", "", null));
        assertFalse(jwt.signedTokenWithSecret("k".getBytes(), null).contains("kid"));
    }

    @Test
    public void expiryRules() throws Exception {
        // Null counts as expired, yet a string that is not a token counts as not expired. A token
        // with only two segments gives an empty claim map rather than an exception. A token
        // without iat stays valid, while one issued a second ago does not.
        assertFalse(DMXJWT.isNotExpired(null));
        assertTrue(DMXJWT.isNotExpired("not-a-token"));
        assertTrue(DMXJWT.getJWTPayloadHash("a.b").isEmpty());
        assertTrue(DMXJWT.isNotExpired(new DMXJWT().initWithPayload(new JSONObject().put("userId", "ann")).signedTokenWithSecret("k".getBytes(), null)));
        assertFalse(DMXJWT.isNotExpired(new DMXJWT().initWithPayload(payload("ann", now() - 1)).signedTokenWithSecret("k".getBytes(), null)));
    }

    private static JSONObject payload(String user, long iat) {
        try {
            // The extra claim is stored as a JSON string so the tests can check that it is parsed
            // back into an object.
            return new JSONObject().put("userId", user).put("iat", iat).put("extra", "{\"org\":\"ACME\"}");
        } catch (org.json.JSONException e) {
            // Turns the checked JSONException into a test failure so payload can be used inline.
            throw new AssertionError(e);
        }
    }
}
