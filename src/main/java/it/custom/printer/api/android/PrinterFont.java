/*
 * Part of it.custom.printer.api.android of the first commit, written from its callers (a stand-in
 * for the Custom printer SDK's class). How CustomPrinter prints a line of text.
 */
package it.custom.printer.api.android;

public class PrinterFont {

    /** 0 = normal, 1 = double, ... (ESC/POS character size, 0-7). */
    int charHeight = 0;
    int charWidth = 0;
    boolean emphasized = false;
    /** Kept but not sent: ESC/POS has no standard italic command. */
    boolean italic = false;
    boolean underline = false;
    /** 0 = left, 1 = center, 2 = right. */
    int justification = 0;
    /** ESC/POS international character set number; 0 = USA. */
    int internationalCharSet = 0;

    public void setCharHeight(int charHeight) {
        this.charHeight = charHeight;
    }

    public void setCharWidth(int charWidth) {
        this.charWidth = charWidth;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setJustification(int justification) {
        this.justification = justification;
    }

    public void setInternationalCharSet(int internationalCharSet) {
        this.internationalCharSet = internationalCharSet;
    }
}
