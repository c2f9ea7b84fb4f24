// Stand-in for Firebase Messaging's FirebaseMessaging: getToken() gives this install's token, made once and kept.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Unlike Firebase, which gets its token from the FCM service, getToken here returns an already
 * completed task holding a random UUID saved in preferences.
 */
public class FirebaseMessaging {
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        try {
            return new FirebaseMessaging((Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
