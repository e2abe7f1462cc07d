/*
 * Static holder for the parsed client configuration; getParams returns null until saveParams has
 * stored it.
 */
package com.callaria.sso.cas.client.utils;

import java.util.Properties;

/**
 * 保存CasClient的基础配置信息，其中, 避免重复解析,读取配置文件进行使用,第一次解析配置信息后保存到此处进行存储
 *
 */
public class CasSimpleConfigParams {
	
	private static Properties params = null;
	
	public static Properties getParams() {
		return params;
	}
	
	public static void saveParams(final Properties params) {
		CasSimpleConfigParams.params = params;
	}
}
