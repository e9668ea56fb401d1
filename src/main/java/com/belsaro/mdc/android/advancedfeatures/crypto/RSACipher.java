package com.belsaro.mdc.android.advancedfeatures.crypto;

import android.util.Base64;

import com.belsaro.mdc.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding ("RSA/ECB/PKCS1Padding"), text in and out: encrypt gives Base64
 * (no line breaks), decrypt takes it back to the UTF-8 text.
 * <p>
 * Keys are text: PEM ("-----BEGIN PUBLIC KEY-----" X.509, "-----BEGIN RSA PUBLIC KEY-----"
 * PKCS#1, "-----BEGIN PRIVATE KEY-----" PKCS#8, "-----BEGIN RSA PRIVATE KEY-----" PKCS#1) or the
 * bare Base64 of the DER (X.509 or PKCS#1 for a public key, PKCS#8 or PKCS#1 for a private key).
 * <p>
 * A text longer than one RSA block (key bytes - 11) is encrypted block by block and the cipher
 * blocks (key bytes each) are joined before the Base64; a text of one block gives the standard
 * single-block result. decrypt splits the same way.
 * <p>
 * With CryptoBits other than DEFAULT the key must have that size, otherwise nothing is done.
 * On any error the result is "" and the error is logged.
 */
public final class RSACipher {

	public static enum CryptoBits {
		C_512(512),
		C_1024(1024),
		C_2048(2048),
		C_4096(4096),
		DEFAULT(0); // any key size

		private final int bits;

		CryptoBits(int bits) {
			this.bits = bits;
		}

		public int getBits() {
			return bits;
		}
	}

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final int PKCS1_PADDING_BYTES = 11;

	// DER of the AlgorithmIdentifier rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters
	private static final byte[] RSA_ALGORITHM_ID = new byte[] {
			0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00
	};

	private final CryptoBits mCryptoBits;

	private RSACipher(CryptoBits cryptoBits) {
		mCryptoBits = (cryptoBits == null) ? CryptoBits.DEFAULT : cryptoBits;
	}

	public static RSACipher getInstance(CryptoBits cryptoBits) {
		return new RSACipher(cryptoBits);
	}

	/**
	 * @param plainText	the text to encrypt (its UTF-8 bytes)
	 * @param publicKey	the public key, PEM or Base64 of the DER
	 * @return	the Base64 of the encrypted blocks, or "" on error
	 */
	public String encrypt(String plainText, String publicKey) {
		try {
			PublicKey key = readPublicKey(publicKey);
			int blockSize = checkedKeyBytes(key);
			int maxChunk = blockSize - PKCS1_PADDING_BYTES;

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] data = (plainText == null ? "" : plainText).getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int offset = 0;
			do {
				int len = Math.min(maxChunk, data.length - offset);
				out.write(cipher.doFinal(data, offset, len));
				offset += len;
			} while (offset < data.length);

			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e(e);
			return "";
		}
	}

	/**
	 * @param encryptedBase64Text	the Base64 of the encrypted blocks, as encrypt gives it
	 * @param privateKey	the private key, PEM or Base64 of the DER
	 * @return	the decrypted text, or "" on error
	 */
	public String decrypt(String encryptedBase64Text, String privateKey) {
		try {
			PrivateKey key = readPrivateKey(privateKey);
			int blockSize = checkedKeyBytes(key);

			byte[] data = Base64.decode(encryptedBase64Text == null ? "" : encryptedBase64Text.trim(), Base64.DEFAULT);
			if (data.length == 0 || data.length % blockSize != 0) {
				throw new IllegalArgumentException("RSACipher.decrypt: " + data.length + " bytes are not whole blocks of " + blockSize);
			}

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int offset = 0; offset < data.length; offset += blockSize) {
				out.write(cipher.doFinal(data, offset, blockSize));
			}

			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.e(e);
			return "";
		}
	}

	// -----------------------------------------------------------
	//  Private helpers
	// -----------------------------------------------------------

	/**
	 * @return the size of the key in bytes, after checking it against the CryptoBits
	 */
	private int checkedKeyBytes(Key key) {
		int keyBits = ((RSAKey) key).getModulus().bitLength();
		if (mCryptoBits.getBits() != 0 && keyBits != mCryptoBits.getBits()) {
			throw new IllegalArgumentException("RSACipher: the key has " + keyBits + " bits, " + mCryptoBits.getBits() + " expected");
		}
		return (keyBits + 7) / 8;
	}

	private static PublicKey readPublicKey(String keyText) throws Exception {
		boolean pkcs1 = keyText.contains("BEGIN RSA PUBLIC KEY");
		byte[] der = decodeKeyText(keyText);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		if (!pkcs1) {
			try {
				return kf.generatePublic(new X509EncodedKeySpec(der));
			} catch (Exception e) {
				// Bare Base64 may also be PKCS#1: tried below
			}
		}
		// PKCS#1 RSAPublicKey inside an X.509 SubjectPublicKeyInfo
		byte[] bitString = concat(new byte[] { 0x00 }, der);
		byte[] spki = derSequence(concat(RSA_ALGORITHM_ID, derTlv(0x03, bitString)));
		return kf.generatePublic(new X509EncodedKeySpec(spki));
	}

	private static PrivateKey readPrivateKey(String keyText) throws Exception {
		boolean pkcs1 = keyText.contains("BEGIN RSA PRIVATE KEY");
		byte[] der = decodeKeyText(keyText);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		if (!pkcs1) {
			try {
				return kf.generatePrivate(new PKCS8EncodedKeySpec(der));
			} catch (Exception e) {
				// Bare Base64 may also be PKCS#1: tried below
			}
		}
		// PKCS#1 RSAPrivateKey inside a PKCS#8 PrivateKeyInfo (version 0)
		byte[] version = new byte[] { 0x02, 0x01, 0x00 };
		byte[] pkcs8 = derSequence(concat(concat(version, RSA_ALGORITHM_ID), derTlv(0x04, der)));
		return kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	/**
	 * The DER of a key text: PEM armour lines ("-----...-----") and white space are dropped,
	 * the rest is Base64.
	 */
	private static byte[] decodeKeyText(String keyText) {
		if (keyText == null) throw new IllegalArgumentException("RSACipher: no key");
		String b64 = keyText.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
		if (b64.isEmpty()) throw new IllegalArgumentException("RSACipher: empty key");
		return Base64.decode(b64, Base64.DEFAULT);
	}

	private static byte[] derSequence(byte[] content) {
		return derTlv(0x30, content);
	}

	private static byte[] derTlv(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = 0;
			for (int l = len; l > 0; l >>= 8) n++;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) out.write((len >> (8 * i)) & 0xFF);
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
