/*
 * Stand-in for the MuPDF viewer class com.belsaro.mupdf.LinkInfoInternal (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

/** A link to a page of the same document. */
public class LinkInfoInternal {

    /** Target page, 0-based. */
    public final int pageNumber;

    public LinkInfoInternal(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
