/*
 * Types that ObjectReader builds by class id and then fills through readFrom.
 */
package com.dalnedor.android.namirialfeastylus;

import java.io.IOException;

public interface Deserializable {
    void readFrom(ObjectReader objectReader) throws IOException;
}
