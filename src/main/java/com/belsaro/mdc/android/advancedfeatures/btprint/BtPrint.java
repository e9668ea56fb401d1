/*
 * Prints a report on a paired Bluetooth printer from a background thread. The report has a title,
 * a subtitle, the label/data pairs from startIndex on, and barcodes read from database records. A
 * caller builds the object, may set a listener, then calls startPrint, which fires onStartBtPrint
 * and starts run. run takes the device address from the printer name, checks the adapter and finds
 * the bonded device. It then renders the report as TSC or CPCL text over an RFCOMM socket, through
 * the Zebra SDK, or through the Custom driver, and reports a result code via onEndBtPrint. In the
 * socket CPCL branch that result comes later, from the MonitoringResponse thread.
 */
package com.belsaro.mdc.android.advancedfeatures.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.dao.AExtDAOTabGen;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Each instance prints once: startPrint calls Thread.start, and starting the same thread a second
 * time throws IllegalThreadStateException.
 */
class BtPrint extends Thread {

    /**
     * Result codes handed to onEndBtPrint: 0 means printed, and each other value names the stage
     * that failed (no adapter, adapter off, device not bonded, connect failed, render or send
     * failed).
     */
    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_BT_USUPPORTED = 1;
    public static final int RESULT_CODE_BT_IS_POWER_OFF = 2;
    public static final int RESULT_CODE_BT_PRINTER_NOT_FOUND = 3;
    public static final int RESULT_CODE_BT_PRINTER_CONNECTION_ERROR= 4;
    public static final int RESULT_CODE_BT_PRINTER_PRINT_ERROR= 5;

    /**
     * Used by the TSC and Custom branches, which sleep this long in their finally blocks before
     * closing, so their run thread stays busy about 5 s after every job, including failed ones.
     */
    private static final int SLEEP_BEFORE_CLOSE_MILLIS = 5000; // 5 sec
    /**
     * Socket branches try to connect up to this many times, closing the failed socket before each
     * retry and without any pause between attempts.
     */
    private static final int BT_CONNECT_RETRY_COUNT = 3;
    /**
     * Multiplied by 1000 when passed to MonitoringResponse, which compares it against elapsed
     * milliseconds.
     */
    private static final int CPCL_RESPONSE_TIMEOUT_SEC = 10;

    /**
     * Chooses the render branch in run; values other than the five AppGlobalConstant types handled
     * there end as a print error.
     */
    private int printerType;
    /**
     * Expected as "Name [ADDRESS]"; run splits it into a display name and the device address.
     */
    private String printerName;
    private String title;
    private String subTitle;
    /**
     * vLabels and vData are read with the same index, so vData needs at least vLabels.size()
     * entries; otherwise get throws inside the render try block and the job ends as a print error.
     */
    private Vector<String> vLabels;
    private Vector<String> vData ;
    private Vector<BarcodeSpecs> vBarcodes;
    /**
     * Pairs before this index are skipped in every branch; a value at or past vLabels.size()
     * prints only the header and barcodes.
     */
    private int startIndex;

    /**
     * Null when the device has no Bluetooth; run checks this before touching the adapter.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Reflective handles to BluetoothDevice methods, looked up once at class load; getMethod
     * returns null for any that the platform does not expose.
     */
    private static final Method _setPin = getMethod(BluetoothDevice.class, "setPin", byte[].class);
    private static final Method _setPasskey = getMethod(BluetoothDevice.class, "setPasskey", int.class);
    private static final Method _setPairingConfirmation = getMethod(BluetoothDevice.class, "setPairingConfirmation", boolean.class);

    /**
     * Optional: with no listener the job still runs, but no start, error or result callbacks are
     * made.
     */
    private BtPrintListener btpl =  null;

    /**
     * CPCL TEXT commands take a font family then a size, as "TEXT family size x y text"; these
     * pairs pick the font for each kind of line.
     */
    private static final int CPCL_NORMAL_FONT_FAMILY = 7;
    private static final int CPCL_NORMAL_FONT_SIZE = 0;
    private static final int CPCL_SUBTITLE_FONT_FAMILY = 7;
    private static final int CPCL_SUBTITLE_FONT_SIZE = 0;
    private static final int CPCL_TITLE_FONT_FAMILY = 5;
    private static final int CPCL_TITLE_FONT_SIZE = 2;
    private static final int CPCL_LABEL_FONT_FAMILY = 5;
    private static final int CPCL_LABEL_FONT_SIZE = 0;
    private static final int CPCL_BARCODE_HR_FONT_FAMILY = 0;
    private static final int CPCL_BARCODE_HR_FONT_SIZE = 2;
    /**
     * Images are scaled to this width in dots before being stored on a Zebra printer; the height
     * follows the aspect ratio.
     */
    private static final int CPCL_IMAGE_PRINT_WIDTH = 480;

    /**
     * Dot amounts added to yPos after each printed line; the final yPos also sets the label length
     * sent in the CPCL header.
     */
    private static final int CPCL_NORMAL_INTERLINE_HEIGHT = 28;
    private static final int CPCL_TITLE_INTERLINE_HEIGHT = 45;
    private static final int CPCL_BLANCK_INTERLINE_HEIGHT = 15;
    /**
     * Rows longer than these counts are cut into pieces of this length by getDataLines; the TSC
     * set below does the same for TSC output.
     */
    private static final int CPCL_MAX_LINE_SUBTITLE_CHARS_COUNT = 48;
    private static final int CPCL_MAX_LABEL_LINE_CHARS_COUNT = 52;
    private static final int CPCL_MAX_DATA_LINE_CHARS_COUNT = 47;
    private static final int CPCL_LEFT_OFFSET = 0;
    private static final int CPCL_BARCODE_HR_LEFT_OFFSET = 5;
    private static final int TSC_NORMAL_FONT_FAMILY = 1;
    private static final int TSC_SUBTITLE_FONT_FAMILY = 3;
    private static final int TSC_TITLE_FONT_FAMILY = 4;
    private static final int TSC_LABEL_FONT_FAMILY = 2;
    private static final int TSC_NORMAL_INTERLINE_HEIGHT = 28;
    private static final int TSC_TITLE_INTERLINE_HEIGHT = 45;
    private static final int TSC_MAX_LINE_SUBTITLE_CHARS_COUNT = 34;
    private static final int TSC_MAX_LABEL_LINE_CHARS_COUNT = 40;
    private static final int TSC_MAX_DATA_LINE_CHARS_COUNT = 55;
    private static final int TSC_LEFT_OFFSET = 0;

    /**
     * One barcode request, built by Gson from the JSON in a database value, so the field names
     * double as the JSON keys.
     */
    private class BarcodeSpecs {

        /**
         * humanReadable values: NONE prints the bars alone, BOTTOM adds the readable text under
         * them.
         */
        public static final int HUMANREADABLE_NONE = 0;
        public static final int HUMANREADABLE_BOTTOM = 1;

        private String type;
        private int width;
        private int height;
        private int ratio;
        private String data;
        private int humanReadable = HUMANREADABLE_NONE;


        public BarcodeSpecs(String type, int width, int height, int ratio , String data, int humanReadable) {
            this.type = type;
            this.width = width;
            this.height = height;
            this.ratio =ratio;
            this.data = data;
            this.humanReadable = humanReadable;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRatio() {
            return ratio;
        }

        public String getData() {
            return data;
        }

        public int getHumanReadable() {
            return humanReadable;
        }

        @Override
        public String toString() {
            return "BarcodeSpecs{" +
                    "type='" + type + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", ratio=" + ratio +
                    ", data='" + data + '\'' +
                    ", humanReadable=" + humanReadable +
                    '}';
        }
    }

    /**
     * Barcode specs are read from the database here, on the calling thread, not inside run; the
     * default adapter is also fetched now and stays null on devices without Bluetooth.
     */
    public BtPrint(int printerType, String printerName, String title, String subTitle, Vector<String> vLabels,
                   Vector<String> vData , Vector<TabGen> ftgs, int startIndex) {

        this.printerType = printerType;
        this.printerName = printerName;
        this.title = title;
        this.subTitle = subTitle;
        this.vLabels = vLabels;
        this.vData = vData;
        this.vBarcodes = getBarcodesFromTgs(ftgs);
        this.startIndex = startIndex;

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns the public method with that signature, or null when the lookup throws for any
     * reason; the exception is dropped.
     */
    private static Method getMethod(Class cl, String method, Class ... args) {

        Method m = null;
        try {
            m = cl.getMethod(method, args);
        } catch (Exception e) {
            // Ignore
        }
        return m;
    }

    /**
     * Set this before startPrint, or onStartBtPrint is never called for the job.
     */
    public void setBtPrintListener(BtPrintListener btpl) {
        this.btpl = btpl;
    }

    /**
     * The listener's start callback runs on the caller's thread, before the work moves to the new
     * thread in run.
     */
    public void startPrint() {

        if (this.btpl != null)
            this.btpl.onStartBtPrint();

        this.start();

    }

    @Override
    public void run() {

        // Extract PrinterName and MacAddress
        String printerName = this.printerName;
        String printerMacAddress = "";
        String bluemacBegin = "[";
        String bluemacEnd = "]";
        // printerName is expected as "Name [MAC]". The text between '[' and ']' is the address,
        // and the trimmed part before '[' is the name. A name without "[...]" (or an empty one)
        // leaves the address empty, which matches no paired device and ends as printer not found.
        int indexBegin = printerName.indexOf(bluemacBegin);
        // The search for ']' starts after '['; with no '[' the start is 0, but the check below
        // still needs indexBegin >= 0. Example: "Label [AB]" gives address "AB" and name "Label".
        int indexEnd = printerName.indexOf(bluemacEnd, indexBegin + 1);
        if (indexBegin >= 0 && indexEnd > indexBegin) {
            printerMacAddress = printerName.substring(indexBegin + 1, indexEnd);
            printerName = printerName.substring(0, indexBegin).trim();
        }

        // Check BT supported
        if (bluetoothAdapter == null) {
            if (btpl != null) {
                btpl.onErrorBtUnsupported();
                btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_USUPPORTED);
            }
            return;
        }
        // Chick if Power-ON
        if (!bluetoothAdapter.isEnabled()) {
            if (btpl != null) {
                btpl.onErrorBtIsOff();
                btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_IS_POWER_OFF);
            }
            return;
        }
        // Find Bluettoth device in paired list
        BluetoothDevice btDevice = null;
        try {
            // Any exception from reading the bonded set is swallowed, so it leaves btDevice null
            // and the job ends as printer not found.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                // Exact, case-sensitive comparison with the address the platform reports.
                if (device.getAddress().equals(printerMacAddress)) {
                    btDevice = device;
                    break;
                }
            }
        } catch (Exception e) {}

        if (btDevice == null) {
            if (btpl != null) {
                // Receives the name with the bracketed address removed.
                btpl.onErrorBtPrinterNotFound(printerName);
                btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_NOT_FOUND);
            }
            return;
        }

        // Select based on printer type
        boolean done = false;
        // printerType selects the protocol: 4 is TSC over a socket, 5 is CPCL over a socket, 2 is
        // CPCL through the Zebra SDK, and 1 and 3 use the Custom driver. Any other value ends
        // the job as a print error.
        if (printerType == AppGlobalConstant.PRINTER_TYPE_TSC) {

            // TSC commands over a bluetooth socket
            PrintWriter writer = null;

            // Standard UUID for connecting to printer via bluetooth .
            done = false;
            // The same UUID is used by the socket CPCL branch; createRfcommSocketToServiceRecord
            // looks up that service on the remote device.
            UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            int curBtConnectTry = 0;
            BluetoothSocket btSocket  = null;
            // The loop stops on the first successful connect or after BT_CONNECT_RETRY_COUNT
            // failed attempts.
            while (curBtConnectTry < BT_CONNECT_RETRY_COUNT && !done) {
                done = false;
                try {
                    // The TSC branch asks for a secure (authenticated) RFCOMM socket; the socket
                    // CPCL branch uses the insecure variant.
                    btSocket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
                    // Connecting to printer use bluetooth socket .
                    btSocket.connect();
                    done = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    IOUtils.closeSilently(btSocket);
                    done = false;
                    curBtConnectTry++;
                }
            }

            // Connection failed on every attempt. The catch runs only if the listener itself
            // throws, and then reports a print error instead.
            if (!done) {
                try {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_CONNECTION_ERROR);
                } catch (Exception ex) {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                    Logger.e(ex);
                } finally {
                    // Wait before closing the stream
                    try {
                        Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try { writer.close(); } catch (Exception e) { }
                    try { btSocket.close(); } catch (Exception e) { }
                }
                return;
            }

            StringBuilder bufferData = null;
            try {

                bufferData = new StringBuilder();
                // TSC preamble sent before any content: GAP 0,0 sets no gap between labels,
                // DIRECTION 0 sets print direction and CLS clears the image buffer.
                bufferData.append("GAP 0,0" + "\n" + "DIRECTION 0" + "\n" + "CLS" + "\n");

                // yPos is the vertical position in dots and grows with each printed element.
                int yPos = 20;
                Vector<String> vLines;

                bufferData.append("TEXT 0," + yPos + ",\"4\",0,1,1,\"" + title + "\"" + "\n");
                yPos += TSC_TITLE_INTERLINE_HEIGHT;

                // Runs of whitespace, newlines included, collapse to one space, so the subtitle
                // keeps no line breaks and is wrapped only by length; a null subtitle becomes "".
                // Example: "A\n  B" becomes "A B".
                subTitle = removeDoubleSpace(subTitle);
                vLines = getDataLines(subTitle, TSC_MAX_LINE_SUBTITLE_CHARS_COUNT);
                int countLines = vLines.size();
                for (int i = 0 ; i < countLines; i++) {
                    bufferData.append("TEXT 0," + yPos + ",\"3\",0,1,1,\"" + vLines.get(i) + "\"" + "\n");
                    yPos += TSC_NORMAL_INTERLINE_HEIGHT;
                }

                // Adds a blank line between the header and the first label.
                yPos += TSC_NORMAL_INTERLINE_HEIGHT;
                // For each pair: a gap, the label lines in font "2", then the data lines in font
                // "1".
                for (int i = startIndex; i < vLabels.size(); i++) {

                    yPos += TSC_NORMAL_INTERLINE_HEIGHT;
                    String labelValue = vLabels.get(i);
                    Vector<String> vLabelLines = getDataLines(labelValue, TSC_MAX_LABEL_LINE_CHARS_COUNT);
                    int labelLinesCount = vLabelLines.size();
                    for (int j = 0; j < labelLinesCount; j++) {

                        String labelLineValue = vLabelLines.get(j);
                        // Empty rows from blank input lines are skipped without moving yPos.
                        if (labelLineValue.length() > 0) {
                            bufferData.append("TEXT 0," + yPos + ",\"2\",0,1,1,\"" + labelLineValue + "\"" + "\n");
                            yPos += TSC_NORMAL_INTERLINE_HEIGHT;
                        }

                    }

                    // Data
                    String dataValue = vData.get(i);
                    Vector<String> vDataLines = getDataLines(dataValue, TSC_MAX_DATA_LINE_CHARS_COUNT);
                    int dataLinesCount = vDataLines.size();

                    for (int k = 0; k < dataLinesCount; k++) {

                        String dataLineValue = vDataLines.get(k);
                        if (dataLineValue.length() > 0) {
                            bufferData.append("TEXT 0," + yPos + ",\"1\",0,1,1,\"" + dataLineValue + "\"" + "\n");
                            yPos += TSC_NORMAL_INTERLINE_HEIGHT;
                        }

                    }

                }

                // Barcode
                yPos += TSC_NORMAL_INTERLINE_HEIGHT;
                // Only data and humanReadable shape the TSC command: each barcode is written as
                // Code 128, 100 dots high, whatever type, width, height and ratio the spec holds.
                for (BarcodeSpecs bs : vBarcodes) {
                    String type = bs.getType();
                    String data = bs.getData();
                    int width = bs.getWidth();
                    int height = bs.getHeight();
                    int ratio = bs.getRatio();
                    int humanReadable = bs.getHumanReadable();
                    // Specs with empty data print nothing and take no space.
                    if (data.length() > 0) {
                        int hrFlag = 0;
                        if (humanReadable == BarcodeSpecs.HUMANREADABLE_BOTTOM) {
                            hrFlag = 1;
                        }
                        bufferData.append("BARCODE 0," + yPos + ", \"128\",100," + hrFlag + ",0,1,1, \"" + data + "\"" + "\n");
                        // Each barcode moves the next one down 128 dots.
                        yPos += 128;
                    }
                }

                // The size line has to come first in the job but depends on the final yPos, so it
                // is inserted at the front. yPos / 8 turns dots into millimetres at 8 dots per mm
                // with integer division; yPos 412 gives "SIZE 75 mm, 51mm".
                bufferData.insert(0, "SIZE 75 mm, "+(yPos / 8) + "mm\n");
                bufferData.append("PRINT 1" + "\n");

                // PrintWriter reports write errors through checkError instead of throwing, so a
                // failure while writing does not reach the catch below.
                writer = new PrintWriter(btSocket.getOutputStream());
                Logger.d("BtPrint.run\n\n" + bufferData.toString());
                writer.write(bufferData.toString());
                writer.flush();
                done = true;

            } catch (Exception ex) {
                // The return happens only after the finally block has waited and closed the writer
                // and socket.
                if (btpl != null)
                    btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                Logger.e(ex);
                return;
            } finally {
                // Wait before closing the stream
                try { Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS); } catch (InterruptedException e) { e.printStackTrace(); }
                try { writer.close(); } catch (Exception e) { }
                try { btSocket.close(); } catch (Exception e) { }
            }

            // Print successfull
            if (done && btpl != null)
                btpl.onEndBtPrint(BtPrint.RESULT_CODE_OK);

        } else if (printerType == AppGlobalConstant.PRINTER_TYPE_INTERMEC_CPCL) {

            // CPCL commands over a bluetooth socket

            // Standard UUID for connecting to printer via bluetooth .
            done = false;
            // The same service UUID as the TSC branch.
            UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            int curBtConnectTry = 0;
            BluetoothSocket btSocket  = null;
            OutputStream os = null;
            InputStream is = null;
            while (curBtConnectTry < BT_CONNECT_RETRY_COUNT && !done) {

                done = false;
                try {
                    // Insecure RFCOMM: the link is made without requiring authentication or
                    // encryption.
                    btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    // Connecting to printer use bluetooth socket .
                    btSocket.connect();
                    done = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    IOUtils.closeSilently(btSocket);
                    done = false;
                    curBtConnectTry++;
                }
            }

            // Unlike the TSC branch, this path returns at once, with no wait. The catch runs only
            // if the listener throws, and then reports a print error and closes the streams and
            // socket.
            if (!done) {
                try {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_CONNECTION_ERROR);
                } catch (Exception ex) {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                    IOUtils.closeSilently(is);
                    IOUtils.closeSilently(os);
                    IOUtils.closeSilently(btSocket);
                    Logger.e(ex);
                }
                // Exit
                return;
            }

            StringBuilder bufferData = null;
            try {

                bufferData = new StringBuilder();

                int yPos = 20;
                Vector<String> vLines;

                // (*** Start: Print the report header ***)
                bufferData.append("TEXT " + CPCL_TITLE_FONT_FAMILY + " " + CPCL_TITLE_FONT_SIZE + " " + CPCL_LEFT_OFFSET+ " "+ yPos + " " + title + "\r\n");
                yPos += CPCL_TITLE_INTERLINE_HEIGHT;

                // Collapses whitespace as in the TSC branch, then wraps at 48 characters.
                subTitle = removeDoubleSpace(subTitle);
                vLines = getDataLines(subTitle, CPCL_MAX_LINE_SUBTITLE_CHARS_COUNT);
                int countLines = vLines.size();
                for (int i = 0 ; i < countLines; i++) {
                    bufferData.append("TEXT " + CPCL_SUBTITLE_FONT_FAMILY + " "+  CPCL_SUBTITLE_FONT_SIZE+" "+  CPCL_LEFT_OFFSET + " "+ yPos + " "+  vLines.get(i) + "\r\n");
                    yPos += CPCL_NORMAL_INTERLINE_HEIGHT;
                }
                // (*** End: Print the report header ***)
                yPos += CPCL_NORMAL_INTERLINE_HEIGHT;

                for (int i = startIndex; i < vLabels.size(); i++) {

                    // A 15-dot gap before each label, smaller than the 28-dot line step.
                    yPos += CPCL_BLANCK_INTERLINE_HEIGHT;
                    String labelValue = vLabels.get(i);
                    Vector<String> vLabelLines = getDataLines(labelValue, CPCL_MAX_LABEL_LINE_CHARS_COUNT);
                    int labelLinesCount = vLabelLines.size();
                    for (int j = 0; j < labelLinesCount; j++) {

                        String labelLineValue = vLabelLines.get(j);
                        if (labelLineValue.length() > 0) {

                            bufferData.append("TEXT " + CPCL_LABEL_FONT_FAMILY + " "+  CPCL_LABEL_FONT_SIZE+" "+  CPCL_LEFT_OFFSET + " "+ yPos + " "+  labelLineValue + "\r\n");
                            yPos += CPCL_NORMAL_INTERLINE_HEIGHT;

                        }

                    }

                    // Data
                    String dataValue = vData.get(i);
                    Vector<String> vDataLines = getDataLines(dataValue, CPCL_MAX_DATA_LINE_CHARS_COUNT);
                    int dataLinesCount = vDataLines.size();

                    for (int k = 0; k < dataLinesCount; k++) {

                        String dataLineValue = vDataLines.get(k);


                        if (dataLineValue.length() > 0) {
                            bufferData.append("TEXT " + CPCL_NORMAL_FONT_FAMILY + " " + CPCL_NORMAL_FONT_SIZE + " " + CPCL_LEFT_OFFSET+ " "+ yPos + " " + dataLineValue + "\r\n");
                            yPos += CPCL_NORMAL_INTERLINE_HEIGHT;
                        }

                    }

                }

                // Barcode
                yPos += CPCL_NORMAL_INTERLINE_HEIGHT;
                // Barcode command must be on a centered area
                if (vBarcodes.size() > 0) {
                    // CENTER stays in effect for every barcode that follows in this job.
                    bufferData.append("CENTER" + "\r\n");
                }
                for (BarcodeSpecs bs : vBarcodes) {
                    String type = bs.getType();
                    String data = bs.getData();

                    int width = bs.getWidth();
                    int height = bs.getHeight();
                    int ratio = bs.getRatio();

                    int humanReadable = bs.getHumanReadable();
                    if (data.length() > 0) {

                        int hrTextHeight = 0;
                        if (humanReadable == BarcodeSpecs.HUMANREADABLE_BOTTOM) {
                            // BARCODE-TEXT sets font, size and offset for readable text under the
                            // next barcode, and hrTextHeight reserves one line step for it.
                            bufferData.append("BARCODE-TEXT " + CPCL_BARCODE_HR_FONT_FAMILY + " " +  CPCL_BARCODE_HR_FONT_SIZE + " " + CPCL_BARCODE_HR_LEFT_OFFSET + "\r\n");
                            hrTextHeight = CPCL_NORMAL_INTERLINE_HEIGHT;
                        }

                        // For QR the width is clamped to 6..10 and sent as the unit size. Height
                        // is raised to at least 80 only for the yPos step, since the QR command
                        // carries no height. Example: width 3 and height 50 become 6 and 80, so
                        // yPos grows by 80 + 28 = 108.
                        if (type.startsWith("QR")) {
                            if (width < 6) {
                                width = 6;
                            }
                            if (width > 10) {
                                width = 10;
                            }
                            if (height < 80) {
                                height = 80;
                            }
                            // The QR block is "BARCODE QR x y M 2 U unit", then a data line with
                            // the MA, prefix, then ENDQR to close it; x is fixed at 5.
                            bufferData.append("BARCODE QR 5" + " " + yPos + " " + "M" + " " + "2" + " " + "U" + " " + width +"\r\n" );
                            bufferData.append("MA,"+ data+"\r\n");
                            bufferData.append("ENDQR" + "\r\n");

                        } else {
                            // Linear barcodes use "BARCODE type width ratio height x y data", with
                            // the spec's values passed through unchanged.
                            bufferData.append("BARCODE" + " " + type + " " + width + " " + ratio + " " + height + " " + CPCL_LEFT_OFFSET + " " + yPos + " " + data + "\r\n");
                        }
                        // Example: height 50 with readable text gives yPos += 28 + 50 + 28 = 106.
                        yPos +=  (hrTextHeight + height + CPCL_NORMAL_INTERLINE_HEIGHT);

                        // Turns readable text back off so the setting does not carry over to the
                        // next barcode.
                        if (humanReadable != BarcodeSpecs.HUMANREADABLE_NONE) {
                            bufferData.append("BARCODE-TEXT OFF" + "\r\n");
                        }


                    }
                }

                bufferData.append("ENDML" + "\r\n");
                bufferData.append("PRINT" + "\r\n");

                // +120, just to add some padding
                int labelHeightPoint = yPos + 120;
                // Label header "! 0 200 200 height 1": offset 0, 200 by 200 resolution, label
                // length in dots and one copy. It is inserted at the front because the length is
                // known only now; yPos 500 gives height 620.
                bufferData.insert(0, "! 0 200 200 " + labelHeightPoint + " 1" + "\r\n");

                // Print on the printer
                Logger.d("BtPrint.data:\n"+bufferData.toString());

                os = btSocket.getOutputStream();
                // The writer and socket are left open on purpose, because MonitoringResponse reads
                // from the socket and closes everything when it finishes.
                PrintWriter writer = new PrintWriter(os);
                writer.write(bufferData.toString());
                writer.flush();

                // Request the printer version
                writer.write("! UTILITIES" + "\r\n" + "VERSION" + "\r\n" + "PRINT" + "\r\n");
                writer.flush();

                is = btSocket.getInputStream();

                // Monitoring response
                MonitoringResponse mr = new MonitoringResponse(btSocket, is, os, CPCL_RESPONSE_TIMEOUT_SEC*1000, new MonitoringResponseListener() {
                    @Override
                    public void onResponse() {
                        // Print successfull
                        if (btpl != null)
                            btpl.onEndBtPrint(BtPrint.RESULT_CODE_OK);
                    }

                    @Override
                    public void onTimeout() {
                        if (btpl != null)
                            btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                    }

                });
                mr.start();

            } catch (Exception ex) {
                // Reached when the buffer or the streams fail before the monitor starts; it closes
                // whatever was opened.
                if (btpl != null)
                    btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                IOUtils.closeSilently(is);
                IOUtils.closeSilently(os);
                IOUtils.closeSilently(btSocket);
                Logger.e(ex);
            }

        } else if (printerType == AppGlobalConstant.PRINTER_TYPE_ZEBRA_CPCL) {

            // CPCL commands through the Zebra SDK
            Connection connection = null;
            try {
                // Instantiate connection for given Bluetooth MAC Address.
                connection = new BluetoothConnection(printerMacAddress);

                // Open the connection - physical connection is established here.
                connection.open();

                // Create a printer instance for the connection
                ZebraPrinter printer = ZebraPrinterFactory.getInstance( connection);

                // Switch the printer language to CPCL
                SGD.SET("device.languages", "cpcl", connection);

                StringBuilder bufferData = new StringBuilder();
                int yPos = 20;

                // An empty title skips the title line and its spacing entirely.
                if (!title.isEmpty()) {
                    // (*** Start: Print the report header ***)
                    bufferData.append("TEXT " + CPCL_TITLE_FONT_FAMILY + " " + CPCL_TITLE_FONT_SIZE + " " + CPCL_LEFT_OFFSET + " " + yPos + " " + title + "\r\n");
                    yPos += CPCL_TITLE_INTERLINE_HEIGHT;
                }


                // Unlike the socket branch, the subtitle is not collapsed here, so its line breaks
                // are kept and each row is wrapped at 48 characters.
                Vector<String> vLines = getDataLines(subTitle, CPCL_MAX_LINE_SUBTITLE_CHARS_COUNT);
                int countLines = vLines.size();
                for (int i = 0 ; i < countLines; i++) {
                    String line = vLines.get(i);
                    if (!line.isEmpty()) {
                        bufferData.append("TEXT " + CPCL_SUBTITLE_FONT_FAMILY + " " + CPCL_SUBTITLE_FONT_SIZE + " " + CPCL_LEFT_OFFSET + " " + yPos + " " + line + "\r\n");
                        yPos += CPCL_NORMAL_INTERLINE_HEIGHT;
                    }
                }
                // (*** End: Print the report header ***)
                if (!title.isEmpty() || !subTitle.isEmpty())
                    yPos += CPCL_NORMAL_INTERLINE_HEIGHT;

                // Counts images stored in this job, so each one gets its own printer name: IMAGE0,
                // IMAGE1 and so on.
                int imagePrinted = 0;
                for (int i = startIndex; i < vLabels.size(); i++) {

                    yPos += CPCL_BLANCK_INTERLINE_HEIGHT;
                    String labelValue = vLabels.get(i);
                    Vector<String> vLabelLines = getDataLines(labelValue, CPCL_MAX_LABEL_LINE_CHARS_COUNT);
                    int labelLinesCount = vLabelLines.size();
                    for (int j = 0; j < labelLinesCount; j++) {

                        String labelLineValue = vLabelLines.get(j);
                        if (labelLineValue.length() > 0) {

                            bufferData.append("TEXT " + CPCL_LABEL_FONT_FAMILY + " " + CPCL_LABEL_FONT_SIZE + " " + CPCL_LEFT_OFFSET + " " + yPos + " " + labelLineValue + "\r\n");
                            yPos += CPCL_NORMAL_INTERLINE_HEIGHT;

                        }

                    }

                    // Data
                    String dataValue = vData.get(i);
                    Vector<String> vDataLines = getDataLines(dataValue, CPCL_MAX_DATA_LINE_CHARS_COUNT);
                    int dataLinesCount = vDataLines.size();

                    for (int k = 0; k < dataLinesCount; k++) {

                        String dataLineValue = vDataLines.get(k);


                        if (dataLineValue.length() > 0) {
                            // Image files are stored on the printer and printed as PCX
                            if (containsImageFileName(dataLineValue)) {

                                // The whole data row is used as a local file path; the image is
                                // stored on the printer, then the PCX command prints the stored
                                // file at this yPos.
                                String imageFile = dataLineValue;
                                String printerImageName = "IMAGE" + imagePrinted;

                                int imageHeightPoint = uploadImageToZebra(printer, imageFile, printerImageName);
                                int imageX = 0;
                                bufferData.append("PCX " + imageX + " " + yPos + " " + "!<" + printerImageName + ".PCX" + "\n");
                                imagePrinted++;
                                // Advances by the scaled height returned by uploadImageToZebra,
                                // not by a text line step.
                                yPos += imageHeightPoint;

                            } else {
                                bufferData.append("TEXT " + CPCL_NORMAL_FONT_FAMILY + " " + CPCL_NORMAL_FONT_SIZE + " " + CPCL_LEFT_OFFSET + " " + yPos + " " + dataLineValue + "\r\n");
                                yPos += CPCL_NORMAL_INTERLINE_HEIGHT;
                            }
                        }

                    }


                }

                // Barcode
                yPos += CPCL_NORMAL_INTERLINE_HEIGHT;
                // Barcode command must be on a centered area
                if (vBarcodes.size() > 0) {
                    bufferData.append("CENTER" + "\r\n");
                }
                for (BarcodeSpecs bs : vBarcodes) {
                    String type = bs.getType();
                    String data = bs.getData();

                    int width = bs.getWidth();
                    int height = bs.getHeight();
                    int ratio = bs.getRatio();

                    int humanReadable = bs.getHumanReadable();
                    if (data.length() > 0) {

                        int hrTextHeight = 0;
                        if (humanReadable == BarcodeSpecs.HUMANREADABLE_BOTTOM) {
                            bufferData.append("BARCODE-TEXT " + CPCL_BARCODE_HR_FONT_FAMILY + " " +  CPCL_BARCODE_HR_FONT_SIZE + " " + CPCL_BARCODE_HR_LEFT_OFFSET + "\r\n");
                            hrTextHeight = CPCL_NORMAL_INTERLINE_HEIGHT;
                        }

                        if (type.startsWith("QR")) {
                            if (width < 6) {
                                width = 6;
                            }
                            if (width > 10) {
                                width = 10;
                            }
                            if (height < 80) {
                                height = 80;
                            }
                            bufferData.append("BARCODE QR 5" + " " + yPos + " " + "M" + " " + "2" + " " + "U" + " " + width +"\r\n" );
                            bufferData.append("MA,"+ data+"\r\n");
                            bufferData.append("ENDQR" + "\r\n");

                        } else {
                            bufferData.append("BARCODE" + " " + type + " " + width + " " + ratio + " " + height + " " + CPCL_LEFT_OFFSET + " " + yPos + " " + data + "\r\n");
                        }
                        yPos +=  (hrTextHeight + height + CPCL_NORMAL_INTERLINE_HEIGHT);

                        if (humanReadable != BarcodeSpecs.HUMANREADABLE_NONE) {
                            bufferData.append("BARCODE-TEXT OFF" + "\r\n");
                        }


                    }
                }

                bufferData.append("PRINT" + "\r\n");

                // +120, just to add some padding
                int labelHeightPoint = yPos + 120;
                bufferData.insert(0, "! 0 200 200 " + labelHeightPoint + " 1" + "\r\n");

                // Print on the printer
                Logger.d("BtPrint.data:\n"+bufferData.toString());

                // The VERSION request is sent with the report so the printer has something to
                // answer. The SDK waits up to 10000 ms for the first reply bytes and stops reading
                // after 1000 ms without more data; a null terminator means no end marker is
                // expected.
                byte[] response = connection.sendAndWaitForResponse((bufferData.toString() + "! UTILITIES" + "\r\n" + "VERSION" + "\r\n" + "PRINT" + "\r\n").getBytes(), 10000, 1000, null);

                // Any non-empty reply counts as success; the reply's content is not checked.
                if (response == null || response.length <= 0) {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                    Logger.d("BtPrint.result: ERROR");
                } else {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_OK);

                    Logger.d("BtPrint.result: SUCCESS");
                }

            } catch (Exception e) {

                if (btpl != null)
                    btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                Logger.e(e);


            } finally {
                // The connection is closed whatever the outcome, whenever the constructor
                // succeeded.
                try {
                    if (connection != null)
                        connection.close();
                } catch (Exception ignored) { }
            }

        } else if (printerType == AppGlobalConstant.PRINTER_TYPE_CUSTOM_MYPRINT || printerType == AppGlobalConstant.PRINTER_TYPE_CUSTOM_SPRINT) {

            // (*** Start Adavance features to print  bluetoth Custom ***)
            CustomPrinter cpDriver = null;
            // Fonts as used below: pfTextCenter prints the title, pfTextDescr the subtitle,
            // pfLabel the labels, and pfTitle the data rows.
            PrinterFont pfTitle;
            PrinterFont pfLabel;
            PrinterFont pfTextCenter;
            PrinterFont pfTextDescr;
            try {
                pfTitle = new PrinterFont();
                pfLabel = new PrinterFont();
                pfTextCenter = new PrinterFont();
                pfTextDescr = new PrinterFont();

                pfTitle.setCharHeight(0);
                pfTitle.setCharWidth(0);
                pfTitle.setEmphasized(false);
                pfTitle.setItalic(false);
                pfTitle.setUnderline(false);
                pfTitle.setJustification(0); /*left justified*/
                pfTitle.setInternationalCharSet(0);

                pfLabel.setCharHeight(0);
                pfLabel.setCharWidth(0);
                pfLabel.setEmphasized(true);
                pfLabel.setItalic(false);
                pfLabel.setUnderline(false);
                pfLabel.setJustification(0); /*left justified*/
                pfLabel.setInternationalCharSet(0);

                pfTextCenter.setCharHeight(1);
                pfTextCenter.setCharWidth(1);
                pfTextCenter.setEmphasized(true);
                pfTextCenter.setItalic(false);
                pfTextCenter.setUnderline(false);
                pfTextCenter.setJustification(1); /*center justified*/
                pfTextCenter.setInternationalCharSet(0);

                pfTextDescr.setCharHeight(0);
                pfTextDescr.setCharWidth(0);
                pfTextDescr.setEmphasized(true);
                pfTextDescr.setItalic(false);
                pfTextDescr.setUnderline(false);
                pfTextDescr.setJustification(1); /*center justified*/
                pfTextDescr.setInternationalCharSet(0);

            } catch (Exception ex) {
                // Font setup failed: a print error is reported, then the usual wait and close run
                // before returning.
                try {
                    if (btpl != null)
                        btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                    Logger.e(ex);
                } finally {
                    // Wait before closing the stream
                    try {
                        Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try { cpDriver.close(); } catch (Exception e) { }
                }
                return;
            }

            try {

                // Initialize the Android SDK.
                CustomAndroidAPI.EnableLogAPI(false);
                // getPrinterDriverBT opens the driver for the bonded device; if it throws, the job
                // ends as a connection error.
                CustomAndroidAPI api = new CustomAndroidAPI();

                // Instantiate an object to print over a Bluetooth connection.
                cpDriver = api.getPrinterDriverBT(btDevice);

            } catch (Exception ex) {
                // The inner catch runs only if the listener throws, and then reports a print error
                // instead.
                try {
                    try {
                        if (btpl != null)
                            btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_CONNECTION_ERROR);

                        ex.printStackTrace();
                    } catch (Exception exEnd) {
                        if (btpl != null)
                            btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                        Logger.e(exEnd);
                    }
                } finally {
                    // Wait before closing the stream
                    try {
                        Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try { cpDriver.close(); } catch (Exception e) { }
                }
                return;
            }

            try {

                // Print
                cpDriver.printTextLF(title, pfTextCenter);
                cpDriver.printTextLF(subTitle, pfTextDescr);
                cpDriver.printTextLF("");

                for (int i = startIndex; i < vLabels.size(); i++) {

                    // Label
                    cpDriver.printTextLF(vLabels.get(i), pfLabel);

                    // Data
                    String dataValue = vData.get(i);

                    // Data rows are split on newlines and trimmed, and empty rows are skipped;
                    // there is no wrapping by length here.
                    StringTokenizerUtils st = new StringTokenizerUtils(dataValue, "\n");
                    while (st.hasMoreElements()) {
                        String dataLineValue = StringUtils.trim(st.nextString());
                        if (dataLineValue.length() > 0) {
                            cpDriver.printTextLF(dataLineValue, pfTitle);
                        }
                    }

                    // A blank line separates each pair from the next.
                    cpDriver.printTextLF("");

                }

                // Barcode
                for (BarcodeSpecs bs : vBarcodes) {
                    String type = bs.getType();
                    String data = bs.getData();

                    int width = bs.getWidth();
                    int height = bs.getHeight();
                    int ratio = bs.getRatio();

                    // QR is detected by the substring "QRCODE" anywhere in the type, unlike the
                    // CPCL branches, which test for a "QR" prefix; the spec's width is passed as
                    // the last argument.
                    boolean isQRCODE = type.contains("QRCODE");
                    if (isQRCODE) {
                        cpDriver.printBarcode2D(data, -101, -1, width);
                    } else {
                        int barcode = 0;
                        // Types are matched by substring in this order, and the first match wins;
                        // a type matching none of them keeps 0.
                        if (type.contains("CODABAR"))
                            barcode = -1;
                        else if (type.contains("UPCA"))
                            barcode = -2;
                        else if (type.contains("UPCE"))
                            barcode = -3;
                        else if (type.contains("EAN13"))
                            barcode = -4;
                        else if (type.contains("EAN8"))
                            barcode = -5;
                        else if (type.contains("CODE39"))
                            barcode = -6;
                        else if (type.contains("ITF"))
                            barcode = -7;
                        else if (type.contains("CODE93"))
                            barcode = -8;
                        else if (type.contains("CODE128"))
                            barcode = -9;
                        else if (type.contains("CODE32"))
                            barcode = -10;

                        int humanReadable = bs.getHumanReadable();
                        int barcodeInterpretation = 0;
                        if (humanReadable == BarcodeSpecs.HUMANREADABLE_BOTTOM) {
                            // The readable-text option passed to the driver is 2 when the spec
                            // asks for text below and 0 otherwise.
                            barcodeInterpretation = 2;
                        }
                        try {
                            // A barcode the driver rejects is logged and skipped, so it does not
                            // fail the rest of the job.
                            cpDriver.printBarcode(data, barcode, barcodeInterpretation, -1, ratio, height);
                        } catch (Exception e) {
                            Logger.w("BtPrint unsupported barcode printing command " + e.getMessage());
                        }
                    }
                }

                // Feed a line.
                cpDriver.feed(4);
                // Set only after every line, barcode and the feed went through without an
                // exception.
                done = true;

            } catch (Exception ex) {
                // The return happens only after the finally block has waited and closed the
                // driver.
                if (btpl != null)
                    btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                Logger.e(ex);
                return;
            } finally {

                // Wait before closing the stream
                try {
                    Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try { cpDriver.close(); } catch (Exception e) { }

            }

            if (done) {
                // Print successfull
                if (btpl != null)
                    btpl.onEndBtPrint(BtPrint.RESULT_CODE_OK);
            }

            // (*** End Adavance features to print  bluetoth Custom ***

        } else if (btpl != null) {
            // No protocol for this printer type: the job ends, so the next print is accepted.
            btpl.onEndBtPrint(BtPrint.RESULT_CODE_BT_PRINTER_PRINT_ERROR);
        }


    }

    /**
     * Decodes the file as a mutable ARGB_8888 bitmap and scales it to 480 dots wide, keeping the
     * aspect ratio. It stores the result on the printer under printerImageName and returns the
     * scaled height in dots for the caller's yPos. Example: a 1200x900 image has ratio 1.333 and
     * comes out 360 high. BitmapFactory returns null for a file it cannot decode, which throws
     * here and ends the job as a print error.
     */
    private int uploadImageToZebra(ZebraPrinter printer, String imageFile, String printerImageName) throws Exception {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(imageFile, options);

        //Calc the height point
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float ratio = bitmapWidth/bitmapHeight;
        int newWidth = CPCL_IMAGE_PRINT_WIDTH ;

        int newHeight = Math.round(newWidth / ratio);

        // The false filter flag selects nearest-neighbour sampling rather than bilinear filtering.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // Width and height of -1 keep the scaled bitmap's own size when the SDK stores it.
        printer.storeImage(printerImageName, new ZebraImageAndroid(scaledBitmap), -1, -1);

        // Free the decoded bitmap
        bitmap.recycle();

        return newHeight;

    }

    /**
     * Returns "" for null; otherwise it trims and turns each run of spaces, tabs or newlines into
     * one space. Example: " a \n\t b " becomes "a b".
     */
    private String removeDoubleSpace(String src) {

        if (src != null)
            // Remove double space
            return src.trim().replaceAll("\\s+", " ");
        else
            return "";

    }

    /**
     * For every record it reads values 1 to 20 and takes the text between the first "<bc>" and the
     * following "</bc>". It parses that text as a JSON array of specs and appends them in order. A
     * block with bad JSON is logged and skipped, while any other exception ends the scan and keeps
     * the specs found so far. Example: "x<bc>[{\"type\":\"128\",\"data\":\"42\"}]</bc>" adds one
     * spec.
     */
    private Vector<BarcodeSpecs> getBarcodesFromTgs(Vector<TabGen> ftgs){

        Vector<BarcodeSpecs> vBarcodes = new Vector<BarcodeSpecs>();
        try {

            // get current db
            AExtDAOTabGen dao = AppDb.getInstance().getDAOFactory().getDAOTabGen();

            for (TabGen ftg : ftgs) {
                for (int i = 1; i <= 20; i++) {
                    TabGen tgDb = dao.getRecord(ftg.getTabName(), ftg.getKey());
                    if (tgDb != null) {
                        String value = tgDb.getCompleteVal(i);
                        int index = value.indexOf("<bc>");
                        if (index >= 0) {
                            // The close tag is searched from the open tag's position, so a stray
                            // "</bc>" before "<bc>" is ignored.
                            int indexClose = value.indexOf("</bc>", index);
                            if (indexClose > index) {
                                String jsonSpecs = value.substring(index + "<bc>".length(), indexClose);
                                try {
                                    Gson gson = new Gson();
                                    BarcodeSpecs[] aBarcodeSpecs = gson.fromJson(jsonSpecs, BarcodeSpecs[].class);
                                    for (BarcodeSpecs bc : aBarcodeSpecs) {
                                        vBarcodes.add(bc);
                                        Logger.d("BtPrint - getBarcodesFromTgs: " + bc);
                                    }

                                } catch (Exception exJson) {
                                    // Invalid Format
                                    Logger.d("BtPrint - getBarcodesFromTgs invalid json format: " +jsonSpecs);
                                }

                            }

                        }

                    }

                }
            }

        } catch (Exception ex) {
            Logger.e(ex);
        }

        return vBarcodes;

    }

    /**
     * Calls the platform method by reflection and returns its boolean result; if the method was
     * not found, the log line is written and the invoke fails into the catch, so the result is
     * false. The two methods below work the same way.
     */
    public boolean setPin(BluetoothDevice device, byte[] pin) {
        if (_setPin == null)
            Logger.d("BluetoothDevice.setPin() method not found.");

        try {
            return (Boolean) _setPin.invoke(device, new Object[] {pin});
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    public boolean setPasskey(BluetoothDevice device, int passkey) {
        if (_setPasskey == null)
            Logger.d("BluetoothDevice.setPasskey() method not found.");

        try {
            return (Boolean) _setPasskey.invoke(device, new Object[] {
                    Integer.valueOf(passkey)});
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    public boolean setPairingConfirmation(BluetoothDevice device,
                                          boolean confirm) {
        if (_setPairingConfirmation == null)
            Logger.d("BluetoothDevice.setPairingConfirmation() method not found.");

        try {
            return (Boolean) _setPairingConfirmation.invoke(device,
                    new Object[] {Boolean.valueOf(confirm)});
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }


    /**
     * Splits on "\n", then cuts each row into maxChars pieces and trims each piece. Rows naming an
     * image file stay whole, and empty rows are kept as "" for callers to skip. Example with
     * maxChars 10: a 23-character row gives 2 full pieces and a 3-character remainder. Cuts fall
     * on character counts, so words can be split.
     */
    private Vector<String> getDataLines(String value, int maxChars) {

        Vector<String> lines = new Vector<String>();
        StringTokenizerUtils st = new StringTokenizerUtils(value, "\n");
        while (st.hasMoreElements()) {
            String dataValue = st.nextString();
            int charCounter = dataValue.length();
            // Split more row

            if (containsImageFileName(dataValue)) {
                // Image file names are kept whole
                lines.add(dataValue);
            } else if (charCounter > maxChars) {
                int rows = charCounter / maxChars;
                int rowsLeft = charCounter % maxChars;
                // Piece j covers characters j*maxChars up to (j+1)*maxChars; trimming can make a
                // piece shorter than maxChars.
                for (int j = 0; j < rows; j++)
                    lines.add(dataValue.substring(j * maxChars, (j + 1) * maxChars).trim());
                if (rowsLeft > 0)
                    lines.add(dataValue.substring(rows * maxChars).trim());
            } else {
                // could be "" or  a short line
                lines.add(dataValue);
            }
        }

        return lines;

    }

    /**
     * True when ".jpg", ".png", ".bmp" or ".gif" appears after the first character. The test is
     * case-sensitive, so "photo.JPG" is treated as text.
     */
    private boolean containsImageFileName(String dataLineValue) {
        return (dataLineValue.indexOf( ".jpg") > 0 || dataLineValue.indexOf( ".png") > 0
                || dataLineValue.indexOf( ".bmp") > 0
                || dataLineValue.indexOf( ".gif") > 0);
    }

    /**
     * Called once from the monitor thread, after the streams and socket have been closed.
     */
    private interface MonitoringResponseListener {
        public void onResponse();
        public void onTimeout();
    }

    /**
     * Takes ownership of the socket and its streams from run. It polls the input stream until a
     * byte is available or the timeout passes, closes all three, then makes exactly one listener
     * call.
     */
    private class MonitoringResponse extends Thread {

        private BluetoothSocket mSocket;
        private InputStream mIs;
        private OutputStream mOs;
        private int mTimeOut;
        private MonitoringResponseListener mMrl;

        public MonitoringResponse(BluetoothSocket socket, InputStream is, OutputStream os, int timeOut,  @NonNull MonitoringResponseListener mrl) {
            this.mSocket = socket;
            this.mIs = is;
            this.mOs = os;
            this.mTimeOut = timeOut;
            mMrl = mrl;
        }

        @Override
        public void run() {


            Logger.d("BtPrint.MonitoringResponse waiting response");

            // The timer starts when the thread runs, not when the job was sent.
            long after, before = System.currentTimeMillis();
            boolean done = true;
            while (done) {
                try {
                    // Only the available count is checked; no bytes are read, so any amount of
                    // reply counts as a response.
                    if (mIs.available() < 1) {
                        after = System.currentTimeMillis();
                        // Strictly greater than the timeout. With 10000 ms and 500 ms sleeps it
                        // fires on the check after more than 10 s have passed, about 20 polls in.
                        if ((after - before) > mTimeOut) {
                            Logger.d("BtPrint.MonitoringResponse timout");
                            closeAll();
                            done = false;
                            mMrl.onTimeout();
                            return;
                        }
                        Logger.d("BtPrint.MonitoringResponse waiting response");
                        Thread.sleep(500);
                        continue;
                    } else {
                        Logger.d("BtPrint.MonitoringResponse response done ");
                        closeAll();
                        mMrl.onResponse();
                        return;
                    }
                } catch (Exception ex) {
                    // Any exception, including an interrupted sleep, is reported as a timeout
                    // after closing everything.
                    Logger.e(ex);
                    closeAll();
                    done = false;
                    mMrl.onTimeout();
                    return;
                }
            }

        }

        /**
         * Closes the input stream, output stream and socket, quietly ignoring any errors.
         */
        private void closeAll() {
            IOUtils.closeSilently(mIs);
            IOUtils.closeSilently(mOs);
            IOUtils.closeSilently(mSocket);
        }

    }




}
