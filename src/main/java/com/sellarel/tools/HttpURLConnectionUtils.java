/*
 * Uploads one file to a URL as a multipart/form-data POST and returns the server's reply text,
 * using WebUtitle to encode the address and read the reply; a non-200 status or any exception
 * yields "-5", and the connection is always disconnected.
 */
package com.sellarel.tools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 文件上传工具类
 */
public class HttpURLConnectionUtils {

	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 以multipart/form-data方式上传文件（表单字段名file），返回服务器的应答内容，上传失败返回"-5"
	 */
	public static String upload(String url, File file) {
		// A random UUID is the part boundary; the same string must appear in the Content-Type
		// header and around the part in the body.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WebUtitle.encodeUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			// All request properties must be set before getOutputStream below, which starts the
			// request.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			// The empty line ends the part headers, and the file bytes follow directly.
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes("UTF-8"));

			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[4096];
			int len;
			try {
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
			} finally {
				is.close();
			}
			// CRLF ends the file data, then --boundary-- ends the body; the stream is closed
			// before getResponseCode so the whole body is sent first.
			dos.write(LINE_END.getBytes());
			dos.write((PREFIX + boundary + PREFIX + LINE_END).getBytes());
			dos.flush();
			dos.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-5";
			}
			return WebUtitle.readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "-5";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
