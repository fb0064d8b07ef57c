/*
 * Turns an offline password into uppercase hex ciphertext and back, using AES with a 128-bit key
 * that is regenerated from a seed string on every call. The public encrypt and decrypt derive the
 * key with getRawKey and run the byte-level cipher. They convert between bytes and hex with toHex
 * and toByte. No key is stored, so decryption works only if the seeded generator gives the same
 * key for the same seed as it did during encryption.
 */
package net.fenvedex.eform.util.database;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.fenvedex.eform.util.draft.SimpleCryptoUtil;

class UserOfflinePasswordEncryptor {
    public static String encrypt(String seed, String cleartext) throws NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchProviderException, NoSuchPaddingException, BadPaddingException, InvalidKeyException  {
        // getBytes uses the platform default charset for both seed and text, and decrypt builds
        // its string with the same default.
        return toHex(encrypt(getRawKey(seed.getBytes()), cleartext.getBytes()));
    }

    public static String decrypt(String seed, String encrypted) throws IllegalBlockSizeException, NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeyException  {
        byte[] result = decrypt(getRawKey(seed.getBytes()), toByte(encrypted));
        return new String(result);
    }

    private static byte[] getRawKey(byte[] seed) throws IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchProviderException {
        SecureRandom sr;

        // From API level 24 on, the generator comes from SimpleCryptoUtil.CryptoProvider; below
        // that it is looked up by the provider name "Crypto".
        if (Build.VERSION.SDK_INT >= 24) {
            sr = SecureRandom.getInstance("SHA1PRNG", new SimpleCryptoUtil.CryptoProvider());
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        }

        // The generator is seeded before any output is drawn, which ties the generated key to the
        // seed.
        sr.setSeed(seed);
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128, sr);

        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear)  throws IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // With only "AES" given, the mode and padding are the provider's defaults; encrypt and
        // decrypt must keep using the same transformation string.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(encrypted);
    }

    public static byte[] toByte(String hexString) {
        // Reads two hex digits per byte, and a trailing odd digit is ignored: "ABC" yields the
        // single byte 0xAB. "FF" parses to 255, which byteValue turns into -1.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        }

        return result;
    }

    public static String toHex(byte[] buf) {
        // A null array yields an empty string instead of throwing.
        if (buf == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(buf.length*2);

        for (int i=0; i<buf.length; i++) {
            appendHex(result, buf[i]);
        }

        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";
    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift keeps negative bytes in range: for -1 (0xFF), both (b>>4)&0x0f
        // and b&0x0f are 15, giving "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
