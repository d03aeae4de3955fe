/*
 * Runs the badge side of a BLE exchange. A filtered scan looks for readers advertising
 * SERVICE_UUID, then a chain of GATT callbacks connects, discovers services, reads the reader's
 * characteristic, passes its bytes as hex to Nfc.answer, writes the answer back and closes. All
 * state is static and shared by start, stop and the callbacks. The context must be set by start
 * before any callback fires, and gatt holds the one open connection, so while it is non-null every
 * further reader is ignored.
 */
package capsule.nfc_ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The BLE badge. While started it scans for readers; a reader seen at an RSSI of at least -gain
 * is connected, its 8-byte client code read from its characteristic, and the badge's answer, the
 * same 35 bytes as Nfc's, written back to that characteristic.
 */
public class Ble {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe51-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fe52-0000-1000-8000-00805f9b34fb");

    private static Context context;
    /**
     * Kept positive and compared as -gain, so the default 100 accepts readers at -100 dBm or
     * stronger.
     */
    private static int gain = 100;
    private static BluetoothLeScanner scanner;
    private static BluetoothGatt gatt;

    /**
     * AES without padding of the 32 bytes that Token and Nfc build, giving 32 bytes.
     */
    public static byte[] AESencrypt(byte[] data) {
        return Crypto.run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, data);
    }

    static void start(Context _context) {
        context = _context;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Stopping before the adapter check means a restart with Bluetooth off still ends the
        // earlier scan and connection, and a restart with it on never leaves two scans on the one
        // callback.
        stop();
        if (adapter != null && adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
            ScanFilter reader = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
            scanner.startScan(Collections.singletonList(reader), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    static void stop() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Presets 1, 2 and 3 give 78, 84 and 100; a custom gain is stored negated, e.g. -72 gives 72.
     */
    static void setGain(int portee) {
        // E.g. portee 2 gives 84; any other value gives its absolute value, so both 72 and -72
        // give 72.
        gain = portee == 1 ? 78 : portee == 2 ? 84 : portee == 3 ? 100 : Math.abs(portee);
    }

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // With gain 84, a reader at -84 connects and one at -85 is skipped; a non-null gatt
            // ignores every result until close clears it.
            if (gatt == null && result.getRssi() >= -gain) {
                gatt = result.getDevice().connectGatt(context, false, gattCallback);
            }
        }
    };

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                // Any state other than connected, disconnection included, closes the connection
                // and frees the slot.
                close(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                close(g);
            } else {
                g.readCharacteristic(service.getCharacteristic(CHARACTERISTIC_UUID));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // A null answer closes at once, so a refused code gets nothing written back.
            byte[] answer = Nfc.answer(context, Nfc.bytesToHex(characteristic.getValue()));
            if (answer == null) {
                close(g);
            } else {
                characteristic.setValue(answer);
                g.writeCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Closing after the write, whatever its status, lets the next scan result connect.
            close(g);
        }
    };

    private static void close(BluetoothGatt g) {
        g.close();
        // Only the current connection is forgotten, so a late callback from an already closed one
        // can't clear a newer gatt.
        if (gatt == g) {
            gatt = null;
        }
    }
}
