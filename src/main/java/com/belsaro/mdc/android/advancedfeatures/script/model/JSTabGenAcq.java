/*
 * Holds the settings of one TabGenAcq entry as public fields, filled once by the converting
 * constructor: identifiers, limits, flags and lookup details. getScript does not read these
 * fields. It returns a fixed JavaScript TGA_TYPE object.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.TabGenAcq;

public class JSTabGenAcq extends AJSModel {

	// Model keys
    public int idgracq = 0;
    public int idacq = 0;
	    
    // Values
    public String code = "";
    public int showOrder = 0;
    public int type = 0;
    public String descr = "";
    
    public boolean isReadOnly = false;
    
    public double minValue = 0;
    public double maxValue = 0;
    public int minChars = 0;
    public int maxChars = 0;
    public int maxPhotoCount = 0;
    public boolean isMandatory = false;
    
    public boolean isMapAddressMandatory = false;
    public boolean isMapAddressOptional = false;
    public boolean isBarcodeMandatory = false;
    public boolean isBarcodeOptional = false;
    
    public boolean isQuantity = false;
    public String lookupTableName = "";
    public int lookupFieldIndex = 0;
    public int lookupFieldOrder = 0;
    
    public JSTabGenAcq() {
    }
    
    /**
     * Each field is copied from one TabGenAcq getter; code is taken from getCustom5 and showOrder
     * from getAcqorder.
     */
    public JSTabGenAcq(TabGenAcq tabGenAcq) {
    	this.idgracq = tabGenAcq.getIdgracq();
    	this.idacq = tabGenAcq.getIdacq();
        this.code = tabGenAcq.getCustom5();
        this.showOrder = tabGenAcq.getAcqorder();
        this.type = tabGenAcq.getTipo();
        this.descr = tabGenAcq.getDescrizione();
        this.minValue = tabGenAcq.getMinDoubleValueLimit();
        this.maxValue = tabGenAcq.getMaxDoubleValueLimit();
        this.minChars = tabGenAcq.getMinCharsLenght();
        this.maxChars = tabGenAcq.getMaxCharsLenght();
        this.maxPhotoCount = tabGenAcq.getMaxPhotoCount();
        // Any readonly value above zero sets isReadOnly; zero or a negative value leaves it false.
        this.isReadOnly = tabGenAcq.getReadonly() > 0 ? true : false;
        this.isMandatory = tabGenAcq.isRequired();
        this.isMapAddressMandatory = tabGenAcq.isMapsAddressAcquireMandatory();
        this.isMapAddressOptional = tabGenAcq.isMapsAddressAcquireOptional();
        this.isBarcodeMandatory = tabGenAcq.isBarcodeAcquireMandatory();
        this.isBarcodeOptional = tabGenAcq.isBarcodeAcquireOptional();
        this.isQuantity = tabGenAcq.isQta();
        
        // With no lookup specs, the lookup fields keep their defaults: an empty table name and
        // zero for both index and order.
        TabGenAcq.LookupSpecs lookupSpecs = tabGenAcq.getLookupSpecs();
        if(lookupSpecs != null){
        	this.lookupTableName = lookupSpecs.getTableName();
        	this.lookupFieldIndex = lookupSpecs.getLfi(); 
        	this.lookupFieldOrder = lookupSpecs.getLfo();
        }        
    }
        
	@Override
	public String getScript() {
		StringBuffer jsGTabGenAcq = new StringBuffer();

		// Emits a JavaScript object that names seven type codes, 1 through 7. The Java side stores
		// the raw getTipo value in type without checking it against this list.
		jsGTabGenAcq.append("var TGA_TYPE = {\n");
		jsGTabGenAcq.append("      'TGA_TYPE_INTEGER' : 1,\n");
		jsGTabGenAcq.append("      'TGA_TYPE_DECIMAL' : 2,\n");
		jsGTabGenAcq.append("      'TGA_TYPE_TEXT' : 3,\n");
		jsGTabGenAcq.append("      'TGA_TYPE_DATE' : 4,\n");
		jsGTabGenAcq.append("      'TGA_TYPE_TIME' : 5,\n");
		jsGTabGenAcq.append("      'TGA_TYPE_LOOKUP' : 6,\n");
		jsGTabGenAcq.append("      'TGA_TYPE_PHOTO' : 7\n");
		jsGTabGenAcq.append("};\n\n");		

		return jsGTabGenAcq.toString();
	}

}
