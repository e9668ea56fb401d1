/*
 * Records a library file's name, source and timestamp text. It parses the timestamp to a number
 * only when it is read.
 */
package com.belsaro.mdc.android.model;

public class IncludedLibFile {

    private String
            filename = "", //the filename
            source = "",
            date_ts = "";

    /**
     * Nothing in this class changes these flags, so both is-methods return false for every
     * instance.
     */
    private boolean
            includeinapp = false,
            includeinapphtmlform = false;

    public IncludedLibFile(String filename, String source, String date_ts) {
        this.filename = filename;
        this.source = source;
        this.date_ts = date_ts;
    }

    public String getFilename() {
        return filename;
    }

    public String getSource() {
        return source;
    }

    /**
     * Parses on every call, so "1500" gives 1500L. Long.parseLong throws NumberFormatException
     * when the stored text is null, empty or not a whole number.
     */
    public long getDate_ts() {
        return Long.parseLong(date_ts);
    }


    public boolean isIncludeinapp() {
        return includeinapp;
    }

    public boolean isIncludeinapphtmlform() {
        return includeinapphtmlform;
    }

    @Override
    public String toString() {
        return "IncludedLibFile{" +
                "filename='" + filename + '\'' +
                ", source='" + source + '\'' +
                ", date_ts='" + date_ts + '\'' +
                ", includeinapp=" + includeinapp +
                ", includeinapphtmlform=" + includeinapphtmlform +
                '}';
    }
}
