/*
 * String helpers that build, search and trim query strings and URLs, wrappers over Base64, and
 * blocking HttpURLConnection GET and POST calls. readContentFromPost sends a caller's parameter
 * string as one form field named param and returns the reply body. getValueFromBase64ParamStr
 * reverses a base64 "k=v&k=v" string and looks up one key. The only shared state is the two
 * constant URLs.
 */
package com.obtalin.util;

import com.base64.Base64;
import com.obtalin.songlyric.StringUtil;
import com.utils.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
	public static final String POST_URL = "http://localhost:8080/welcome1";
	public static final String GET_URL = "http://localhost:8080/welcome1";

	/**
	 * Skips an empty key and adds "&" only when paramStr is not empty. Values are appended
	 * unencoded. For example, addParam("", "a", "1") gives "a=1", and then adding b=2 gives
	 * "a=1&b=2".
	 */
	public static String addParam(String paramStr, String key, String value) {
		if (!Util.isEmptyStr(key)) {
			if (!"".equalsIgnoreCase(paramStr)) {
				paramStr += "&";
			}
			paramStr += (key + "=" + value);
		}
		return paramStr;
	}

	public static String base64Encode(String paramStr) {
		return Base64.encode(paramStr);
	}

	public static String base64Decode(String base64ParamStr) {
		return Base64.decode(base64ParamStr);
	}

	/**
	 * Sends one fixed GET to GET_URL with username "fat man", which URLEncoder turns into
	 * "fat+man". It prints each reply line through LogUtils and returns nothing.
	 */
	public static void readContentFromGet() throws IOException {
		// 拼凑get请求的URL字符串，使用URLEncoder.encode对特殊和不可见字符进行编码
		String getURL = GET_URL + "?username=" + URLEncoder.encode("fat man", "utf-8");
		URL getUrl = new URL(getURL);
		// 根据拼凑的URL，打开连接，URL.openConnection函数会根据URL的协议返回不同的URLConnection子类的对象，
		// 这里URL是一个http，因此实际返回的是HttpURLConnection
		HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
		// 进行连接，但是实际上get request要在下一句的connection.getInputStream()函数中才会真正发到服务器
		connection.connect();
		// 取得输入流，并使用Reader读取
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		LogUtils.println("==========");
		String lines;
		while ((lines = reader.readLine()) != null) {
			LogUtils.println(lines);
		}
		reader.close();
		// 断开连接
		connection.disconnect();

		LogUtils.println("=============================");
	}

	public static String readContentFromPost(String url, String paramStr) throws IOException {
		// Post请求的url，与get不同的是不需要带参数
		URL postUrl = new URL(url);
		// 打开连接
		HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
		// Output to the connection. Default is
		// false, set to true because post
		// method must write something to the
		// connection
		// 设置是否向connection输出，因为这个是post请求，参数要放在
		// http正文内，因此需要设为true
		connection.setDoOutput(true);
		// Read from the connection. Default is true.
		connection.setDoInput(true);
		// Set the post method. Default is GET
		connection.setRequestMethod("POST");
		// Post 请求不使用缓存
		connection.setUseCaches(false);
		// Follow HTTP redirects automatically
		connection.setInstanceFollowRedirects(true);
		// Set the content type to urlencoded,
		// because we will write some URL-encoded content to the
		// connection. Settings above must be set before
		// connect!
		// 配置本次连接的Content-type，配置为application/x-www-form-urlencoded的
		// 意思是正文是urlencoded编码过的form参数，下面我们可以看到我们对正文内容使用URLEncoder.encode
		// 进行编码
		// 连接，从postUrl.openConnection()至此的配置必须要在connect之前完成，
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.connect();
		// Writes out the given string to this stream.
		// Java程序将参数输出到connection上时，用的是DataOutputStream。
		// 要注意的是DataOutputStream.writeBytes将字符串中的16位的unicode字符以8位的字符形式写道流里面
		DataOutputStream out = null;
		BufferedReader reader = null;
		try {
			out = new DataOutputStream(connection.getOutputStream());// 获得连接的输出流

			// URL-encoding first makes the body pure ASCII, so writeBytes, which keeps only the
			// low 8 bits of each char, loses nothing.
			String content = "param=" + URLEncoder.encode(paramStr, "utf-8");
			out.writeBytes(content);// 把URL编码后的内容输出到流中
			out.flush();
			out.close();
			// Closed and nulled here, before the reply is read, so the finally block does not get
			// this stream again.
			out = null;
			// Get the response from the server
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer stringBuffer = new StringBuffer();
			LogUtils.println("Contents of post request ============================="); // 输出提示
			String line;
			while ((line = reader.readLine()) != null) {
				LogUtils.println(line);
				// Lines are joined without separators, so a reply of "a" and "b" on two lines
				// returns "ab".
				stringBuffer.append(line);
			}
			LogUtils.println("Contents of post request ends"); // 输出提示
			return stringBuffer.toString();
		} finally {
			IoUtils.closeQuietly(reader, out);
			connection.disconnect();
		}
	}

	public static int getErrorByCode(int iRobotType) {
		return -1;
	}

	public static boolean isHttpUrl(String sUrl) {
		if (Util.isEmptyStr(sUrl) || sUrl.length() <= 9) {
			return false;
		}
		String sTmp = sUrl.toLowerCase();
		if (sTmp.indexOf("http://") == 0 || sTmp.indexOf("https://") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the stream as UTF-8 in 1024-char chunks until read returns no data. On an IOException
	 * it stops and returns what was read so far. The stream is not closed here.
	 */
	public static String is2str(InputStream is) {
		StringBuffer result = new StringBuffer();
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(is, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (isr != null) {
			BufferedReader br = new BufferedReader(isr);
			char[] buff = new char[1024];
			int len = 0;
			do {
				try {
					len = br.read(buff, 0, 1024);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				if (len > 0) {
					result.append(buff, 0, len);
				}
			} while (len > 0);
		}
		return result.toString();
	}

	public static String addUrlParam(String base_url, String key, String value) {
		String url = base_url;
		if (url.indexOf("?" + key + "=") < 0 && url.indexOf("&" + key + "=") < 0) {
			url += url.indexOf("?") < 0 ? "?" : "&";
			url += key + "=" + value;
		}
		return url;
	}

	public static String filterUrlParam(String base_url, String param_key) {
		String new_url = base_url;
		if (!Util.isEmptyStr(base_url) && isHttpUrl(base_url) && base_url.indexOf("?") > 0
			&& (base_url.indexOf("?" + param_key + "=") > 0 || base_url.indexOf("&" + param_key + "=") > 0)) {
			new_url = base_url.substring(0, base_url.indexOf("?") + 1);
			String[] ary;
			ary = base_url.substring(base_url.indexOf("?") + 1).split("&");
			if (ary.length > 0) {
				boolean bAddAndChar = false;
				for (int i = 0; i < ary.length; i++) {
					String param = ary[i];
					// Empty segments, as from "&&", are skipped so no stray "&" is written.
					if (Util.isEmptyStr(param) || param.length() == 0) {
						continue;
					}

					if (!param.startsWith(param_key + "=")) {
						if (bAddAndChar) {
							new_url += "&";
						}
						new_url += param;
						bAddAndChar = true;
					}
				}
			}
		}
		return new_url;
	}

	/**
	 * Decodes base64Str into a "k=v&k=v" string, splits it into a map and returns the value for
	 * match_key. Returns null when the key is empty or absent.
	 */
	public static String getValueFromBase64ParamStr(String base64Str, String match_key) {
		String ret = null;
		if (!Util.isEmptyStr(match_key)) {
			Map<String, String> mp = StringUtil.splitMap(base64Decode(base64Str), "&", "=");
			if (mp != null && mp.containsKey(match_key)) {
				ret = mp.get(match_key);
			}
		}
		return ret;
	}
}
