/*
 * Empty marker event posted on EventBus to signal that location permission was obtained.
 */
package com.obnotix.gpscsy.event;

public class LocationPermissionAwardEventBus {
}
