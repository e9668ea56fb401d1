/*
 * Mirrors a TabGenSegment as public fields: table name, key, record type and ten value strings.
 * One constructor copies them in, and getTgFirstSegment turns them back into a new TabGenSegment.
 * getScript returns fixed JavaScript that declares FIRSTSEGMENT_RECTYPE with the strings 'LIST'
 * and 'DETAIL', plus a JSTabGenFirstSegment constructor whose fields match the Java ones.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.TabGenSegment;

public class JSTabGenFirstSegment extends AJSModel {

	// Model keys
    public String tabname = "";
    public String key = "";
    public String rectype = ""; // list or detail
    
	// Values
    public String val01 = "";
    public String val02 = "";
    public String val03 = "";
    public String val04 = "";
    public String val05 = "";
    public String val06 = "";
    public String val07 = "";
    public String val08 = "";
    public String val09 = "";
    public String val10 = "";

    public JSTabGenFirstSegment() {
    }
    
    /**
     * getReckey feeds the key field. Each value is assigned as returned, so it replaces the
     * empty-string default even when it is null.
     */
    public JSTabGenFirstSegment(TabGenSegment segment) {
        this.tabname = segment.getTabname();
        this.key = segment.getReckey();
        this.rectype = segment.getRectype();
        
    	this.val01 = segment.getVal01();
        this.val02 = segment.getVal02();
        this.val03 = segment.getVal03();
        this.val04 = segment.getVal04();
        this.val05 = segment.getVal05();
        this.val06 = segment.getVal06();
        this.val07 = segment.getVal07();
        this.val08 = segment.getVal08();
        this.val09 = segment.getVal09();
        this.val10 = segment.getVal10();
    }
    
    public TabGenSegment getTgFirstSegment(){
    	// Arguments follow the TabGenSegment constructor's order, which differs from the field
    	// declarations: key, rectype, tabname, a fixed 1, then val01 to val10.
    	return new TabGenSegment(
    			this.key,
    			this.rectype,
    			this.tabname,
    			1,
    	        this.val01,
		        this.val02,
		        this.val03,
		        this.val04,
		        this.val05,
		        this.val06,
		        this.val07,
		        this.val08,
		        this.val09,
		        this.val10
    	);	
    }
    
	@Override
	public String getScript() {
		StringBuffer segment = new StringBuffer();
		
		// Output is the same for every instance. The JavaScript constructor takes tabname, key and
		// rectype and leaves the ten values as empty strings.
		segment.append("var FIRSTSEGMENT_RECTYPE = {\n");
		segment.append("      'RECTYPE_LIST' : 'LIST',\n");
		segment.append("      'RECTYPE_DETAIL' : 'DETAIL'\n");
		segment.append("};\n\n");
		segment.append("function JSTabGenFirstSegment(tabname,key,rectype) {\n");
		segment.append("     this.tabname = tabname;\n");
		segment.append("     this.key = key;\n");
		segment.append("     this.rectype = rectype;\n");
		segment.append("     this.val01 = \"\";\n");
		segment.append("     this.val02 = \"\";\n");
		segment.append("     this.val03 = \"\";\n");
		segment.append("     this.val04 = \"\";\n");
		segment.append("     this.val05 = \"\";\n");
		segment.append("     this.val06 = \"\";\n");
		segment.append("     this.val07 = \"\";\n");
		segment.append("     this.val08 = \"\";\n");
		segment.append("     this.val09 = \"\";\n");
		segment.append("     this.val10 = \"\";\n");
		segment.append("}\n\n");
		
		return segment.toString();
	}

}
