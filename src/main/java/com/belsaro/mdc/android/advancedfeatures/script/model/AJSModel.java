package com.belsaro.mdc.android.advancedfeatures.script.model;

import java.io.Serializable;

/**
 * Base for objects exposed to scripts. getScript returns the JS declarations the type needs, or an
 * empty string when it declares none.
 */
public abstract class AJSModel implements Serializable {

	/**
	 * @return	the script (JS code) that defines this model
	 */
	public abstract String getScript();

	
}
