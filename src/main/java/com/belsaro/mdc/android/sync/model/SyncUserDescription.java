package com.belsaro.mdc.android.sync.model;

import java.io.Serializable;

/**
 * The user's name and surname, sent by the server as a JSON text in the SyncUser description
 * ("descrizione"), e.g. {"name":"Mario","surname":"Rossi"}. A description that is not such a JSON
 * fails to parse and the callers fall back to the plain description.
 */
public class SyncUserDescription implements Serializable {

    private String name = "";
    private String surname = "";

    public SyncUserDescription() {
    }

    public SyncUserDescription(String name, String surname) {
        this.name = name;
        this.surname = surname;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    @Override
    public String toString() {
        return "SyncUserDescription{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                '}';
    }
}
