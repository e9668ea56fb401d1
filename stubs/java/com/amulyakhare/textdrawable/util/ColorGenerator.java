/*
 * Stand-in for the TextDrawable library class com.amulyakhare.textdrawable.util.ColorGenerator
 * (not served by any registry), written from its callers in this app.
 */
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Picks colours from a fixed list: at random, or always the same one for the same key. */
public class ColorGenerator {

    /** Strong, medium-dark colours that white text reads well on. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5,
            0xff039be5, 0xff00897b, 0xff43a047, 0xff7cb342, 0xfff4511e, 0xff6d4c41,
            0xff757575, 0xff546e7a));

    private final List<Integer> mColors;
    private final Random mRandom = new Random();

    private ColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    public int getRandomColor() {
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    /** The colour for {@code key}, chosen by its hash code: equal keys get equal colours. */
    public int getColor(Object key) {
        return mColors.get(Math.floorMod(key.hashCode(), mColors.size()));
    }
}
