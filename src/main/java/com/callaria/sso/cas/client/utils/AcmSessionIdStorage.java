/*
 * Keeps a process-wide map from ticket id to AcmSessionId in a static ConcurrentHashMap, so
 * concurrent requests can store, look up and drop mappings without extra locking.
 */
package com.callaria.sso.cas.client.utils;

import java.util.concurrent.ConcurrentHashMap;

import org.jasig.cas.client.util.CommonUtils;

/** 保存AcmSessionId与ticketId之间的对应关系 */
public class AcmSessionIdStorage {
	/**
	 * Keyed by ticketId and valued by acmSessionId; storing the same ticket again overwrites the
	 * earlier session id.
	 */
	private static ConcurrentHashMap<String, String> ACM_SESSION_STORAGE = new ConcurrentHashMap<String, String>();
	
	/**
	 * 保存AcmSessionId与ticketId之间的对应关系
	 * @param acmSessionId
	 * @param ticketId
	 */
	public static void storeMapping(final String acmSessionId, final String ticketId){
		// Blank input is ignored silently, so a caller cannot tell a skipped store from a
		// successful one.
		if(CommonUtils.isBlank(acmSessionId) || CommonUtils.isBlank(ticketId)){
			return;
		}
		ACM_SESSION_STORAGE.put(ticketId, acmSessionId);
	}
	
	/**
	 * 获取AcmSessionId
	 * @param ticketId
	 * @return
	 */
	public static String getAcmSessionIdByTickeId(final String ticketId) {
		// A blank ticket gives the same null as an unknown one.
		if (CommonUtils.isBlank(ticketId)) {
			return null;
		}
		return ACM_SESSION_STORAGE.get(ticketId);
	}
	
	/**
	 * 移除与ticketId相对应的AcmSessionId
	 * @param ticketId
	 * @return
	 */
	public static String removeMapping(final String ticketId) {
		if (CommonUtils.isBlank(ticketId)) {
			return null;
		}
		return ACM_SESSION_STORAGE.remove(ticketId);
	}
}
