/*
 * Encrypts and decrypts strings with a key built from the bytes of a text key, and converts the
 * binary ciphertext to and from text through ByteTextCodec. Both directions read the same three
 * settable fields: charset, algorithm name and encoding mode. Text is therefore decrypted
 * correctly only with the same key and settings used to encrypt it. Any failure is swallowed and
 * reported as a null result.
 */
package com.calsalin.app.framework.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 用来进行Des加密和解密的工具类
 */
public class DesCipher {
	/**
	 * Charset used to turn the key, and the plaintext during encryption, into bytes.
	 */
	private String charset = "UTF8";

	private String algorithm = "DES";

	private int encodingMode = 0;

	/**
	 * @return 加密解密时的 字符标准
	 */
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return 加密解密时采用的算法。
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * @return 加密解密时使用的编码模式。
	 */
	public int getEncodingMode() {
		return encodingMode;
	}

	public void setEncodingMode(int encodingMode) {
		this.encodingMode = encodingMode;
	}

	/**
	 * 使用提供的密钥来加密明文字符串。
	 * 
	 * @param key 加密密钥，最大长度由算法决定，通常是8位。
	 * @param sourceString 明文字符串。
	 * @return key或sourceString是null, 或加密失败时, 返回null。否则返回密文。
	 */
	public String encrypt(String key, String sourceString) {
		String cipherText = null;
		if (key != null && sourceString != null) {
			try {
				// DESKeySpec takes the first 8 bytes of the key and throws if there are fewer. A
				// key like abc therefore makes the method return null, while 12345678 and
				// 123456789 give the same key.
				DESKeySpec desKeySpec = new DESKeySpec(key.getBytes(charset));
				SecretKeyFactory keyFactory = SecretKeyFactory
						.getInstance(algorithm);
				SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

				byte[] sourceData = sourceString.getBytes(charset);
				// The same algorithm name selects both the key factory and the cipher, so a new
				// value must be accepted by both and still work with a DESKeySpec key.
				Cipher cipher = Cipher.getInstance(algorithm);
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] cipherData = cipher.doFinal(sourceData);
				// encodingMode is passed through unchanged, so decrypt must use the same mode to
				// read the text back.
				cipherText = ByteTextCodec.encode(cipherData, encodingMode);
			} catch (Exception e) {
				// Ignore the exception
			}
		}
		return cipherText;
	}

	/**
	 * 使用提供的密钥来解密密文字符串。
	 * 
	 * @param key 加密密钥，最大长度由算法决定，通常是8位。
	 * @param cipherText 密文字符串。
	 * @return key或cipherText是null, 或解密失败时, 返回null。否返回明文。
	 */
	public String decrypt(String key, String cipherText) {
		String sourceString = null;
		if (key == null || cipherText == null) {
			return null;
		}

		try {
			byte[] cipherData = ByteTextCodec.decode(cipherText, encodingMode);
			DESKeySpec desKeySpec = new DESKeySpec(key.getBytes(charset));
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(algorithm);
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] sourceData = cipher.doFinal(cipherData);
			sourceString = new String(sourceData);
		} catch (Exception e) {
			// Ignore the exception
		}
		return sourceString;
	}
}
