/*
 * Stand-in for the MuPDF viewer class com.belsaro.mupdf.LinkInfoExternal (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

/** A link to an address outside the document. */
public class LinkInfoExternal {

    public final String url;

    public LinkInfoExternal(String url) {
        this.url = url;
    }
}
