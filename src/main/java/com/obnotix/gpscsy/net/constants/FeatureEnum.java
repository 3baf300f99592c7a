/*
 * CacheUtils.canUse() compares name() with the server's feature string, so renaming a constant
 * stops it matching.
 */
package com.obnotix.gpscsy.net.constants;

/**
 * Paid features a user can own.
 */
public enum FeatureEnum {
    GPSTEST
}
