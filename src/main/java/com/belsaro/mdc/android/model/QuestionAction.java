/*
 * Models one action attached to a question: an action keyword, two parameters, ten free-form
 * custom strings, a description, an image and three integer ids. Several custom slots carry
 * encoded settings that the utility getters decode on demand: custom1 and custom2 are read as
 * integers depending on the action, custom3 as a bar-delimited marker list, custom4 as the action
 * type, and custom5 as JSON that Gson maps onto the inner ActionButtonSpecs. Nothing is cached, so
 * each call re-reads the current fields, and a setter change shows up at once.
 */
package com.belsaro.mdc.android.model;

import android.graphics.Color;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;

@SuppressWarnings({"serial","rawtypes"})
public class QuestionAction implements ModelInterface, Serializable {


	private static final long serialVersionUID = -6836803504819644962L;

	// Wraps each marker in custom3 on both sides, so isSkipExitScript matches whole entries only.
	private static final String FIELD_VALUES_SEPARATOR = "|";
	
	// Field Type Constant
	private static final String ACTION_TYPE_BUTTON = "BUTTON";
	public enum ActionType {ACTION, BUTTON};

	// Action values
	public static final String ACTION_SAVE_AND_REOPEN_COLLECTION = "SAVE";
	public static final String ACTION_SAVE_AND_CLOSE_COLLECTION = "SAVE_AND_CLOSE";
	public static final String ACTION_GOTO_Q = "GOTO_Q";
	public static final String ACTION_SCRIPT = "SCRIPT";
	
	private String action;		// Azione associata alla domanda
	private String actionp1;
	private String actionp2;


	// Var
	private String custom1;
	private String custom10;
	private String custom2;
	private String custom3;  	// [SKE]
	private String custom4;		// Type
	private String custom5;		// Json
	private String custom6;
	private String custom7;
	private String custom8;
	private String custom9;
	
	private String descrizione;
	private String img;
	
	private int ida;
	private int idd;
	private int idq;
	
	
	
	// Constructor
	public QuestionAction(String action, String actionp1, String actionp2,
			String custom1, String custom10, String custom2, String custom3, String custom4,
			String custom5, String custom6, String custom7, String custom8, String custom9,
			String descrizione, String img, int ida, int idd, int idq) {
		
		this.action = action;
		this.actionp1 = actionp1;
		this.actionp2 = actionp2;
        this.custom1 = custom1;
        this.custom10 = custom10;
        this.custom2 = custom2;
        this.custom3 = custom3;
        this.custom4 = custom4;
        this.custom5 = custom5;
        this.custom6 = custom6;
        this.custom7 = custom7;
        this.custom8 = custom8;
        this.custom9 = custom9;
        
        this.descrizione = descrizione;
        this.img = img;

        this.ida = ida;
        this.idd = idd;
        this.idq = idq;
	}
	
	
	// Getter
	public String getAction() {
		return action;
	}

	public String getActionp1() {
		return actionp1;
	}

	public String getActionp2() {
		return actionp2;
	}

	public String getCustom1() {
		return custom1;
	}
	
	public String getCustom10() {
		return custom10;
	}
	
	public String getCustom2() {
		return custom2;
	}
	
	public String getCustom3() {
		return custom3;
	}
	
	
	public String getCustom4() {
		return custom4;
	}
	
	public String getCustom5() {
		return custom5;
	}

	public String getCustom6() {
		return custom6;
	}
	
	public String getCustom7() {
		return custom7;
	}
	
	public String getCustom8() {
		return custom8;
	}
	
	public String getCustom9() {
		return custom9;
	}
	
	public String getDescrizione() {
		return descrizione;
	}

	public String getImg() {
		return img;
	}

	public int getIda() {
		return ida;
	}

	public int getIdd() {
		return idd;
	}

	public int getIdq() {
		return idq;
	}

	
	// Utility Getter	
	public boolean isSkipValidation(){
		// Keywords are compared case-insensitively, so "save" and "SAVE" both take the first
		// branch, and a null action throws before any branch is tried. Example: action "GOTO_Q"
		// with custom2 "1" gives 1 > 0, so the result is true. That action reads custom2 rather
		// than custom1 because custom1 holds its target (see getIddOfGoto).
		if (getAction().equalsIgnoreCase(ACTION_SAVE_AND_CLOSE_COLLECTION) 
				|| getAction().equalsIgnoreCase(ACTION_SAVE_AND_REOPEN_COLLECTION)
				|| getAction().equalsIgnoreCase(ACTION_SCRIPT)){
			return NumberUtils.convertStringToInteger(custom1) > 0;		// 1:SI  -  0:NO
		} else if (getAction().equalsIgnoreCase(ACTION_GOTO_Q)){
			return NumberUtils.convertStringToInteger(custom2) > 0;		// 1:SI  -  0:NO
		} else {
			// Any other keyword never skips validation.
			return false;
		}
	}
	
	
	public boolean isSkipExitScript(){
		// True only when custom3 contains "|SKE|" with both bars: "|A|SKE|" matches, while "SKE"
		// or "|SKE" does not. A null custom3 throws.
		return custom3.indexOf(FIELD_VALUES_SEPARATOR + "SKE" + FIELD_VALUES_SEPARATOR) >= 0;
	}
	
	public int getIddOfGoto(){
		// Reads the same custom1 slot that isSkipValidation treats as a flag for SAVE,
		// SAVE_AND_CLOSE and SCRIPT, so its meaning depends on the action keyword.
		return NumberUtils.convertStringToInteger(custom1);
	}
	
	public ActionType getType(){
		ActionType type = ActionType.ACTION;
		// Only "BUTTON", in any letter case, selects BUTTON. Any other text gives ACTION, and a
		// null custom4 throws.
		if (custom4.equalsIgnoreCase(ACTION_TYPE_BUTTON)){
			type = ActionType.BUTTON; 
		}
		return type;
	}


	
	public ActionButtonSpecs getActionButtonSpecs(){
		ActionButtonSpecs actionButtonSpecs = null;
		try {
			// A parse failure is logged and leaves the result null, and Gson also returns null for
			// a null custom5, so callers must check the result for null.
			actionButtonSpecs = new Gson().fromJson(custom5, ActionButtonSpecs.class);
		} catch (Exception e){
			Logger.e(e); 
		}
		return actionButtonSpecs;
	}

	// Gson fills width, bg_color and fg_color from JSON keys with exactly those names. A missing
	// key leaves width at 0 and the colours null.
	public final class ActionButtonSpecs {
		private int width;
		private String bg_color;
		private String fg_color;
		public int getBgColor(){
			int bgColor = 0;
			try {
				// A blank colour falls back to the app accent colour, and a non-blank one is
				// parsed by ColorHelper with the accent as its fallback. If anything throws, the
				// method returns 0.
				if (!StringUtils.trim(bg_color).isEmpty()){
					bgColor = ColorHelper.getFromHex(bg_color, AppGuiCustomization.getInstance().getAccentColor());
				} else {
					bgColor = AppGuiCustomization.getInstance().getAccentColor();
				}
			} catch (Exception e){ }
			return bgColor;
		}
		public int getFgColor(){
			int fgColor = 0;
			try {
				if (!StringUtils.trim(fg_color).isEmpty()){
					// Same scheme as getBgColor, except that the fallback is Color.WHITE. An
					// exception still yields 0.
					fgColor = ColorHelper.getFromHex(fg_color, Color.WHITE);
				} else {
					fgColor = Color.WHITE;
				}
			} catch (Exception e){ }
			return fgColor;
		}
		public int getWidth(){	return width; }
	}

	// Setter
	public void setAction(String action) {
		this.action = action;
	}

	public void setActionp1(String actionp1) {
		this.actionp1 = actionp1;
	}

	public void setActionp2(String actionp2) {
		this.actionp2 = actionp2;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}
	
	public void setCustom10(String custom10) {
		this.custom10 = custom10;
	}
	
	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}
	
	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}
	
	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}
	
	public void setCustom5(String custom5) {
		this.custom5 = custom5;
	}
	
	public void setCustom6(String custom6) {
		this.custom6 = custom6;
	}
	
	public void setCustom7(String custom7) {
		this.custom7 = custom7;
	}
	
	public void setCustom8(String custom8) {
		this.custom8 = custom8;
	}
	
	public void setCustom9(String custom9) {
		this.custom9 = custom9;
	}
	
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setIda(int ida) {
		this.ida = ida;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}
	
	
	// Utility Method
	@Override
	public String toString() {
		return "";
	}

	@Override
	public String toXML() {
		return "";
	}

	
	
}
