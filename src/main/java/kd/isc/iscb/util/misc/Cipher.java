package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * AES encryption of short texts (base64 of a random IV followed by the cipher text). The key comes
 * from the setting ISC_CIPHER_KEY; without it a random key lives as long as the process, which is
 * enough for texts kept in this process's caches.
 */
public class Cipher {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SecretKeySpec KEY = key();

	private static SecretKeySpec key() {
		String setting = System.getProperty("ISC_CIPHER_KEY");
		byte[] bytes = new byte[16];
		if (setting == null) {
			RANDOM.nextBytes(bytes);
		} else {
			try {
				bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
						.digest(setting.getBytes(StandardCharsets.UTF_8)), 16);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return new SecretKeySpec(bytes, "AES");
	}

	public static String encrypt(String text) {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		byte[] data = run(javax.crypto.Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
		byte[] all = Arrays.copyOf(iv, 16 + data.length);
		System.arraycopy(data, 0, all, 16, data.length);
		return Base64.getEncoder().encodeToString(all);
	}

	public static String decrypt(String text) {
		byte[] all = Base64.getDecoder().decode(text);
		if (all.length <= 16) {
			throw new IscBizException(ResManager.loadKDString("密文不完整。", "Cipher_0", "isc-iscb-platform-core"));
		}
		byte[] data = run(javax.crypto.Cipher.DECRYPT_MODE, Arrays.copyOf(all, 16), Arrays.copyOfRange(all, 16, all.length));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] iv, byte[] data) {
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, KEY, new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}
}
