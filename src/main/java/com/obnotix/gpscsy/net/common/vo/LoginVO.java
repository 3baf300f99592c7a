/*
 * Gson fills the fields from login's data and CacheUtils stores the object as JSON and reads it
 * back; a new LoginVO has every field null, which is how the logged-out state looks.
 */
package com.obnotix.gpscsy.net.common.vo;

import java.util.List;
import java.util.Map;

/**
 * What login returns: the user, the session token, the user's paid features and the server's
 * settings for the app.
 */
public class LoginVO {
    private String userName;
    private String token;
    private List<UserFeatureVO> userFeatures;
    private Map<String, String> config;

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public List<UserFeatureVO> getUserFeatures() {
        return userFeatures;
    }

    public void setUserFeatures(List<UserFeatureVO> userFeatures) {
        this.userFeatures = userFeatures;
    }

    public String getConfig(String key, String defaultValue) {
        // A null config and a missing key both give defaultValue; e.g. getConfig("need_pay",
        // "true") on an empty LoginVO returns "true".
        String value = config == null ? null : config.get(key);
        return value == null ? defaultValue : value;
    }
}
