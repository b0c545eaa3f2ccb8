/*
 * Encrypts and decrypts strings with password-based DES, keyed by the password given to the
 * constructor, and carries the ciphertext as Base64 text. Both directions derive the key afresh on
 * each call with the same fixed salt and 20 iterations. So decrypt reverses encrypt only when both
 * cipher objects were built with the same password.
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordCipher
{
	private final String encoding = "utf-8";

	private char[] passwordChars = null;
	/**
	 * The salt is the first 8 bytes of the phrase in the platform charset, the length
	 * PBEWithMD5AndDES requires.
	 */
	private final byte[] salt = java.util.Arrays.copyOf("BRAND VPN".getBytes(), 8);

	public PasswordCipher(String password)
	{
		passwordChars = password.toCharArray();
	}

	public String encrypt(String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// A null input is encrypted as zero bytes. Padding still yields one 8-byte block, which
		// encodes to 12 Base64 characters.
		byte[] clean = password != null ? password.getBytes(encoding) : new byte[0];

		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passwordChars));
		Cipher ecipher = Cipher.getInstance("PBEWithMD5AndDES");
		ecipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));

		byte[] encrypted = ecipher.doFinal(clean);

		// NO_WRAP keeps the result on one line, and decrypt's DEFAULT decoding accepts both this
		// form and wrapped input.
		return new String(Base64.encode(encrypted, Base64.NO_WRAP), encoding);
	}

	public String decrypt(String encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] encoded = encrypted != null ? Base64.decode(encrypted, Base64.DEFAULT) : new byte[0];

		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passwordChars));
		Cipher dcipher = Cipher.getInstance("PBEWithMD5AndDES");
		dcipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, 20));

		// A wrong password or altered text usually fails here with BadPaddingException instead of
		// returning text.
		byte[] clean = dcipher.doFinal(encoded);

		return new String(clean, encoding);
	}
}
