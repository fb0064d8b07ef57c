package net.fenvedex.eform.util.draft;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides the functionality of the crypto.<br>
 *
 */
public class SimpleCryptoUtil {
	/**
	 * The key is derived from this constant, so changing it makes every stored draft
	 * undecryptable.
	 */
	final static String PASSWORD = "password"; //for android 28 passwordkey should be 16length or more
	private final static String HEX = "0123456789ABCDEF";

	/**
	 * to encrypt message with the key derived from the constant password
	 * 
	 * @param Message (message to encrypt)
	 * @return encrypted message as hex
	 */
	public static String encrypt(String Message) throws Exception {
		return toHex(encrypt(getRawKey(), Message.getBytes()));
	}
	
	/**
	 * Serializes the object and AES-encrypts the bytes with the fixed key.
	 */
	public static byte[] byteEncrypt(Object object) throws Exception {
		byte[] raw = getRawKey();
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bs); 
		out.writeObject(object);
		byte[] encrypted = encrypt(raw, bs.toByteArray());
		out.close();
		bs.close();
		return encrypted;
	}
	
	public static Object byteDecrypt(byte[] encrypted) throws Exception {
		byte[] raw = getRawKey();
		byte[] origin = decrypt(raw, encrypted);
		ByteArrayInputStream bs = new ByteArrayInputStream(origin);
		ObjectInput in = new ObjectInputStream(bs);
		Object result = in.readObject();
		in.close();
		bs.close();
		return result;
	}

	/**
	 * to decrypt hex message with the key derived from the constant password
	 * @param encrypted (message to decrypt)
	 * @return Decrypted
	 */
	public static String decrypt(String encrypted) throws Exception {
		byte[] raw = getRawKey();
		byte[] decrypted = decrypt(raw, toByte(encrypted));

		String plainString = new String(decrypted);

		return plainString;
	}

	/**
	 * get key derived from the constant password
	 * 
	 * @return Key
	 */
	private static byte[] getRawKey() throws Exception {
		SecretKey key = null;
		byte[] dataPasswd = (PASSWORD).getBytes("UTF-8");	
		// Zero-padded to 16 bytes for a 128-bit AES key; a password longer than 16 UTF-8 bytes
		// makes arraycopy throw.
		byte[] passwordKeybyte = new byte[16]; //for android 28 passwordkey should be 16length or more
		System.arraycopy(dataPasswd, 0, passwordKeybyte, 0, dataPasswd.length);	
		// From Android P the padded bytes are the key itself; earlier versions derive a key from a
		// seeded SHA1PRNG, so data written on one path cannot be read on the other.
		if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
			key = new SecretKeySpec(passwordKeybyte, "AES");
		}
		else {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
			sr.setSeed(passwordKeybyte);
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(128, sr);
			key = kg.generateKey(); 
		}

		return key.getEncoded();
	}

	/***
	 * Encryption Method of AES<br>
	 * 
	 * @param raw (key)
	 * @param clear (value to Encrypt)
	 */
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// Plain "AES" uses the provider default mode and padding, so encrypt and decrypt must stay
		// on the same transformation.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	/**
	 * Decryption method of AES
	 * 
	 * @param raw (key)
	 * @param encrypted (value to decrypt)
	 */
	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec); 
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}
	
	//Convert text to Hex
	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}
	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}
	/**
	 * Expects an even-length hex string; a trailing odd character is ignored.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		
		for (int i = 0; i < len; i++) {
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
		}
		
		return result;
	}	
	public static String toHex(byte[] buf) {
		if (buf == null) { return ""; }
		StringBuffer result = new StringBuffer(2*buf.length);
		for(int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}
	
	private static void appendHex(StringBuffer sb, byte b) {
		// Masking with 0x0f undoes sign extension, so byte -1 becomes "FF".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}	

	/**
	 * Registers SHA1PRNG under a named provider so the pre-P key derivation gets that generator.
	 */
	public static final class CryptoProvider extends Provider {
        /**
         * Creates a Provider and puts parameters
         */
         public CryptoProvider() {
            super("Crypto", 1.0, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
            put("SecureRandom.SHA1PRNG",
                "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
         }   
     }
}
