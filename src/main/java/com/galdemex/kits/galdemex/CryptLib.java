/*
 * Encrypts text to the Base64 of a fresh random 16-byte IV followed by AES-CBC cipher text, and
 * reverses that. Both directions build their Cipher through cipher(), which hashes the key text on
 * every call, so both sides need the same key text. Decrypting takes the IV back from the first 16
 * decoded bytes and deciphers the rest.
 */
package com.galdemex.kits.galdemex;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with a random IV; the key is the SHA-256 of the key text. The result is
 * Base64 (DEFAULT, so it ends with a line break) of the IV followed by the cipher text.
 */
public class CryptLib {
    public String encryptPlainTextWithRandomIV(String plainText, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // PKCS5 padding always adds 1 to 16 bytes. A 4-byte text gives 16 cipher bytes, 32 with
        // the IV, which is 44 Base64 characters plus the line break.
        byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.DEFAULT);
    }

    /** The plain text, or "" for text that is no cipher text under this key (bad Base64, too short, bad padding). */
    public String decryptCipherTextWithRandomIV(String cipherText, String key) throws Exception {
        try {
            byte[] in = Base64.decode(cipherText, Base64.DEFAULT);
            if (in.length == 0) return "";
            // A decoded length of 1 to 15 makes the length argument negative. Cipher rejects that
            // with IllegalArgumentException, which the catch below turns into "".
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
