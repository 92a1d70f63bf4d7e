package com.valvovel.stubs.pairing;

import android.content.Context;
import android.provider.Settings;

import com.valvovel.flowmind.BridgeService;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stands in for the phone's wireless-debugging pairing service (Developer options > Wireless
 * debugging > Pair device with pairing code), which the app reaches through
 * {@link BridgeService#pairing}; a phone runner or a test sets it there.
 *
 * <p>The code the stand-in phone shows is the system property {@value #SHOWN_CODE}. Like the
 * phone's, the service listens only while wireless debugging ({@code adb_wifi_enabled}) is on and
 * a code is shown, and refuses the exchange for any other code.</p>
 */
public final class PhonePairingService implements BridgeService.Pairing {
    public static final String SHOWN_CODE = "valvovel.phone.pair_code";

    @Override
    public void pair(Context context, String code) throws IOException {
        String shown = System.getProperty(SHOWN_CODE);
        boolean wireless = Settings.Global.getInt(
                context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
        if (!wireless || shown == null) {
            throw new ConnectException("Connection refused: no pairing service listening");
        }
        // Compared plainly here; the phone runs a SPAKE2 exchange and never sends the code.
        if (!MessageDigest.isEqual(shown.getBytes(StandardCharsets.UTF_8),
                code.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("Exchanging message failed: the phone refused the pairing code");
        }
    }
}
