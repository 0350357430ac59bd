package com.velralix.velralix_abookn;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request cipher the app shares with its servers: AES-256/CBC with a fixed key and IV. The
 * encrypted bytes travel as upper-case hex, so the same text always gives the same output. A text
 * that is not such hex, or does not decrypt, gives "".
 */
public class kisa {
	private static final byte[] KEY = "velralix-abookn-request-cipher-1".getBytes();
	private static final byte[] IV = "abookn-iv-000001".getBytes();
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public String sencrypt(String str) throws UnsupportedEncodingException {
		byte[] enc = aes256(Cipher.ENCRYPT_MODE, str.getBytes("UTF-8"));
		if (enc == null)
			return "";
		char[] out = new char[enc.length * 2];
		for (int i = 0; i < enc.length; i++) {
			out[i * 2] = HEX[(enc[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[enc[i] & 0x0F];
		}
		return new String(out);
	}

	/** Decodes the plain bytes with the platform's default charset. */
	public String sdecrypt(String str) throws UnsupportedEncodingException {
		byte[] dec = decrypt(str);
		return dec == null ? "" : new String(dec);
	}

	public String sdecryptutf(String str) throws UnsupportedEncodingException {
		byte[] dec = decrypt(str);
		return dec == null ? "" : new String(dec, "UTF-8");
	}

	private byte[] decrypt(String str) {
		String hex = str == null ? "" : str.trim();
		if (hex.length() == 0 || hex.length() % 32 != 0)
			return null;
		byte[] enc = new byte[hex.length() / 2];
		for (int i = 0; i < enc.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16), lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			enc[i] = (byte) ((hi << 4) + lo);
		}
		return aes256(Cipher.DECRYPT_MODE, enc);
	}

	private byte[] aes256(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
