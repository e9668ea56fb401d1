/*
 * Stand-in for the MuPDF viewer interface com.belsaro.mupdf.OnClickLinkListener (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

/** Hears taps on links of the shown document. */
public interface OnClickLinkListener {

    void onClickInLinkInternal(LinkInfoInternal linkInfo);

    void onClickInLinkRemote(LinkInfoRemote linkInfo);

    void onClickInLinkExternal(LinkInfoExternal linkInfo);
}
