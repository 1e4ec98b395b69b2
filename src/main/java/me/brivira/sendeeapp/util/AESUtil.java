/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, returning and accepting
 * Base64 text. Both directions derive the same key on every call, using PBKDF2 with HMAC-SHA1 over
 * the constant password and salt. Both also use one constant initialization vector, so decrypt
 * reverses what encrypt produces.
 */
package me.brivira.sendeeapp.util;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    private static final String AESSalt = "SALT_PLACEHOLDER";
    private static final String cypherInstance = "AES/CBC/PKCS5Padding";
    private static final String secretKeyInstance = "PBKDF2WithHmacSHA1";
    private static final String plainText = "PASSWORD_PLACEHOLDER";
    private static final int pswdIterations = 10;
    /**
     * Key length in bits, which gives a 16-byte AES key.
     */
    private static final int keySize = 128;
    /**
     * Its 16 characters give the 16-byte block that a CBC initialization vector must be.
     */
    private static final String initializationVector = "8119745113154120";

    public static String encrypt(String strToEncrypt) throws Exception {
        SecretKeySpec key = new SecretKeySpec(getRaw(plainText, AESSalt), "AES");
        Cipher cipher = Cipher.getInstance(cypherInstance);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initializationVector.getBytes()));
        // getBytes uses the platform charset, which is UTF-8 on Android, matching the UTF-8
        // decoding in decrypt.
        String encryptedString = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes()), Base64.DEFAULT);
        return encryptedString;
    }

    public static String decrypt(String strToEncrypt) throws Exception {
        byte[] encrypted_data = Base64.decode(strToEncrypt, Base64.DEFAULT);

        SecretKeySpec key = new SecretKeySpec(getRaw(plainText, AESSalt), "AES");
        Cipher cipher = Cipher.getInstance(cypherInstance);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initializationVector.getBytes()));
        byte[] original = cipher.doFinal(encrypted_data);
        return new String(original, "UTF-8");
    }


    /*
    Secret key used in encryption
     */
    private static byte[] getRaw(String plainText, String AESSalt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyInstance);
            KeySpec spec = new PBEKeySpec(plainText.toCharArray(), AESSalt.getBytes(), pswdIterations, keySize);
            SecretKey secretKey = factory.generateSecret(spec);
            return secretKey.getEncoded();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // An empty key makes the SecretKeySpec constructor throw IllegalArgumentException, so
        // encrypt and decrypt fail rather than run with no key.
        return new byte[0];
    }
}
