/*
 * Part of it.custom.printer.api.android.connection of the first commit, written from its callers
 * (a stand-in for the Custom printer SDK's class). The id queries the connections send, as hex
 * for ByteUtils. The prefix is GS I, the ESC/POS "transmit printer ID" command, and n = 1 asks
 * for the one-byte model id. The callers do not show which n gives the two-byte id they read
 * when the one-byte id is 0xFF: n = 0xFF is this stand-in's choice. The connection files come
 * from two SDK versions; each name of the other version points to the same command.
 */
package it.custom.printer.api.android.connection;

class PrinterCommands {

    static final String ID_PREFIX = "1D49";
    static final String ID_SUFFIX = "01";
    static final String ID_SHORT_CMD = "FF";
    static final String ID_EXT_CMD = ID_PREFIX + ID_SHORT_CMD;

    static final String COMMAND_PREFIX = ID_PREFIX;
    static final String GET_PRINTER_ID = ID_SUFFIX;
    static final String GET_PRINTER_ID_EXTENDED = ID_SHORT_CMD;
    static final String GET_PRINTER_ID_FF = ID_EXT_CMD;
}
