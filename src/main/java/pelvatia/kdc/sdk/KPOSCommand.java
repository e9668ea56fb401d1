// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * One command of the POS (KPOS) protocol, framed as a packet:
 * <pre>
 * [0] STX 0x02  [1] 'C'  [2..3] total packet length  [4..7] reserved (0)
 * [8..9] command code  [10..] payload  [last 2] CRC16 of everything before it
 * </pre>
 * Replies use the same frame with 'S' at [1] and a result code at [10..11]; events use 'E'.
 */
class KPOSCommand {

    static final byte STX = 0x02;
    static final byte TYPE_COMMAND = 'C';
    private static final int HEADER_SIZE = 10;
    private static final int CRC_SIZE = 2;

    private final byte[] commandCode;
    private final byte[] payload;

    KPOSCommand(byte[] commandCode) {
        this(commandCode, null);
    }

    KPOSCommand(byte[] commandCode, byte[] payload) {
        this.commandCode = commandCode;
        this.payload = payload == null ? new byte[0] : payload;
    }

    byte[] getCommandBytes() {
        int length = HEADER_SIZE + payload.length + CRC_SIZE;
        byte[] packet = new byte[length];
        packet[0] = STX;
        packet[1] = TYPE_COMMAND;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        packet[8] = commandCode[0];
        packet[9] = commandCode[1];
        System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.length);
        int crc = KDCBuffer.crc16(packet, 0, length - CRC_SIZE);
        packet[length - 2] = (byte) (crc >> 8);
        packet[length - 1] = (byte) crc;
        return packet;
    }
}
