// Stand-in for the B4A B4XEncryption library on javax.crypto, written from this project's callers.
package anywheresoftware.b4a.object;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Output layout: salt (8 bytes) | iv (12 bytes) | AES-GCM ciphertext with its 128-bit tag. */
public class B4XEncryption {
    private static final int SALT = 8, IV = 12, TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    public byte[] Encrypt(byte[] data, String password) throws Exception {
        byte[] salt = new byte[SALT];
        byte[] iv = new byte[IV];
        random.nextBytes(salt);
        random.nextBytes(iv);
        // This stub uses AES-GCM with a 12-byte IV, while B4XEncryption uses AES-CBC with a
        // 16-byte IV, so bytes encrypted by one cannot be decrypted by the other.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] enc = c.doFinal(data);
        byte[] out = new byte[SALT + IV + enc.length];
        System.arraycopy(salt, 0, out, 0, SALT);
        System.arraycopy(iv, 0, out, SALT, IV);
        System.arraycopy(enc, 0, out, SALT + IV, enc.length);
        return out;
    }

    /** Throws (AEADBadTagException) when the password is wrong or the data was changed. */
    public byte[] Decrypt(byte[] data, String password) throws Exception {
        if (data.length < SALT + IV + TAG_BITS / 8)
            throw new IllegalArgumentException("Data too short to decrypt");
        byte[] salt = Arrays.copyOfRange(data, 0, SALT);
        byte[] iv = Arrays.copyOfRange(data, SALT, SALT + IV);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(TAG_BITS, iv));
        return c.doFinal(data, SALT + IV, data.length - SALT - IV);
    }

    private static SecretKeySpec key(String password, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] k = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1024, 128)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }
}
