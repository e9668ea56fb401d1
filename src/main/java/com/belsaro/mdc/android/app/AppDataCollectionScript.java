/*
 * Builds and drives the JavaScript side of a data collection app. A singleton reads the current
 * questionnaire's scripts from the database, downloads any outdated library files, and writes one
 * HTML page holding object type definitions, constants and every script wrapped as a named JS
 * function. It loads that page into a JSEvaluator with the Java bridge objects registered. After
 * that, each public event method looks up the matching script and calls the JS function of the
 * same generated name, or answers 1 at once when no script exists. initScript must run first,
 * because it creates the bridge objects, the script loader and the evaluator that the other
 * methods use; a per-group debug log buffer sits alongside and can be written to a file.
 */
package com.belsaro.mdc.android.app;

import android.net.Uri;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSEvaluator;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMBeacon;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMCache;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMConfig;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMDataCollection;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMExternalDb;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMIntent;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMIoT;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMLocation;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMLog;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMSecurity;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMSummaryPdf;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMSystem;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMTabGen;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMUi;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMUtil;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSBeacon;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSForm;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValue;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExt;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExtra;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExtraMedia;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSIntentExtra;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSIoTMessage;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGen;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGenAcq;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGenFirstSegment;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.dao.AExtDAOScripts;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.model.MdcScript;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.util.FinishCallback;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * One shared instance, reached through getInstance. Each initScript call replaces the form,
 * library list, listener, evaluator, bridge objects and script loader, so the instance follows
 * whichever questionnaire was initialised last.
 */
public class AppDataCollectionScript {

    /**
     * Name of the generated HTML page; getScriptFileName places it in the questionnaire's script
     * folder, and each build overwrites it.
     */
    private static final String SCRIPT_FILE_NAME="script.html";
    /**
     * Name of the file that getDataCollectionLogFile overwrites with the current group's log
     * buffer.
     */
    private static final String LOG_FILE_NAME="log.txt";
    /**
     * Length in characters at which addJsLogMessage empties a group's buffer. The check runs
     * before the append, so a buffer can end up longer than this by one message.
     */
    private static final int MAX_JS_LOG_LENGTH=10000;

    /**
     * Marker lines written just inside the inline script tag: START comes before the library
     * comment lines and END comes after the generated code, so the text between them is exactly
     * the JS built by getDataCollectionScriptFile.
     */
    public static final String START_JS_CODE_LINE="// ----- START ----- ";
    public static final String END_JS_CODE_LINE="// ----- END ----- ";
    private static final String INDENT_SPACES="    ";


    // Constants for onBarcodeData() event
    public static final String ON_BARCODE_DATA_BARCODETYPE_INTEGRATED_KEYBOARD = "INTEGRATED_KEYBOARD";
    /**
     * Values passed as barcodeType to barcodeData. They are placed between single quotes
     * unchanged, which works because each holds only capital letters and underscores.
     */
    public static final String ON_BARCODE_DATA_BARCODETYPE_CAMERA = "CAMERA";
    public static final String ON_BARCODE_DATA_BARCODETYPE_CAMERA_BULK = "CAMERA_BULK";
    public static final String ON_BARCODE_DATA_BARCODETYPE_KDC = "KDC";
    public static final String ON_BARCODE_DATA_BARCODETYPE_INTEGRATED_IP = "INTEGRATED_IP";

    /**
     * Singleton instance, created lazily by getInstance.
     */
    private static AppDataCollectionScript me = null;
    /**
     * Set to false at the start of initScript and set to true only in the handler that runs after
     * the evaluator's completion callback.
     */
    private boolean mIsScriptInitialized = false;
    /**
     * Receives onScriptLoaded. It is replaced on each initScript call and read again when the
     * ready message is handled, so the listener current at that moment is notified.
     */
    private AppDataCollectionScriptListener mListener;

    private FrmMdcApp mFrmMdcApp = null;
    /**
     * Questionnaire library list from the last initScript call; getUserLibsContent builds include
     * lines from it when the page is generated.
     */
    private IncludedLibFile[] mAppLibFiles = null;

    /**
     * Loads the generated page and runs the named function calls. A new evaluator is created on
     * each initScript call.
     */
    private JSEvaluator mJsEvaluator = null;

    /**
     * Bridge objects exposed to the page. Each is created in initScript with the app form and the
     * event listener, and is registered under the name its class returns from getName. jsmLog is
     * also read while the page is built, to fill the two log level constants.
     */
    private JSMDataCollection jsmDataCollection;
    private JSMLog jsmLog;
    private JSMUi jsmUi;
    private JSMTabGen jsmTabGen;
    private JSMCache jsmCache;
    private JSMSummaryPdf jsmSummaryPdf;
    private JSMSystem jsmSystem;
    private JSMIoT jsmIoT;
    private JSMUtil jsmUtil;
    private JSMLocation jsmLocation;
    private JSMConfig jsmConfig;
    private JSMBeacon jsmBeacon;
    private JSMExternalDb jsmExternalDb;
    private JSMSecurity jsmSecurity;
    private JSMIntent jsmIntent;

    /**
     * Log text per group id, keyed by AppDataCollection's current idgr at the time of each call.
     * Entries are created on demand and never removed here.
     */
    private Hashtable<Integer,StringBuilder> mHsIdgrJsLog = null;
    /**
     * Formats the timestamp that starts every log entry and the note written when a buffer is
     * emptied.
     */
    private SimpleDateFormat mSdfJsLog = new SimpleDateFormat("dd/MM/yyy HH:mm:ss");

    /**
     * Holds a single counter at index 0: the number of downloads finished in the current
     * downloadLibIfNecessary run. It is cleared and set back to 0 before the first download of
     * each run.
     */
    private Vector<Integer> mResourceIdx = null;

    /**
     * Script lookup for the current questionnaire. initScript creates it before the page is built,
     * and both the page builder and every event method read from it, so they work from the same
     * set of scripts.
     */
    private OptimizedScriptLoader mOptimizedScriptLoader;

    // -------------------------------------------------------------------------------------------
    //
    //  START - Object interface
    //
    // -------------------------------------------------------------------------------------------
    private AppDataCollectionScript() {
        // Both collections are created once here and live as long as the singleton.
        mHsIdgrJsLog = new Hashtable<Integer,StringBuilder>();
        mResourceIdx = new Vector<Integer>();
    }

    public static AppDataCollectionScript getInstance() {
        // Creates the instance on first use; later calls return the same object.
        if (me == null) {
            me = new AppDataCollectionScript();
        }
        return me;
    }

    // -------------------------------------------------------------------------------------------
    //
    //  END - Object interface
    //
    // -------------------------------------------------------------------------------------------


    // -------------------------------------------------------------------------------------------
    //
    //  START - Utils
    //
    // -------------------------------------------------------------------------------------------
    private File getMdcGlobalScriptFolder() {
        // Create root folder for global js libs
        String relativeDir = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME + "/appsdata";
        // Folder for the libraries listed by the global script record: appsdata directly under the
        // private download root. It is created with any missing parents whenever it does not exist
        // yet.
        File optionalFolderFile = new File(relativeDir);
        if (!optionalFolderFile.exists()) {
            optionalFolderFile.mkdirs();
        }
        return optionalFolderFile;
    }

    /**
     * Per-questionnaire folder: appsdata followed by the current questionnaire's idq under the
     * private download root, e.g. idq 12 gives the root plus /appsdata/12. It holds downloaded
     * libraries with their .ts files, the generated script.html and log.txt, and is created when
     * missing.
     */
    private File getScriptFolder() {
        // Create root folder for questionnaire js libs
        String relativeDir = "/appsdata/" + AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
        File optionalFolderFile = new File(AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME + relativeDir);
        if (!optionalFolderFile.exists()) {
            optionalFolderFile.mkdirs();
        }
        return optionalFolderFile;
    }

    /**
     * Reads the timestamp saved for a downloaded library: the first line of the file parsed as a
     * long, with 0 passed as the fallback. A missing file or any read error also yields 0, which
     * downloadLibIfNecessary treats as never downloaded.
     */
    private long getTsFromDateFile(String pathname) {

        long ts = 0;
        File file = new File(pathname);
        if (file.exists()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                // Only the first line is read, since setTsToDateFile writes the number followed by
                // a single newline.
                ts = NumberUtils.convertStringToLong(bufferedReader.readLine(), 0L);
                bufferedReader.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ts;
    }

    /**
     * Overwrites the file with the timestamp followed by a newline, the format getTsFromDateFile
     * reads back. Errors are printed and otherwise ignored, so a failed write can lead to the
     * library being fetched again on a later run.
     */
    private void setTsToDateFile(String pathname, long ts) {
        File file = new File(pathname);
        try {
            BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(file,false));
            bufferWriter.write(String.valueOf(ts) + "\n");
            bufferWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the questionnaire's library files up to date. It calls finishCallback with true when
     * everything is current or fetched, or with false as soon as one download fails. Files are
     * fetched one after another: each completed download starts the next one from the listener,
     * and the waiting dialog stays up until the chain ends.
     */
    private void downloadLibIfNecessary(IncludedLibFile[] appLibFiles, FinishCallback finishCallback) {
        try {
            if (appLibFiles != null && appLibFiles.length > 0) {
                // Collect the list of file to download
                final Vector<IncludedLibFile> downloadLibsFileList = new Vector<IncludedLibFile>();
                for (IncludedLibFile fl : appLibFiles) {
                    // The .ts file sits next to the library in the questionnaire folder, named
                    // after the library with .ts added, e.g. lib.js gives lib.js.ts.
                    long ts = getTsFromDateFile(getScriptFolder().getAbsolutePath() + "/" + fl.getFilename()+".ts");
                    // A file is queued when its stored timestamp is 0 or lower, or older than the
                    // file's date_ts. Example: stored 1000 with date_ts 1200 queues it; stored
                    // 1200 with date_ts 1200 skips it.
                    if (ts<=0 || fl.getDate_ts()>ts) {
                        downloadLibsFileList.add(fl);
                    }
                }

                final int libFilesToDownloadCount = downloadLibsFileList.size();
                // With nothing to fetch, the dialog is skipped and success is reported directly.
                if(libFilesToDownloadCount>0) {
                    // Shown once for the whole chain and dismissed only when the chain succeeds or
                    // stops on a failure.
                    ProgressDialog.showWaitingDialogMessage(mFrmMdcApp, 200, mFrmMdcApp.getResources().getString( R.string.msgJSDownloadingResources ));

                    // Reset the shared counter so a previous run's count does not shift which file
                    // is fetched next.
                    mResourceIdx.clear();
                    mResourceIdx.add(0,0);

                    AppResources.Callback callback = new AppResources.Callback() {
                        @Override
                        public void onFinish(boolean success, Uri uri, Object tag) {

                            // Count this finished download. The new count is also the index of the
                            // next file to fetch from the queue.
                            int idx = mResourceIdx.get(0);
                            idx++;
                            mResourceIdx.set(0,idx);

                            if(success) {

                                try {
                                    IncludedLibFile fl = (IncludedLibFile) tag;
                                    // Record the file's date_ts only after a successful download,
                                    // so the next run skips it. A failure leaves the old value, so
                                    // the file is queued again next time.
                                    String pathname = getScriptFolder().getAbsolutePath() + "/" + fl.getFilename() + ".ts";
                                    setTsToDateFile(pathname, fl.getDate_ts());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Example with three queued files: after the first finishes, idx
                                // is 1 and file 1 is fetched; after the second, idx is 2; after
                                // the third, idx is 3, which ends the chain with success.
                                if(idx<libFilesToDownloadCount) {
                                    IncludedLibFile fl = downloadLibsFileList.get(idx);
                                    // The same listener is passed on, so the next completion comes
                                    // back through this method with its own file as the tag.
                                    AppResources.with(mFrmMdcApp)
                                            .loadDefault(fl.getSource())
                                            .forceDownload(true)
                                            .tag(fl)
                                            .listener(this)
                                            .getResource();
                                } else {
                                    ProgressDialog.dismissWaitingDialog();
                                    finishCallback.onFinish(true);
                                }
                            } else {
                                // A failed download stops the chain: files later in the queue are
                                // not fetched, and the caller gets false.
                                ProgressDialog.dismissWaitingDialog();
                                finishCallback.onFinish(false);
                            }
                        }
                    };

                    // Start the chain with the first queued file; the rest follow from the
                    // listener.
                    IncludedLibFile fl = downloadLibsFileList.get(0);
                    AppResources.with(mFrmMdcApp)
                            .loadDefault(fl.getSource())
                            .forceDownload(true)
                            .tag(fl)
                            .listener(callback)
                            .getResource();
                } else {
                    finishCallback.onFinish(true);
                }
            } else {
                // A null or empty library list counts as success.
                finishCallback.onFinish(true);
            }
        } catch(Exception e) {
            Logger.e(e);
        }
    }

    private static String toJsStringLiteral(String value) {
        return new Gson().toJson(String.valueOf(value));
    }

    /**
     * Builds include lines for the questionnaire's own .js libraries in the folder from
     * getScriptFolder. Type 1 gives script tags for the HTML head; type 2 gives JS comment lines
     * for the inline block. Each line notes when the file is not on disk. Any other type, or no
     * matching files, yields just a newline.
     */
    private String getUserLibsContent(int type) {

        Vector<String> pathNameUserLib = new Vector<String>();

        // Add user lib file list
        String baseDownloadPath = getScriptFolder().getAbsolutePath();
        if (mAppLibFiles != null) {
            for (IncludedLibFile fl : mAppLibFiles) {
                // Matching and the path both use the lower-case name, e.g. Utils.JS is included as
                // utils.js.
                String downloadedFileName = fl.getFilename().toLowerCase();
                if (downloadedFileName.endsWith(".js")) {
                    pathNameUserLib.add(baseDownloadPath + "/" + downloadedFileName);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String pathName : pathNameUserLib) {
            File fileLib = new File(pathName);
            if(type==1) {
                // The note is based on whether the file exists at build time; the tag is written
                // either way.
                String msgNotDownload = fileLib.exists() ? "" : " <!-- file not downloaded -->";
                sb.append("<script src=\"file://").append(pathName).append("\">")
                        .append("</script>  ").append(msgNotDownload)
                        .append("\n");
            } else if (type==2) {
                String msgNotDownload = fileLib.exists() ? "" : " // file not downloaded";
                sb.append("// Include file://").append(pathName).append(";")
                        .append("  ").append(msgNotDownload)
                        .append("\n");
            }
        }
        // The trailing newline separates this block from what follows in both the head and the
        // inline script.
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds the same kind of include lines for libraries listed in the global script record,
     * found in the appsdata root folder. The list is a JSON array of IncludedLibFile read from
     * that record's custom1 field, and only .js entries with includeinapp set are used. Returns an
     * empty string when the record is absent, its JSON is empty, or parsing throws.
     */
    private String getMdcGlobalLibsContent(int type) {

        StringBuilder sb = new StringBuilder();
        IncludedLibFile[] appLibs = null;

        MdcScript mdcGlobalScript = mOptimizedScriptLoader.getMdcGlobalScript();
        if (mdcGlobalScript != null) {
            String json = mdcGlobalScript.getCustom1();
            json = StringUtils.trim(json);
            if (!json.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    // A parse error is logged and leaves appLibs null, so no global lines are
                    // written and the page is built without them.
                    appLibs = gson.fromJson(json, IncludedLibFile[].class);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }

        if (appLibs != null) {

            Vector<String> pathNameUserLib = new Vector<String>();

            // Add global lib file list
            String baseDownloadPath = getMdcGlobalScriptFolder().getAbsolutePath();
            for (IncludedLibFile fl : appLibs) {
                String downloadedFileName = fl.getFilename().toLowerCase();
                if (downloadedFileName.endsWith(".js") &&
                    fl.isIncludeinapp())
                    pathNameUserLib.add(baseDownloadPath + "/" + downloadedFileName);
            }
            for (String pathName : pathNameUserLib) {
                File fileLib = new File(pathName);
                if(type==1) {
                    // For type 1 a present file is marked as a global file and a missing one as
                    // not downloaded; type 2 marks only missing files.
                    String msgNotDownload = fileLib.exists() ? "<!-- global file -->" : " <!-- global file not downloaded -->";
                    sb.append("<script src=\"file://").append(pathName).append("\">")
                            .append("</script>  ").append(msgNotDownload)
                            .append("\n");
                } else if (type==2) {
                    String msgNotDownload = fileLib.exists() ? "" : " // global file not downloaded";
                    sb.append("// Include global file://").append(pathName).append(";")
                            .append("  ").append(msgNotDownload)
                            .append("\n");
                }
            }
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------------------------
    //
    //  END - Utils
    //
    // -------------------------------------------------------------------------------------------


    // ------------------------------------------------------------------------------------------------------
    //
    //  START - Main function
    //
    // ------------------------------------------------------------------------------------------------------
    public boolean isScriptInitialized() {
        return mIsScriptInitialized;
    }

    public String getScriptFileName() {
        // The path depends on the current questionnaire, so it changes when the current
        // questionnaire changes.
        return new File(getScriptFolder(), SCRIPT_FILE_NAME).getAbsolutePath();
    }

    /**
     * Generates the full page, writes it to script.html (replacing any earlier page) and returns
     * that file. It needs jsmLog and the script loader from initScript. The JS is built in this
     * order: object type definitions, constants, the questionnaire global script as is, then each
     * questionnaire and question hook wrapped as a function whose name matches the one the event
     * methods call.
     */
    public File getDataCollectionScriptFile() throws Exception {
        StringBuilder scriptDoc = new StringBuilder();

        // -------------------------------------------------------------------------------------------
        // Define objects
        // -------------------------------------------------------------------------------------------
        // Add object type definition header
        scriptDoc.append("/*\n");
        scriptDoc.append(" *  -------------- OBJECT TYPE DEFINITION --------------  \n" );
        scriptDoc.append(" */\n\n");

        // FORM
        JSForm jsForm = new JSForm();
        // Each model class contributes its own JS type definition text, and the order of these
        // calls is the order in the page.
        scriptDoc.append(jsForm.getScript());

        // TabGenAcq
        JSTabGenAcq jsTabGenAcq = new JSTabGenAcq();
        scriptDoc.append(jsTabGenAcq.getScript());

        // FormValue
        JSFormValue jsFormValue = new JSFormValue();
        scriptDoc.append(jsFormValue.getScript());

        // JSFormValueExt
        JSFormValueExt jsFormValueExt = new JSFormValueExt();
        scriptDoc.append(jsFormValueExt.getScript());

        // JSFormValueExtra
        JSFormValueExtra jsFormValueExtra = new JSFormValueExtra();
        scriptDoc.append(jsFormValueExtra.getScript());

        // JSFormValueExtraMedia
        JSFormValueExtraMedia jsFormValueExtraMedia = new JSFormValueExtraMedia();
        scriptDoc.append(jsFormValueExtraMedia.getScript());

        // JSTabGen
        JSTabGen jsTabGen = new JSTabGen();
        scriptDoc.append(jsTabGen.getScript());

        // JSTabGenFirstSegment
        JSTabGenFirstSegment jsTabGenFirstSegment = new JSTabGenFirstSegment();
        scriptDoc.append(jsTabGenFirstSegment.getScript());


        // JSIoTMessage
        JSIoTMessage jsIoTMessage = new JSIoTMessage();
        scriptDoc.append(jsIoTMessage.getScript());

        // JSBeacon
        JSBeacon jsBeacon = new JSBeacon();
        scriptDoc.append(jsBeacon.getScript());

        // JSIntentExtra
        JSIntentExtra jsIntentExtra = new JSIntentExtra();
        scriptDoc.append(jsIntentExtra.getScript());

        scriptDoc.append("\n\n");
        scriptDoc.append("/*\n");
        scriptDoc.append(" *  -------- END - OBJECT TYPE DEFINITION - END --------  \n" );
        scriptDoc.append(" */\n\n");


        // -------------------------------------------------------------------------------------------
        // Define constants
        // -------------------------------------------------------------------------------------------
        scriptDoc.append("/*\n");
        scriptDoc.append(" *  --------------------- CONSTANTS --------------------  \n" );
        scriptDoc.append(" */\n\n");

        // Fixed separator strings written as JS constants for the scripts to use. The two log
        // levels are read from jsmLog at build time, so a later change to them reaches the scripts
        // only after the page is rebuilt.
        scriptDoc.append("const LOOKUP_KEY_FIELD_VALUE_SEPARATOR='||';\n" );
        scriptDoc.append("const LOOKUP_APP_SEPARATOR='<<>>';\n" );
        scriptDoc.append("const LOOKUP_RECORD_SEPARATOR='/^0^/';\n" );
        scriptDoc.append("const LOOKUP_RECORD_KEY_START='/^TGK=';\n" );
        scriptDoc.append("const LOOKUP_RECORD_KEY_END='TGK^/';\n" );
        scriptDoc.append("const LOCAL_DEBUG_LEVEL=" + jsmLog.getAppLocalLogLevel() + ";\n");
        scriptDoc.append("const REMOTE_DEBUG_LEVEL=" + jsmLog.getAppRemoteLogLevel() + ";\n");

        scriptDoc.append("\n");
        scriptDoc.append("/*\n");
        scriptDoc.append(" *  ------------------ END - CONSTANTS  ---------------- \n" );
        scriptDoc.append(" */\n\n");


        // -------------------------------------------------------------------------------------------
        // Add Global Script
        // -------------------------------------------------------------------------------------------
        scriptDoc.append("/*\n");
        scriptDoc.append(" *  ----------------- APP GLOBAL SCRIPT ----------------  \n" );
        scriptDoc.append(" */\n\n");

        MdcScript aMdcScript = null;
        String aJsContent = "";

        // --- Add Questionnaire global script
        aMdcScript = mOptimizedScriptLoader.getQuestionnaireGlobalScript();
        aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
        // The questionnaire global script is trimmed but not wrapped in a function, so its
        // top-level declarations are visible to every wrapped function that follows in the same
        // block.
        scriptDoc.append(aJsContent.trim());

        // --- Add Questionnaire enter app script
        aMdcScript = mOptimizedScriptLoader.getQuestionnaireEnterScript();
        aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
        // Hook bodies are wrapped only when they are non-empty after trimming. Each wrapper ends
        // with return 1, so a body that runs to its end without its own return yields 1, while an
        // earlier return in the body still decides the result.
        aJsContent = StringUtils.trim(aJsContent);
        if(!aJsContent.isEmpty()) {
            scriptDoc.append("\nfunction q_enter_app() {");
            scriptDoc.append("\n" + aJsContent);
            scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
            scriptDoc.append("\n" + "}");
            scriptDoc.append("\n\n  ");
        }

        // --- Add Questionnaire exit script
        aMdcScript = mOptimizedScriptLoader.getQuestionnaireExitScript();
        aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
        aJsContent = StringUtils.trim(aJsContent);
        if(!aJsContent.isEmpty()) {
            scriptDoc.append("\nfunction q_exit_app() {");
            scriptDoc.append("\n" + aJsContent);
            scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
            scriptDoc.append("\n" + "}");
            scriptDoc.append("\n\n  ");
        }

        // --- Add Questionnaire beacons on change script
        aMdcScript = mOptimizedScriptLoader.getQuestionnaireBeaconsOnChangeScript();
        aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
        aJsContent = StringUtils.trim(aJsContent);
        if(!aJsContent.isEmpty()) {
            // The parameter names in each signature are the names the script body can use. The
            // matching event method passes its arguments in the same order.
            scriptDoc.append("\nfunction q_beacons_onchange_app(jsonBeaconsList) {");
            scriptDoc.append("\n" + aJsContent);
            scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
            scriptDoc.append("\n" + "}");
            scriptDoc.append("\n\n  ");
        }

        // --- Add Questionnaire on foreground script
        aMdcScript = mOptimizedScriptLoader.getQuestionnaireOnForegroundScript();
        aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
        aJsContent = StringUtils.trim(aJsContent);
        if(!aJsContent.isEmpty()) {
            scriptDoc.append("\nfunction q_onforeground_app() {");
            scriptDoc.append("\n" + aJsContent);
            scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
            scriptDoc.append("\n" + "}");
            scriptDoc.append("\n\n  ");
        }

        // --- Add Questionnaire on broadcast data received
        aMdcScript = mOptimizedScriptLoader.getQuestionnaireOnBroadcastReceiverScript();
        aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
        aJsContent = StringUtils.trim(aJsContent);
        if(!aJsContent.isEmpty()) {
            // Arguments arrive as the filter action string, the escaped JSON list of intent
            // extras, the idRef number and the timeout boolean, in the order
            // onBroadcastReceiverApp builds them.
            scriptDoc.append("\nfunction q_onbroadcastreceiver_app(filterAction, jsonListOfJSIntentExtra, idRef, reachedTimeout) {");
            scriptDoc.append("\n" + aJsContent);
            scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
            scriptDoc.append("\n" + "}");
            scriptDoc.append("\n\n  ");
        }

        scriptDoc.append("\n\n");
        scriptDoc.append("/*\n");
        scriptDoc.append(" *  ---------- END - APP GLOBAL SCRIPT - END  ---------- \n" );
        scriptDoc.append(" */\n\n");


        // -------------------------------------------------------------------------------------------
        // Retrieve all scripts of the questionnaire
        // -------------------------------------------------------------------------------------------
        Vector<Question> aListOfQuestions = AppDataCollection.getInstance().getSortedListOfAllQuestions();
        for(Question aQuestion : aListOfQuestions) {
            int iddContext = aQuestion.getIdd();

            // --- Add ENTER question script
            aMdcScript = mOptimizedScriptLoader.getQuestionEnterScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_enter_" + iddContext + "(currentIdd, fromBack) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }


            // --- Add ENTERED question script
            aMdcScript = mOptimizedScriptLoader.getQuestionEnteredScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_entered_" + iddContext + "(currentIdd, fromBack) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }


            // --- Add EXIT question script
            aMdcScript = mOptimizedScriptLoader.getQuestionExitScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                                "function q_exit_" + iddContext + "(currentIdd, back) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add ACTION question script(s)
            Vector<MdcScript> scriptL = mOptimizedScriptLoader.getQuestionActionsScripts(iddContext);
            for(MdcScript mdcS :scriptL) {
                aJsContent = mdcS.getScript();
                aJsContent = StringUtils.trim(aJsContent);
                int idRef = mdcS.getIdref();
                if(!aJsContent.isEmpty()) {
                    scriptDoc.append("\n" +
                                    "function q_action_" + iddContext + "_" + idRef + "(currentIdd) {");
                    scriptDoc.append("\n" + aJsContent);
                    scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                    scriptDoc.append("\n" + "}");
                    scriptDoc.append("\n\n  ");
                }
            }


            // --- Add SummaryPdf script
            aMdcScript = mOptimizedScriptLoader.getQuestionSummaryPdfMappingScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                                "function q_summarypdfmapping_" + iddContext + "(currentIdd) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add barcodeData script
            aMdcScript = mOptimizedScriptLoader.getQuestionBarcodeDataScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                                "function q_barcodedata_" + iddContext + "(currentIdd,barcodeType,data) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add nfcData script
            aMdcScript = mOptimizedScriptLoader.getQuestionNfcDataScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                                "function q_nfcdata_" + iddContext + "(currentIdd,data) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add recordClick script
            aMdcScript = mOptimizedScriptLoader.getQuestionRecordClickScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_recordclick_" + iddContext + "(currentIdd,jsonJSTabGen,type,position,dialogButtonClick) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add recordItemClick script
            aMdcScript = mOptimizedScriptLoader.getQuestionRecordItemClickScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_recorditemclick_" + iddContext + "(currentIdd,jsonSelectedJSTabGen,jsonUnselectedJSTabGen) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add messageCallback script
            aMdcScript = mOptimizedScriptLoader.getQuestionMessageCallbackScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_messagecallback_" + iddContext + "(currentIdd,idRef,buttonClick) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add locationCallback script
            aMdcScript = mOptimizedScriptLoader.getQuestionLocationCallbackScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_locationcallback_" + iddContext + "(currentIdd,idRef,isTimeout,address,lat,lng) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add lookupAcqFieldValueChangedFrmGfd script
            aMdcScript = mOptimizedScriptLoader.getQuestionLookupAcqFieldValueChangedScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_lookupacqfrmchange_" + iddContext + "(currentIdd,jsonJSTabGen,jsonJSTabGenAcq,value) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add singleFormCallback script
            aMdcScript = mOptimizedScriptLoader.getQuestionSingleFormCallbackScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_singleformcallback_" + iddContext + "(currentIdd,singleFormIdd,buttonClick) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add lookupManualSortCallback script
            aMdcScript = mOptimizedScriptLoader.getQuestionLookupManualSortCallbackScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_lookupmanualsortcallback_" + iddContext + "(currentIdd,jsonSortedJSTabGen) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }

            // --- Add btPrintCallback script
            aMdcScript = mOptimizedScriptLoader.getQuestionBtPrintCallbackScript(iddContext);
            aJsContent = (aMdcScript != null) ? aMdcScript.getScript() : "";
            aJsContent = StringUtils.trim(aJsContent);
            if(!aJsContent.isEmpty()) {
                scriptDoc.append("\n" +
                        "function q_btprintcallback_" + iddContext + "(currentIdd,resultCode) {");
                scriptDoc.append("\n" + aJsContent);
                scriptDoc.append("\n" + INDENT_SPACES + "return 1;");
                scriptDoc.append("\n" + "}");
                scriptDoc.append("\n\n  ");
            }
        }

        // -------------------------------------------------------------------------------------------
        // Define Project content
        // -------------------------------------------------------------------------------------------
        StringBuilder projectSb = new StringBuilder()
                .append("<!DOCTYPE html> ")
                .append("\n")
                .append("<html> ").append("\n")
                .append("<head> ").append("\n")
                .append(this.getMdcGlobalLibsContent(1))
                .append(this.getUserLibsContent(1))
                .append("<title>jsScript</title> ")
                .append("\n")
                .append("<script type=\"text/javascript\">") .append("\n\n")
                .append(START_JS_CODE_LINE) .append("\n")
                .append(this.getMdcGlobalLibsContent(2) + "\n")
                .append(this.getUserLibsContent(2) + "\n")
                .append(scriptDoc).append("\n")
                .append(END_JS_CODE_LINE) .append("\n")
                .append("</script> ")
                .append("\n")
                .append("</head> ")
                .append("\n")
                .append("<body>").append("\n")
                .append("</body>").append("\n")
                .append("</html>");

        // -------------------------------------------------------------------------------------------
        // Return file
        // -------------------------------------------------------------------------------------------
        File scriptFile = new File(getScriptFileName());
        // A FileWriter without the append flag replaces the previous page, and closing it in
        // finally releases the file even when the write throws.
        FileWriter fileWriter = new FileWriter(scriptFile);
        try {
            fileWriter.write(projectSb.toString());
        } finally {
            fileWriter.close();
        }

        return scriptFile;
    }

    /**
     * Sets up the script engine for the current questionnaire and returns before loading ends;
     * completion is reported through listener.onScriptLoaded. Steps run in a fixed order: create
     * the evaluator, create and register the bridges, read scripts from the database, download
     * libraries, then build and load the page. The loader must exist before the download callback
     * builds the page, because the builder reads from it.
     */
    public void initScript(FrmMdcApp frmMdcApp, IncludedLibFile[] appLibFiles, AppDataCollectionScriptListener listener, JSMEventListener jsEventListener) {
        // Cleared first so isScriptInitialized reports false while a new page loads.
        mIsScriptInitialized = false;
        mFrmMdcApp = frmMdcApp;
        mAppLibFiles = appLibFiles;
        mListener = listener;

        System.currentTimeMillis();
        try {

            // --------------------------------------------------------------------------
            // MdcHandler for Script Loaded
            // --------------------------------------------------------------------------
            MdcHandler aMdcHandler = new MdcHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // Runs when the ready message is handled: it marks the script ready and
                    // notifies whichever listener the field holds at that moment.
                    mIsScriptInitialized = true;
                    mListener.onScriptLoaded();
                }
            };


            // --------------------------------------------------------------------------
            // JsEvaluator
            // --------------------------------------------------------------------------
            mJsEvaluator = new JSEvaluator(frmMdcApp, () -> {
                // The callback given to the evaluator sends the ready message 100 ms later. With a
                // null listener nothing is sent, so isScriptInitialized stays false.
                if(mListener!=null) {
                    aMdcHandler.sendEmptyMessageDelayed(0, 100);
                }
            });

            // --------------------------------------------------------------------------
            // Create JavaScript interface objects
            // --------------------------------------------------------------------------
            jsmDataCollection = new JSMDataCollection(frmMdcApp, jsEventListener);
            jsmLog = new JSMLog(frmMdcApp, jsEventListener);
            jsmUi = new JSMUi(frmMdcApp, jsEventListener);
            jsmTabGen = new JSMTabGen(frmMdcApp, jsEventListener);
            jsmCache = new JSMCache(frmMdcApp, jsEventListener);
            jsmSummaryPdf = new JSMSummaryPdf(frmMdcApp, jsEventListener);
            jsmSystem = new JSMSystem(frmMdcApp, jsEventListener);
            jsmIoT = new JSMIoT(frmMdcApp, jsEventListener);
            jsmUtil = new JSMUtil(frmMdcApp, jsEventListener);
            jsmLocation = new JSMLocation(frmMdcApp, jsEventListener);
            jsmConfig = new JSMConfig(frmMdcApp, jsEventListener);
            jsmBeacon = new JSMBeacon(frmMdcApp, jsEventListener);
            jsmExternalDb = new JSMExternalDb(frmMdcApp, jsEventListener);
            jsmSecurity = new JSMSecurity(frmMdcApp, jsEventListener);
            jsmIntent = new JSMIntent(frmMdcApp, jsEventListener);

            // All bridges are registered here, before the page is loaded further down, each under
            // the name its class's getName returns.
            mJsEvaluator.addJavascriptInterface(jsmDataCollection, JSMDataCollection.getName());

            mJsEvaluator.addJavascriptInterface(jsmLog, JSMLog.getName());
            mJsEvaluator.addJavascriptInterface(jsmUi, JSMUi.getName());
            mJsEvaluator.addJavascriptInterface(jsmTabGen, JSMTabGen.getName());
            mJsEvaluator.addJavascriptInterface(jsmCache, JSMCache.getName());
            mJsEvaluator.addJavascriptInterface(jsmSummaryPdf, JSMSummaryPdf.getName());
            mJsEvaluator.addJavascriptInterface(jsmSystem, JSMSystem.getName());
            mJsEvaluator.addJavascriptInterface(jsmIoT, JSMIoT.getName());
            mJsEvaluator.addJavascriptInterface(jsmUtil, JSMUtil.getName());
            mJsEvaluator.addJavascriptInterface(jsmLocation, JSMLocation.getName());
            mJsEvaluator.addJavascriptInterface(jsmConfig, JSMConfig.getName());
            mJsEvaluator.addJavascriptInterface(jsmBeacon, JSMBeacon.getName());
            mJsEvaluator.addJavascriptInterface(jsmExternalDb, JSMExternalDb.getName());
            mJsEvaluator.addJavascriptInterface(jsmSecurity, JSMSecurity.getName());
            mJsEvaluator.addJavascriptInterface(jsmIntent, JSMIntent.getName());


            // Scripts are read for the current questionnaire's idq; rows stored under id 0 fill
            // any gaps.
            int idq = AppDataCollection.getInstance().getCurrentQuestionnaire().getIdq();
            mOptimizedScriptLoader = new OptimizedScriptLoader(idq);
            // The callback builds and loads the page whether or not the download succeeded, since
            // missing files are only marked in the include lines. On failure an error dialog is
            // shown after the load has been started. A build or load error is logged.
            downloadLibIfNecessary(appLibFiles, (success) -> {
                try {
                    // --------------------------------------------------------------------------
                    // Load file content
                    // --------------------------------------------------------------------------
                    File file = getDataCollectionScriptFile();
                    mJsEvaluator.loadFile(file);
                } catch (Exception e) {
                    Logger.e(e);
                }

                if(!success) {
                    JSUtils.showJSDownloadResourcesErrorDialog(mFrmMdcApp);
                }
            });


        } catch (Exception e) {
            Logger.e(e);
        }

    }

    public OptimizedScriptLoader getScriptLoader() {
        return mOptimizedScriptLoader;
    }

    public JSMSummaryPdf getJSMSummaryPdf() {
        return jsmSummaryPdf;
    }

    public JSMIoT getJSMIot() {
        return jsmIoT;
    }

    /**
     * Calls q_enter_app when a questionnaire enter script exists; otherwise the callback gets
     * onReturn(1, false) at once on the calling thread. Every event method below follows the same
     * pattern with the same fallback values, so callers can treat a missing script like a script
     * that returned 1.
     */
    public void enterApp(JSReturnCallBack jsReturnCallBack) {
        String funcName = "enterApp";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionnaireEnterScript();
        if (aMdcScript != null) {
            String functionName = "q_enter_app";
            mJsEvaluator.callFunction(functionName, jsReturnCallBack);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        // Logged whether or not the function was called.
        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void exitApp(JSReturnCallBack jsReturnCallBack) {
        String funcName = "exitApp";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionnaireExitScript();
        if (aMdcScript != null) {
            String functionName = "q_exit_app";
            mJsEvaluator.callFunction(functionName, jsReturnCallBack);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    /**
     * Each beacon is wrapped in a JSBeacon, and the list is sent as one escaped JSON argument,
     * matching the jsonBeaconsList parameter of the generated function.
     */
    public void beaconsOnChangeApp(Vector<MdcBeacon> beaconsList, JSReturnCallBack jsReturnCallBack) {
        String funcName = "beaconsOnChangeApp";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionnaireBeaconsOnChangeScript();
        if (aMdcScript != null) {
            Vector<JSBeacon> jsBeaconList = new Vector<JSBeacon>();
            for(MdcBeacon b : beaconsList) {
                JSBeacon jsBeacon = new JSBeacon(b);
                jsBeaconList.add(jsBeacon);
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsonBeaconsList = gson.toJson(jsBeaconList);

            String functionName = "q_beacons_onchange_app";
            String[] params = new String[]{
                    JSUtils.escapeJsonParameter(jsonBeaconsList)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);

        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void onForegroundApp(JSReturnCallBack jsReturnCallBack){
        String funcName = "onForegroundApp";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionnaireOnForegroundScript();
        if (aMdcScript != null) {
            String functionName = "q_onforeground_app";
            mJsEvaluator.callFunction(functionName, jsReturnCallBack);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    /**
     * filterAction goes through toJsStringLiteral so any quotes in it stay inside the string. The
     * extras list is sent as escaped JSON, and idRef and the timeout flag as bare number and
     * boolean text, e.g. 5 and true.
     */
    public void onBroadcastReceiverApp(String filterAction, Vector<JSIntentExtra> intExtraList, int idRef, boolean reachedTimeout, JSReturnCallBack jsReturnCallBack){
        String funcName = "onBroadcastReceiverApp";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionnaireOnBroadcastReceiverScript();
        if (aMdcScript != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsonListOfJSIntentExtra = gson.toJson(intExtraList);

            String functionName = "q_onbroadcastreceiver_app";
            String[] params = new String[]{
                    toJsStringLiteral(filterAction),
                    JSUtils.escapeJsonParameter(jsonListOfJSIntentExtra),
                    String.valueOf(idRef),
                    String.valueOf(reachedTimeout)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    /**
     * Arguments are passed as JS literal text: the idd as a number and fromBack as true or false.
     * Example: 42 and false call q_enter_42(42, false).
     */
    public void enterQuestion(int iddContext, boolean fromBack, JSReturnCallBack jsReturnCallBack) {
        String funcName = "enterQuestion";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionEnterScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_enter_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(fromBack)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void enteredQuestion(int iddContext, boolean fromBack, JSReturnCallBack jsReturnCallBack) {
        String funcName = "enteredQuestion";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionEnteredScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_entered_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(fromBack)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    /**
     * Same shape as enterQuestion, but for the exit key; the second argument fills the generated
     * function's back parameter.
     */
    public void exitQuestion(int iddContext, boolean back, JSReturnCallBack jsReturnCallBack) {
        String funcName = "exitQuestion";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionExitScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_exit_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(back)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    /**
     * Looks up the single action keyed by idd and actionId, e.g. 42 and 3 give q_action_42_3, the
     * name the page builder gave that script.
     */
    public void actionQuestion(int iddContext, int actionId, JSReturnCallBack jsReturnCallBack) {
        String funcName = "actionQuestion";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionActionScript(iddContext, actionId );
        if (aMdcScript != null) {
            String functionName = "q_action_" + iddContext + "_" + actionId;
            String[] params = new String[]{
                    String.valueOf(iddContext)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    public void summaryPdfMappingQuestion(int iddContext, JSReturnCallBack jsReturnCallBack) {
        String funcName = "summaryPdfMappingQuestion";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionSummaryPdfMappingScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_summarypdfmapping_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    /**
     * barcodeType is placed between single quotes unchanged, which fits the
     * ON_BARCODE_DATA_BARCODETYPE_* values. data goes through JSUtils.quoteParameter before being
     * wrapped in single quotes the same way.
     */
    public void barcodeData(int iddContext, String barcodeType, String data, JSReturnCallBack jsReturnCallBack) {
        String funcName = "barcodeData";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionBarcodeDataScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_barcodedata_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    "'" + barcodeType + "'",
                    "'" + JSUtils.quoteParameter(data) + "'"
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void nfcData(int iddContext, String data, JSReturnCallBack jsReturnCallBack) {
        String funcName = "nfcData";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionNfcDataScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_nfcdata_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    "'" + JSUtils.quoteParameter(data) + "'"
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void recordClick(int iddContext, TabGen tg, int type,  int position, int dialogButtonClick, JSReturnCallBack jsReturnCallBack) {
        String funcName = "recordClick";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionRecordClickScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_recordclick_" + iddContext;

            // The record is converted to a JSTabGen and serialised to JSON. The JSON is also
            // written to the debug log before being escaped for the call.
            JSTabGen jsTabGen = new JSTabGen(tg, true);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsStr = gson.toJson(jsTabGen);
            Logger.d(jsStr);

            String[] params = new String[]{
                    String.valueOf(iddContext),
                    JSUtils.escapeJsonParameter(jsStr),
                    String.valueOf(type),
                    String.valueOf(position),
                    String.valueOf(dialogButtonClick)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void recordItemClick(int iddContext, TabGen selectedTg, TabGen unselectedTg, JSReturnCallBack jsReturnCallBack) {
        String funcName = "recordItemClick";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionRecordItemClickScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_recorditemclick_" + iddContext;

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            // If building or serialising either record throws, that argument is sent as an escaped
            // empty string instead of failing the whole call.
            String jsSelectedStr = "";
            try {
                JSTabGen jsTabGen = new JSTabGen(selectedTg, true);
                jsSelectedStr = gson.toJson(jsTabGen);
            } catch(Exception e) {}

            String jsUnselectedStr = "";
            try {
                JSTabGen jsTabGen = new JSTabGen(unselectedTg, true);
                jsUnselectedStr = gson.toJson(jsTabGen);
            } catch(Exception e) {}

            String[] params = new String[]{
                    String.valueOf(iddContext),
                    JSUtils.escapeJsonParameter(jsSelectedStr),
                    JSUtils.escapeJsonParameter(jsUnselectedStr)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    public void messageCallback(int iddContext, int idRef, int buttonClick, JSReturnCallBack jsReturnCallBack) {
        String funcName = "messageCallback";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionMessageCallbackScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_messagecallback_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(idRef),
                    String.valueOf(buttonClick)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    /**
     * The address goes through toJsStringLiteral. Latitude and longitude use Double's text form,
     * e.g. 45.5 stays 45.5.
     */
    public void locationCallback(int iddContext, int idRef, boolean reachedTimeout, String address, double latitude, double longitude, JSReturnCallBack jsReturnCallBack) {
        String funcName = "locationCallback";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionLocationCallbackScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_locationcallback_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(idRef),
                    String.valueOf(reachedTimeout),
                    toJsStringLiteral(address),
                    String.valueOf(latitude),
                    String.valueOf(longitude)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    public void lookupAcqFieldValueChanged(int iddContext, TabGen selectedLookupTg, TabGenAcq selectedLookupTgAcq, String destinationFieldValue, JSReturnCallBack jsReturnCallBack) {
        String funcName = "lookupAcqFieldValueChanged";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionLookupAcqFieldValueChangedScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_lookupacqfrmchange_" + iddContext;

            JSTabGen jsTabGen = new JSTabGen(selectedLookupTg, true);

            // The acquisition record is optional: when it is null, its argument is an escaped
            // empty string.
            JSTabGenAcq jsTabGenAcq = null;
            if(selectedLookupTgAcq != null) {
                jsTabGenAcq = new JSTabGenAcq(selectedLookupTgAcq);
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            String selectedLookupTgStr = gson.toJson(jsTabGen);
            String selectedLookupTgAcqStr = (jsTabGenAcq != null) ? gson.toJson(jsTabGenAcq) : "";

            String[] params = new String[]{
                    String.valueOf(iddContext),
                    JSUtils.escapeJsonParameter(selectedLookupTgStr),
                    JSUtils.escapeJsonParameter(selectedLookupTgAcqStr),
                    toJsStringLiteral(destinationFieldValue)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    public void singleFormCallback(int iddContext, int singleFormIdd, int buttonClick, JSReturnCallBack jsReturnCallBack) {
        String funcName = "singleFormCallback";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionSingleFormCallbackScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_singleformcallback_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(singleFormIdd),
                    String.valueOf(buttonClick)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    public void lookupManualSortCallback(int iddContext, Vector<TabGen> tabGenL, JSReturnCallBack jsReturnCallBack) {
        String funcName = "lookupManualSortCallback";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionLookupManualSortCallbackScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_lookupmanualsortcallback_" + iddContext;

            // Each record in the list is converted in order, so the JSON array keeps the order it
            // was given.
            Vector<JSTabGen> tabGenLJson = new Vector<JSTabGen>();
            for(TabGen tabGen : tabGenL) {
                JSTabGen jsTabGen = new JSTabGen(tabGen, true);
                tabGenLJson.add(jsTabGen);
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            String tabGenLStr = gson.toJson(tabGenLJson);

            String[] params = new String[]{
                    String.valueOf(iddContext),
                    JSUtils.escapeJsonParameter(tabGenLStr),
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }


    public void btPrintCallback(int iddContext, int resultCode, JSReturnCallBack jsReturnCallBack) {
        String funcName = "btPrintCallback";

        MdcScript aMdcScript = mOptimizedScriptLoader.getQuestionBtPrintCallbackScript( iddContext );
        if (aMdcScript != null) {
            String functionName = "q_btprintcallback_" + iddContext;
            String[] params = new String[]{
                    String.valueOf(iddContext),
                    String.valueOf(resultCode)
            };
            mJsEvaluator.callFunction(functionName, jsReturnCallBack, params);
        } else {
            jsReturnCallBack.onReturn(1, false);
        }

        Logger.d( "JS AppDataCollection Call: " + funcName );
    }

    /**
     * Appends a timestamped message to the current group's buffer, but only when the questionnaire
     * has JS debug enabled; any error while reading that flag counts as disabled. Example: a
     * buffer already at 10000 characters is emptied and restarted with a note before the new
     * message is added.
     */
    public void addJsLogMessage(String message) {

        boolean active = false;
        try {
            active = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt().isJsDebug();
        } catch (Exception e) {}

        if (active) {

            int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            StringBuilder sb = mHsIdgrJsLog.get(idgr);
            if (sb == null) {
                sb = new StringBuilder();
            }
            if (sb.length() >= MAX_JS_LOG_LENGTH) {
                sb.setLength(0);
                sb.append("\n" + mSdfJsLog.format(new Date()) + "   Logger emptied because was to long.\n");
            }

            sb.append("\n" + mSdfJsLog.format(new Date()) + "   " + message + "\n");
            // Putting the buffer back stores it for a group seen for the first time; for an
            // existing group the same object is stored again.
            mHsIdgrJsLog.put(idgr, sb);
        }
    }

    /**
     * Returns the current group's log text, storing an empty buffer for the group if none existed
     * yet.
     */
    public String getJslLogMessage() {
        int idgr = AppDataCollection.getInstance().getCurrentIdgr();
        StringBuilder sb = mHsIdgrJsLog.get(idgr);
        if (sb == null) {
            sb = new StringBuilder();
        }
        mHsIdgrJsLog.put(idgr, sb);
        return sb.toString();
    }

    /**
     * Empties the current group's buffer in place and keeps its entry. Errors are ignored.
     */
    public void clearJsLogMessage() {
        try {
            int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            StringBuilder sb = mHsIdgrJsLog.get(idgr);
            if (sb == null) {
                sb = new StringBuilder();
            }
            mHsIdgrJsLog.put(idgr, sb);
            sb.setLength(0);

        } catch (Exception e) {
        }
    }

    /**
     * Delegates to JSMCache for the current group id. Errors are ignored.
     */
    private void clearLocalCache() {
        try {
            int idgr = AppDataCollection.getInstance().getCurrentIdgr();
            JSMCache.clearLocalCache(idgr);

        } catch (Exception e) {
        }
    }

    /**
     * Called at the start of a new collection so that cached values and log text from the previous
     * one do not carry over for this group.
     */
    public void startNewDataCollection() {
        // Clear local cache memory from previous temporary data
        clearLocalCache();
        // Clear js collection log
        clearJsLogMessage();
    }

    public String getDataCollectionLogFileName() {
        return new File(getScriptFolder(), LOG_FILE_NAME).getAbsolutePath();
    }

    /**
     * Writes the current group's log text, possibly empty, to log.txt in the questionnaire folder,
     * replacing earlier content, and returns the file. Unlike getJslLogMessage, it does not store
     * a new buffer for the group.
     */
    public File getDataCollectionLogFile() throws Exception {
        StringBuilder sb = null;
        int idgr = AppDataCollection.getInstance().getCurrentIdgr();
        sb = mHsIdgrJsLog.get(idgr);
        if(sb==null) {
            sb = new StringBuilder();
        }

        File logFile = new File(getDataCollectionLogFileName());
        FileWriter fileWriter = new FileWriter(logFile);
        try {
            fileWriter.write(sb.toString());
        } finally {
            fileWriter.close();
        }

        return logFile;
    }

    /**
     * Loads the script rows for one questionnaire into a map keyed idd-type-idref, e.g. idd 42,
     * type 10, idref 0 gives "42-10-0", so each getter is a single lookup by a fixed key pattern.
     * Getters that take no idd use keys starting with 0. A missing key returns null, which callers
     * treat as no script.
     */
    public static class OptimizedScriptLoader {
        private HashMap<String, MdcScript> hsScripts = new HashMap<>();

        public OptimizedScriptLoader(int idq) {
            try {
                AExtDAOScripts extDAOScripts = AppDb.getInstance().getDAOFactory().getDAOScript();
                Vector<MdcScript> specificScripts = extDAOScripts.getRecord(idq);
                // A duplicate key among the questionnaire's own rows keeps the last one read.
                for(MdcScript script : specificScripts)
                    hsScripts.put(script.getIdd() + "-" + script.getType() + "-" + script.getIdref(), script);

                // Rows read with id 0 are put second, and only where the questionnaire has no
                // row with an equal key. If either read throws, the map keeps only what was
                // loaded before the error.
                Vector<MdcScript> globalScripts = extDAOScripts.getRecord(0);
                for(MdcScript script : globalScripts) {
                    String key = script.getIdd() + "-" + script.getType() + "-" + script.getIdref();
                    if(!hsScripts.containsKey(key))
                        hsScripts.put(key, script);
                }

            } catch(Exception e) {
                Logger.e(e);
            }
        }

        /**
         * The record whose custom1 field holds the JSON library list read by
         * getMdcGlobalLibsContent.
         */
        public MdcScript getMdcGlobalScript() {
            return hsScripts.get("0-300-0");
        }

        /**
         * This and the following questionnaire getters use fixed keys with idd and idref 0,
         * differing only in the middle number.
         */
        public MdcScript getQuestionnaireGlobalScript() {
            return hsScripts.get("0-1-0");
        }

        public MdcScript getQuestionnaireEnterScript() {
            return hsScripts.get("0-2-0");
        }

        public MdcScript getQuestionnaireExitScript() {
            return hsScripts.get("0-3-0");
        }

        public MdcScript getQuestionnaireBeaconsOnChangeScript() {
            return hsScripts.get("0-4-0");
        }

        public MdcScript getQuestionnaireOnForegroundScript() {
            return hsScripts.get("0-5-0");
        }

        public MdcScript getQuestionnaireOnBroadcastReceiverScript() {
            return hsScripts.get("0-6-0");
        }

        /**
         * Question getters put the idd in front of a fixed middle number and idref 0, e.g.
         * getQuestionExitScript(42) looks up "42-11-0".
         */
        public MdcScript getQuestionExitScript(int idd) {
            String key = idd + "-11-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionEnterScript(int idd) {
            String key = idd + "-10-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionEnteredScript(int idd) {
            String key = idd + "-100-0";
            return hsScripts.get(key);
        }

        /**
         * Here the idref comes from the argument instead of being fixed at 0, e.g. idd 42 with
         * idref 3 gives "42-101-3".
         */
        public MdcScript getQuestionActionScript(int idd, int idref) {
            String key = idd + "-101-" + idref;
            return hsScripts.get(key);
        }

        /**
         * Collects every entry whose key starts with the idd followed by -101-. The dash right
         * after the idd keeps idd 7 from matching idd 70, since "70-101-3" does not start with
         * "7-101-". The order follows HashMap iteration and is therefore unspecified, and an idd
         * with no actions gives an empty list.
         */
        public Vector<MdcScript> getQuestionActionsScripts(int idd) {
            Vector<MdcScript> actions = new Vector<>();
            Set<String> keys = hsScripts.keySet();
            for(String key : keys) {
                String filter = idd + "-101-";
                if(key.startsWith(filter)) {
                    MdcScript script = hsScripts.get(key);
                    actions.add(script);
                }
            }
            return actions;
        }

        public MdcScript getQuestionSummaryPdfMappingScript(int idd) {
            String key = idd + "-12-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionBarcodeDataScript(int idd) {
            String key = idd + "-13-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionNfcDataScript(int idd) {
            String key = idd + "-21-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionRecordClickScript(int idd) {
            String key = idd + "-14-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionRecordItemClickScript(int idd) {
            String key = idd + "-18-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionMessageCallbackScript(int idd) {
            String key = idd + "-15-0";
            return hsScripts.get(key);
        }
        public MdcScript getQuestionLocationCallbackScript(int idd) {
            String key = idd + "-16-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionLookupAcqFieldValueChangedScript(int idd) {
            String key = idd + "-17-0";
            return hsScripts.get(key);
        }

        /**
         * Same key pattern with middle numbers in the 200 range, e.g. idd 42 gives "42-202-0".
         */
        public MdcScript getQuestionHtmlMessageCallbackScript(int idd) {
            String key = idd + "-202-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionHtmlExitScript(int idd) {
            String key = idd + "-201-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionHtmlPanelEventScript(int idd) {
            String key = idd + "-203-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionSingleFormCallbackScript(int idd) {
            String key = idd + "-19-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionLookupManualSortCallbackScript(int idd) {
            String key = idd + "-20-0";
            return hsScripts.get(key);
        }

        public MdcScript getQuestionBtPrintCallbackScript(int idd) {
            String key = idd + "-22-0";
            return hsScripts.get(key);
        }
    }
}
