/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.CustomDialogBuilder
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Builds a {@link CustomDialog} on top of a material-dialogs builder. Buttons take plain
 * {@link DialogInterface.OnClickListener}s; after a button's listener has run the dialog closes,
 * unless auto-dismiss is off for the dialog or for that button.
 */
public class CustomDialogBuilder {

    private final Context context;
    private final MaterialDialog.Builder md;

    private boolean autoDismiss = true;
    private Boolean positiveDismiss;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;
    private boolean hasPositiveButton;
    private OnDialogSingleChoice singleChoice;

    public CustomDialogBuilder(Context context) {
        this.context = context;
        this.md = new MaterialDialog.Builder(context);
    }

    /** Colours the buttons, links and widgets (input line, radio buttons, progress). */
    public CustomDialogBuilder setAccentColor(int color) {
        md.widgetColor(color).positiveColor(color).negativeColor(color).neutralColor(color).linkColor(color);
        return this;
    }

    public CustomDialogBuilder setTitle(CharSequence title) {
        md.title(title);
        return this;
    }

    public CustomDialogBuilder setContent(CharSequence text) {
        md.content(text);
        return this;
    }

    public CustomDialogBuilder setContent(int stringRes) {
        md.content(context.getText(stringRes));
        return this;
    }

    /** The view is shown as given; a layout that may grow long brings its own scroll view. */
    public CustomDialogBuilder setView(View view) {
        md.customView(view, false);
        return this;
    }

    public CustomDialogBuilder setCancelable(boolean cancelable) {
        md.cancelable(cancelable);
        return this;
    }

    /** With false, no button closes the dialog by itself; the listeners close it. */
    public CustomDialogBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public CustomDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        md.positiveText(text);
        positiveListener = listener;
        hasPositiveButton = true;
        return this;
    }

    public CustomDialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getText(textRes), listener);
    }

    /** As {@link #setPositiveButton(CharSequence, DialogInterface.OnClickListener)}, with its own dismiss-on-click flag. */
    public CustomDialogBuilder setPositiveButton(CharSequence text, boolean dismissOnClick, DialogInterface.OnClickListener listener) {
        positiveDismiss = dismissOnClick;
        return setPositiveButton(text, listener);
    }

    public CustomDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        md.negativeText(text);
        negativeListener = listener;
        return this;
    }

    public CustomDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getText(textRes), listener);
    }

    public CustomDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        md.neutralText(text);
        neutralListener = listener;
        return this;
    }

    /** A progress bar: a spinner when indeterminate, otherwise a bar from 0 to max. */
    public CustomDialogBuilder setProgress(boolean indeterminate, int max) {
        md.progress(indeterminate, max);
        return this;
    }

    /**
     * A single-choice list with {@code selectedIndex} checked. The choice is delivered when the
     * positive button is pressed, or on tap when the dialog has no positive button.
     */
    public CustomDialogBuilder setItems(CharSequence[] items, int selectedIndex, OnDialogSingleChoice callback) {
        md.items(items);
        singleChoice = callback;
        md.itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
            if (singleChoice != null) singleChoice.onSelection((CustomDialog) dialog, which, text);
            if (!hasPositiveButton && autoDismiss) dialog.dismiss();
            return true;
        });
        return this;
    }

    public CustomDialogBuilder setInputType(int inputType) {
        md.inputType(inputType);
        return this;
    }

    /** Keeps the positive button disabled while the input length is outside the range. */
    public CustomDialogBuilder setInputRange(int minLength, int maxLength) {
        md.inputRange(minLength, maxLength);
        return this;
    }

    /** Adds a text field; its text goes to {@code callback} when the positive button is pressed. */
    public CustomDialogBuilder setInput(boolean allowEmptyInput, OnDialogInput callback) {
        md.input("", "", allowEmptyInput, (dialog, input) -> {
            if (callback != null) callback.onInput((CustomDialog) dialog, input);
        });
        return this;
    }

    /**
     * A list driven by {@code adapter}; its items call back with this dialog. A null layout
     * manager means a vertical list.
     */
    public CustomDialogBuilder adapter(MaterialSimpleListAdapter adapter, RecyclerView.LayoutManager layoutManager) {
        md.adapter(adapter, layoutManager);
        return this;
    }

    public CustomDialog create() {
        if (singleChoice != null && !hasPositiveButton) md.alwaysCallSingleChoiceCallback();
        // material-dialogs never closes by itself here: the onAny callback runs after the
        // button's own callbacks (listener, list choice, input) and applies the dismiss rules.
        md.autoDismiss(false);
        md.onPositive((dialog, action) -> press(dialog, positiveListener, DialogInterface.BUTTON_POSITIVE));
        md.onNegative((dialog, action) -> press(dialog, negativeListener, DialogInterface.BUTTON_NEGATIVE));
        md.onNeutral((dialog, action) -> press(dialog, neutralListener, DialogInterface.BUTTON_NEUTRAL));
        md.onAny((dialog, action) -> {
            boolean dismiss = (action == DialogAction.POSITIVE && positiveDismiss != null) ? positiveDismiss : autoDismiss;
            if (!dismiss || !dialog.isShowing()) return;
            if (action == DialogAction.NEGATIVE) dialog.cancel();
            else dialog.dismiss();
        });
        return new CustomDialog(md);
    }

    public CustomDialog show() {
        CustomDialog dialog = create();
        dialog.show();
        return dialog;
    }

    private static void press(MaterialDialog dialog, DialogInterface.OnClickListener listener, int which) {
        if (listener != null) listener.onClick(dialog, which);
    }
}
