/*
 * Gson fills code and message from the JSON body; a body without a code field leaves code at 0,
 * which isSuccess() counts as success.
 */
package com.obnotix.gpscsy.net;

/**
 * The sign-in server's answer: code 0 is success, any other code comes with a message to show.
 */
public class ApiResponse {
    public static final int SUCCESS = 0;
    private int code;
    private String message;

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
