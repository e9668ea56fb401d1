/*
 * Stand-in for the slide fragment of the maker's library com.belsaro.materialintro (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.materialintro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One intro slide: an image, a title and a description on a coloured background. */
public class SlideFragment extends Fragment {

    private static final String ARG_BACKGROUND = "background";
    private static final String ARG_BUTTONS = "buttons";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";

    static SlideFragment create(SlideFragmentBuilder builder) {
        Bundle args = new Bundle();
        args.putInt(ARG_BACKGROUND, builder.backgroundColor);
        args.putInt(ARG_BUTTONS, builder.buttonsColor);
        args.putInt(ARG_IMAGE, builder.image);
        args.putString(ARG_TITLE, builder.title);
        args.putString(ARG_DESCRIPTION, builder.description);
        SlideFragment fragment = new SlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The slide's background colour, resolved against {@code context}. */
    int backgroundColor(Context context) {
        return resolveColor(context, args().getInt(ARG_BACKGROUND));
    }

    /** The colour of the bar's buttons for this slide, resolved against {@code context}. */
    int buttonsColor(Context context) {
        return resolveColor(context, args().getInt(ARG_BUTTONS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int pad = dp(context, 32);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(backgroundColor(context));

        int image = args().getInt(ARG_IMAGE);
        if (image != 0) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(image);
            imageView.setAdjustViewBounds(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);
            lp.bottomMargin = pad;
            root.addView(imageView, lp);
        }

        TextView title = new TextView(context);
        title.setText(args().getString(ARG_TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView description = new TextView(context);
        description.setText(args().getString(ARG_DESCRIPTION));
        description.setTextColor(Color.WHITE);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setGravity(Gravity.CENTER);
        description.setPadding(0, dp(context, 16), 0, 0);
        root.addView(description);
        return root;
    }

    private Bundle args() {
        Bundle args = getArguments();
        return args != null ? args : new Bundle();
    }

    /**
     * Callers pass either a colour value or a colour resource id. A value shaped like an app
     * resource id (0x7fTTEEEE) that names an existing colour resource is read from resources;
     * anything else is used as a colour.
     */
    private static int resolveColor(Context context, int value) {
        if ((value >>> 24) == 0x7f) {
            try {
                return context.getResources().getColor(value, context.getTheme());
            } catch (Resources.NotFoundException ignored) {
                // A colour value after all.
            }
        }
        return value;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
