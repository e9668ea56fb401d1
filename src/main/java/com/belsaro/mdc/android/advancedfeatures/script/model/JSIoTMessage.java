/*
 * Holds a message's destination client id, command, pin, value and interval as public fields,
 * which the implicit constructor leaves unset. Defines a five-argument JS constructor with its
 * parameters in the same order.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

public class JSIoTMessage extends AJSModel {

	public String destinationClientId;
	public String command;
	public String pin;
	public String value;
	public int interval;



	@Override
	public String getScript() {

		StringBuffer sb = new StringBuffer();

		sb.append("function JSIoTMessage(destinationClientId,command,pin,value,interval) {\n");
		sb.append("     this.destinationClientId = destinationClientId;\n");
		sb.append("     this.command = command;\n");
		sb.append("     this.pin = pin;\n");
		sb.append("     this.value = value;\n");
		sb.append("     this.interval = interval;\n");
		sb.append("}\n\n");

		return sb.toString();

	}

	
}
