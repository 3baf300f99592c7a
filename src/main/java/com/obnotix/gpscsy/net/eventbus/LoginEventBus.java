package com.obnotix.gpscsy.net.eventbus;

/**
 * Posted on EventBus after a successful login.
 */
public class LoginEventBus {
}
