/*
 * Carries the single informational message the backend may return on signup. With no setters, it
 * stays null until filled from outside.
 */
package com.belsaro.mdc.android.sync.model.server;

import java.io.Serializable;

public class SignupExtraData implements Serializable {

    private String infoMessage;

    public SignupExtraData() {
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    @Override
    public String toString() {
        return "SignupExtraData{" +
                "infoMessage='" + infoMessage + '\'' +
                '}';
    }
}
