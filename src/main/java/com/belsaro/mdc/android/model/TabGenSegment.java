/*
 * Holds one record of a generic table, keyed by reckey, rectype and tabname, with ten string
 * values kept in a fixed-size vector. Values are read trimmed through getVal, which never throws,
 * while the setters store the raw string in a fixed slot. The helper getters decode those slots
 * for display: val01 gives an icon name, val02 a text colour written either as JSON or as a bare
 * foreground value, and val03 carries pipe-delimited flags such as NS and an LDBT button spec.
 * RecType and its two static converters map between the enum and the stored rectype string.
 */
package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.model.specs.QLookupListButton;

import java.io.Serializable;
import java.util.Vector;

/**
 * Modella i dati del segmento di una riga (campo "buffer") della tabella TABGEN
 *
 */
public class TabGenSegment implements ModelInterface, Serializable {

	private static final long serialVersionUID = -2289043902756561591L;

	/**
	 * Kinds of record; each constant's name matches the string that getRecTypeString produces for
	 * it.
	 */
	public enum RecType {
		LIST,
		DETAIL,
		ACQSPECS,
		ACQITEMSPECS
	}
	private final static String RECTYPE_LIST = "LIST";
	private final static String RECTYPE_DETAIL = "DETAIL";
	private final static String RECTYPE_ACQSPECS = "ACQSPECS";
	private final static String RECTYPE_ACQITEMSPECS = "ACQITEMSPECS";

	public final static String FIELD_VALUES_SEPARATOR = "|";
	public final static String FIELD_VALUES_SEPARATOR_SPECS = ":";
	/**
	 * Number of value slots; the constructors and the numbered accessors assume exactly ten, at
	 * indices 0 to 9.
	 */
	public final static int MAX_FIELD_COUNT = 10;
	
	/* Campi della tabella TABGEN */
	private String reckey;
	private String rectype;
	private String tabname;
	private int isupdated;

	/**
	 * Holds exactly MAX_FIELD_COUNT entries once constructed, so Vector.set on indices 0 to 9
	 * never fails.
	 */
	private Vector<String> vVals;
	
	public TabGenSegment() { 
		vVals = new Vector<String>();
		// The prefill is needed because Vector.set only replaces existing elements; on an empty
		// vector the first set would throw.
		for(int i=0; i<MAX_FIELD_COUNT; i++) {
			vVals.add("");
		}
	}
	
	public TabGenSegment(String reckey, String rectype, String tabname, int isupdated, 
			String val01, String val02, String val03, String val04, String val05, String val06, String val07, String val08, String val09, String val10) {
		// Runs the no-arg constructor first so the ten slots exist before the set calls below.
		this();
		
		this.reckey = reckey;
		this.rectype = rectype;
		this.tabname = tabname;
		this.isupdated = isupdated;
		
		vVals.set(0, val01);
		vVals.set(1, val02);
		vVals.set(2, val03);
		vVals.set(3, val04);
		vVals.set(4, val05);
		vVals.set(5, val06);
		vVals.set(6, val07);
		vVals.set(7, val08);
		vVals.set(8, val09);
		vVals.set(9, val10);
	}
	
	
	public static String getRecTypeString(RecType recType) {
		String str = "";
		switch(recType) {
		case LIST:
			str = RECTYPE_LIST;
			break;

		case DETAIL:
			str = RECTYPE_DETAIL;
			break;

		case ACQSPECS:
			str = RECTYPE_ACQSPECS;
			break;
			
		case ACQITEMSPECS:
			str = RECTYPE_ACQITEMSPECS;
			break;
		}
		return str;
	}
	
	/**
	 * The match ignores case, and any string that matches none of the four, for example "SUMMARY",
	 * falls back to LIST instead of failing.
	 */
	public static RecType getRecTypeFromString(String str) {
		if(str.equalsIgnoreCase(RECTYPE_LIST))
			return RecType.LIST;
		if(str.equalsIgnoreCase(RECTYPE_DETAIL))
			return RecType.DETAIL;
		if(str.equalsIgnoreCase(RECTYPE_ACQSPECS))
			return RecType.ACQSPECS;
		if(str.equalsIgnoreCase(RECTYPE_ACQITEMSPECS))
			return RecType.ACQITEMSPECS;

		return RecType.LIST;
	}
	
	/**
	 * Restituisce il valore. Se non esiste, viene tornata stringa vuota
	 */
	public String getVal(int i) {
		// Any exception from the lookup, such as an index outside 0 to 9, is swallowed and the
		// empty string is returned, so callers get "" instead of a crash.
		String str = "";
		try {
			str = StringUtils.trim(vVals.get(i));
		} catch (Exception e) { }
		return str;
	}

	public String getReckey() {
		return reckey;
	}

	public String getRectype() {
		return rectype;
	}

	public String getTabname() {
		return tabname;
	}

	public int getIsUpdated() {
		return isupdated;
	}
	
	public String getVal01() {
		return getVal(0);
	}

	public String getVal02() {
		return getVal(1);
	}

	public String getVal03() {
		return getVal(2);
	}

	public String getVal04() {
		return getVal(3);
	}

	public String getVal05() {
		return getVal(4);
	}

	public String getVal06() {
		return getVal(5);
	}

	public String getVal07() {
		return getVal(6);
	}

	public String getVal08() {
		return getVal(7);
	}

	public String getVal09() {
		return getVal(8);
	}

	public String getVal10() {
		return getVal(9);
	}

	public void setReckey(String reckey) {
		this.reckey = reckey;
	}
	
	public void setRectype(String rectype) {
		this.rectype = rectype;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public void setIsUpdated(int isUpdated) {
		this.isupdated = isUpdated;
	}
	
	public void setVal01(String value) {
		vVals.set(0, value);
	}

	public void setVal02(String value) {
		vVals.set(1, value);
	}

	public void setVal03(String value) {
		vVals.set(2, value);
	}

	public void setVal04(String value) {
		vVals.set(3, value);
	}

	public void setVal05(String value) {
		vVals.set(4, value);
	}

	public void setVal06(String value) {
		vVals.set(5, value);
	}

	public void setVal07(String value) {
		vVals.set(6, value);
	}

	public void setVal08(String value) {
		vVals.set(7, value);
	}

	public void setVal09(String value) {
		vVals.set(8, value);
	}

	public void setVal10(String value) {
		vVals.set(9, value);
	}

	/**
	 * Unlike getVal, an index outside 0 to 9 makes Vector.set throw
	 * ArrayIndexOutOfBoundsException; the value is stored untrimmed and only trimmed when read.
	 */
	public void setVal(int id, String value) {
		vVals.set(id, value);
	}
	
	
	// ------------------ Get Helpers
	
	/** Restituisce il nome dell'icona da visualizzare nella LIST del questionario
	 * Viene recuperato dal campo val01 */
	public String getImageNameForList() {
		return getVal01();
	}

	/** Restituisce il nome dell'icona da visualizzare nel DETAIL del questionario
	 * Viene recuperato dal campo val01 */
	public String getImageNameForDetail() {
		return getVal01();
	}

	/** Restituisce il colore del testo da visualizzare nella LIST del questionario
	 */
	public TextColor getTextColorForList() {
		// Starts with both colours empty, so an empty val02 yields a TextColor whose getFg and
		// getBg both return -1.
		TextColor textColor = new TextColor();
		String strJson = getVal02();
		if (!strJson.isEmpty())  {
			// Gson parses a JSON object such as {"fg":"FF0000","bg":"FFFFFF"} into both colours; a
			// bare value like FF0000 is not an object, so Gson throws and the catch keeps the
			// whole string as the foreground with an empty background.
			try {
				// Nuovo formato JSON (fg e bg)
				textColor = new Gson().fromJson(strJson, TextColor.class);
			} catch (Exception e) {
				// Vecchio formato solo colore Font (fg)
				textColor = new TextColor(strJson);
			}
		}
		return textColor;
	}

	public boolean isNotSelectable() {
		String strVal03 = getVal03();
		// The flag must have a pipe on both sides: "|NS|LDBT:2|" is not selectable, while a plain
		// "NS" is not matched.
		int indexNSFlag = strVal03.indexOf("|NS|");
		return (indexNSFlag >= 0);
	}

	public QLookupListButton[] getLookupListButtons() {
		// indexOf returns -1 when the token is missing, which makes indexStart 5, so the check
		// against 6 below detects absence. Example: for "|NS|LDBT:3|" the token starts at 3,
		// indexStart is 9 and indexEnd is 10, giving "3".
		int indexStart = getVal03().indexOf("|LDBT:") + 6;
		int indexEnd = getVal03().indexOf("|", indexStart);
		QLookupListButton[] buttonFromJson = null;
		if(indexStart >= 6) {
			String strJson = getVal03().substring(indexStart, indexEnd);
			try {
				Gson gson = new Gson();
				// A JSON array of button objects is parsed directly; a plain number such as 3 is
				// not an array, so Gson throws and the result stays null for the fallback below.
				buttonFromJson = gson.fromJson(strJson, QLookupListButton[].class);
			} catch (Exception e) {
			}

			// Formato non JSON: tipo di pulsante numerico con icona predefinita
			if(buttonFromJson == null) {
				// Non-JSON fallback: a positive type becomes a single button with a fixed icon per
				// type, types 1 to 9 each having their own and any higher type a shared default;
				// zero or a negative value leaves the result null.
				int buttonType = NumberUtils.convertStringToInteger(strJson, 0);
				if (buttonType > 0) {
					String icon;
					switch (buttonType) {
						case 1:
							icon = "\ue105";
							break;
						case 2:
							icon = "\ue122";
							break;
						case 3:
							icon = "\ue108";
							break;
						case 4:
							icon = "\ue149";
							break;
						case 5:
							icon = "\ue722";
							break;
						case 6:
							icon = "\ue1a3";
							break;
						case 7:
							icon = "\ue107";
							break;
						case 8:
							icon = "\ue10c";
							break;
						case 9:
							icon = "\ue0e3";
							break;
						default:
							icon = "\ue946";
							break;
					}
					buttonFromJson = new QLookupListButton[]{new QLookupListButton(icon, buttonType)};
				}
			}
		}

		// Null when val03 has no LDBT token, or when its content yields neither a JSON array nor a
		// positive type.
		return buttonFromJson;
	}

	@Override
	public String toString() {
		return "TabGenSegment [reckey=" + reckey + ", rectype=" + rectype + ", tabname=" + tabname + ", isupdated="
				+ isupdated + ", vVals=" + vVals + "]";
	}

	@Override
	public String toXML() {
		return "";
	}


	/**
	 * Foreground and background colours as hex strings, filled either by Gson from the JSON in
	 * val02 or by the constructors.
	 */
	public static class TextColor implements Serializable {
		private String fg;
		private String bg;

		public TextColor() {
			this.fg = "";
			this.bg = "";
		}

		public TextColor(String fg) {
			this.fg = fg;
			this.bg = "";
		}

		public TextColor(String fg, String bg) {
			this.fg = fg;
			this.bg = bg;
		}

		public int getFg() {
			if (fg.isEmpty()) {
				return -1;
			} else {
				try {
					// Parses the string as base 16, so "FF0000" gives 16711680; empty or
					// unparsable text returns -1, and so does a value too large for int, such as
					// eight hex digits starting with 8 to F.
					return Integer.parseInt(fg, 16);
				} catch (Exception e) {
					return -1;
				}
			}
		}

		public int getBg() {
			if (bg.isEmpty()) {
				return -1;
			} else {
				try {
					// The background follows the same rules as getFg: a hex parse, or -1 when
					// empty or invalid.
					return Integer.parseInt(bg, 16);
				} catch (Exception e) {
					return -1;
				}

			}
		}
	}
}
