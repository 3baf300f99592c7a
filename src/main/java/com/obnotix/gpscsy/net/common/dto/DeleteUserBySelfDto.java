/*
 * Serialised by Gson as application and password, the body of user/deleteUserBySelf.
 */
package com.obnotix.gpscsy.net.common.dto;

import com.obnotix.gpscsy.net.BaseDto;

/**
 * The logged-in user's password, confirming the deletion of the account.
 */
public class DeleteUserBySelfDto extends BaseDto {
    public String password;

    public DeleteUserBySelfDto(String password) {
        this.password = password;
    }
}
