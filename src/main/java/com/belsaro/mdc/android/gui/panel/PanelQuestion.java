package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.FrmLookupDragSort;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.OnActivityResultListener;
import com.belsaro.mdc.android.gui.model.OnLookupButtonListener;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.specs.QLookupListButton;
import com.belsaro.mdc.android.model.specs.QLookupListThumbnail;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.model.util.FinishCallback;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base panel for one question. Subclasses build the view and supply the answer values, while this
 * class handles the required-answer check, lookup row images and buttons, and drag-sort.
 */
public abstract class PanelQuestion implements AppParams.ParamsKeys {

    // Marker replaced with a lookup value in the button dialog messages
    private static final String REPLACE_VALUE_IN_DESCR_MARKER = "$VALOF_";

    // Sort type
    public interface OnSortCallback {
        /**
         * criteria is read from the "keyrequestnextidd" result extra. sortedTabGens is never null,
         * though it may be empty.
         */
        void onSort(Vector<TabGen> sortedTabGens, int criteria);
    }

    // Symbol Font
    private static Typeface mSymbolFont = null;

    // Script Param (onShareMenuClick)
    public static final int SHARE_MENU_CLICK_SCRIPT_PARAM_NONE			= 0;
    public static final int SHARE_MENU_CLICK_SCRIPT_PARAM_SHARE 		= 1;
    public static final int SHARE_MENU_CLICK_SCRIPT_PARAM_OPEN 			= 2;

    protected FrmMdcApp 			mFrmMdcApp 				= null;
    protected LayoutInflater 		mInflater 				= null;
    protected Question 				mCurrentQuestion 		= null;
    private boolean					mIsVisible				= false;
    private boolean                 mIsGestureDisabled      = false;
    /**
     * 0 means no custom lookup thumbnail size is configured.
     */
    private int                     mThumbSizeInPixel       = 0;

    // Touch Event
    private float startX = -1;
    /**
     * These are written on ACTION_DOWN and read on ACTION_UP. They are shared by every row image
     * of this panel, so an UP is always compared with the latest DOWN.
     */
    private float startY = -1;

    /**
     * The constructor
     * @param frmMdcApp
     * @param inflater
     * @param q
     */
    @SuppressWarnings("deprecation")
    public PanelQuestion(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question q) {
        mFrmMdcApp = frmMdcApp;
        mInflater = inflater;
        mCurrentQuestion = q;
        mIsGestureDisabled = false;
        // The symbol font is loaded once and kept in a static field, so all panels reuse it for
        // their button icons.
        if(mSymbolFont == null) {
            mSymbolFont = Typeface.createFromAsset(mFrmMdcApp.getAssets(), "fonts/segmdl2.ttf");
        }
        try {
            // Solo per tema default (STANDARD)
            if(q.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
                // The setting is in dp. Zero or negative values keep mThumbSizeInPixel at 0,
                // meaning the default dimension is used.
                int guiCustomLookupThumbSize = AppParams.getInstance().getIntValue("guicustomlookupthumbsize");
                if(guiCustomLookupThumbSize > 0) {
                    mThumbSizeInPixel = GuiUtils.dipToPixel(mFrmMdcApp, guiCustomLookupThumbSize);
                }
            }
        } catch (Exception e) {
            // If reading the theme or the setting fails, the panel is still built, with the
            // default thumbnail size.
            Logger.e(e);
        }
    }

    /** */
    public Question getQuestion() {
        return mCurrentQuestion;
    }

    /**
     * Adds the panel components (see onAddComponents) and marks the panel as visible
     * @return the view with the panel
     */
    public PanelQuestionComponent addComponents() {
        PanelQuestionComponent pqc = onAddComponents();
        // The panel becomes visible only after onAddComponents returns. During the build
        // isVisible() is still false, and it stays false if the build throws.
        mIsVisible = true;
        return pqc;
    }
    
    protected boolean isVisible() {
    	return mIsVisible;
    }

    protected void setGestureDisabled(boolean disabled) {
        mIsGestureDisabled = disabled;
    }

    /**
     * @return true if gestures are disabled
     */
    public boolean isGestureDisabled() {
        return mIsGestureDisabled;
    }

    /**
     * onValidate
     * @return
     */
    public boolean validate() {
        boolean isValidate = true;
        // It is required ?
        if (mCurrentQuestion.getRequired() == 1) {
            // Current answer
            String answer = "";
            // Split current value on |
            StringTokenizerUtils st = new StringTokenizerUtils(getCurrentAnswerValue(), "|");
            // The parts split on "|" are trimmed and concatenated, so "a| |b" gives "ab" and " | "
            // gives "". An answer made only of blanks and separators counts as empty.
            while (st.hasMoreElements()) {
                answer += st.nextString().trim();
            }
            /*
             * For question types 6 and 8 an empty part is "00:00",
             * so if current answer contains "00:00" answer is not completed!
             */
            if (mCurrentQuestion.getTipo() == 6 ||
                    mCurrentQuestion.getTipo() == 8) {
                // For types 6 and 8, any unfilled part leaves "00:00" in the joined text. Other
                // types are incomplete only when the joined text is empty.
                if (answer.contains("00:00")) {
                    isValidate = false;
                }
            } else if (answer.length() <= 0) {
                isValidate = false;
            }
            // Show dialog
            if (isValidate == false) {
                mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerRequired),
                        mFrmMdcApp.getString(R.string.ok));
            }
        }
        // onValidate is reached only when the required check passes, so a subclass never runs its
        // own checks after the required dialog has been shown.
        return (isValidate ? onValidate() : false);
    }

    /**
     * onRemoved
     */
    public void onRemoved() {
    	mIsVisible = false;
    }

    /**
     * Set the lookup panel for a row question (one of fields) :
     * the description on the right of the question and all buttons
     * (fixed buttons and/or dynamic/configurable button)
     * @param llLayout
     * @param tabGenDef
     * @param tabGen
     * @param onLookupButtonListener
     */
    void setLookupRow(
        LinearLayout llLayout,
        final TabGenDef tabGenDef,
        final TabGen tabGen,
        final OnLookupButtonListener onLookupButtonListener)
    {
        try {
            TabGenSegment tabGenSegmentList = tabGen.getTabGenSegment(TabGenSegment.RecType.LIST);
            TabGenSegment tabGenSegmentDetail = tabGen.getTabGenSegment(TabGenSegment.RecType.DETAIL);
            QUiTheme uiTheme = mCurrentQuestion.getUiTheme();
            TextView tvDesc = (TextView) llLayout.findViewById(R.id.itemDesc);
            // This falls back to itemValue for row layouts that have no itemDesc view.
            if (tvDesc == null) {
                tvDesc = (TextView) llLayout.findViewById(R.id.itemValue);
            }
            ImageView imageView = (ImageView) llLayout.findViewById(R.id.itemImage);
            ProgressBar imageProgressBar = (ProgressBar) llLayout.findViewById(R.id.itemImageProgress);

            // - Description
            tvDesc.setText(Html.fromHtml(tabGen.getVal01()));
            // — Set detail button ——————————————————————————————————————
            // Set click callback -> single signal
            if (mCurrentQuestion.getTipo() == 130 ||
                    mCurrentQuestion.getTipo() == 1300) {
                // Only question types 130 and 1300 make the description clickable. It opens the
                // record with button type 0.
                tvDesc.setOnClickListener(v -> {
                    if (!PreventDblClick.canClick("panelQuestion.setLookupRow.onClick"))
                        return;
                    txtOnclick(v, tabGenDef, tabGen, onLookupButtonListener);
                });
            }

            // Set touch callback
            imageView.setOnTouchListener((v, event) -> detailImageTouchEvent(v, tabGenDef, tabGen, onLookupButtonListener, event));

            // Set descr color
            if (tabGenSegmentList != null) {
                if (tabGenSegmentList.getTextColorForList().getFg() >= 0) {
                    // The stored colour has no alpha, and a negative value means it is unset.
                    // Adding 0xFF000000 makes it opaque, e.g. 0x336699 becomes 0xFF336699.
                    tvDesc.setTextColor(tabGenSegmentList.getTextColorForList().getFg() + 0xFF000000);
                }
                if (tabGenSegmentList.getTextColorForList().getBg() >= 0) {
                    llLayout.setBackgroundColor(tabGenSegmentList.getTextColorForList().getBg() + 0xFF000000);
                }
            }
            // Set buttons
            setLookupRowButtons(llLayout, tabGenDef, tabGen, onLookupButtonListener);

            // — Set Image for list o detail buttons ——————————————————————————
            if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.A || uiTheme.getUiThemeName() == QUiTheme.UiThemeName.B) {
                // This swap must stay after the colour and button setup above. Colours always come
                // from the LIST segment; only the image source switches to the DETAIL segment for
                // themes A and B.
                tabGenSegmentList = tabGenSegmentDetail; // Use detail segment image
            }

            if (tabGenSegmentList != null && tabGenSegmentList.getImageNameForList().length() > 0) {
                loadAndShowImage(tabGenSegmentList, imageView, imageProgressBar, uiTheme);
            }
            else if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
                QLookupListThumbnail lookupListThumbnail = mCurrentQuestion.getLookupUseDefaultListThumbnail();
                if (lookupListThumbnail != null) {
                    // Draw a default icon based on description
                    String text = StringUtils.trim(tvDesc.getText().toString());
                    // getDimension and dipToPixel both give pixels, so the comparison below is
                    // pixel against pixel. The smaller of the two sizes wins, e.g. preferred 64 px
                    // and default 48 px gives 48 px.
                    int imageSizeInDP = mThumbSizeInPixel == 0 ?
                            (int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_listimage_defaultsize) :
                            mThumbSizeInPixel;
                    int preferiteSizeInDp = GuiUtils.dipToPixel(mFrmMdcApp, lookupListThumbnail.getSize());
                    int size = preferiteSizeInDp > imageSizeInDP ? imageSizeInDP : preferiteSizeInDp;
                    // Min 1 char
                    if (text.length() > 0) {
                        String upCaseFirstChar = text.substring(0,1).toUpperCase();
                        // The colour is derived from the description text, so the same text gets
                        // the same colour.
                        int color = ColorGenerator.MATERIAL.getColor(tvDesc.getText().toString());
                        TextDrawable drawable = null;
                        TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
                        builder.width(size);
                        builder.height(size);
                        switch (lookupListThumbnail.getStyle()) {
                            case RECT:
                                drawable = builder.endConfig().buildRect(upCaseFirstChar, color);
                                break;
                            case ROUND:
                                drawable = builder.endConfig().buildRound(upCaseFirstChar, color);
                                break;
                            case ROUNDRECT:
                                drawable = builder.endConfig().buildRoundRect(upCaseFirstChar, color, lookupListThumbnail.getRadius());
                                break;
                            default: // None
                                break;
                        }
                        if (drawable != null) {
                            // CENTER keeps the generated letter tile at its own size inside the
                            // larger minimum bounds.
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            imageView.setMinimumWidth(imageSizeInDP);
                            imageView.setMinimumHeight(imageSizeInDP);
                            imageView.setImageDrawable(drawable);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Load image in list or on detail and show it
     * @param tgsImage
     * @param imageView
     * @param progressBar
     * @param theme
     */
    private void loadAndShowImage(final TabGenSegment tgsImage, ImageView imageView, ProgressBar progressBar, QUiTheme theme) {
        // Valid name ?
        if (tgsImage != null && tgsImage.getImageNameForList().length() > 0) {
            // The flag is read before loading. It is cleared and written to the database only on a
            // successful load, so a failed load leaves it set.
            final boolean isUpdated = tgsImage.getIsUpdated() > 0;
            AppImage appImage = AppImage.with(mFrmMdcApp);
            // Add path to image name
            String path = tgsImage.getRectype() + "/" + tgsImage.getVal01();
            // The image path is the segment's record type, a slash, then its val01 value.
            appImage.loadDefault(path);
            appImage.progress(progressBar);
            // Has custom list image height ?
            if (theme.getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
                // A custom thumbnail size resizes the loaded image. Without one, the view gets the
                // default minimum size instead.
                if (mThumbSizeInPixel != 0) {
                    appImage.resize(mThumbSizeInPixel);
                }
                else {
                    imageView.setMinimumHeight((int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_listimage_defaultsize));
                    imageView.setMinimumWidth((int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_listimage_defaultsize));
                }
            }
            // Load image or use default
            appImage.into(imageView, new AppImage.Callback() {
                @Override
                public void onSuccess(AppImage.ResourceDataSource source) {
                    if (isUpdated) {
                        tgsImage.setIsUpdated(0);
                        try {
                            AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().updateRecord(tgsImage, true);
                        }
                        catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                }

                @Override
                public void onError() {
                    // Nothing to do ...
                }
            });
        }
    }


    /**
     * Set the buttons in the lookup panel for a row question
     * @param llLayout -> layout for panel
     * @param tabGenDef -> name of the lookup
     * @param tabGen -> current tab
     * @param onLookupButtonListener
     */
    private void setLookupRowButtons(LinearLayout llLayout, TabGenDef tabGenDef, TabGen tabGen, OnLookupButtonListener onLookupButtonListener) {
        try {
            QUiTheme uiTheme = mCurrentQuestion.getUiTheme();
            TabGenSegment tgs = tabGen.getTabGenSegment(TabGenSegment.RecType.LIST);
            TabGenSegment tgsOnDetail = tabGen.getTabGenSegment(TabGenSegment.RecType.DETAIL);
            // Se il tema non è A o B allora l'immagine è quella del
            // tabgensegment LIST
            if(uiTheme.getUiThemeName() != QUiTheme.UiThemeName.A && uiTheme.getUiThemeName() != QUiTheme.UiThemeName.B){
                // Outside themes A and B, the image check below uses the LIST segment, matching
                // the image chosen in setLookupRow.
                tgsOnDetail = tgs;
            }
            // Se nel bean esiste il tabgensegment LIST allora estraggo i
            // bottoni specifici del  tabgensegment LIST.
            // Se non ci sono bottoni loockup specifici allora li estraggo
            // dalla domanda
            QLookupListButton[]  loockupListButtons = null;
            // Buttons on the LIST segment take precedence. The question's buttons are used when
            // there is no LIST segment or when that segment has none.
            if (tgs != null) {
                loockupListButtons = tgs.getLookupListButtons();
                if (loockupListButtons == null) {
                    loockupListButtons = mCurrentQuestion.getLookupListButtons();
                }
            }
            else {
                loockupListButtons = mCurrentQuestion.getLookupListButtons();
            }

            LinearLayout llButtons = (LinearLayout) llLayout.findViewById(R.id.llItemButtons);
            // Clearing first keeps repeated calls on the same layout from piling up buttons.
            llButtons.removeAllViews();
            // — Add internal button based on state
            /*
                The button is only shown if:
                — there are NO list image and
                — there are NO  default list thumbnail image and
                — there are NO dynamic buttons on list and
                — there is more than one fields
            */
            boolean isVisible = !(
                (tgsOnDetail != null && tgsOnDetail.getImageNameForList().length() != 0) ||
                mCurrentQuestion.getLookupUseDefaultListThumbnail() != null ||
                loockupListButtons != null
            );
            // If there are more than one field add the internal button
            if (isVisible && tabGenDef != null && tabGenDef.hasMoreOneFields()) {
                // This built-in button is shown only when the row has no list image, no default
                // thumbnail and no dynamic buttons, and the lookup has more than one field. It
                // sends button type 0 with dialog button 0.
                ImageView btLoockup = getLookupButton("\ue946", 0, 0, QLookupListButton.RowButtonStyle.ROUND, 0);
                btLoockup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onClick"))
                            return;
                        btnLookupClick(tabGenDef, tabGen, 0, -1, 0, onLookupButtonListener);
                    }
                });
                llButtons.addView(btLoockup);
            }
            // — Set dynamic buttons
            if (loockupListButtons != null) {
                for (final QLookupListButton lrbt : loockupListButtons) {
                    // An unparsable or missing background falls back to 0, which getLookupButton
                    // treats as uncoloured.
                    int bkColor = ColorHelper.getFromHex(lrbt.getBackgroundColor(), 0);
                    int fgColor = ColorHelper.getFromHex(lrbt.getForegroundColor(), 0);
                    ImageView btLoockup = getLookupButton(
                        lrbt.getIcon(), bkColor,
                        fgColor,
                        lrbt.getStyle(),
                        lrbt.getRadius()
                    );
                    btLoockup.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Show button dialog?
                            String dm = getDialogMessage(lrbt.getDialogMessage(), tabGen);
                            // The dialog buttons are reported as dialogButton 1, 2 and 3
                            // (positive, negative, alternative). A click with no dialog reports 0.
                            // The double-click guard is checked only once the user's choice is
                            // known.
                            if (!dm.isEmpty()) {
                                // Show modal dialog
                                mFrmMdcApp.showDialog(dm,
                                        lrbt.getPositiveButtonLabel(), // Button 1
                                        lrbt.getNegativeButtonLabel(), // Button 2
                                        lrbt.getAlternativeButtonLabel(), // Button 3
                                        // Callback
                                        new FrmModel.DialogCallback() {
                                            // Positive button
                                            @Override
                                            public void onPositiveButton(String text) {
                                                if (!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onPositiveButton"))
                                                    return;
                                                btnLookupClick(tabGenDef, tabGen, lrbt.getType(), -1,
                                                1, onLookupButtonListener);
                                            }

                                            // Negative button
                                            @Override
                                            public void onNegativeButton() {
                                                if (!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onNegativeButton"))
                                                    return;
                                                btnLookupClick(tabGenDef, tabGen, lrbt.getType(), -1,
                                                2, onLookupButtonListener);
                                            }

                                            // Alternative button
                                            @Override
                                            public void onNeutralButton() {
                                                if (!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onNeutralButton"))
                                                    return;
                                                btnLookupClick(tabGenDef, tabGen, lrbt.getType(), -1,
                                                3, onLookupButtonListener);
                                            }
                                        }
                                );
                            }
                            else { // No dialog message
                                if (!PreventDblClick.canClick("panelQuestion.setLookupRowButtons.onClick"))
                                    return;
                                btnLookupClick(tabGenDef, tabGen, lrbt.getType(), -1,
                                0, onLookupButtonListener);
                            }
                        }
                    });
                    llButtons.addView(btLoockup);
                }
            }
        }
        catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Return the dialog message, replacing the first marker $VALOF_n
     * (n > 0) with the n-th value of the tabGen
     * @param message
     * @param tabGen
     * @return the message
     */
    private String getDialogMessage(String message, TabGen tabGen) {
        String out = StringUtils.trim(message);
        // Marker to search in string
        int startIndex = out.indexOf(REPLACE_VALUE_IN_DESCR_MARKER);
        if (startIndex >= 0) {
            // Only the first $VALOF_ marker is handled. With "Delete $VALOF_2 now", startIndex
            // points just past the marker, the number text is "2", and the marker is replaced by
            // tabGen.getVal(2).
            startIndex += REPLACE_VALUE_IN_DESCR_MARKER.length();


            // The delimiters are tried in this fixed order, and the first kind found anywhere
            // after the marker becomes the end of the number text. An earlier delimiter of a later
            // kind does not win.
            int endIndex = out.indexOf(" ", startIndex); // first condition
            if (endIndex < startIndex)
                endIndex = out.indexOf(":", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf("?", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf(".", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf(",", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf(";", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf("-", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf("_", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf("/", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf("\\", startIndex);
            if (endIndex < startIndex)
                endIndex = out.indexOf("\n", startIndex); // last condition
            // With no delimiter at all, the number text runs to the end of the message, as in
            // "Confirm $VALOF_3".
            if (endIndex < startIndex)
                endIndex = out.length(); // No more delimiter!
            try {
                String strNum = out.substring(startIndex, endIndex);
                // Replace string idx
                int idxToReplace = NumberUtils.convertStringToInteger(strNum);
                // An index of zero or less leaves the message unchanged, marker included.
                if (idxToReplace > 0) {
                    // Sostituisco
                    String newValue = tabGen.getVal(idxToReplace);
                    // String.replace substitutes every occurrence of this exact marker and number,
                    // not only the first one.
                    out = out.replace(REPLACE_VALUE_IN_DESCR_MARKER + strNum, newValue);
                }
            }
            catch (Exception e) {
                // On any failure the message is returned trimmed but otherwise unchanged, still
                // containing the marker.
                Logger.d("Error to replace " + REPLACE_VALUE_IN_DESCR_MARKER +
                    " in lookup button message: " + message);
            }
        }
        return out;
    }

    /**
     * getLookupButton
     * @param icon
     * @param bkColor
     * @param fgColor
     * @param style
     * @param radius
     * @return
     */
    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    protected ImageView getLookupButton(String icon, int bkColor, int fgColor, QLookupListButton.RowButtonStyle style, int radius) {
        final Resources res = mFrmMdcApp.getResources();
        // Size
        final int size = (int) res.getDimension(R.dimen.lookup_row_button);
        // Padding
        final int padding = (int) res.getDimension(R.dimen.lookup_row_button_padding);
        // Is colored ?
        boolean isColored = bkColor != 0;
        // Icon padding -> only when background color is setted (colored icon)
        int iconPadding = isColored ? GuiUtils.dipToPixel(mFrmMdcApp, 10.0F) : 0 ;
        // Icon
        TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
        builder.width(size);
        builder.height(size);
        builder.useFont(mSymbolFont);
        builder.fontSize(size - iconPadding);
        // FgColor
        if (fgColor != 0) {
            builder.textColor(fgColor);
        }
        else {
            builder.textColor(isColored ? Color.WHITE : AppGuiCustomization.getInstance().getAccentColor());
        }
        // Drawable
        TextDrawable drawable = null;
        // Any other style leaves the drawable null, so the button shows no icon.
        switch (style) {
            case ROUND:
                drawable = builder.endConfig().buildRound(icon, bkColor);
                break;
            case RECT:
                drawable = builder.endConfig().buildRect(icon, bkColor);
                break;
            case ROUNDRECT:
                drawable = builder.endConfig().buildRoundRect(icon, bkColor, radius);
                break;
            default: // None
                break;
        }
        // Create image view
        final ImageView btnImageView = new ImageView(mFrmMdcApp);
        btnImageView.setImageDrawable(drawable);
        btnImageView.setPadding(padding, 0, padding, 0);
        btnImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        btnImageView.setBackgroundColor(res.getColor(R.color.panel_btn_background_pressed));
                        break;
                    // Released or canceled
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        btnImageView.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    default:
                        break;
                }
                // Returning false lets the click listener set on this view still fire. This
                // listener only paints the pressed background.
                return false;
            }
        });
        return btnImageView;
    }

    /**
     * — Button click
     * @param tabGenDef
     * @param tabGen
     */
    private void btnLookupClick(final TabGenDef tabGenDef, final TabGen tabGen, int buttonType, int pos, int dialogButton, final OnLookupButtonListener onLookupButtonListener) {
        // The listener is notified after the form finishes handling the click, whatever value
        // isFinished has.
        mFrmMdcApp.onLoockupRecordClick(tabGenDef, tabGen, buttonType, pos, dialogButton, new FinishCallback() {
            @Override
            public void onFinish(boolean isFinished) {
                if (onLookupButtonListener != null) {
                    onLookupButtonListener.onButtonClicked(tabGenDef, tabGen, buttonType);
                }
            }
        });
    }

    /**
     * Ritorna true se il click è avvenuto senza movimento, altrimenti false
     * @param downX
     * @param upX
     * @param downY
     * @param upY
     * @return
     */
    private boolean isAClick(float downX, float upX, float downY, float upY) {
    	float deltaX = Math.abs(downX - upX);
    	float deltaY = Math.abs(downY - upY);
        // A press counts as a click only if the finger moved 20 px or less on both axes between
        // DOWN and UP.
        if ((deltaX > 20) || (deltaY > 20)) {
    		return false;
    	}
    	return true;
    }

    /**
     * Image touch on detail
     * @param view
     * @param tabGenDef
     * @param tabGen
     * @param event
     * @return
     */
    private boolean detailImageTouchEvent(View view, final TabGenDef tabGenDef, final TabGen tabGen, final OnLookupButtonListener onLookupButtonListener, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Set click event
                startX = event.getX();
                startY = event.getY();
                // Perform haptic feedback on touch down
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            case MotionEvent.ACTION_UP:
                // Ho un click?
                float upX = event.getX();
                float upY = event.getY();
                if (isAClick(startX, upX, startY, upY)) {
                    // Voglio proprio un click da singolo tocco?
                    if (!PreventDblClick.canClick("panelQuestion.detailImageTouchEvent"))
                        return true;
                    // Get tocco sulla percentual
                    int touchOnPercent = (int)((event.getX() * 100) / view.getWidth());
                    // The touch position is passed as a percentage of the image width, e.g. x=150
                    // on a 300 px wide view gives 50. Other click paths pass -1 instead.
                    btnLookupClick(tabGenDef, tabGen, 0, touchOnPercent, 0, onLookupButtonListener);
                }
                break;
            default:
                break;
        }
        // Always returning true consumes ACTION_DOWN, which Android requires before it delivers
        // the matching ACTION_UP to this listener.
        return true;
    }

    /**
     * txtOnclick
     * @param view
     * @param tabGenDef
     * @param tabGen
     * @return
     */
    private boolean txtOnclick(View view, final TabGenDef tabGenDef, final TabGen tabGen, final OnLookupButtonListener onLookupButtonListener) {
        btnLookupClick(tabGenDef, tabGen, 0, -1, 0, onLookupButtonListener);
        return true;
    }

    /**
     * Show drag sort panel
     * @param arrayData
     * @param onSortCallback
     */
    void showLookupDragSort(Vector<TabGen> arrayData, final OnSortCallback onSortCallback) {
        /*
            Trasferisco i dati all'activity
        */
        Bundle extras = new Bundle();
        // These extra keys must match the ones FrmLookupDragSort reads.
        extras.putInt("keyidq", mCurrentQuestion.getIdq());
        extras.putInt("keyidd", mCurrentQuestion.getIdd());
        extras.putSerializable("keytabgenarraydata", arrayData);
        extras.putString("keytitle", mCurrentQuestion.getLookupSortTitle());
        // Show form
        mFrmMdcApp.showForm(FrmLookupDragSort.class, FrmLookupDragSort.REQUEST_CODE, extras, true, false, new OnActivityResultListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Return data ?
                if (requestCode == FrmLookupDragSort.REQUEST_CODE && resultCode == Activity.RESULT_OK &&
                        data != null && onSortCallback != null) {
                    // The sorted rows come back as a Vector (a List) and are copied into a Vector for
                    // the callback. A null list yields an empty Vector.
                    java.util.List<TabGen> sortedData = (java.util.List<TabGen>) data.getExtras().getSerializable("keyreturndata");
                    // Get request criteria
                    int criteria = data.getExtras().getInt("keyrequestnextidd");
                    Vector<TabGen> vTGDataSorted = new Vector<TabGen>();
                    if (sortedData != null) {
                        vTGDataSorted.addAll(sortedData);
                    }
                    onSortCallback.onSort(vTGDataSorted, criteria);
                }
            }
        });
    }

    /**
     * onActivityConfigurationChanged
     */
    public void onActivityConfigurationChanged(Configuration newConfig) {
        // Implementare nella classe se si vuole fare qualche altra cosa
    }

    /*
     *  — START DA IMPLEMENTARE NEL PANNELLO SPECIFICO
     */
    /**
     * This method must be overridden
     * @return the view with the panel implementation
     */
    protected abstract PanelQuestionComponent onAddComponents();

    /**
     * Called when user ask for next question
     * @return true if current answer is validate otherwise false
     */
    public abstract boolean onValidate();

    /**
     * Called when user ask for next question (before check if required question or valid validate)
     * N.B. handle only if user success on next
     */
    public void beforeNext() {
    }

    /**
     * Called when user ask for back question (before check if required question or valid validate)
     * N.B. handle only if user success on back
     */
    public void beforeBack() {
    }

    /**
     * Exit from panel (either from back or next)
     * N.B. for example, used for GPS question -> stop update GPS
     * @param isSaving -> true if user ask for save (also to next or back step) or that user press back
     * @param isNextStep -> true if user ask for next step (otherwise force questionnaire save - if !isSaving)
     */
    public void onExit(boolean isSaving, boolean isNextStep) {
    }

    // — F I E L D S ——————————————————————————————————————————————————————————

    /**
     *
     * @return the current QuestionAnswer to save on db
     */
    public abstract String getCurrentAnswerValue();

    /**
     * Get the current value of the answer (used for summary)
     * @return  the current question answer value (used for Summary panel)
     */
    public abstract Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue();

    /**
     * Get extended answer to save in answerext table
     * @param postSignature (only for IMAGEEXT question type -> TYPEIME)
     * @return
     */
    public abstract Vector<AnswerExt> getCurrentAnswerExtValue(String postSignature);

    /**
     * Set answer from activity result
     * @param requestCode
     * @param resultCode
     * @param args
     * @return true if the panels has manage the request code
     */
    public abstract boolean setDataFromActivityResult(int requestCode, int resultCode, Intent args);

    /**
     * onBarcodeData
     * @param barcodeData
     */
    public void onBarcodeData(String barcodeData) {}

    /**
     * Called when user click on a check box
     * @param checkBoxValue
     */
    public void onSelectCheckBoxOrRadioButton(String checkBoxValue) {
        // Impementare
    }

    /**
     * Called when the user check the select all check box
     */
    public void onSelectAllCheckBox() {
        // Impementare
    }

    /**
     * Called when the user check the unselect all check box
     */
    public void onUnselectAllCheckBoxOrRadioButton() {
        // Impementare
    }

    /**
     * Called when user uncheck a check box
     * @param checkBoxValue
     */
    public void onUnselectCheckBoxOrRadioButton(String checkBoxValue) {
        // Impementare
    }

    /**
     * KeyBack
     * @return true if consume event (otherwise for ex. for GPS is false)
     */
    public boolean onKeyBack() {
        // By default the back key is consumed. Panels that must let it through return false.
        return true;
    }

    /**
     * Used for script in shared menu item
     * @param actionCode
     */
    public void onShareMenuClick(int actionCode) {
        // Implementare
    }

    /**
     * Called when micro panel is showed (row / column / matrix), so
     * is called also in design time, to set some properties!!
     */
    public void refresh() { }


    /**
     * Handle the sort button clicks
     */
    public void onSortButtonClick(OnSortCallback onSortCallback) {
        // Implementare
    }


    /*
     *  — END DA IMPLEMENTARE NEL PANNELLO SPECIFICO
     */
}
