/*
 * Serialised by Gson as application and orderNo, the body of order/mergeFeatureFromOrder, whose
 * answer lists features.
 */
package com.obnotix.gpscsy.net.common.dto;

import com.obnotix.gpscsy.net.BaseDto;

/**
 * A paid order whose features are to be added to the logged-in user.
 */
public class MergeFeatureFromOrderDto extends BaseDto {
    public String orderNo;

    public MergeFeatureFromOrderDto(String orderNo) {
        this.orderNo = orderNo;
    }
}
