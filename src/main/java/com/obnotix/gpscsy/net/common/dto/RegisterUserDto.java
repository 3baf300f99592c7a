/*
 * Body of both user/register and user/login.
 */
package com.obnotix.gpscsy.net.common.dto;

import com.obnotix.gpscsy.net.BaseDto;

/**
 * Name and password, for registering and for logging in.
 */
public class RegisterUserDto extends BaseDto {
    public String userName;
    public String password;

    public RegisterUserDto(String application, String userName, String password) {
        // Replaces the package name that BaseDto's field initialiser set with the caller's value.
        this.application = application;
        this.userName = userName;
        this.password = password;
    }
}
