package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

/**
 * Image shown above a question's text, read with Gson from the "|QHI:{json}|" option of the
 * question, e.g. {"path":"header.png"}; the field name is the JSON key. The path is what
 * AppImage.loadDefault accepts (a file name, path or URL); a translation may replace it.
 */
public class QImageHeader implements Serializable {

    private String path = "";

    /** Gson fills the fields through this constructor, so a missing key stays at its default. */
    private QImageHeader() {
    }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    @Override
    public String toString() {
        return "QImageHeader{path='" + path + '\'' + '}';
    }
}
