/*
 * Mutable bean for one SSO login: the SSO account, the client id, the user's name, the account
 * mapped for that client and the server-side session id, each null until its setter runs.
 */
package com.callaria.sso.cas.client.principal;

/**
 * SSO登录用户的详细信息，由 {@link PrincipalDetailResolver} 构建，交给 {@link SSOPrincipalConsumer} 使用
 */
public class SSOUser {

	// SSO账号
	private String account;

	// 客户端标识
	private String clientId;

	// 用户姓名
	private String name;

	// 该用户在客户端映射的账号
	private String clientAccount;

	// SSO服务端的会话标识
	private String sessionId;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClientAccount() {
		return clientAccount;
	}

	public void setClientAccount(String clientAccount) {
		this.clientAccount = clientAccount;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Joins all five fields into one line, and an unset field prints as null.
	 */
	public String toString() {
		return "SSOUser[account=" + account + ", clientId=" + clientId + ", name=" + name
				+ ", clientAccount=" + clientAccount + ", sessionId=" + sessionId + "]";
	}
}
