// Stand-in for the anti-cheat SDK's client, which the game ships and which can't be had here. It
// keeps the members that Xigncode.java calls: initialize accepts any non-empty key and refuses an
// empty one with a nonzero code, and each cookie is a digest of the key, the user info and the
// server key it is asked for. It scans nothing.
package com.wellbia.xigncode;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XigncodeClient {
    public static final int E_INVALID_KEY = 0xE0010001;

    private static final XigncodeClient instance = new XigncodeClient();

    private String appKey = null;
    private String userInfo = "";

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Context context, String key, String param, XigncodeClientSystem.Callback callback) {
        if (key == null || key.isEmpty()) {
            return E_INVALID_KEY;
        }
        this.appKey = key;
        return 0;
    }

    /**
     * This stand-in runs no scan, so there is nothing to pause, resume or release.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void cleanup() {
    }

    public void setUserInfo(String info) {
        userInfo = info;
    }

    public String getCookie2(String key) {
        return cookie("2", key);
    }

    public String getCookie3(String key) {
        return cookie("3", key);
    }

    private String cookie(String version, String key) {
        if (appKey == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((version + "|" + appKey + "|" + userInfo + "|" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : hash) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
