/*
 * CacheUtils.canUse() matches feature against a FeatureEnum name and compares expireTime with
 * System.currentTimeMillis(), so a time already past means the feature is no longer usable.
 */
package com.obnotix.gpscsy.net.common.vo;

/**
 * A paid feature of the user (a FeatureEnum name) and when it expires, in epoch milliseconds.
 */
public class UserFeatureVO {
    private String feature;
    private long expireTime;

    public UserFeatureVO(String feature, long expireTime) {
        this.feature = feature;
        this.expireTime = expireTime;
    }

    public String getFeature() {
        return feature;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
