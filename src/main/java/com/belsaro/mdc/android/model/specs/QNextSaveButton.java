/*
 * Holds a numeric button code and turns it into a Type value on each call of getType, while
 * getTypeInt still gives back the raw number.
 */
package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

public class QNextSaveButton implements Serializable {

    private int mTypeInt = 0;

    public QNextSaveButton(int typeInt){
        mTypeInt = typeInt;
    }

    public int getTypeInt() { return mTypeInt; }

    public Type getType() {
        // Codes 1 to 7 map to SAVE through DELETE, so each code equals the ordinal of its result,
        // for example 3 gives CONFIRM; any other code, such as 0, 8 or -1, falls back to STANDARD.
        switch (mTypeInt) {
            case 1:
                return Type.SAVE;
            case 2:
                return Type.SEND;
            case 3:
                return Type.CONFIRM;
            case 4:
                return Type.REFRESH;
            case 5:
                return Type.PHOTO;
            case 6:
                return Type.SEARCH;
            case 7:
                return Type.DELETE;

            default:
                return Type.STANDARD;
        }
    }

    public enum Type{
        STANDARD,
        SAVE,
        SEND,
        CONFIRM,
        REFRESH,
        PHOTO,
        SEARCH,
        DELETE
    }
}
