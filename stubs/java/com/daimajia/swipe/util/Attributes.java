/*
 * Stand-in for the AndroidSwipeLayout library class com.daimajia.swipe.util.Attributes (not served
 * by any registry), written from its callers in this app.
 */
package com.daimajia.swipe.util;

/** Settings of swipe adapters. */
public final class Attributes {

    private Attributes() {}

    /** How many rows of a list may be open at once. */
    public enum Mode {
        /** Opening a row closes the one open before. */
        Single,
        /** Any number of rows may be open. */
        Multiple
    }
}
