/*
 * Stand-in for the crash reporter's kit, which is not rebuilt here: it holds nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
