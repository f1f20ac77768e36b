/*
 * Reads a raw resource as UTF-8 text line by line and returns the whole text, or null when opening
 * or reading throws. The finally block closes all three stream layers, each in its own try, so one
 * failed close does not skip the others.
 */
package com.ixtafen.policy.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 这是一个提取存放在 res/raw 资源的txt文件的内容为字符串的方法实现类
 */
public class RawResourceReader {
	/**
	 * 用于读取 res/raw 中的txt文件内容，失败时返回 null
	 */
	public static String readRawResource(Context context, int resId) {
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			inputStream = context.getResources().openRawResource(resId);
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			StringBuilder stringBuilder = new StringBuilder();
			// readLine drops the line terminator, so one is added back after every line: a
			// resource holding "a\r\nb" comes back as "a\nb\n".
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}// while
			return stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}// if
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
				}
			}// if
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}// if
		}// finally
	}
}// class
