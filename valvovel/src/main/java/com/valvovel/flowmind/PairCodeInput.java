package com.valvovel.flowmind;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

/** Reads and builds the direct pair-code action shown by the system pairing notification. */
final class PairCodeInput {
    /** Request code of the pair-code broadcast PendingIntent. */
    static final int REQUEST_CODE = 2;
    /**
     * RemoteInput result key; extractCode reads the typed text back under this same key.
     */
    static final String KEY = "valvovel_pair_code";

    private PairCodeInput() {}

    static RemoteInput remoteInput() {
        return new RemoteInput.Builder(KEY)
                .setLabel("系统显示的配对码")
                .setAllowFreeFormInput(true)
                .build();
    }

    /** The notification-shade action (manual: tap a button and type the code). */
    static Notification.Action action(Context context) {
        return action(context, "输入配对码");
    }

    /** The same action with a custom button label. */
    static Notification.Action action(Context context, CharSequence label) {
        // Every label uses the same request code and intent, so all such actions resolve to one
        // PendingIntent.
        Intent intent = new Intent(context, PairCodeReceiver.class)
                .setAction(PairCodeReceiver.ACTION_SUBMIT);
        // Mutable so the system can attach the RemoteInput results.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return new Notification.Action.Builder(null, label, pendingIntent)
                .addRemoteInput(remoteInput())
                .setAllowGeneratedReplies(true)
                .build();
    }

    /**
     * Returns a normalized code, or "" when nothing usable is found; it never returns null.
     */
    static String extractCode(Intent intent) {
        if (intent == null) return "";
        try {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            if (results != null) {
                CharSequence text = results.getCharSequence(KEY);
                if (text != null) return normalize(text.toString());
                // Otherwise accept a Uri result.
                Parcelable parcelable = results.getParcelable(KEY);
                if (parcelable instanceof Uri) return normalize(parcelable.toString());
            }
        } catch (RuntimeException ignored) {
            // Fall back to the clip data below.
        }
        // Reached when RemoteInput gives nothing usable or throws. Only the first clip item is
        // read.
        ClipData clipData = intent.getClipData();
        if (clipData != null && clipData.getItemCount() != 0) {
            CharSequence text = clipData.getItemAt(0).coerceToText(null);
            return normalize(text == null ? "" : text.toString());
        }
        return "";
    }

    /**
     * Keeps only ASCII digits and accepts 4 to 12 of them, otherwise "". For example, "12 34-56"
     * becomes "123456", and "123" becomes "".
     */
    static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') code.append(ch);
        }
        String value = code.toString();
        return value.length() >= 4 && value.length() <= 12 ? value : "";
    }

    /**
     * Debug always offers the action; otherwise it is offered only on a capable device that is not
     * yet paired.
     */
    static boolean offered(boolean capable, boolean paired, boolean debug) {
        return debug || (capable && !paired);
    }
}
