/*
 * Extends the server answer with a typed payload that Gson fills from the data field, null when
 * absent.
 */
package com.obnotix.gpscsy.net;

public class DataResponse<T> extends ApiResponse {
    private T data;

    public T getData() {
        return data;
    }
}
