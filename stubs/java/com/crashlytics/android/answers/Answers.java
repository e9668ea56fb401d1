/*
 * Stand-in for the Crashlytics SDK class com.crashlytics.android.answers.Answers (not served by
 * any registry), written from its callers in this app. It sends nothing.
 */
package com.crashlytics.android.answers;

/** Usage statistics, a kit started with {@link io.fabric.sdk.android.Fabric#with}. Sends nothing. */
public class Answers {
}
