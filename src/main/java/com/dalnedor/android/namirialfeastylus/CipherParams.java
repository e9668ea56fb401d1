/*
 * Holds a mode integer and a key byte array, filled by readFrom in that order: an int, then a
 * length-prefixed byte array that may be null.
 */
package com.dalnedor.android.namirialfeastylus;

import java.io.IOException;

/** Class representing cipher parameters. */
public class CipherParams implements Deserializable {

    public int mode;
    public byte[] key;

    @Override
    public void readFrom(ObjectReader objectReader) throws IOException {
        mode = objectReader.readInt();
        key = (byte[]) objectReader.readArray(byte[].class);
    }
}
