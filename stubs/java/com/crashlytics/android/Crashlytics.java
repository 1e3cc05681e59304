/*
 * Stand-in for Crashlytics (a crash-report service that can't be had here): the kit that
 * LoginActivity hands to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
