/*
 * Sends GET or form POST requests and returns the reply as UTF-8 text, with "-5" for a non-200
 * status or any exception; readString and encodeUrl are also used by HttpURLConnectionUtils.
 */
package com.sellarel.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求工具类
 */
public class WebUtitle {

	/**
	 * GET请求，返回服务器的应答内容（UTF-8），请求失败返回"-5"
	 */
	public static String doGet(String url) {
		return doPost(url, null);
	}

	/**
	 * POST请求，表单内容body（其中的值由调用方转码；为null时发GET请求），返回服务器的应答内容（UTF-8），请求失败返回"-5"
	 */
	public static String doPost(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A null body chooses GET and never opens the output stream; a body turns output on
			// and is written and closed before the response code is read.
			conn.setRequestMethod(body == null ? "GET" : "POST");
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-5";
			}
			return readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "-5";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 读取输入流的全部内容（UTF-8）
	 */
	static String readString(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two reads still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * 地址中的中文和空格等按UTF-8转码（同手机上的HttpURLConnection），已转码的部分不变
	 */
	static String encodeUrl(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Printable ASCII other than these characters passes through, '%' included, which is
			// why parts already encoded stay unchanged; e.g. "a b" becomes "a%20b".
			if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				// A high surrogate followed by another char is encoded together with it as one
				// four-byte sequence; any other char is encoded alone, e.g. one Chinese character
				// gives three %XX triples.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}

}
