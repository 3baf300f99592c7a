/*
 * success starts false; setSuccess() returns the event so it can be built and posted in one
 * expression.
 */
package com.obnotix.gpscsy.net.eventbus;

/**
 * Posted on EventBus when a payment or a recovered order changes the user's features.
 */
public class PayResultEvent {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public PayResultEvent setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
