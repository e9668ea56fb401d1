package com.belsaro.mdc.android.advancedfeatures.script.model;

/**
 * One extra of an intent as scripts see it: a name and its value as text. Scripts pass a list of
 * them as JSON, e.g. [{"name":"key","value":"text"}], to send a broadcast, and receive the extras
 * of a received broadcast the same way. Public fields mirror the parameters of the JS constructor
 * emitted by getScript, so both sides share one object shape.
 */
public class JSIntentExtra extends AJSModel {

	public String name;
	public String value;


	public JSIntentExtra() {

	}


	public JSIntentExtra(String name, String value) {
		this.name = name;
		this.value = value;
	}


	public String getName() {
		return name;
	}


	public String getValue() {
		return value;
	}


	@Override
	public String getScript() {

		StringBuffer sb = new StringBuffer();

		// Parameter order must match how scripts call JSIntentExtra.
		sb.append("function JSIntentExtra(name,value) {\n");
		sb.append("     this.name = name;\n");
		sb.append("     this.value = value;\n");
		sb.append("}\n\n");

		return sb.toString();

	}


}
