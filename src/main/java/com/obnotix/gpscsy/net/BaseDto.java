package com.obnotix.gpscsy.net;

import com.obnotix.gpscsy.util.PublicUtil;

/**
 * Request body base: names the application the account belongs to (its package name).
 */
public class BaseDto {
    /**
     * Read when each DTO is constructed, so PublicUtil's context must be ready before any request
     * body is built; Gson sends it as the field application.
     */
    public String application = PublicUtil.getContext().getPackageName();
}
