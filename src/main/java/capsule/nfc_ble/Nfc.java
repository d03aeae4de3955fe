/*
 * Emulates an NFC card through Android host card emulation, answering only after setInfo has
 * stored a context and set the started flag. processCommandApdu first waits for a command equal
 * byte for byte to SELECT_APDU, then takes a client code from the next command and passes it to
 * answer. answer looks that code up in client.txt and builds an encrypted 35-byte reply from the
 * device ANDROID_ID and the matching record's uid. The apduValide flag carries the select state
 * between commands and is cleared only after a reply is built.
 */
package capsule.nfc_ble;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class Nfc extends HostApduService {
    /**
     * Set by the exact select command and cleared only when answer returns data, so a failed
     * lookup leaves it set for the following command.
     */
    private boolean apduValide = false;
    /**
     * Static, so every service instance shares what setInfo stored; while started is false every
     * command gets RETURN_ERROR.
     */
    private static Context context;
    private static boolean started;
    private static byte[] SELECT_APDU = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x0E,
            (byte) 0xF6, (byte) 0x51, (byte) 0x42, (byte) 0x59, (byte) 0x2E,
            (byte) 0x53, (byte) 0x59, (byte) 0x53, (byte) 0x2E, (byte) 0x44,
            (byte) 0x44, (byte) 0x46, (byte) 0x12, (byte) 0x69, (byte) 0x00};
    private static byte[] RETURN_OK = new byte[]{(byte) 0x65, (byte) 0x23, (byte) 0x72, (byte) 0x14, (byte) 0x90,(byte) 0x00};
    private static final byte[] RETURN_ERROR = new byte[] { 0x6F, 0 };

    private String uid = "99010203040506";
    private String codeClient = "000000";
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static void setInfo(Context _context, boolean _started)
    {
        context = _context;
        started = _started;
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if(started)
        {
            if (Arrays.equals(SELECT_APDU, apdu)) {
                apduValide = true;
                return RETURN_OK;
            }
            if(apduValide)
            {
                // Hex digits 10 to 25 are bytes 5 to 12 of the command, so the command must be at
                // least 13 bytes long.
                byte[] send_data = answer(context, bytesToHex(apdu).substring(10, 26));
                // A null answer keeps apduValide set and falls through to RETURN_ERROR.
                if (send_data != null) {
                    apduValide = false;
                    return  send_data;
                }
            }
        }
        return RETURN_ERROR;
    }

    /**
     * The badge's answer to a reader's client code, shared with Ble: null when no stored badge
     * has that code.
     */
    static byte[] answer(Context context, String codeClient) {
        String uid = null;
        boolean exist = false;
        Log.i("BLE", "onDescriptorRead");
        // Records are separated by '|' and fields by ';'. Field 0 holds the encrypted client code
        // and field 3 holds the encrypted uid.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(context.getFilesDir()+"/client.txt"))) {
            String line;
            while( (line=bufferedReader.readLine()) != null) {
                String[] arrayClient = line.split("[|]");
                for (String client: arrayClient) {
                    if (!client.equals("")) {
                        String[] arrayInfo = client.split(";");
                        String decrypt = Crypto.decrypt(arrayInfo[0]);
                        if(codeClient.equals(decrypt))
                        {
                            Log.i("BLE", "onDescriptorRead SUCCESS");
                            exist = true;
                            uid = Crypto.decrypt(arrayInfo[3]);
                            // This break only leaves the inner loop, so later lines are still read
                            // and a later matching record would replace uid.
                            break;
                        }
                    }
                }
            }

            if (exist) {
                String IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).replaceAll("-", "");
                // 3-byte header followed by the 32 encrypted bytes
                byte[] send_data = new byte[35];
                // With a 14-character uid from Token.generateUid, the plaintext is 13 + 4 + 14 + 1
                // = 32 bytes.
                byte[] input_to_encrypt = (IMEI.substring(0, 13) + "5428" + uid + "0").getBytes();
                byte[] input_encrypted = Ble.AESencrypt(input_to_encrypt);
                send_data[0] = (byte)0x89;
                send_data[1] = (byte)0xEF;
                send_data[2] = (byte)0x00;
                // Copies exactly 32 bytes, so the encrypted output must be at least that long.
                System.arraycopy(input_encrypted, 0, send_data, 3, 32);
                return  send_data;
            }
        } catch (IOException e) {
            // A read failure leads to the null return, which processCommandApdu answers with
            // RETURN_ERROR.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Turns each byte into two uppercase hex digits; masking with 0xFF keeps negative bytes in
     * range, e.g. (byte)0xA4 gives v = 164, which gives "A4".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
