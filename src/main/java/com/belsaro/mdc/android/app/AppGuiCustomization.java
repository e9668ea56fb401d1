/*
 * Works out the app's look from AppParams values: toolbar, status bar and tab colours, splash and
 * logo images, the action bar title and tinted menu icons. When a value is empty or cannot be
 * parsed, it falls back to app resources. One lazily created instance holds the application
 * context, and nothing is cached, so a changed parameter takes effect on the next call.
 * applyGuiCustomizaztions applies the colours and title to one Activity, casting it to FrmModel to
 * reach its toolbar. The getMenuIcon* methods each load one drawable and tint it with the shared
 * foreground-colour filter.
 */
package com.belsaro.mdc.android.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;

import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.gui.toolbar.ColorizedToolbar;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.StatusBarUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;

public class AppGuiCustomization implements AppParams.ParamsKeys {
	
	/**
	 * Alpha bounds on the 0–255 scale. updateStatusBarColor clamps any requested alpha into
	 * 30..190, while setStatusBarColor always uses the minimum.
	 */
	private static final int STATUS_BAR_MAX_ALPHA = 190; /*0-255*/ 
	private static final int STATUS_BAR_MIN_ALPHA = 30;  /*0-255*/
	
	private Context mContext = null;

	/**
	 * Created on the first getInstance call and never reset, so mContext stays the App instance
	 * captured at first use.
	 */
	private static AppGuiCustomization me = null;
	
	
	private AppGuiCustomization() {
		_init(true);
	}
	private void _init(boolean aIsFirstInit) {
		mContext = App.getInstance();
	}
	
	public static AppGuiCustomization getInstance() {
		if (me == null)
			me = new AppGuiCustomization();
		return me;
	}

	/**
	 * The status bar takes the configured toolbar colour or, with none, the colorPrimary resource,
	 * at the minimum alpha of 30.
	 */
	private void setStatusBarColor(Activity a) {		
		int primaryColor = getPrimaryColor();
		StatusBarUtils.setStatusBarColor(a, (getToolbarColor() != 0) ? getToolbarColor() : primaryColor, STATUS_BAR_MIN_ALPHA);
	}

	public void updateStatusBarColor(Activity a, int statusBarAlpha) {
		
		// Clamps the requested alpha: 10 becomes 30, 250 becomes 190 and 120 stays 120.
		int statusBarAlphaToUse = statusBarAlpha;
		if (statusBarAlphaToUse < STATUS_BAR_MIN_ALPHA)
			statusBarAlphaToUse = STATUS_BAR_MIN_ALPHA;
		else if (statusBarAlphaToUse > STATUS_BAR_MAX_ALPHA)
			statusBarAlphaToUse = STATUS_BAR_MAX_ALPHA;
		int primaryColor = getPrimaryColor();
		
		StatusBarUtils.setStatusBarColor(a, (getToolbarColor() != 0) ? getToolbarColor() : primaryColor, statusBarAlphaToUse);
		
	}
	
	/**
	 * Each of the four steps sits in its own try block. A failure in one, such as a
	 * ClassCastException when the Activity is not a FrmModel or a null toolbar, skips only that
	 * step and is swallowed silently.
	 */
	public void applyGuiCustomizaztions(Activity a) {
		
		//Get default homes title
		try {
			FrmModel androidFrm = (FrmModel)a;
			String title = a.getTitle().toString();
			// An Activity with no title of its own falls back to getActionBarTitle: the
			// guicustomactionbartitle parameter, or else the appName string.
			if (title.length() == 0) {
				title = getActionBarTitle();
			}
			androidFrm.getToolbar().setTitle(title);
		}
		catch (Exception ex) {
			
		}
		
		//Set ActionBar Color and Statusbar color
		try {
			
			// A zero toolbar colour means the guicustomactionbarcolor parameter is empty or
			// unparsable, so the toolbar keeps its layout background.
			if (getToolbarColor() != 0) {
				FrmModel frm = (FrmModel)a;
				frm.getToolbar().setBackgroundColor(getToolbarColor());
			}
			
			setStatusBarColor(a);
			
		}
		catch (Exception ex) {}
		
		//Set foreground toolbar color for icon and text
		try {
			FrmModel frm = (FrmModel)a;
			int colorDark  = mContext.getResources().getColor(R.color.toolbarForegroundColorDark);
			int colorLight = mContext.getResources().getColor(R.color.toolbarForegroundColorLight);
			// Icons and title use the dark resource colour when guicustomdarkactionbaricon is
			// above 0, and the light one otherwise; getToolbarButtonColorFiter makes the same
			// choice for menu icons.
			int colorToUse = (!getUseDarkActionBarIcon()) ? colorLight:colorDark;
			ColorizedToolbar.colorizeToolbar(frm.getToolbar(), colorToUse, a);
		}
		catch (Exception ex) {
		}
		
		//TabBar
		try {
			TabLayout tabBar = (TabLayout)a.findViewById(R.id.tabBar);
			// The background is painted only when a toolbar colour is set. getAccentColor then
			// returns that same toolbar colour, so the tab bar matches the toolbar.
			if ((tabBar != null) && (getToolbarColor() != 0)) {
				ColorDrawable colorDrawable = new ColorDrawable(getAccentColor());
				tabBar.setBackground(colorDrawable);
			}
			// With no toolbar colour, the indicator takes the colorAccent resource, provided that
			// resource is non-zero.
			if ((tabBar != null) && (getAccentColor() != 0)) {
				tabBar.setSelectedTabIndicatorColor(getAccentColor());
			}
		}
		catch (Exception ex) { }
		
	}

	/**
	 * Any positive value turns dark icons on; 0 (the default when unset) or a negative value keeps
	 * light icons.
	 */
	public boolean getUseDarkActionBarIcon() {
		int valueInt = AppParams.getInstance().getIntValue("guicustomdarkactionbaricon", 0);
		return (valueInt > 0);
	}
	
	
	/**
	 * Pairs a bitmap with a flag telling whether it was loaded from a configured file rather than
	 * the bundled resource.
	 */
	public class BitmapCustomization {
		private boolean customizedValue = false;
		private Bitmap  value = null;
		public BitmapCustomization(boolean customizedValue, Bitmap value) {
			super();
			this.customizedValue = customizedValue;
			this.value = value;
		}
		public boolean isCustomizedValue() {
			return customizedValue;
		}
		public void setCustomizedValue(boolean customizedValue) {
			this.customizedValue = customizedValue;
		}
		public Bitmap getValue() {
			return value;
		}
		public void setValue(Bitmap value) {
			this.value = value;
		}
		
		
	}
	

	/**
	 * Starts from the bundled mdc_splash resource and replaces it only when the
	 * guicustomsplashimage parameter names an existing file. Exceptions are printed and leave the
	 * bundled image with the flag false.
	 */
	public BitmapCustomization getSplashImage() {
		
		Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mdc_splash);
		
		
		String relativePath = "";
		boolean isCustomized = false;

		//get image from file
		try {
			
			relativePath = StringUtils.trim(AppParams.getInstance().getStringValue("guicustomsplashimage"));
			
			if (relativePath.length() > 0) {
				//remove first / if any
				relativePath = StringUtils.replace(relativePath, "\\", "/");
				if (relativePath.startsWith("/"))
					relativePath = (relativePath.length() > 1) ? relativePath.substring(1): "";
				File fileImage = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + relativePath);
				if (fileImage.exists()) {
					b = BitmapFactory.decodeFile(fileImage.getAbsolutePath());
					isCustomized = true;
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new BitmapCustomization(isCustomized, b);
		
	}
	
	/**
	 * Same lookup as getSplashImage but keyed on guicustomiconlogoimage. A file that decodes to
	 * null keeps the mdc_icon resource and leaves the flag false.
	 */
	public BitmapCustomization getIconLogoImage() {
		
		Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mdc_icon);
		
		
		boolean isCustomized = false;
		String relativePath = "";

		//get image from file
		try {
			
			relativePath = StringUtils.trim(AppParams.getInstance().getStringValue("guicustomiconlogoimage"));
		
			if (relativePath.length() > 0) {
				//remove first / if any
				relativePath = StringUtils.replace(relativePath, "\\", "/");
				if (relativePath.startsWith("/"))
					relativePath = (relativePath.length() > 1) ? relativePath.substring(1): "";
				File fileImage = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + relativePath);
				if (fileImage.exists()) {
					Bitmap customBitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath());
					if (customBitmap != null) {
						b = customBitmap;
						isCustomized = true;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			isCustomized = false;
		}

		
		// Caps the logo at a third of the display width. On a 1080-pixel-wide display the limit is
		// 360, so a 500-pixel-wide bitmap is resized to 360 while a 300-pixel one is left alone.
		Point displaySize = GuiUtils.getDisplaySize(mContext);
		
		if (b.getWidth() > displaySize.x/3)
			b = BitmapUtils.resizeBitmap(b, displaySize.x/3, 0);
			
		return new BitmapCustomization(isCustomized, b);
		
	}
	
	/**
	 * Parses the parameter as six hex digits of RGB and subtracts 0x1000000 to get an opaque ARGB
	 * int: "FF0000" is 16711680, and minus 16777216 that gives -65536, i.e. 0xFFFF0000. An empty
	 * value returns opaque white (0xFFFFFFFF). Non-hex text, or a value above 7FFFFFFF that does
	 * not fit an int, throws and also returns white.
	 */
	public int getSeparatorBarColor () {
		try {
			
			String colorValue = StringUtils.trim(AppParams.getInstance().getStringValue("guicustomseparatorbarcolor"));
			
			if (colorValue.length() > 0) {
				return Integer.parseInt(colorValue, 16) - 16777216;
			} else { 
				return (int)0xFFFFFFFF;
			}  
			
		} catch (Exception e) {
			return (int)0xFFFFFFFF;
		}
	}
	
	/**
	 * Selected thumbnails reuse the separator bar colour, so one parameter drives both.
	 */
	public int getThumbnailBorderSelectedColor () {
		return getSeparatorBarColor ();
	}
	
	/**
	 * Same hex-to-opaque conversion as getSeparatorBarColor, but here 0 means "not configured": an
	 * empty value or a parse failure returns 0, and callers test for 0 before using the result.
	 */
	public int getToolbarColor () {
		try {
			
			String colorValue = StringUtils.trim(AppParams.getInstance().getStringValue("guicustomactionbarcolor"));
			
			if (!colorValue.isEmpty()) {
				return Integer.parseInt(colorValue, 16) - 16777216;
			} else { 
				return 0;
			}  
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * The configured toolbar colour wins; otherwise the colorPrimary resource is used.
	 */
	public int getPrimaryColor() {
		int defPrimaryColor = mContext.getResources().getColor(R.color.colorPrimary);
		int toolbarColor = getToolbarColor();
		return (toolbarColor != 0) ? toolbarColor : defPrimaryColor;
	}
	
	/**
	 * Also prefers the toolbar colour, falling back to colorAccent, so with a toolbar colour set
	 * the primary and accent colours are equal.
	 */
	public int getAccentColor() {
		int toolbarColor = getToolbarColor();
		return (toolbarColor != 0) ? toolbarColor : mContext.getResources().getColor(R.color.colorAccent);
	}
	
	/**
	 * A non-zero app_left_menu_header_background resource is used as is. Only a zero value falls
	 * back to the primary colour darkened through ColorHelper.getDarkerColor with 5.
	 */
	public int getNavigationDrawerHeaderBackgroundColor() {
		int defToolbarBgColor =  mContext.getResources().getColor(R.color.app_left_menu_header_background);
		if (defToolbarBgColor != 0)
			return defToolbarBgColor;
		else
			return (int)ColorHelper.getDarkerColor(getPrimaryColor(), 5);
	}
	
	/**
	 * Returns the appName string unless guicustomactionbartitle is non-blank after trimming. If
	 * reading appName itself throws, the initial value is returned.
	 */
	public String getActionBarTitle () {
		
		String value = "";
		
		try {
			
			value = mContext.getString(R.string.appName);
			String valueCustomization = StringUtils.trim(AppParams.getInstance().getStringValue("guicustomactionbartitle"));
			if (valueCustomization.length() > 0) {
				value = valueCustomization;
			}
			
		} catch (Exception e) {
			
		}
		
		
		return value;
	}
	
	//Toolbar, Menu Icons
	private PorterDuffColorFilter getToolbarButtonColorFiter() {
		
		// MULTIPLY mode multiplies each icon pixel by the chosen colour. If the colour resources
		// cannot be read, the error is logged and null is returned.
		PorterDuffColorFilter filter = null;
		
		try {
			
			int colorDark  = mContext.getResources().getColor(R.color.toolbarForegroundColorDark);
			int colorLight = mContext.getResources().getColor(R.color.toolbarForegroundColorLight);
			int colorToUse = (!getUseDarkActionBarIcon()) ? colorLight:colorDark;
			filter = new PorterDuffColorFilter(colorToUse, PorterDuff.Mode.MULTIPLY);
			
		}
		catch (Exception ex) {
			Logger.e(ex);
		}
		
		return filter;
	}

	/**
	 * Loads ab_open and tints it with the shared filter. Any failure, including a missing
	 * resource, returns null, so callers must handle a null Drawable; the other getMenuIcon*
	 * methods follow the same steps with their own drawable.
	 */
	public Drawable getMenuIconOpen() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_open);
			// A null filter removes any colour filter, so the icon then shows its own colours.
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}

	public Drawable getMenuIconBack() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_back);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconAbort() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_abort);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconForward() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_forward);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconCancel() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_cancel);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconAbout() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_about);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconChart() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_chart);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconImagesCrop() {

		Drawable d = null;
		
		try {
			// Loads the ab_pen_color drawable for this icon.
			d = mContext.getResources().getDrawable(R.drawable.ab_pen_color);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconPaintPalette() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_paint_palette);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconMoveZoom() {

		Drawable d = null;
		
		try {
			// The ab_move_size drawable backs this icon.
			d = mContext.getResources().getDrawable(R.drawable.ab_move_size);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconDrawing() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_drawing);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconNotificationHistory() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_notification_history);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSave() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_save);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSettings() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_settings);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSync() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_sync);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSignatureErase() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_fhd_signature_erase);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconBrowser() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_browser);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSaveAsDraft() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_save_draft);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconAddPicture() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_addpicture);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSyncHistory() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_sync_history);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconDelete() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_delete);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSend() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_send);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconConfirm() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_confirm);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconRefresh() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_refresh);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconPhoto() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_camera);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconSearch() {

		Drawable d = null;
		
		try {
			d = mContext.getResources().getDrawable(R.drawable.ab_search);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
	public Drawable getMenuIconLookupSort() {

		Drawable d = null;
		
		try {
			// Like every icon getter, this builds a fresh filter on each call, so a change to the
			// dark-icon parameter shows up the next time the icon is requested.
			d = mContext.getResources().getDrawable(R.drawable.ab_lookup_sort);
			d.setColorFilter(getToolbarButtonColorFiter());
		}
		catch (Exception ex) {
			
		}
		
		return d;
	}
	
}
