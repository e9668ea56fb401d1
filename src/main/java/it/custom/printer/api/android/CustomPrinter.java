/*
 * Part of it.custom.printer.api.android of the first commit, written from its callers (a stand-in
 * for the Custom printer SDK's printer driver). Turns text, barcodes and feeds into ESC/POS
 * command bytes and sends them through its PrinterConnection; what the printer makes of them is
 * the printer's business.
 */
package it.custom.printer.api.android;

import it.custom.printer.api.android.connection.PrinterConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CustomPrinter {

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int LF = 0x0A;

    /** The type number the callers pass for a QR code. */
    private static final int BARCODE_2D_QRCODE = -101;

    /** Text goes out in the printers' default code page (PC437) where the platform has it. */
    private static final Charset TEXT_CHARSET = Charset.isSupported("IBM437")
            ? Charset.forName("IBM437") : StandardCharsets.US_ASCII;

    private static final PrinterFont DEFAULT_FONT = new PrinterFont();

    private final PrinterConnection connection;

    CustomPrinter(PrinterConnection connection) throws CustomException {
        this.connection = connection;
        // ESC @: initialise the printer.
        connection.write(new byte[] {ESC, '@'});
    }

    public void printTextLF(String text) throws CustomException {
        printTextLF(text, DEFAULT_FONT);
    }

    public void printTextLF(String text, PrinterFont font) throws CustomException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cmd(out, ESC, 'a', clamp(font.justification, 0, 2));
        cmd(out, GS, '!', (clamp(font.charWidth, 0, 7) << 4) | clamp(font.charHeight, 0, 7));
        cmd(out, ESC, 'E', font.emphasized ? 1 : 0);
        cmd(out, ESC, '-', font.underline ? 1 : 0);
        cmd(out, ESC, 'R', clamp(font.internationalCharSet, 0, 255));
        byte[] bytes = (text == null ? "" : text).getBytes(TEXT_CHARSET);
        out.write(bytes, 0, bytes.length);
        out.write(LF);
        connection.write(out.toByteArray());
    }

    /**
     * A linear barcode with GS k. type: -1 Codabar, -2 UPC-A, -3 UPC-E, -4 EAN-13, -5 EAN-8,
     * -6 Code 39, -7 ITF, -8 Code 93, -9 Code 128 (any other, Code 32 among them, is refused with
     * CustomException(2)). hriPosition: 0 none, 1 above, 2 below, 3 both. hriFont, moduleWidth
     * and height below their ranges leave the printer's setting as it is.
     */
    public void printBarcode(String data, int type, int hriPosition, int hriFont, int moduleWidth,
                             int height) throws CustomException {
        int m;
        switch (type) {
            case -1: m = 71; break;
            case -2: m = 65; break;
            case -3: m = 66; break;
            case -4: m = 67; break;
            case -5: m = 68; break;
            case -6: m = 69; break;
            case -7: m = 70; break;
            case -8: m = 72; break;
            case -9: m = 73; break;
            default: throw new CustomException(2L, "Barcode type not supported: " + type);
        }
        String payload = data == null ? "" : data;
        // Code 128 data starts with its code set; B when the caller gives none.
        if (m == 73 && !payload.startsWith("{"))
            payload = "{B" + payload;
        byte[] bytes = payload.getBytes(StandardCharsets.ISO_8859_1);
        if (bytes.length == 0 || bytes.length > 255)
            throw new CustomException(2L, "Invalid barcode data length");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cmd(out, GS, 'H', clamp(hriPosition, 0, 3));
        if (hriFont >= 0)
            cmd(out, GS, 'f', clamp(hriFont, 0, 1));
        if (moduleWidth >= 2)
            cmd(out, GS, 'w', Math.min(moduleWidth, 6));
        if (height >= 1)
            cmd(out, GS, 'h', Math.min(height, 255));
        cmd(out, GS, 'k', m);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
        out.write(LF);
        connection.write(out.toByteArray());
    }

    /**
     * A 2D barcode with GS ( k; only the QR code (-101) is known. ecLevel 0-3 is L, M, Q, H and
     * -1 leaves the printer's level; moduleSize 1-16 sets the dot size, others leave it.
     */
    public void printBarcode2D(String data, int type, int ecLevel, int moduleSize) throws CustomException {
        if (type != BARCODE_2D_QRCODE)
            throw new CustomException(2L, "Barcode type not supported: " + type);
        byte[] bytes = (data == null ? "" : data).getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > 7089)
            throw new CustomException(2L, "Invalid barcode data length");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Model 2
        qr(out, new byte[] {'1', 'A', '2', 0});
        if (moduleSize >= 1 && moduleSize <= 16)
            qr(out, new byte[] {'1', 'C', (byte) moduleSize});
        if (ecLevel >= 0 && ecLevel <= 3)
            qr(out, new byte[] {'1', 'E', (byte) (48 + ecLevel)});
        // Store the data, then print it
        byte[] store = new byte[3 + bytes.length];
        store[0] = '1';
        store[1] = 'P';
        store[2] = '0';
        System.arraycopy(bytes, 0, store, 3, bytes.length);
        qr(out, store);
        qr(out, new byte[] {'1', 'Q', '0'});
        out.write(LF);
        connection.write(out.toByteArray());
    }

    /** ESC d n: feeds n lines. */
    public void feed(int lines) throws CustomException {
        connection.write(new byte[] {ESC, 'd', (byte) clamp(lines, 0, 255)});
    }

    public void close() throws CustomException {
        connection.disconnect();
    }

    private static void cmd(ByteArrayOutputStream out, int b1, int b2, int n) {
        out.write(b1);
        out.write(b2);
        out.write(n);
    }

    /** GS ( k pL pH followed by body. */
    private static void qr(ByteArrayOutputStream out, byte[] body) {
        out.write(GS);
        out.write('(');
        out.write('k');
        out.write(body.length & 0xff);
        out.write((body.length >> 8) & 0xff);
        out.write(body, 0, body.length);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
