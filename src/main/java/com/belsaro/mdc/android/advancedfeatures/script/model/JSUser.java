/*
 * Holds eight user and locale strings, set once through the full constructor and exposed only
 * through getters, unlike the public fields of the sibling models. getScript contributes an empty
 * string, so no JavaScript is generated for this model.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

/**
 * This is a <i>JavaScript model</i><br><br>
 */

public class JSUser extends AJSModel {
	
    private String userName;
    private String userId;
    private String name;
    private String surname;
    private String email;
    private String langApps;
    private String langDevice;
    private String countryDevice;
    
    /**
     * Leaves all eight fields null, since they have no declared defaults.
     */
    public JSUser() {
    }
    
    /**
     * Arguments are stored as given with no checks, so nulls pass straight through to the getters.
     */
    public JSUser(String userName, 
            String userId, 
            String name, 
            String surname, 
            String email, 
            String langApps, 
            String langDevice, 
            String countryDevice) {
        this.userName = userName;
        this.userId = userId;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.langApps = langApps;
        this.langDevice = langDevice;
        this.countryDevice = countryDevice;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }
    
    public String getName() {
        return name;
    }
    
    public String getSurname() {
        return surname;
    }
    
    public String getEmail() {
        return email;
    }

    public String getLangApps() {
        return langApps;
    }    

    public String getLangDevice() {
        return langDevice;
    }

    public String getCountryDevice() {
        return countryDevice;
    }

    /* (non-Javadoc)
     * @see com.belsaro.mdc.android.advancedfeatures.script.model.AJSModel#getScript()
     */
    @Override
    public String getScript() {
        // Returning an empty string means this model has no JavaScript declaration, unlike
        // JSTabGen and JSTabGenFirstSegment.
        return "";
    }
}
