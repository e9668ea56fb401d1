/*
 * Builds an intro slideshow from a raw JSON resource. getIntroJSon reads the resource into one
 * string, getIntroPageDef parses it with Gson into an IntroPageDef, and onCreate adds one slide
 * per SliderPageDef, turning colour strings and drawable names into values. If the read yields an
 * empty string or parsing throws, no slides are added. When the user finishes, onFinish stores the
 * "hideintro" preference.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.materialintro.MaterialIntroActivity;
import com.belsaro.materialintro.SlideFragmentBuilder;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FrmIntro extends MaterialIntroActivity {

	/**
	 * Incremented once for each slide added in onCreate.
	 */
	private int mSlideCount = 0;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get title page
		IntroPageDef introPageDef = getIntroPageDef();
		// For each page...
		if (introPageDef != null){
			SliderPageDef[] slides = introPageDef.getSliderPageDefs();
			if (slides != null){
				for (SliderPageDef slide:slides){
					// for each slide
					mSlideCount++;
					// The background falls back to colorPrimary. The buttons take a darker shade
					// of the same bgcolor, falling back to colorPrimaryDark when bgcolor is
					// missing or can't be parsed.
					addSlide(new SlideFragmentBuilder()
					.backgroundColor(getColorFromString(slide.getBgcolor(), getResources().getColor(R.color.colorPrimary)))
					.buttonsColor(ColorHelper.getDarkerColor(getColorFromString(slide.getBgcolor(), getResources().getColor(R.color.colorPrimaryDark) ) ))
					.image( getImageDrawableRes( slide.getImagename()) )
					.title(slide.getTitle())
					.description(slide.getDescription()).build());
				}
			}
		}
	}
	/**
	 * At finish save the preference
	 */
	@Override
	public void onFinish() {
		// Save the preferences
		AppParams.getInstance().setValue("hideintro", true);
	}
	/**
	 * Get the resource for the image
	 * @param imageName
	 */
	private int getImageDrawableRes(String imageName){
		int res = 0; 
		try{
			// getIdentifier returns 0 when no drawable has that name, so a missing image and an
			// exception both yield 0.
			res = getResources().getIdentifier(imageName, "drawable", getPackageName());
		}catch(Exception e){
			Logger.d("FrmIntro.getIntroJSon unable to load resource " + imageName + ": " + e.getMessage());
		}
		return res;
	}
	/**
	 * Get the introduction file
	 */
	private IntroPageDef getIntroPageDef() {

		// Get the json
		String json = getIntroJSon();

		// Return the json object
		if (!json.isEmpty()){
			try {
				// GSON object
				Gson gson = new Gson();
				// Gson fills the private fields by name, so JSON keys must match them exactly, for
				// example sliderPageDefs and bgcolor. Malformed JSON throws and ends in null.
				return  gson.fromJson(json, IntroPageDef.class);
			} catch (Exception e) {
				// Show the exception error 
				Logger.e(e);
			}
		}

		// Error
		return null;
	}
	/**
	 * Parse the string from "#RRGGBB" to color
	 * @param inputColor
	 * @param defColor
	 */
	private int getColorFromString(String inputColor, int defColor){
		int res = defColor; 
		try{
			// Check that exist
			inputColor = StringUtils.trim(inputColor);
			if (inputColor.startsWith("#"))
				inputColor = inputColor.substring(1);
			// Parse the color
			if (inputColor.length() > 0) {
				// Adding full alpha: "FF0000" parses to 16711680, and subtracting 16777216 gives
				// -65536, which is 0xFFFF0000, opaque red. Values too large for an int throw,
				// which leaves defColor.
				int _col = Integer.parseInt(inputColor, 16)-16777216;
				res = _col;
			}
		}catch(Exception e){
			// Log the exception
			Logger.e(e);
		}
		return res;
	} 
	/**
	 * Read the intro json data
	 */
	private String getIntroJSon() {
		StringWriter resStringWriter = new StringWriter();
		InputStream introStream = null;
		try {
			introStream = getResources().openRawResource(R.raw.intro);
			List<String> lines = IOUtils.readLines(introStream , Charset.defaultCharset());
			for (String string : lines) {
				// Lines are joined without separators, so line breaks are dropped. A JSON string
				// value that spans lines loses its break.
				resStringWriter.append(string);
			}
		} catch (Exception e) {
			// Unable to load the intro.json file
		} finally {
			// closeQuietly ignores a null stream, so this is harmless when openRawResource itself
			// threw.
			IOUtils.closeQuietly(introStream);
		}
		// Return results
		return resStringWriter.toString();
	}        
	/**
	 * The model Gson fills from the JSON. In this class, only getSliderPageDefs is called.
	 */
	private class IntroPageDef{
		private String barbgcolor;
		private String separatorbgcolor;
		private boolean showskipbutton;
		public IntroPageDef(){
		}
		public String getBarbgcolor() {
			return barbgcolor;
		}
		public String getSeparatorbgcolor() {
			return separatorbgcolor;
		}
		public SliderPageDef[] getSliderPageDefs() {
			return sliderPageDefs;
		}
		public boolean isShowskipbutton() {
			return showskipbutton;
		}
		private SliderPageDef[] sliderPageDefs;
	}
	@SuppressWarnings("unused")
	private class SliderPageDef{
		private String title;
		private String description;
		private String bgcolor;
		private String titlecolor;
		private String descriptioncolor;		
		private String imagename;
		public SliderPageDef(){
		}		
		public String getTitle() {
			return title;
		}
		public String getDescription() {
			return description;
		}
		public String getBgcolor() {
			return bgcolor;
		}
		public String getImagename() {
			return imagename;
		}
	}
}
