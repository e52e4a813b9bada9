/*
 * Produces request signatures as the 32-digit lower-case hex MD5 of UTF-8 text. appId and appKey
 * are mutable statics that callers combine with the request data to build the signed text.
 */
package com.ixvavo.api.client.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具
 * <p>
 * Every request carries app_id and sign = sign(app_id + request data + timestamp + app_key)
 * (TaskQuery: app_id + car_info + timestamp + app_key), where sign is the MD5 of the UTF-8 text in
 * 32 lower-case hex digits. The service knows each app's key and recomputes the same digest; the
 * key itself never travels. appId and appKey are the account that the service issued to the
 * app, and must be set before the first query.
 */
public final class SignUtil {

	//应用ID
	public static String appId = "";
	//应用密钥
	public static String appKey = "";

	private SignUtil() {
	}

	/**
	 * 计算签名
	 * @param data 签名原文
	 * @return MD5(32位小写)
	 */
	public static String sign(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first; masking with 0xf drops the
				// sign extension of negative bytes, so the byte 0xA5 (-91) gives "a5".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime has MD5.
			throw new IllegalStateException(e);
		}
	}

}
