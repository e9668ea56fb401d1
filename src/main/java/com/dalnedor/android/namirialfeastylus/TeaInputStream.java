package com.dalnedor.android.namirialfeastylus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class TeaInputStream extends FilterInputStream {

    
    /** Tiny Encryption Algorithm delta. */
    private static final short TEA_DELTA =
            (short) (Math.pow(2, 15) * (Math.sqrt(5) - 1));
    
    private int blockPos = 8;
    private int keyWord0;
    private int keyWord1;
    private int keyWord2;
    private int keyWord3;
    private int[] block = new int[8];
    private int[] chain = new int[8];
    private int[] chainCopy = new int[8];
    private int rounds;
    private int mode;
    private int nextByte;

    /**
     * Constructs an TeaInputStream that reads through another InputStream
     * using the Tiny Encryption Algorithm to decrypt the data read through
     * this stream.
     * 
     * @param in the InputStream.
     * @param key the cipher's key.
     * @param rounds the number of rounds used to encrypt the data.
     * @param mode the cipher's mode.
     * @throws IOException if an error occurs.
     */
    public TeaInputStream(InputStream in, int[] key, int fisrstKey, byte[] secondKey, int rounds, int mode) throws IOException {
        super(in);
        this.rounds = Math.min(Math.max(rounds, 5), 16);
        this.mode = mode;
        if (mode == 3) {
            this.chain = bytesToInts(secondKey);
        }
        long key0 = (key[0] & 4294967295L) << 32 | 4294967295L & (long)key[1];
        if (fisrstKey == 0) {
            keyWord0 = (int) key0;
            keyWord1 = (int) (TEA_DELTA * (key0 >> 3) >> 32);
            keyWord2 = (int) (key0 >> 32);
            keyWord3 = (int) ((key0 >> 3) + TEA_DELTA);
        } else {
            
            keyWord0 = (int) key0;
            keyWord1 = (int) key0 * fisrstKey;
            keyWord2 = (int) key0 ^ fisrstKey;
            keyWord3 = (int) ((key0 >> 32));
            
        }
        this.nextByte = in.read();
    }
    
        /**
     * Constructs an TeaInputStream that decrypts data using the given key
     * and cipher parameters.
     * 
     * @param in the InputStream.
     * @param key the cipher's key words.
     * @param pipeandopipe the cipher parameters.
     * @param rounds the number of rounds used to encrypt the data.
     */
    public TeaInputStream(InputStream in, int[] key, CipherParams pipeandopipe, int rounds) throws IOException {
        this(in, key, pipeandopipe.mode, pipeandopipe.key, rounds, 3);
    }

    /**
     * Reads the next decrypted byte from this TEA InputStream.
     * 
     * @return the next byte of decrypted data, or -1 if the end of the
     * encrypted input stream is reached.
     */
    @Override
    public final int read() throws IOException {
        
        if (blockPos == 8) {
            if (nextByte != -1) {
                block[0] = nextByte;
                for (int i = 1; i < 8; i++) {
                    block[i] = in.read();
                }
                if (mode == 3) {
                    System.arraycopy(block, 0, chainCopy, 0, block.length);
                }
                
                
                int word0 = (block[0] << 24 & ~0xffffff) + (block[1] << 16 & 0xff0000) + (block[2] << 8 & 0xff00) + (block[3] & 255);
                int word1 = (block[4] << 24 & ~0xffffff) + (block[5] << 16 & 0xff0000) + (block[6] << 8 & 0xff00) + (block[7] & 255);
                
                for (int i = 0; i < rounds; i++) {
                    word1 -= ((word0 << 4) + keyWord2) ^
                            (word0 + (TEA_DELTA * (rounds - i))) ^
                            ((word0 >>> 5) + keyWord3);
                    word0 -= ((word1 << 4) + keyWord0) ^
                            (word1 + (TEA_DELTA * (rounds - i))) ^
                            ((word1 >>> 5) + keyWord1);
                }
                
                block[0] = word0 >>> 24;
                block[1] = (word0 >> 16) & 255;
                block[2] = (word0 >> 8) & 255;
                block[3] = word0 & 255;
                
                block[4] = word1 >>> 24;
                block[5] = (word1 >> 16) & 255;
                block[6] = (word1 >> 8) & 255;
                block[7] = word1 & 255;
                
                if (mode == 3) {
                    for (int i = 0; i < 8; i++) {
                        block[i] = (block[i] ^ chain[i]) & 255;
                    }
                    System.arraycopy(chainCopy, 0, chain, 0, chainCopy.length);
                }
                nextByte = in.read();
                if (nextByte == -1) {
                    Arrays.fill(block, 8 - block[7], 8, -1);
                }
            } else {
                Arrays.fill(block, -1);
            }
            blockPos = 0;
        }
        return block[blockPos++];
    }

    /**
     * Reads decrypted bytes from this TEA InputStream.
     * 
     * @param b the buffer into which the data is read.
     * @param offset the offset in the buffer where the data is copied.
     * @param length the maximum number of bytes to read.
     * @return the actual number of bytes read, or -1 if the end of the
     * encrypted input stream is reached.
     */
    @Override
    public final int read(byte[] b, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int cnt = 0;
        int c = this.read();
        if (c == -1) {
            return -1;
        }
        b[offset] = (byte) c;
        cnt++;

        while (cnt < length) {
            c = this.read();
            if (c == -1) {
                break;
            }
            b[offset + cnt] = (byte) c;
            cnt++;
        }
        return cnt;
    }

    /**
     * Always returns {@code false} as {@code TeaInputStream} does not support
     * {@code mark} and {@code reset method calls}.
     * @return always {@code false}.
     */
    @Override
    public final boolean markSupported() {
        return false;
    }

    @Override
    public final long skip(long n) throws IOException {
        long j = 0;
        while (j < n && this.read() != -1) {
            j++;
        }
        return j;
    }

    @Override
    public final int available() throws IOException {
        return 8 - blockPos;
    }
    
   private static int[] bytesToInts(byte[] array) {
        int[] data = new int[array.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = array[i] & 0xFF;
        }
        return data;
    }
}
