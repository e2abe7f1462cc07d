/*
 * Swaps each delimited placeholder in a text for the text a caller's handler returns for its name,
 * scanning left to right.
 */
package com.callaria.sso.cas.client.utils;

/**
 * 文本处理工具
 */
public class TextUtil {

	/**
	 * 处理文本中占位符的回调
	 */
	public interface HolderHandler {
		/**
		 * @param holder 占位符中的名称
		 * @return 替换该占位符的文本
		 */
		String dealHolder(String holder);
	}

	/**
	 * 将文本中每个以start开始、以end结束的占位符替换为handler对其名称的处理结果
	 */
	public static String replaceHolder(String text, String start, String end, HolderHandler handler) {
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int s;
		while ((s = text.indexOf(start, from)) != -1) {
			int e = text.indexOf(end, s + start.length());
			// An unclosed start ends the scan and the rest is kept as is: with start "${", end "}"
			// and x mapped to 1, "a${x}b${y" becomes "a1b${y".
			if (e == -1)
				break;
			sb.append(text, from, s).append(handler.dealHolder(text.substring(s + start.length(), e)));
			// Scanning resumes after the end marker, so inserted text is never searched again.
			from = e + end.length();
		}
		return sb.append(text.substring(from)).toString();
	}
}
