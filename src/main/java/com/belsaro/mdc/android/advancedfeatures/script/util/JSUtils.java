/*
 * Static helpers for putting strings into JavaScript source and for reporting script failures to
 * the user. escapeJsonParameter returns a single-quoted literal with control and separator
 * characters escaped. quoteParameter only escapes backslashes and single quotes and adds no
 * quotes. The dialog methods close the waiting dialog, then show either a built HTML error message
 * or a replacement text forced from resources.
 */
package com.belsaro.mdc.android.advancedfeatures.script.util;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.model.FrmModel;

public class JSUtils {

    private JSUtils(){

    }

    public static String escapeJsonParameter(String rawParameter) {
        String escaped = rawParameter;
        // A null argument throws NullPointerException here. Each character is examined once: for
        // example, it's followed by a newline becomes 'it\'s\n', with the newline written as the
        // two characters backslash and n. Double quotes are left alone because the result is
        // wrapped in single quotes.
        final char charArray[] = escaped.toCharArray();
        StringBuilder strBuilder = new StringBuilder();
        
        for (int i=0; i< charArray.length; i++) {
            char c = charArray[i];
            switch (c) {
                case '\\':
                    strBuilder.append("\\\\");
                    break;
                case '\'':
                    strBuilder.append("\\'");
                    break;
                case '\u2028':
                    strBuilder.append("\\u2028");
                    break;
                case '\u2029':
                    strBuilder.append("\\u2029");
                    break;
                case '\b':  
                    strBuilder.append("\\b");
                    break;
                case '\f':
                    strBuilder.append("\\f");
                    break;
                case '\n':
                    strBuilder.append("\\n");
                    break;
                case '\r':
                    strBuilder.append("\\r");
                    break;
                case '\t':
                    strBuilder.append("\\t");
                    break;
                default:
                    strBuilder.append(charArray[i]);
                    break;
            }
        }

        return ("'" + strBuilder.toString() + "'");
    }
    
    /**
     * Prevent injection JS
     */
    public static String quoteParameter(String rawParameter) {
        // Backslashes must be doubled before quotes are escaped. For a'b this gives a\'b, whereas
        // the reverse order would double the newly added backslash and yield a\\'b. Newlines and
        // other control characters are not escaped.
        rawParameter = StringUtils.replace(rawParameter, "\\", "\\\\");
        rawParameter = StringUtils.replace(rawParameter, "'", "\\'");
        return rawParameter;
    }


    /**
     * SHOW JS ERROR DIALOG 
     */
    public static void showJSErrorDialog(FrmModel frmModel, String message) {
        showJSErrorDialog(frmModel, null, message);
    }

    public static void showJSErrorDialog(FrmModel frmModel, String fileJSName, String message) {
        // The waiting dialog is closed first so it is not left open behind the error dialog.
        ProgressDialog.dismissWaitingDialog();
        
        // A null or empty file name is reported with the context APP.
        if((fileJSName == null) || (fileJSName != null && fileJSName.isEmpty())){
            fileJSName = "APP";
        }
        
        String msg = "<b>JAVASCRIPT ERROR</b> (context: <b>" + fileJSName + "</b>)<br/><br/>" + message; 
    
        // Get message 
        String msgJSForceMessageError =  frmModel.getResources().getString(R.string.msgJSForceMessageError);
        // A non-empty msgJSForceMessageError resource replaces the whole built message, including
        // the script's own error text.
        if(!msgJSForceMessageError.isEmpty()){
            msg = msgJSForceMessageError;
        }
        
        frmModel.showDialog(msg, frmModel.getString(com.belsaro.appupdater.R.string.ok));
    }
    
    public static void showJSDownloadResourcesErrorDialog(FrmModel frmModel){
    	showJSDownloadResourcesErrorDialog(frmModel, null);
    }
    
    public static void showJSDownloadResourcesErrorDialog(FrmModel frmModel, String fileJSName){
        ProgressDialog.dismissWaitingDialog();

        // Same fallback as the script error dialog: a null or empty name becomes APP, and a
        // non-empty forced message resource later overrides the download error text.
        if((fileJSName == null) || (fileJSName != null && fileJSName.isEmpty())){
            fileJSName = "APP";
        }
        
        String msg = "<b>JAVASCRIPT ERROR</b> (context: <b>" + fileJSName + "</b>)<br/><br/>";
        msg += frmModel.getString(R.string.msgJSDownloadResourcesError);

        // Get message
        String msgJSForceMessageError =  frmModel.getResources().getString(R.string.msgJSForceMessageError);
        if(!msgJSForceMessageError.isEmpty()){
            msg = msgJSForceMessageError;
        }

        frmModel.showDialog(msg, frmModel.getString(com.belsaro.appupdater.R.string.ok));    	
    }
    
}
