/*
 * Stand-in for the maker's library class com.belsaro.materialintro.SlideFragmentBuilder (not
 * served by any registry), written from its callers in this app.
 */
package com.belsaro.materialintro;

/** Collects the look and text of one intro slide and builds its {@link SlideFragment}. */
public class SlideFragmentBuilder {

    int backgroundColor;
    int buttonsColor;
    int image;
    String title;
    String description;

    /**
     * Background of the slide and of the button bar while the slide shows. Either a colour value
     * or the id of a colour resource.
     */
    public SlideFragmentBuilder backgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    /** Colour of the bar's buttons while the slide shows: a colour value or a colour resource id. */
    public SlideFragmentBuilder buttonsColor(int color) {
        buttonsColor = color;
        return this;
    }

    /** Drawable resource shown above the title; 0 for none. */
    public SlideFragmentBuilder image(int drawableRes) {
        image = drawableRes;
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        this.title = title;
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        this.description = description;
        return this;
    }

    public SlideFragment build() {
        return SlideFragment.create(this);
    }
}
