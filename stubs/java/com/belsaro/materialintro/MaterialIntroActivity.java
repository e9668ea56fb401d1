/*
 * Stand-in for the maker's library activity com.belsaro.materialintro.MaterialIntroActivity (not
 * served by any registry), written from its callers in this app.
 */
package com.belsaro.materialintro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the slides added with {@link #addSlide} in a pager, above a bar with "Skip" and
 * "Next" buttons; on the last slide "Next" reads "Finish". Finish and Skip call
 * {@link #onFinish} and close the activity. The bar takes the background colour of the current
 * slide and its buttons the slide's buttons colour.
 */
public class MaterialIntroActivity extends AppCompatActivity {

    /** Fixed id of the pager, so that its fragments are found again after a re-creation. */
    private static final int PAGER_ID = 0x00ff0001;

    private final List<SlideFragment> mSlides = new ArrayList<>();
    private ViewPager mPager;
    private LinearLayout mBar;
    private Button mSkip;
    private Button mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mPager = new ViewPager(this);
        mPager.setId(PAGER_ID);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mSlides.get(position);
            }

            @Override
            public int getCount() {
                return mSlides.size();
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBar();
            }
        });
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mBar = new LinearLayout(this);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mSkip = new Button(this);
        mSkip.setText("Skip");
        mSkip.setBackgroundColor(Color.TRANSPARENT);
        mSkip.setOnClickListener(v -> finishIntro());
        mNext = new Button(this);
        mNext.setBackgroundColor(Color.TRANSPARENT);
        mNext.setOnClickListener(v -> {
            int current = mPager.getCurrentItem();
            if (current + 1 < mSlides.size()) {
                mPager.setCurrentItem(current + 1, true);
            } else {
                finishIntro();
            }
        });
        mBar.addView(mSkip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mBar.addView(mNext, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(mBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateBar();
    }

    /** Adds a slide after the ones already added. */
    public void addSlide(SlideFragment slide) {
        mSlides.add(slide);
        mPager.getAdapter().notifyDataSetChanged();
        updateBar();
    }

    /** Called when the user finishes or skips the intro, just before the activity closes. */
    public void onFinish() {
    }

    private void finishIntro() {
        onFinish();
        finish();
    }

    private void updateBar() {
        int current = mPager.getCurrentItem();
        boolean last = current >= mSlides.size() - 1;
        mNext.setText(last ? "Finish" : "Next");
        mSkip.setVisibility(last ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
        if (current < mSlides.size()) {
            SlideFragment slide = mSlides.get(current);
            mBar.setBackgroundColor(slide.backgroundColor(this));
            int buttons = slide.buttonsColor(this);
            mSkip.setTextColor(buttons);
            mNext.setTextColor(buttons);
        }
    }
}
