/*
 * Describes one configurable data-acquisition field. It holds an id, a group id, an order, a type
 * code, a read-only flag, a description and ten free text slots. Numeric limits, length limits and
 * a photo count are derived from custom1 to custom4, each with a default. Flags and small JSON
 * specs are read from custom6 as pipe-delimited tokens parsed with Gson. The type code maps to a
 * coarser macro type, and instances sort by acqorder.
 */
package com.belsaro.mdc.android.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.modelinterface.SortableInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Tipologie di acquisizione supportate:
 * 	
 *  1	numerico intero	
 *  2	numerico decimale	 
 *  3	testo	
 *  4	data	
 *  5	ora	          
 *  6	lookup	       
 *  7	foto
 *  8   File upload
 *  
 */

public class TabGenAcq implements ModelInterface, SortableInterface, Serializable {
	
	private static final long serialVersionUID = -65632316049607344L;
	
	// Constant
	public static final String FIELD_VALUES_SEPARATOR = "|";
	/**
	 * Separates a spec key from its JSON payload inside custom6, as in "|LK:{...}|" or
	 * "|FUX:[...]|".
	 */
	public static final String FIELD_VALUES_SEPARATOR_SPECS = ":";
	public static final String MULTI_VALUES_SEPARATOR = "||";
	
	/**
	 * The only sort type compare handles; any other value makes compare return 0.
	 */
	public static final int SORT_TYPE_ITEMORDER = 1;
	
	/**
	 * Codes stored in tipo; getMacroTipo folds them into the TGA_MACRO_TYPE_ codes below.
	 */
	public static final int TGA_TYPE_INTEGER 		= 1;
	public static final int TGA_TYPE_DECIMAL 		= 2;
	public static final int TGA_TYPE_TEXT 			= 3;
	public static final int TGA_TYPE_DATE 			= 4;
	public static final int TGA_TYPE_TIME			= 5;
	public static final int TGA_TYPE_LOOKUP			= 6;
	public static final int TGA_TYPE_PHOTO			= 7;
	public static final int TGA_TYPE_FILE_UPLOAD	= 8;

	/**
	 * Returned by getMacroTipo; a tipo outside 1 to 8 gives 0 instead of one of these.
	 */
	public static final int TGA_MACRO_TYPE_TEXT 		= 10;
	public static final int TGA_MACRO_TYPE_DATE 		= 20;
	public static final int TGA_MACRO_TYPE_TIME			= 30;
	public static final int TGA_MACRO_TYPE_LOOKUP		= 40;
	public static final int TGA_MACRO_TYPE_PHOTO		= 50;
	public static final int TGA_MACRO_TYPE_FILE_UPLOAD	= 60;
	
	private String custom1;
	private String custom10;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String custom6;
	private String custom7;
	private String custom8;
	private String custom9;
	private String descrizione;
	private int acqorder;
	private int idacq;
	private int idgracq;
	private int readonly;
	private int tipo;
	

	/**
	 * The parameter order is custom1, custom10, then custom2 to custom9, not numeric order, so
	 * callers must pass the custom strings in this order.
	 */
	public TabGenAcq(String custom1, String custom10, String custom2, String custom3, String custom4, String custom5,
			String custom6, String custom7, String custom8, String custom9, String descrizione, int acqorder,
			int idacq, int idgracq, int readonly, int tipo) {
		super();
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
		this.acqorder = acqorder;
		this.idacq = idacq;
		this.idgracq = idgracq;
		this.readonly = readonly;
		this.tipo = tipo;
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



	public int getAcqorder() {
		return acqorder;
	}



	public int getIdacq() {
		return idacq;
	}



	public int getIdgracq() {
		return idgracq;
	}



	public int getReadonly() {
		return readonly;
	}



	public int getTipo() {
		return tipo;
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



	public void setAcqorder(int acqorder) {
		this.acqorder = acqorder;
	}



	public void setIdacq(int idacq) {
		this.idacq = idacq;
	}



	public void setIdgracq(int idgracq) {
		this.idgracq = idgracq;
	}



	public void setReadonly(int readonly) {
		this.readonly = readonly;
	}



	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	
	
	/**
	 * Reads custom1 as the lower bound, passing Integer.MIN_VALUE to the converter as the default.
	 */
	public int getMinIntegerValueLimit() {
		return NumberUtils.convertStringToInteger(getCustom1(), Integer.MIN_VALUE);
	}

	public int getMaxIntegerValueLimit() {
		int maxAllowedValue = NumberUtils.convertStringToInteger(getCustom2(), 0);
		// A zero maximum means no upper limit. A custom2 of "0", or anything the converter maps to
		// its default of 0, becomes Integer.MAX_VALUE, so a real maximum of 0 cannot be expressed.
		if (maxAllowedValue==0) maxAllowedValue = Integer.MAX_VALUE;
		return maxAllowedValue;
	}

	public double getMinDoubleValueLimit() {
		// Uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the
		// most negative one.
		return NumberUtils.convertStringToDouble(getCustom1(), -Double.MAX_VALUE);
	}

	public double getMaxDoubleValueLimit() {
		double maxAllowedValue = NumberUtils.convertStringToDouble(getCustom2(), 0);
		// Uses the same zero-means-unbounded rule as the integer maximum, with Double.MAX_VALUE as
		// the open bound.
		if (maxAllowedValue==0) maxAllowedValue = Double.MAX_VALUE;
		return maxAllowedValue;
	}
	
	
	public int getMinCharsLenght() {
		// Text length bounds come from custom3 and custom4, defaulting to 0 and 255 respectively.
		return NumberUtils.convertStringToInteger(getCustom3(), 0);
	}
	

	public int getMaxCharsLenght() {
		return NumberUtils.convertStringToInteger(getCustom4(), 255);
	}

	
	public int getMaxPhotoCount() {
		// custom2 has two roles: it is the numeric maximum for number fields and the photo count
		// for photo fields, defaulting to 1 here.
		return NumberUtils.convertStringToInteger(getCustom2(), 1);
	}

	
	public boolean isReadOnly() {
		// Any positive readonly value counts as read-only; zero and negatives do not.
		return getReadonly() > 0;
	}
	
	public boolean isRequired() {
		// Flags are pipe-wrapped tokens in custom6, so "|RQ|MF|" reports both required and
		// mandatory address, since it contains "|RQ|" and "|MF|". custom6 must be non-null for
		// every flag check.
		return getCustom6().contains("|RQ|");
	}

	public boolean isMapsAddressAcquireMandatory() {
		return getCustom6().contains("|MF|");
	}

	public boolean isMapsAddressAcquireOptional() {
		return getCustom6().contains("|MO|");
	}

	public boolean isBarcodeAcquireMandatory() {
		return getCustom6().contains("|BC|");
	}

	public boolean isBarcodeAcquireOptional() {
		return getCustom6().contains("|BO|");
	}
	
	public boolean isQta() {
		return getCustom6().contains("|QTA|");
	}
	
	public boolean isShowPlusMinusButtons() {
		return getCustom6().contains("|SPM|");
	}
	
	
	/**
	 * Defaults apply to any key the JSON leaves out. Gson builds the object through the registered
	 * InstanceCreator, which runs these field initializers.
	 */
	public class LookupSpecs implements Serializable{
		
		private String tableName = ""; 
		private int lfi = 0; 
		private int lfo = 0;
		private int recordRefFi = -1;
		private int refIdacq = 0;
		
		public String getTableName() {
			return tableName;
		}
		public int getLfi() {
			return lfi;
		}
		public int getLfo() {
			return lfo;
		}
		public int getRecordRefFi() {
			return recordRefFi;
		}
		public int getRefIdacq() {
			return refIdacq;
		}
		
	}
	
	public LookupSpecs getLookupSpecs() {
		
		// Example string is: |LK:{"tableName":"PiantaMasterLookup","lfi":1,"lfo":2}|
		
		LookupSpecs specs = null;
		String jsonString = null;
		
		// Both "|LK|" and "|LK:" pass this test. With bare "|LK|", indexOf("|LK:") is -1, so
		// indexStart becomes -1+4=3, fails the check below, and the method returns null.
		if (getCustom6().contains("|LK|") || getCustom6().contains("|LK"+FIELD_VALUES_SEPARATOR_SPECS)) {
			
			final String totSpecsStart = "|LK"+FIELD_VALUES_SEPARATOR_SPECS;
			final String totSpecsEnd = FIELD_VALUES_SEPARATOR;
			int indexStart = getCustom6().indexOf(totSpecsStart)+totSpecsStart.length();
			// The payload ends at the first pipe after it, so the JSON must not contain "|" and
			// must be followed by a closing pipe.
			int indexEnd = getCustom6().indexOf(totSpecsEnd, indexStart);
			
			// True only when "|LK:" was found; a miss leaves indexStart at length-1.
			if (indexStart>=totSpecsStart.length()) {
				jsonString = getCustom6().substring(indexStart, indexEnd);
				// Convert to LookupSpecs object
				specs = new GsonBuilder().registerTypeAdapter(LookupSpecs.class, new InstanceCreator<LookupSpecs>() {
					@Override
					public LookupSpecs createInstance(Type type) {
						return new LookupSpecs();
					}
				}).create().fromJson(jsonString, LookupSpecs.class);
			}
			
		}
	
		return specs;
	}
	
	
	/**
	 * Parse failures are caught and logged rather than thrown, so callers always receive an
	 * extension list.
	 */
	public String[] getFileUploadAcceptedExt() {
		
		// Example string is: |FUX:["pdf","docx","jpeg",".."]|
		
		String[] exts = null;
		
		try {
		
			final String totSpecsStart = "|FUX"+FIELD_VALUES_SEPARATOR_SPECS;
			final String totSpecsEnd = FIELD_VALUES_SEPARATOR;
			
			if (getCustom6().contains(totSpecsStart)) {
				int indexStart = getCustom6().indexOf(totSpecsStart)+totSpecsStart.length();
				int indexEnd = getCustom6().indexOf(totSpecsEnd, indexStart);
				
				// Guards against a missing key the same way as getLookupSpecs; the contains check
				// above already ensures it holds.
				if (indexStart>=totSpecsStart.length()) {
					String jsonString = getCustom6().substring(indexStart, indexEnd);
					// Convert to String array
					Type type = new TypeToken<String[]>() {}.getType();
					exts = new Gson().fromJson(jsonString, type);
				}
				
			}
			
		} catch (Exception e) {
			Logger.e("getFileUploadAcceptedExt() unable to parsing json ("+getCustom6()+")");
		}
		
		// Falls back when custom6 has no "|FUX:" token, parsing failed, or the payload parsed to
		// null.
		if (exts==null) {
			String[] apiExts = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "png", "jpeg", "jpg"};
			exts = apiExts;
		}
		
		return exts;
		
	}

	
	
	public int getMacroTipo() {
		
		// Macro types
		int macroType = 0;
		
		switch (getTipo()) {
		
			// TEXT
			case TGA_TYPE_TEXT :
			// Integer and decimal fields share the text macro type with plain text.
			case TGA_TYPE_INTEGER :
			case TGA_TYPE_DECIMAL :
				macroType = TGA_MACRO_TYPE_TEXT;
				break;
				
			// DATE
			case TGA_TYPE_DATE:
				macroType = TGA_MACRO_TYPE_DATE;
				break;
			
			// TIME
			case TGA_TYPE_TIME:
				macroType = TGA_MACRO_TYPE_TIME;
				break;
				
			// LOOKUP
			case TGA_TYPE_LOOKUP:
				macroType = TGA_MACRO_TYPE_LOOKUP;
				break;

			// PHOTO
			case TGA_TYPE_PHOTO:
				macroType = TGA_MACRO_TYPE_PHOTO;
				break;
				
			// FILE UPLOAD
			case TGA_TYPE_FILE_UPLOAD:
				macroType = TGA_MACRO_TYPE_FILE_UPLOAD;
				break;

		}
		
		
		// Logs an example of the lookup specs JSON
		LookupSpecs specs = new LookupSpecs();
		String jsonStr = new Gson().toJson(specs);
		Logger.d("JSON: "+jsonStr);
		
		
		return macroType;
		
	}



	@Override
	public String toXML() {
		return null;
	}


	/**
	 * Casts the argument to TabGenAcq, so other types throw ClassCastException. For
	 * SORT_TYPE_ITEMORDER, acqorder 2 against 5 gives -1, 5 against 2 gives 1, and equal orders
	 * give 0.
	 */
	@Override
	public int compare(Object selectables, int sortType) {
		int returnVal = 0;
		TabGenAcq currTabGenAcq = ((TabGenAcq) selectables);
		switch (sortType) {
			case SORT_TYPE_ITEMORDER:
				if (getAcqorder()<currTabGenAcq.getAcqorder()) {
					returnVal = -1;
				} else if (getAcqorder()>currTabGenAcq.getAcqorder()) {
					returnVal = 1;
				}	
				break;
		}
		return returnVal;
	}


	
	@Override
	public String toString() {
		// Lists every field in declaration order, with the custom slots in the same order as the
		// constructor.
		return "TabGenAcq [custom1=" + custom1 + ", custom10=" + custom10 + ", custom2=" + custom2 + ", custom3="
				+ custom3 + ", custom4=" + custom4 + ", custom5=" + custom5 + ", custom6=" + custom6 + ", custom7="
				+ custom7 + ", custom8=" + custom8 + ", custom9=" + custom9 + ", descrizione=" + descrizione
				+ ", acqorder=" + acqorder + ", idacq=" + idacq + ", idgracq=" + idgracq + ", readonly=" + readonly
				+ ", tipo=" + tipo + "]";
	}
	
	
	
}
