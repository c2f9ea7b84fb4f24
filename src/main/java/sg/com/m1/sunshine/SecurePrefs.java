/*
 * Reads and writes strings in an encrypted SharedPreferences file named secure_prefs. Each call
 * rebuilds the master key handle and the EncryptedSharedPreferences object. Both methods must
 * therefore use the same file name, key scheme and encryption schemes, or a read cannot decrypt
 * what was written. A missing key reads back as null.
 */
package sg.com.m1.sunshine;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract class SecurePrefs {
    public static String getSecureString(Context context, String key)
        throws IOException, GeneralSecurityException {
        String prefsFilename = "secure_prefs";
        // MasterKey.Builder gets the app's default master key from the Android Keystore, creating
        // it on first use, so both methods end up with the same key.
        MasterKey masterKey = new MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();

        // AES256_SIV is deterministic, so the same key name always encrypts to the same stored
        // name and getString can find it. AES256_GCM encrypts each value with a fresh nonce.
        SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(context, prefsFilename, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        return sharedPrefs.getString(key, null); // null is the default value if key not found
    }

    public static void putSecureString(Context context, String key, String value)
        throws IOException, GeneralSecurityException {
        String prefsFilename = "secure_prefs";
        MasterKey masterKey = new MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();

        SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(context, prefsFilename, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory prefs at once and writes to disk in the background,
        // reporting no write failure to the caller.
        editor.apply();
    }
}
