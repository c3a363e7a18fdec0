/*
 * Encodes a string's UTF-8 bytes as standard Base64 text with the JDK encoder.
 */
package com.vallelix.dom4j;

import java.nio.charset.StandardCharsets;

public class Base64 {

	// 字符串的UTF-8字节转Base64
	public static String getBase64(String str) {
		return java.util.Base64.getEncoder().encodeToString(
				str.getBytes(StandardCharsets.UTF_8));
	}
}
