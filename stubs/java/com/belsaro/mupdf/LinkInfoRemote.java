/*
 * Stand-in for the MuPDF viewer class com.belsaro.mupdf.LinkInfoRemote (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

/** A link to a page of another document. */
public class LinkInfoRemote {

    public final String fileSpec;
    /** Target page, 0-based. */
    public final int pageNumber;

    public LinkInfoRemote(String fileSpec, int pageNumber) {
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
    }
}
