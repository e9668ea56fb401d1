/*
 * Stand-in for the maker's library class com.belsaro.android.lib.modelinterface.ModelInterface
 * (not served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.modelinterface;

/**
 * Common type of the app's model classes. The DAO layer passes models around as this type and
 * casts them to the concrete class.
 */
public interface ModelInterface {

    /** Returns an XML rendering of the model. */
    String toXML();
}
