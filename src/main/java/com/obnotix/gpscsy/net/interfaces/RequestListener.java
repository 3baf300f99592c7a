/*
 * Subclasses implement onSuccess(); RetrofitUtils calls exactly one of the two methods per
 * request, and onFail may get the network-failure or server-error text as well as the server's
 * message.
 */
package com.obnotix.gpscsy.net.interfaces;

/**
 * Answer of a request, on the main thread. A failure shows the server's message by default.
 */
public abstract class RequestListener<T> {

    public abstract void onSuccess(T response);

    public void onFail(String message) {
        com.obnotix.gpscsy.util.T.s(message);
    }
}
