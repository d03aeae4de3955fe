/*
 * Plays the reader against the badge. A badge is first added through a deep link to MenuActivity,
 * then the tests call Nfc's APDU handler and Ble's scan and GATT callbacks directly and decrypt
 * the 35-byte answer with Crypto.KEY to check its plain text. Both transports must yield the same
 * 32 characters and must stop answering once stopped. The gain test walks four preset and custom
 * values across the RSSI edge. The last test writes a client.txt row through Token and reads each
 * field back through CAPSULE_BLE.GET_INFO.
 */
package capsule.nfc_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;

import ralnonex.mon_e_badge.MenuActivity;
import ralnonex.mon_e_badge.Phone;

/** The NFC and BLE badges, with BUREAU-2024 added by its deep link; the test plays the reader. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    /**
     * The select command sent before any code; from its ninth hex character on, its reply must
     * read 9000.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, (byte) 0xF6, 0x51, 0x42, 0x59, 0x2E,
            0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x12, 0x69, 0x00};
    /**
     * The reader's 8-byte client code, which command places at offsets 5 to 12.
     */
    private static final byte[] CODE = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
    /**
     * The whole reply to any refused command.
     */
    private static final byte[] ERROR = {0x6F, 0x00};

    private Activity badgeOnPhone() {
        Application app = Phone.setUp();
        Robolectric.buildActivity(MenuActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/Api/badge?token=BUREAU-2024"))).setup();
        return Phone.next(app);
    }

    /** What a reader reads from the badge's answer: the 32 bytes after its header, decrypted. */
    private static String plain(byte[] answer) throws Exception {
        // NoPadding, because the cipher text is exactly 32 bytes, two AES blocks.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, Crypto.KEY);
        assertEquals("89EF00", Nfc.bytesToHex(answer).substring(0, 6));
        return new String(cipher.doFinal(Arrays.copyOfRange(answer, 3, 35)));
    }

    /**
     * Only the code bytes are set; the 5-byte header stays zero.
     */
    private static byte[] command(byte[] code) {
        byte[] apdu = new byte[13];
        System.arraycopy(code, 0, apdu, 5, 8);
        return apdu;
    }

    @Test
    public void nfcReaderGetsTheAnswerOfAStoredBadgeWhileStarted() throws Exception {
        badgeOnPhone();
        // 13 device-id characters, 4, a 14-character uid such as 99ABCDEF012345, and 1 make 32
        // characters, the full decrypted block.
        String expected = Phone.DEVICE_ID.substring(0, 13) + "5428" + CAPSULE_BLE.GET_INFO("uid").get(0) + "0";
        Nfc nfc = Robolectric.setupService(Nfc.class);
        assertEquals("9000", Nfc.bytesToHex(nfc.processCommandApdu(SELECT, null)).substring(8));
        assertEquals(expected, plain(nfc.processCommandApdu(command(CODE), null)));

        // An all-zero code after a fresh select is refused; after STOP_NFC even the select is
        // refused.
        nfc.processCommandApdu(SELECT, null);
        assertArrayEquals(ERROR, nfc.processCommandApdu(command(new byte[8]), null));
        CAPSULE_BLE.STOP_NFC();
        assertArrayEquals(ERROR, nfc.processCommandApdu(SELECT, null));
    }

    /**
     * Feeds one scan result at the given RSSI into Ble's callback, then returns the first GATT
     * object Robolectric recorded for that device, or null when Ble did not connect.
     */
    private static BluetoothGatt scan(ScanCallback callback, String address, int rssi) {
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(reader, null, rssi, 0));
        return shadowOf(reader).getBluetoothGatts().stream().findFirst().orElse(null);
    }

    @Test
    public void bleReaderInRangeGetsTheSameAnswer() throws Exception {
        badgeOnPhone();
        String expected = Phone.DEVICE_ID.substring(0, 13) + "5428" + CAPSULE_BLE.GET_INFO("uid").get(0) + "0";
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        // -100 is exactly -gain for the default 100, the weakest signal that still connects.
        BluetoothGatt gatt = scan(callback, "00:11:22:33:44:55", -100);

        BluetoothGattService service = new BluetoothGattService(Ble.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Ble.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The reader's characteristic holds CODE, so Ble's read returns it.
        characteristic.setValue(CODE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection drives the whole chain of discovery, read and write; the last
        // bytes written are the answer.
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        assertEquals(expected, plain(shadowOf(gatt).getLatestWrittenBytes()));

        CAPSULE_BLE.STOP_BLE();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void onlyReadersWithinTheGainAreConnected() {
        Activity badges = badgeOnPhone();
        int[][] gains = {{1, 78}, {2, 84}, {3, 100}, {-63, 63}};
        for (int[] gain : gains) {
            // Each START_BLE stops first, which closes the previous round's connection, so the new
            // round can connect again.
            CAPSULE_BLE.START_BLE(badges, gain[0]);
            ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            // One dB under the edge, e.g. -79 for gain 78, gets no connection, while exactly -gain
            // does.
            assertEquals(null, scan(callback, "00:11:22:33:44:01", -gain[1] - 1));
            assertTrue(scan(callback, "00:11:22:33:44:02", -gain[1]) != null);
        }
    }

    @Test
    public void storedFieldsComeBackThroughToken() throws Exception {
        Application app = Phone.setUp();
        CAPSULE_BLE.SET_CONTEXT(app);
        String picture = String.join("", Collections.nCopies(20, "iVBORw0K"));
        // 21 characters make 25 UTF-8 bytes, which PKCS5 pads to 32 and base64 turns into 44
        // characters, within the 64 checked below.
        String designation = "Salle écran à l'étage";
        // Fields go in GET_INFO's order: code, pictogram, designation, uid; the pictogram here is
        // stored without encryption.
        Token.registerData(Crypto.encrypt_str("0123456789ABCDEF".getBytes()) + ";" + picture + ";"
                + Crypto.encrypt_str(designation.getBytes()) + ";" + Crypto.encrypt_str("99ABCDEF012345".getBytes()));
        assertEquals(Collections.singletonList(picture), CAPSULE_BLE.GET_INFO("pictogram"));
        assertEquals(Collections.singletonList(designation), CAPSULE_BLE.GET_INFO("designation"));
        assertEquals(Collections.singletonList("99ABCDEF012345"), CAPSULE_BLE.GET_INFO("uid"));
        String stored = new String(Files.readAllBytes(app.getFileStreamPath("client.txt").toPath()));
        // The uid appears in the file only in encrypted form.
        assertFalse(stored.contains("99ABCDEF012345"));
        assertTrue(stored.split(";")[2].length() <= 64);
    }
}
