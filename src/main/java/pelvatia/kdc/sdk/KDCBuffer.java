// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Fixed-capacity receive buffer. Bytes are appended at the end; reads copy out. All methods are
 * synchronized because the transport thread fills it while command callers clear it.
 */
class KDCBuffer {

    private final byte[] buffer;
    private int size;

    KDCBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    /** Appends one byte; a byte that does not fit is dropped. */
    synchronized void put(byte b) {
        if (size < buffer.length) {
            buffer[size++] = b;
        }
    }

    /**
     * Copies count bytes from src[srcOffset] to position dstOffset; the size becomes
     * dstOffset + count. KDCReader passes the current size as dstOffset to append.
     */
    synchronized void put(byte[] src, int srcOffset, int dstOffset, int count) {
        System.arraycopy(src, srcOffset, buffer, dstOffset, count);
        size = dstOffset + count;
    }

    synchronized byte get(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return buffer[index];
    }

    /** A copy of length bytes starting at offset. */
    synchronized byte[] get(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + size);
        }
        byte[] out = new byte[length];
        System.arraycopy(buffer, offset, out, 0, length);
        return out;
    }

    synchronized int size() {
        return size;
    }

    synchronized void clear() {
        size = 0;
    }

    /** True when the last two bytes are the big-endian CRC16 of all bytes before them. */
    synchronized boolean isCRC16Valid() {
        if (size < 3) return false;
        int crc = crc16(buffer, 0, size - 2);
        int stored = ((buffer[size - 2] & 0xFF) << 8) | (buffer[size - 1] & 0xFF);
        return crc == stored;
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the slice. */
    static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
