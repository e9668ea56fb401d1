/*
 * Reads questionnaire settings out of a pipe-delimited token string held in custom5, and exposes
 * the other constructor values unchanged. Each query checks custom5 for a token such as "|GR|",
 * and many also accept a valued form such as "|GR:30|". Valued tokens are read by finding the
 * prefix, skipping its length and cutting up to the next pipe. The object is immutable after
 * construction, so every query rescans the same string.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;

public class QuestionnaireExt implements ModelInterface, Serializable {

    private static final long serialVersionUID = -5133277093602428186L;
    private int idq;
    private String img;
    private int custom1;
    private int custom2;
    private int custom3;
    private String custom4;
    /**
     * Token string read by almost every query below; all of them call indexOf on it directly.
     */
    private String custom5;

    public QuestionnaireExt(int idq, String img, int custom1, int custom2, int custom3, String custom4, String custom5) {
        super();
        this.idq = idq;
        this.img = img;
        this.custom1 = custom1;
        this.custom2 = custom2;
        this.custom3 = custom3;
        this.custom4 = custom4;
        this.custom5 = custom5;
    }

    public int getCustom1() {
        return custom1;
    }

    public int getCustom2() {
        return custom2;
    }

    public int getCustom3() {
        return custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public int getIdq() {
        return idq;
    }

    public String getImg() {
        return img;
    }

    /*
     * Settings nel campo CUSTOM5
     *		|GR|		Richiede la localizzazione GPS
     *		|GO|		Apre la fase di localizzazione GPS ma ne permette il salto
     *		|GR:XX|	Specifica il timeout della localizzazione GPS
     *		
     *		|LR|		Richiede la localizzazione via LBS (approssimativa)
     *		|LO|		Apre la fase di localizzazione LBS ma ne permette il salto
     *		|LR:XX|	Specifica il timeout della localizzazione LBS
     *	 
     *		|PS|		Stampa il riepilogo dell'intervista dopo il salvataggio dei dati
     *		|AO|		Riapre il questionario automaticamente
     *  	|GA|		Obbliga a tenere attiva la ricezione satellitare GPS
     *
     */

    // Implements GPS guard
    public boolean isGPSLocationRequired() {
        // Matching the "|GR:" prefix as well means a required flag that carries a timeout value
        // still counts as required.
        return custom5.indexOf("|GR|") >= 0 || custom5.indexOf("|GR:") >= 0;
    }
    public boolean isGPSLocationOptional() {
        return custom5.indexOf("|GO|") >= 0 || custom5.indexOf("|GO:") >= 0;
    }

    // Implements LBS guard
    public boolean isCoarseLocationRequired() {
        return custom5.indexOf("|LR|") >= 0 || custom5.indexOf("|LR:") >= 0;
    }
    public boolean isCoarseLocationOptional() {
        return custom5.indexOf("|LO|") >= 0 || custom5.indexOf("|LO:") >= 0;
    }

    /**
     * Returns one timeout shared by GPS and LBS, taken from the first valued token found.
     */
    public int getLocationTimeoutSec() {
        try {
            int pos1 = custom5.indexOf("|GR:");
            // Priority is GR, then GO, then LR, then LO. With "|LR:5|GO:20|" the GO value 20 wins
            // even though LR comes first in the string.
            if (pos1 < 0) pos1 = custom5.indexOf("|GO:");
            if (pos1 < 0) pos1 = custom5.indexOf("|LR:");
            if (pos1 < 0) pos1 = custom5.indexOf("|LO:");

            if (pos1 >= 0) {
                // The +4 skips the four-character prefix. For custom5 "|GO:30|PS|", pos1 is 0,
                // pos2 is 4 and pos3 is 6, so "30" is converted.
                int pos2 = pos1 + 4;
                int pos3 = custom5.indexOf("|", pos2);
                return NumberUtils.convertStringToInteger(custom5.substring(pos2, pos3), DEFAULT_TIMEOUT_SEC);
            }
        }
        catch (Exception e) {
            Logger.d("Unable to retrieve getLocationTimeoutSec(), use default");
        }

        // Reached when no valued location token is present.
        return DEFAULT_TIMEOUT_SEC;
    }

    public boolean isGPSAntennaOnRequiredToOpen() {
        return custom5.indexOf("|GA|") >= 0;
    }

    public boolean isPrintSummaryAfterSaveDataColection() {
        return custom5.indexOf("|PS|") >= 0 || custom5.indexOf("|PS:") >= 0;
    }

    /**
     * Returns the raw text of a "|PS:...|" token, or "" when only the bare form or no PS token
     * exists.
     */
    private String getPrintSummaryTitles() {
        if (custom5.indexOf("|PS:") >= 0) {
            int pos2 = custom5.indexOf("|PS:") + 4;
            int pos3 = custom5.indexOf("|", pos2);
            return custom5.substring(pos2, pos3);
        }
        return "";
    }

    public boolean isAutoReopen() {
        return custom5.indexOf("|AO|") >= 0;
    }

    public boolean isSaveAsDraftEnabled() {
        return custom5.indexOf("|DF|") >= 0;
    }

    public boolean isRemoveExitMessage() {
        return custom5.indexOf("|RXM|") >= 0;
    }

    public boolean isSummaryPresentInPortrait() {
        return custom5.indexOf("|SAS|") >= 0;
    }

    /**
     * With "|PS:Sales/North|" this returns "Sales", the first slash-separated part.
     */
    public String getPrintSummaryTitle() {
    	StringTokenizerUtils stringTokenizer = new StringTokenizerUtils(getPrintSummaryTitles(), "/");
    	if (stringTokenizer.size() > 0) { 
    		return stringTokenizer.getString(1); 
    	}
    	else {
    		return "";
    	}
    }        
   
    /**
     * Needs at least two parts. With "|PS:Sales/North|" it returns "North", and with "|PS:Sales|"
     * it returns "".
     */
    public String getPrintSummarySubTitle() {
    	StringTokenizerUtils stringTokenizer = new StringTokenizerUtils(getPrintSummaryTitles(), "/");
    	if (stringTokenizer.size() > 1) { 
    		return stringTokenizer.getString(2); 
    	}
    	else {
    		return "";
    	}
    }

    public boolean isSaveLocalCopy() {
        return custom5.indexOf("|STR|") >= 0;
    }

    public boolean isJsDebug() {
        return custom5.indexOf("|DBG|") >= 0;
    }

    public boolean isJsRemoteDebug() {
        return custom5.indexOf("|RDBG|") >= 0;
    }

    public int getAppTabOrder() {
        int n = 0;
        if (custom5.indexOf("|TBO:") >= 0) {
        	// The +5 skips the five-character prefix "|TBO:". For "|TBO:3|", the text "3" is
        	// converted, falling back to 0.
        	int pos2 = custom5.indexOf("|TBO:") + 5;
        	int pos3 = custom5.indexOf("|", pos2);
            n = NumberUtils.convertStringToInteger(custom5.substring(pos2, pos3), 0); 
        }
        return n;
    }

    public int getAppLeftMenuOrder() {
        int n = 0;
        if (custom5.indexOf("|HMO:") >= 0) {
        	int pos2 = custom5.indexOf("|HMO:") + 5;
        	int pos3 = custom5.indexOf("|", pos2);
            n = NumberUtils.convertStringToInteger(custom5.substring(pos2, pos3), 0); 
        }
        return n;
    }

    public int getAppDashboardOrder() {
        // The result is 999999 when no DBO token is present. When the token's value does not
        // convert, -1 is passed as the fallback instead.
        int n = 999999;
        if (custom5.indexOf("|DBO:") >= 0) {
        	int pos2 = custom5.indexOf("|DBO:") + 5;
        	int pos3 = custom5.indexOf("|", pos2);
            n = NumberUtils.convertStringToInteger(custom5.substring(pos2, pos3), -1); 
        }
        return n;
    }

    public String getAppJSLibs() {
        return custom4;
    }
    
    @Override
    public String toString() {
        return "QuestionnaireExt [idq=" + idq + ", img=" + img
                + ", custom1=" + custom1 + ", custom2=" + custom2
                + ", custom3=" + custom3 + ", custom4=" + custom4
                + ", custom5=" + custom5 +  "]";
    }

    @Override
    public String toXML() {
        return "";
    }

    /**
     * Used both when no valued location token exists and as the conversion fallback for an
     * unreadable value.
     */
    private final static int DEFAULT_TIMEOUT_SEC = 10;
}
