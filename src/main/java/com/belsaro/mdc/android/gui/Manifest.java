package com.belsaro.mdc.android.gui;

/**
 * Container for constant values, which deal with permissions.
 * 
 */
public final class Manifest {

  /**
   * Permissions for this application.
   */
  public static final class permission {

    public static final String MAPS_RECEIVE = "com.belsaro.mdc.android.gui.permission.MAPS_RECEIVE";
  }
}
