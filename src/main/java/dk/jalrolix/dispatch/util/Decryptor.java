/*
 * Decrypts Base64 text laid out as the bytes of Salted__, an 8-byte salt and cipher data, and
 * detects that layout. isEncrypted only inspects the header, while decrypt derives a key from the
 * passphrase and salt via initCipher.
 */
package dk.jalrolix.dispatch.util;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Decryptor {

	@MultiTenantSafe
	private final static byte[] MAGIC = "Salted__".getBytes();

	private final static String ALGORITHM = "PBEWithMD5AndDES";

	private Decryptor() {
	}

	public static String decrypta(String cipherText, String passPhrase) {
		return null;
	}

	public static String decrypt(String cipherText, String passPhrase) throws Exception {
		byte[] encrypted = Base64.getMimeDecoder().decode(cipherText);
		// Layout: 8 magic bytes, 8 salt bytes, then the cipher text
		byte[] salt = new byte[8];
		System.arraycopy(encrypted, 8, salt, 0, 8);
		Cipher cipher = initCipher(passPhrase, salt, Cipher.DECRYPT_MODE);
		// Skips the 16 header bytes; input shorter than 16 bytes makes the salt copy above throw
		// first.
		byte[] decrypted = cipher.doFinal(encrypted, 16, encrypted.length - 16);
		// Decoded with the platform default charset.
		return new String(decrypted);
	}

	public static boolean isEncrypted(String maybeEncrypted) {
		try {
			byte[] encrypted = Base64.getMimeDecoder().decode(maybeEncrypted);
			// Requires more than the 16 header bytes, and any Base64 error lands in the catch and
			// yields false.
			if (encrypted.length <= 16) {
				return false;
			}
			byte[] firstBytes = new byte[MAGIC.length];
			System.arraycopy(encrypted, 0, firstBytes, 0, firstBytes.length);
			return Arrays.equals(firstBytes, MAGIC);
		} catch (Exception e) {
			return false;
		}
	}

	private static Cipher initCipher(String passPhrase, byte[] salt, int mode) throws Exception {
		// The same salt and an iteration count of 1 go into both the key spec and the cipher
		// parameters.
		KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, 1);
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, 1);
		cipher.init(mode, key, paramSpec);
		return cipher;
	}

}
