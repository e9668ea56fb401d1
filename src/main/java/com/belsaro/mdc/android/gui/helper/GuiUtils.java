/*
 * Static helpers for Android UI work. They cover screen metrics and an alert dialog with optional
 * buttons, timeout and spoken text. They also share or open files through FileProvider URIs and
 * intents, and launch companion apps with the logged-in user's name and password, offering a store
 * page when the app is missing. The rest build tinted or letter-based drawables and an input
 * filter. Many methods catch exceptions and only log or ignore them, so failure shows as null,
 * false or no action instead of a thrown error. The launch helpers reuse showDialog for their
 * download prompts.
 */
package com.belsaro.mdc.android.gui.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.amulyakhare.textdrawable.TextDrawable;
import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppTtsProcess;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class GuiUtils implements AppParams.ParamsKeys {

    /**
     * Private so the class is used only through its static members.
     */
    private GuiUtils() {
        super();
    }


    public static Point getDisplaySize(Context context) {
        // Display.getSize fills x with the width and y with the height, in pixels.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static int dipToPixel(Context context, float dip) {
        // Uses the screen density; for example, 16 dip at density 2.0 gives 32 px. The int cast
        // truncates, so 10.5 dip at density 1.5 gives 15.75 and returns 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }


    /**
     * Show a dialog with the specified parameters, and speak the message if alerts speaking is enabled
     * @param context the context
     * @param title the dialog title, shown only if not empty
     * @param message the html message
     * @param buttonPos the positive button text
     * @param buttonNeg the negative button text, shown only if not empty
     * @param buttonNeu the neutral button text, shown only if not empty
     * @param timeoutInMillisecond the dialog timeout
     * @param timeoutDefaultButton the button chosen on timeout (1 positive, 2 negative, 3 neutral)
     * @param callback the button callback
     */
    public static void showDialog(final Context context, String title, String message, String buttonPos, String buttonNeg, String buttonNeu, int timeoutInMillisecond, int timeoutDefaultButton, final FrmModel.DialogCallback callback) {

        try {

            CustomDialogBuilder dialog = new CustomDialogBuilder(context);
            dialog.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            // A null, empty or whitespace-only title leaves the dialog without a title.
            if (title!=null && title.trim().length() > 0) dialog.setTitle(title);
            // The message is parsed as HTML for display, but the raw string, tags included, is
            // what is later passed to text-to-speech.
            dialog.setContent(Html.fromHtml(message));
            // Back presses and outside touches do not dismiss the dialog.
            dialog.setCancelable(false);
            // The positive button is always added, even for empty text, and its callback always
            // receives an empty string as input.
            dialog.setPositiveButton(buttonPos, (dialog1, id) -> {
                dialog1.dismiss();
                if (callback != null) callback.onPositiveButton("");
            });

            // Negative and neutral buttons are added only when their text is not blank. The same
            // blank check is used for the title.
            if (buttonNeg!=null && buttonNeg.trim().length() > 0) {
                dialog.setNegativeButton(buttonNeg, (dialog12, id) -> {
                    dialog12.dismiss();
                    if (callback != null) callback.onNegativeButton();
                });
            }

            if (buttonNeu!=null && buttonNeu.trim().length() > 0) {
                dialog.setNeutralButton(buttonNeu, (dialog13, id) -> {
                    dialog13.dismiss();
                    if (callback != null) callback.onNeutralButton();
                });
            }

            CustomDialog d = dialog.show();
            // The timeout is set only when both values are positive. Any default other than 1, 2
            // or 3 leaves buttonType null, and that null is still passed to setTimeout.
            if (timeoutInMillisecond>0 && timeoutDefaultButton>0) {
                DialogAction buttonType = null;
                switch (timeoutDefaultButton) {
                    case 1: buttonType = DialogAction.POSITIVE; break;
                    case 2: buttonType = DialogAction.NEGATIVE; break;
                    case 3: buttonType = DialogAction.NEUTRAL; break;
                }
                d.setTimeout(timeoutInMillisecond, buttonType);
            }


        } catch (Exception ex) {
            // Builder or show failures are only logged; the speech step below still runs.
            Logger.e(ex);
        }

        // Runs outside the try, so the message can be spoken even when the dialog failed to
        // appear.
        if (AppParams.getInstance().getIntValue("speakalerts")!=0) {
            AppTtsProcess tts = AppTtsProcess.getInstance();
            // If getInstance returns null, nothing is spoken.
            if (tts!=null) tts.speak(message);
        }
    }


    /**
     * Share the specified file using the shared app
     */
    public static void shareContent(Context context, String subject, String text, File file, String mimeType) {
        try {
            // Wraps the single file and delegates. A null file is skipped by the loop, so only
            // subject and text are shared.
            Vector<File> files = new Vector<>();
            files.add(file);
            shareContent(context, subject, text, files, mimeType);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }


    /**
     * Share the specified files using the shared app
     */
    public static void shareContent(Context context, String subject, String text, Vector<File> files, String mimeType) {
        try {

            boolean hasFiles = false;
            ArrayList<Uri> uris = new ArrayList<Uri>();

            // setup files to share
            if (files!=null) {
                for (File file : files) {
                    if (file!=null) {
                        // The authority must match a FileProvider declared by the app.
                        // getUriForFile throws for files outside its configured paths, and that
                        // exception is logged at the catch below, so nothing is shared.
                        Uri uri = FileProvider.getUriForFile(context, "com.belsaro.mdc.android.gui.smmob.provider", file);
                        uris.add(uri);
                        hasFiles = true;
                    }
                }
            }

            // create intent
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // ACTION_SEND_MULTIPLE is used even for one file or none, and a single MIME type
            // covers all files.
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
            if (hasFiles) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The read grant lets the receiving app open the content URIs in the list.
                intent.putExtra(Intent.EXTRA_STREAM, uris);
            }

            // Started without a chooser. If no app handles the intent, the
            // ActivityNotFoundException is only logged.
            context.startActivity(intent);

        } catch (Exception ex) {
            Logger.e(ex);
        }
    }


    /**
     * Execute the specified file using the default app
     */
    public static void openLocalContentWithExternalApp(Context context, File file, String mimeType) {
        try {
            Uri uri = FileProvider.getUriForFile(context, "com.belsaro.mdc.android.gui.smmob.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Without a MIME type only the URI is set, and the resolving app must work out the
            // type itself.
            if (mimeType!=null && !mimeType.isEmpty()) intent.setDataAndType(uri, mimeType);
            else intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }


    /**
     * Open mdc messenger
     * @param context
     */
    public static boolean openMdcMessenger(Context context, String roomName) {
        boolean isOpened = false;
        try {

            // search for mdc messenger
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("");
            // A null intent means no launchable package was found, and the user is asked instead.
            if (intent!=null) {

                AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();

                intent.putExtra("mdmc_mdode", 1);
                // The room name is trimmed before being passed as an extra, and the login user and
                // password go with it.
                intent.putExtra("mdmc_room_name", StringUtils.trim(roomName));
                intent.putExtra("mdmc_login_username", userParams.getUser());
                intent.putExtra("mdmc_login_password", userParams.getPassword());

                context.startActivity(intent);

                // True only after startActivity returned without throwing.
                isOpened = true;

            } else {
                // messenger not found, display an alert to install mdc messenger
                showDialog(context, "", context.getResources().getString(R.string.msgMessengerNotFoundDownloadIt), context.getResources().getString(R.string.yes), context.getResources().getString(R.string.no), "", 0, 0, new FrmModel.DialogCallback() {
                    @Override
                    public void onPositiveButton(String theInput) {
                        // Tries the market scheme first; if no app handles it, the web store URL
                        // is opened instead.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=")));
                        }
                        catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=")));
                        }
                    }
                    @Override public void onNegativeButton() {}
                    @Override public void onNeutralButton() {}
                });
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        // False whenever the messenger was not launched, including when the user then chooses to
        // download it.
        return isOpened;
    }



    /**
     * Open the specified app passing the current user and password
     * @param appName the app name without prefix "com.belsaro.mdc.android.gui"
     * @param context
     * @return boolean
     */
    public static boolean openMdcApp(final Context context, String appName, boolean askToDownloadIfNotInstalled, final String privateStoreUrl) {
        boolean isOpened = false;
        // appName must not be null: this runs before the try, so a null throws to the caller. The
        // name is lowercased, so "Foo" targets "com.belsaro.mdc.android.gui.foo".
        final String packageName = "com.belsaro.mdc.android.gui." + appName.toLowerCase();
        try {
            // search for the app
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent!=null) {
                // The app is installed, call it passing the credential information
                AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
                intent.putExtra("mdcintentextrauser", userParams.getUser());
                intent.putExtra("mdcintentextrapwd", userParams.getPassword());
                // Sent as a string, so a timeout of 900000 ms becomes the extra "900000".
                intent.putExtra("mdcintentextratimeout", String.valueOf(userParams.getSessionTimeoutMillis()));
                context.startActivity(intent);
                isOpened = true;

            } else if (askToDownloadIfNotInstalled) {

                // The app is not installed, a dialog is displayed to ask for downloading
                showDialog(context, "", context.getResources().getString(R.string.msgMdcAppNotFoundDownloadIt), context.getResources().getString(R.string.yes), context.getResources().getString(R.string.no), "", 0, 0, new FrmModel.DialogCallback() {
                    @Override
                    public void onPositiveButton(String theInput) {
                        // privateStoreUrl must not be null here. An empty value opens the store
                        // page for packageName, while any other value is opened as given. A
                        // missing handler is only printed.
                        if (privateStoreUrl.isEmpty()) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        } else {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privateStoreUrl)));
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        }
                    }
                    @Override public void onNegativeButton() {}
                    @Override public void onNeutralButton() {}
                });
            }

        } catch (Exception ex) {
            Logger.e(ex);
        }
        // False if the app is missing, the user was only prompted, or any step threw.
        return isOpened;
    }



    /**
     * Resources.getDrawable(int) without a theme is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getColorizedDrawable(Context context, int resDrawableId, int drawableColor) {
        Drawable drawable = null;
        try {
            // Set color to icon
            int color = drawableColor;
            // SRC_IN keeps the drawable's alpha shape and replaces its colours. For example, a
            // black icon on a transparent background becomes a red icon on the same transparent
            // background.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable = context.getResources().getDrawable(resDrawableId);
            drawable.setColorFilter(filter);
        } catch (Exception ex) {
            // ignored
        }
        // Null if the resource lookup failed.
        return drawable;
    }


    public static Drawable getColorizedDrawable(Drawable drawable, int drawableColor) {
        try {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
            // A null drawable throws here; the exception is swallowed and null is returned.
            drawable.setColorFilter(filter);
        } catch (Exception ex) {
            // ignored
        }
        return drawable;
    }


    public static Integer getBackgroundColor(View view) {
        Integer backgroundColor = null;
        try {
            // Null when the background is null or is not a plain ColorDrawable, such as a gradient
            // or image, since the cast or call throws.
            backgroundColor = ((ColorDrawable) view.getBackground()).getColor();
        } catch (Exception e) {
            // ignored
        }
        return backgroundColor;
    }


    public static boolean isFirstCharUnicode(String text) {
        // True when the first char code is above 255. For example, "é" (233) gives false and "€"
        // (8364) gives true. An empty string gives false.
        return text.length() > 0 && text.substring(0, 1).charAt(0) > 255;
    }


    /**
     * Build a round drawable showing the first char of the text
     */
    public static Drawable getFirstCharAsDrawable(Context context, String text, int fontSize) {
        // Passing 0 as textColor keeps the builder's default text colour.
        return getFirstCharAsDrawable(context, text, fontSize, 0);
    }


    public static Drawable getFirstCharAsDrawable(Context context, String text, int fontSize, int textColor) {
        String trimmedText = StringUtils.trim(text);
        boolean isUnicodeChar = GuiUtils.isFirstCharUnicode(trimmedText);
        // Empty text yields an empty letter, which is drawn as an empty circle.
        String initLetter = (trimmedText.length() > 0) ? trimmedText.substring(0, 1) : "";
        TextDrawable.IConfigBuilder drawableBuilder = TextDrawable.builder().beginConfig();
        if (isUnicodeChar) {
            // If icon is unicode char, use the segmdl2.ttf font
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/segmdl2.ttf");
            // The font is loaded from assets on every call. A char above 255 is kept as is, while
            // any other first char is uppercased, so "anna" shows "A".
            drawableBuilder.useFont(typeface);
        } else {
            // Convert the first char to upper case
            initLetter = initLetter.toUpperCase();
        }
        drawableBuilder.fontSize(fontSize);
        // 0 means "no colour given", so fully transparent black cannot be requested explicitly.
        if (textColor!=0) drawableBuilder.textColor(textColor);
        // The circle fill is transparent, so only the letter is visible.
        TextDrawable iconDrawable = drawableBuilder.endConfig().buildRound(initLetter, Color.TRANSPARENT);
        return iconDrawable;
    }


    public static InputFilter getEmojiFilter() {
        // Under the InputFilter contract, returning "" drops the whole inserted range and null
        // keeps it. So one bad char rejects the entire paste, not just that char.
        return (source, start, end, dest, dstart, dend) -> {
            for (int index = start; index < end; index++) {
                int type = (int) Character.getType(source.charAt(index));
                // Surrogates cover emoji outside the basic plane such as "😀". OTHER_SYMBOL also
                // rejects signs like "©", and NON_SPACING_MARK rejects combining accents.
                if (type == 6 || type == 19 || type == 28) { // Character.NON_SPACING_MARK, Character.SURROGATE, Character.OTHER_SYMBOL
                    return "";
                }
            }
            return null;
        };
    }

}
