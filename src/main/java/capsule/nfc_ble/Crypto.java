package capsule.nfc_ble;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the short fields that Token keeps in client.txt. The text is base64, so it holds
 * neither ';' nor '|', and a field of up to 21 characters stays within 64 characters.
 */
public class Crypto {
    static final SecretKeySpec KEY = new SecretKeySpec("capsule.nfc_ble!".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt_str(byte[] data) {
        return Base64.encodeToString(run("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, data), Base64.NO_WRAP);
    }

    public static String decrypt(String data) {
        return new String(run("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    static byte[] run(String transformation, int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
