/*
 * Sets an activity's status bar color, optionally darkening the color by an alpha value first.
 * Nothing changes below Lollipop, and exceptions are printed rather than thrown.
 */
package com.belsaro.mdc.android.gui.helper;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {
    private static int calculateStatusBarColor(@ColorInt int color, int alpha) {
        // The alpha acts as a darkening amount, e.g. 0xFF8040 at alpha 128 gives a ≈ 0.498 and
        // channels 127, 64, 32, so the result is 0xFF7F4020; the added 0.5 rounds each channel.
        float a = 1 - alpha / 255f;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        red = (int) (red * a + 0.5);
        green = (int) (green * a + 0.5);
        blue = (int) (blue * a + 0.5);
        // The result always has full opacity, whatever the input color's own alpha was.
        return 0xff << 24 | red << 16 | green << 8 | blue;
    }


    public static void setStatusBarColor(@NonNull Activity activity, @ColorInt int color, int statusBarAlpha) {
        int statusBarColor = StatusBarUtils.calculateStatusBarColor(color, statusBarAlpha);
        setStatusBarColor(activity, statusBarColor);
    }


    public static void setStatusBarColor(@NonNull Activity activity, @ColorInt int statusColor) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Translucent status is cleared and system bar drawing enabled so the window
                // paints the status bar with the color set next.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusColor);

                // Resetting the UI visibility flags to 0 clears any earlier flags, such as light
                // or fullscreen status bar settings.
                window.getDecorView()
                        .setSystemUiVisibility(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
