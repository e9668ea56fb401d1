// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Package-internal tables: the scanner models known to the SDK and the characters allowed in a
 * menu password.
 */
class KDCConstantsPrivate {

    private KDCConstantsPrivate() {
    }

    // Capability bits of a model
    private static final int BARCODE = 1;
    private static final int TWO_D = 1 << 1;
    private static final int MSR = 1 << 2;
    private static final int NFC = 1 << 3;
    private static final int GPS = 1 << 4;
    private static final int UHF = 1 << 5;
    private static final int CDMA = 1 << 6;
    private static final int WIFI = 1 << 7;
    private static final int KEYPAD = 1 << 8;
    private static final int VIB = 1 << 9;
    private static final int DISP = 1 << 10;
    private static final int POS = 1 << 11;
    private static final int PASSPORT = 1 << 12;
    private static final int FINGERPRINT = 1 << 13;

    /**
     * Scanner models. The model number is the character at index 2 of the 10-character serial
     * number; KDCDeviceInfo picks the first model whose number equals it. UNKNOWN has an empty
     * number so it never matches. Ordinals travel in KDCDeviceInfo parcels, so append new models
     * at the end.
     */
    enum ModelConfig {
        UNKNOWN("", "UNKNOWN", 0),
        KDC20("A", "KDC20", BARCODE),
        KDC30("B", "KDC30", BARCODE | DISP | KEYPAD),
        KDC100("C", "KDC100", BARCODE | DISP),
        KDC200("D", "KDC200", BARCODE | DISP | VIB),
        KDC270("E", "KDC270", BARCODE | TWO_D | DISP | VIB),
        KDC280("F", "KDC280", BARCODE | TWO_D | DISP | KEYPAD | VIB),
        KDC300("G", "KDC300", BARCODE | DISP | MSR | GPS | VIB),
        KDC350("H", "KDC350", BARCODE | TWO_D | DISP | NFC | VIB),
        KDC400("I", "KDC400", BARCODE | TWO_D | DISP | GPS | CDMA),
        KDC420("J", "KDC420", BARCODE | TWO_D | DISP | KEYPAD | VIB | WIFI),
        KDC470("K", "KDC470", BARCODE | TWO_D | DISP | KEYPAD | VIB | NFC | UHF),
        KDC500("L", "KDC500", BARCODE | MSR | NFC | DISP | KEYPAD | POS),
        KBMXP67("M", "KBMXP67", BARCODE),
        KDC180("N", "KDC180", BARCODE | TWO_D),
        KDC450("P", "KDC450", BARCODE | TWO_D | DISP | PASSPORT),
        KDC480("Q", "KDC480", BARCODE | TWO_D | DISP | FINGERPRINT);

        private final String modelNumber;
        private final String modelName;
        private final int features;

        ModelConfig(String modelNumber, String modelName, int features) {
            this.modelNumber = modelNumber;
            this.modelName = modelName;
            this.features = features;
        }

        String GetModelNumber() { return modelNumber; }
        String GetModelName() { return modelName; }

        private boolean has(int feature) { return (features & feature) != 0; }

        boolean IsBarcode() { return has(BARCODE); }
        boolean Is2DModel() { return has(TWO_D); }
        boolean IsMSR() { return has(MSR); }
        boolean IsNFC() { return has(NFC); }
        boolean IsGPS() { return has(GPS); }
        boolean IsUHF() { return has(UHF); }
        boolean IsCDMA() { return has(CDMA); }
        boolean IsWiFi() { return has(WIFI); }
        boolean IsKeypad() { return has(KEYPAD); }
        boolean IsVib() { return has(VIB); }
        boolean IsDisp() { return has(DISP); }
        boolean IsPOS() { return has(POS); }
        boolean IsPassport() { return has(PASSPORT); }
        boolean IsFingerPrint() { return has(FINGERPRINT); }
    }

    /** Characters allowed in a menu password: digits and upper-case letters. */
    enum PasswordValue {
        N0('0'), N1('1'), N2('2'), N3('3'), N4('4'), N5('5'), N6('6'), N7('7'), N8('8'), N9('9'),
        A('A'), B('B'), C('C'), D('D'), E('E'), F('F'), G('G'), H('H'), I('I'), J('J'), K('K'),
        L('L'), M('M'), N('N'), O('O'), P('P'), Q('Q'), R('R'), S('S'), T('T'), U('U'), V('V'),
        W('W'), X('X'), Y('Y'), Z('Z');

        private final char character;

        PasswordValue(char character) { this.character = character; }

        /** Null when the character may not appear in a password. */
        static PasswordValue GetPasswordValue(char c) {
            for (PasswordValue e : values()) if (e.character == c) return e;
            return null;
        }
    }
}
