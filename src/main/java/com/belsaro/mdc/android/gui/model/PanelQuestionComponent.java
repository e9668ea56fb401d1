package com.belsaro.mdc.android.gui.model;

import android.widget.LinearLayout;

/**
 * What a question panel hands back from onAddComponents: the content that goes in the scrolling
 * container, the content that goes in the fixed container above it, and how FrmMdcApp and
 * DlgMdcApp lay them out. Either content may be null, and a null content leaves its container
 * empty.
 */
public class PanelQuestionComponent {

    // Content placed in the scrolling container
    private LinearLayout mScrollPanelContent = null;
    // Content placed in the fixed (not scrolling) container
    private LinearLayout mFixedPanelContent = null;

    // Each row is a card of its own: the containers keep the default background
    private boolean mIsMulticard = false;
    // Blank space added below the scroll content
    private boolean mIsShowScrollBottomSpacer = false;
    // 8 dp bottom margin below the fixed container
    private boolean mIsShowFixedBottomSpacer = false;
    // The fixed container and its content fill the available height
    private boolean mIsFixedMatchAllParent = false;
    // The question text is shown above the panel (when the question allows it too)
    private boolean mIsShowQuestionText = true;
    // Single-card panels use the dark card background instead of the light one
    private boolean mIsSingleCardDarkBackground = false;

    /**
     * The constructor
     * @param scrollPanelContent content of the scrolling container, or null
     * @param isMulticard true if the content draws its own cards (one per row)
     * @param isShowScrollBottomSpacer true to add a blank space below the scroll content
     */
    public PanelQuestionComponent(LinearLayout scrollPanelContent, boolean isMulticard, boolean isShowScrollBottomSpacer) {
        mScrollPanelContent = scrollPanelContent;
        mIsMulticard = isMulticard;
        mIsShowScrollBottomSpacer = isShowScrollBottomSpacer;
    }

    /**
     * Sets the fixed content, without bottom spacer and wrapping its content
     * @param fixedPanelContent
     */
    public void setFixedPanelConent(LinearLayout fixedPanelContent) {
        setFixedPanelConent(fixedPanelContent, false);
    }

    /**
     * Sets the fixed content, wrapping its content
     * @param fixedPanelContent
     * @param isShowFixedBottomSpacer true to leave 8 dp below the fixed container
     */
    public void setFixedPanelConent(LinearLayout fixedPanelContent, boolean isShowFixedBottomSpacer) {
        setFixedPanelConent(fixedPanelContent, isShowFixedBottomSpacer, false);
    }

    /**
     * Sets the fixed content
     * @param fixedPanelContent
     * @param isShowFixedBottomSpacer true to leave 8 dp below the fixed container
     * @param isFixedMatchAllParent true to let the fixed container and its content fill the height
     */
    public void setFixedPanelConent(LinearLayout fixedPanelContent, boolean isShowFixedBottomSpacer, boolean isFixedMatchAllParent) {
        mFixedPanelContent = fixedPanelContent;
        mIsShowFixedBottomSpacer = isShowFixedBottomSpacer;
        mIsFixedMatchAllParent = isFixedMatchAllParent;
    }

    public LinearLayout getScrollPanelConent() {
        return mScrollPanelContent;
    }

    public LinearLayout getFixedPanelConent() {
        return mFixedPanelContent;
    }

    public boolean isMulticard() {
        return mIsMulticard;
    }

    public boolean isShowScrollBottomSpacer() {
        return mIsShowScrollBottomSpacer;
    }

    public boolean isShowFixedBottomSpacer() {
        return mIsShowFixedBottomSpacer;
    }

    public boolean isFixedMatchAllParent() {
        return mIsFixedMatchAllParent;
    }

    public boolean isShowQuestionText() {
        return mIsShowQuestionText;
    }

    public void setShowQuestionText(boolean isShowQuestionText) {
        mIsShowQuestionText = isShowQuestionText;
    }

    public boolean isSingleCardDarkBackground() {
        return mIsSingleCardDarkBackground;
    }

    public void setSingleCardDarkBackground(boolean isSingleCardDarkBackground) {
        mIsSingleCardDarkBackground = isSingleCardDarkBackground;
    }

}
