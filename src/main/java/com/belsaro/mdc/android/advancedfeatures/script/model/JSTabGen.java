/*
 * Carries a TabGen record between Java and JavaScript as plain public fields: a table name, a key,
 * twenty value strings and an optional JSTabGenFirstSegment. The two-argument constructor copies a
 * TabGen in, and getTabGen builds a new TabGen from whatever the fields hold now. getScript
 * returns fixed JavaScript text that declares a JSTabGen constructor with the same field names.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.TabGen;

public class JSTabGen extends AJSModel {

	// Model keys
    public String tabname = "";
    public String key = "";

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
    public String val11 = "";
    public String val12 = "";
    public String val13 = "";
    public String val14 = "";
    public String val15 = "";
    public String val16 = "";
    public String val17 = "";
    public String val18 = "";
    public String val19 = "";
    public String val20 = "";
    
    // First segment
    public JSTabGenFirstSegment tabgenfirstsegment = null;

    /**
     * Leaves every field at its declared default: empty strings and a null first segment.
     */
    public JSTabGen() {
    }
    
    public JSTabGen(TabGen tabGen, boolean useComplete) {
        this.tabname = tabGen.getTabName();
        this.key = tabGen.getKey();
        
        // useComplete chooses between the getCompleteValNN and getValNN getter families for all
        // twenty values; tabname and key are copied the same way in both cases.
        if(useComplete){
	        this.val01 = tabGen.getCompleteVal01();
	        this.val02 = tabGen.getCompleteVal02();
	        this.val03 = tabGen.getCompleteVal03();
	        this.val04 = tabGen.getCompleteVal04();
	        this.val05 = tabGen.getCompleteVal05();
	        this.val06 = tabGen.getCompleteVal06();
	        this.val07 = tabGen.getCompleteVal07();
	        this.val08 = tabGen.getCompleteVal08();
	        this.val09 = tabGen.getCompleteVal09();
	        this.val10 = tabGen.getCompleteVal10();
	        this.val11 = tabGen.getCompleteVal11();
	        this.val12 = tabGen.getCompleteVal12();
	        this.val13 = tabGen.getCompleteVal13();
	        this.val14 = tabGen.getCompleteVal14();
	        this.val15 = tabGen.getCompleteVal15();
	        this.val16 = tabGen.getCompleteVal16();
	        this.val17 = tabGen.getCompleteVal17();
	        this.val18 = tabGen.getCompleteVal18();
	        this.val19 = tabGen.getCompleteVal19();
	        this.val20 = tabGen.getCompleteVal20();
        } else {
	        this.val01 = tabGen.getVal01();
	        this.val02 = tabGen.getVal02();
	        this.val03 = tabGen.getVal03();
	        this.val04 = tabGen.getVal04();
	        this.val05 = tabGen.getVal05();
	        this.val06 = tabGen.getVal06();
	        this.val07 = tabGen.getVal07();
	        this.val08 = tabGen.getVal08();
	        this.val09 = tabGen.getVal09();
	        this.val10 = tabGen.getVal10();
	        this.val11 = tabGen.getVal11();
	        this.val12 = tabGen.getVal12();
	        this.val13 = tabGen.getVal13();
	        this.val14 = tabGen.getVal14();
	        this.val15 = tabGen.getVal15();
	        this.val16 = tabGen.getVal16();
	        this.val17 = tabGen.getVal17();
	        this.val18 = tabGen.getVal18();
	        this.val19 = tabGen.getVal19();
	        this.val20 = tabGen.getVal20();
        }        
        
        // The segment is wrapped only when present; otherwise tabgenfirstsegment keeps its null
        // default, which getTabGen later treats as having no segment.
        if(tabGen.getTabGenFirstSegment() != null){
        	this.tabgenfirstsegment = new JSTabGenFirstSegment(tabGen.getTabGenFirstSegment());
        }
    }
    
    public TabGen getTabGen(){
    	// Arguments are positional, so their order must match the TabGen constructor: tabname,
    	// key, then val01 through val20. Which getter family filled the values is not recorded, so
    	// the result carries whatever strings the fields hold at this moment.
    	TabGen tabGen = new TabGen(
    			this.tabname,
    			this.key,
		        this.val01,
		        this.val02,
		        this.val03,
		        this.val04,
		        this.val05,
		        this.val06,
		        this.val07,
		        this.val08,
		        this.val09,
		        this.val10,
		        this.val11,
		        this.val12,
		        this.val13,
		        this.val14,
		        this.val15,
		        this.val16,
		        this.val17,
		        this.val18,
		        this.val19,
		        this.val20);
    	
    	// The setter is skipped when no segment is held, which leaves the new TabGen's segment as
    	// its own constructor set it.
    	if(this.tabgenfirstsegment != null){    		
    		tabGen.setTabGenFirstSegment(this.tabgenfirstsegment.getTgFirstSegment());
    	}
    	
    	return tabGen;
    }
    
	@Override
	public String getScript() {
		StringBuffer web = new StringBuffer();
		// The output reads no instance field. The JavaScript constructor takes only tabname and
		// key, and sets each value to an empty string and tabgenfirstsegment to null, matching the
		// Java defaults. A field added on the Java side must also be added here to keep both
		// shapes alike.
		web.append("function JSTabGen(tabname,key) {\n");
		web.append("     this.tabname = tabname;\n");
		web.append("     this.key = key;\n");
		web.append("     this.val01 = \"\";\n");
		web.append("     this.val02 = \"\";\n");
		web.append("     this.val03 = \"\";\n");
		web.append("     this.val04 = \"\";\n");
		web.append("     this.val05 = \"\";\n");
		web.append("     this.val06 = \"\";\n");
		web.append("     this.val07 = \"\";\n");
		web.append("     this.val08 = \"\";\n");
		web.append("     this.val09 = \"\";\n");
		web.append("     this.val10 = \"\";\n");
		web.append("     this.val11 = \"\";\n");
		web.append("     this.val12 = \"\";\n");
		web.append("     this.val13 = \"\";\n");
		web.append("     this.val14 = \"\";\n");
		web.append("     this.val15 = \"\";\n");
		web.append("     this.val16 = \"\";\n");
		web.append("     this.val17 = \"\";\n");
		web.append("     this.val18 = \"\";\n");
		web.append("     this.val19 = \"\";\n");
		web.append("     this.val20 = \"\";\n");
		web.append("     this.tabgenfirstsegment = null;\n");
		web.append("}\n\n");
		return web.toString();
	}

}
