package com.obnotix.gpscsy.net.eventbus;

/**
 * Posted on EventBus after logout or account deletion.
 */
public class ExitLoginEventBus {
}
