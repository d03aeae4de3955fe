package capsule.nfc_ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;
import java.util.List;

/**
 * The library's door for the app: the badges stored in client.txt, the server check of a new
 * badge, and the NFC and BLE badges.
 */
public class CAPSULE_BLE {
    private static Context context;

    public static void SET_CONTEXT(Context _context) {
        context = _context;
        Token.setContext(_context);
    }

    public static void START_NFC() {
        Nfc.setInfo(context, true);
    }

    public static void STOP_NFC() {
        Nfc.setInfo(context, false);
    }

    /**
     * One entry per badge: "pictogram", "designation" or "uid", client.txt's fields 1, 2 and 3.
     */
    public static List<String> GET_INFO(String info) {
        return Token.getInfoClient(Arrays.asList("code", "pictogram", "designation", "uid").indexOf(info));
    }

    /**
     * Token's answer ("0" registered, "1" unknown token or no server, "2" already on this phone,
     * "3" designation too long) comes back as a broadcast on action with the extra "response".
     */
    public static void CHECK_TOKEN(final String action, String token, String designation, String picto, boolean isAuto) {
        Token.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent intent) {
                Token.unRegiterRecceiver();
                _context.unregisterReceiver(this);
                Intent response = new Intent(action);
                response.putExtra("response", intent.getStringExtra("response"));
                _context.sendBroadcast(response);
            }
        }, new IntentFilter("com.example.RESPONSE_TOKEN_BLE"));
        Token.checkToken(token, designation, picto, isAuto);
    }

    public static void START_BLE(Activity activity, int portee) {
        Ble.setGain(portee);
        Ble.start(activity);
    }

    public static void START_BLE(Activity activity) {
        Ble.start(activity);
    }

    public static void STOP_BLE() {
        Ble.stop();
    }

    public static void SET_GAIN(int portee) {
        Ble.setGain(portee);
    }
}
