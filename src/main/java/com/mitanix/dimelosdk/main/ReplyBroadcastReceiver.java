/*
 * Handles replies typed directly into a notification by reading the text from the RemoteInput
 * results. If the Mitanix singleton does not exist, for example when the process has just started,
 * it is set up from configuration carried in the intent extras. The thread id is applied when
 * threads are enabled, and the reply is sent along with an updater callback built from the
 * notification manager.
 */
package com.mitanix.dimelosdk.main;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class ReplyBroadcastReceiver extends BroadcastReceiver {
    private NotificationManagerCompat manager;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        // Broadcasts without RemoteInput results carry no reply and are ignored.
        if (remoteInput == null) {
            return;
        }
        // This key must match the one used when the RemoteInput was built.
        // Read as a CharSequence: a keyboard may store the reply as styled text, not as a String.
        final CharSequence replyText = remoteInput.getCharSequence("KEY_INLINE_REPLY");
        // A missing reply stays null rather than becoming the text "null".
        final String replyMessage = replyText != null ? replyText.toString() : null;

        // The extras carry the device token, API credentials, host, user profile and thread
        // settings needed to rebuild the singleton without the app's own startup code.
        if (!Mitanix.isInstantiated()) {
            Mitanix.setup(context);
            //noinspection ConstantConditions
            Mitanix.getInstance().fillMitanixWithParameters(
                    intent.getStringExtra("mitanix_device_token"),
                    intent.getStringExtra("mitanix_api_key"),
                    intent.getBooleanExtra("mitanix_debug", false),
                    intent.getStringExtra("mitanix_api_secret"),
                    intent.getStringExtra("mitanix_domain_name"),
                    intent.getStringExtra("mitanix_host_name"),
                    intent.getStringExtra("mitanix_messageContext_info"),
                    intent.getStringExtra("mitanix_authentication_info"),
                    intent.getStringExtra("mitanix_user_identifier"),
                    intent.getStringExtra("mitanix_user_name"),
                    intent.getStringExtra("rc_company"),
                    intent.getStringExtra("rc_email"),
                    intent.getStringExtra("rc_firstname"),
                    intent.getStringExtra("rc_lastname"),
                    intent.getStringExtra("rc_home_phone"),
                    intent.getStringExtra("rc_mobile_phone"),
                    intent.getStringExtra("mitanix_jwt"),
                    intent.hasExtra("rc_threadUuid") ? intent.getStringExtra("rc_threadUuid") : null,
                    intent.getBooleanExtra("rc_threadEnabled", false),
                    intent.getStringExtra("rc_token"),
                    intent.getStringExtra("rc_jwtKeyId"),
                    intent.getStringExtra("rc_jwtSecret"));
        }
        // Runs whether or not the singleton was just built, so a reply lands in the thread the
        // notification came from.
        if (Mitanix.getInstance().isThreadsEnabled() && intent.hasExtra("rc_threadUuid")) {
            Mitanix.getInstance().setThreadUuid(intent.getStringExtra("rc_threadUuid"));
        }

        manager = NotificationManagerCompat.from(context);
        // The callback is created from the notification manager and passed with the text to
        // sendReplyMessage.
        DataManager.AddMessageViewUpdaterCallback<Void> callback = Mitanix.getInstance().addMessageViewUpdaterCallback(manager);
        Mitanix.getInstance().sendReplyMessage(replyMessage, callback);
    }
}
