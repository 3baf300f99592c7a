/*
 * Declares four POST calls that Retrofit sends relative to the SERVER_URL base, each body
 * serialised to JSON by the Gson converter; answers come wrapped in ApiResponse or DataResponse
 * and are run through RetrofitUtils.execute().
 */
package com.obnotix.gpscsy.net.interfaces;

import com.obnotix.gpscsy.net.ApiResponse;
import com.obnotix.gpscsy.net.DataResponse;
import com.obnotix.gpscsy.net.common.dto.DeleteUserBySelfDto;
import com.obnotix.gpscsy.net.common.dto.MergeFeatureFromOrderDto;
import com.obnotix.gpscsy.net.common.dto.RegisterUserDto;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.common.vo.UserFeatureVO;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The sign-in server's API. Calls after login carry the session token in the "token" header.
 */
public interface ApiService {

    @POST("user/register")
    Call<ApiResponse> register(@Body RegisterUserDto dto);

    /**
     * Same body type as register; on success data holds the LoginVO that CacheUtils stores.
     */
    @POST("user/login")
    Call<DataResponse<LoginVO>> login(@Body RegisterUserDto dto);

    @POST("user/deleteUserBySelf")
    Call<ApiResponse> deleteUserBySelf(@Body DeleteUserBySelfDto dto);

    @POST("order/mergeFeatureFromOrder")
    Call<DataResponse<List<UserFeatureVO>>> mergeFeatureFromOrder(@Body MergeFeatureFromOrderDto dto);
}
