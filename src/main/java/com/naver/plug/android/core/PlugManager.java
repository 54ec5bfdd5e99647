/*
 * Holds one PlugBackend in a static field and forwards every initialize, user, token, login and
 * logout call to it unchanged. Each forwarding method dereferences that field, so setBackend must
 * run before any of them. A later setBackend call redirects all following calls to the new
 * backend.
 */
package com.naver.plug.android.core;

import android.content.Context;

public class PlugManager {

	/**
	 * Shared by every static method; it stays null until setBackend assigns it.
	 */
	private static PlugBackend backend;
	
	public interface PlugBackend {
		public void initialize(Context context);
		
		public void initializeWithKey(Context context, String key);
		
		public void setUserId(String userId);
		
		public String getUserName();
		
		public void setUserName(String userName);
		
		public String getToken();
		
		public void login(final Context context, final String redirectUrl, LoginCallback callback);
		
		public void logout();
		
	}
	
	/**
	 * Handed unchanged through login to the backend together with the redirect URL.
	 */
	public static interface LoginCallback {
		public void onLoggedIn(boolean succeeded);
	}
	
	public static void setBackend(PlugBackend backend) {
		PlugManager.backend = backend;
		
	}

	public static void setUserId(String userId) {
		backend.setUserId(userId);
	}

	public static String getToken() {
		return backend.getToken();
	}

	public static void initialize(Context context) {
		backend.initialize(context);
	}

	public static void login(final Context context, final String redirectUrl, LoginCallback callback) {
		backend.login(context, redirectUrl, callback);
	}

	public static String getUserName() {
		return backend.getUserName();
	}

	public static void setUserName(String userName) {
		backend.setUserName(userName);
	}

	public static void logout() {
		backend.logout();
	}
	
	public static void initializeWithKey(Context context, String key) {
		backend.initializeWithKey(context, key);
	}
}
