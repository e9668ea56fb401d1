/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.StringTokenizerUtils (not
 * served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text on a whole delimiter string (not on a set of characters), keeping empty tokens:
 * {@code "a||b"} on {@code "|"} gives "a", "", "b", and {@code "|T|-|K|"} on {@code "|-|"} gives
 * "|T", "K|". A text that starts or ends with the delimiter gives an empty first or last token.
 * Null or empty text gives no tokens. Tokens are numbered from 1; reading outside the range gives
 * {@code ""} instead of throwing. The tokens can also be walked in order with
 * {@link #hasMoreElements()} and {@link #nextString()}.
 */
public class StringTokenizerUtils {

    private final List<String> mTokens = new ArrayList<>();
    private int mNext = 0;

    public StringTokenizerUtils(String text, String delimiter) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (delimiter == null || delimiter.isEmpty()) {
            mTokens.add(text);
            return;
        }
        int start = 0;
        int found;
        while ((found = text.indexOf(delimiter, start)) >= 0) {
            mTokens.add(text.substring(start, found));
            start = found + delimiter.length();
        }
        mTokens.add(text.substring(start));
    }

    /** The number of tokens. */
    public int size() {
        return mTokens.size();
    }

    /** The token at the 1-based {@code index}; {@code ""} when there is none. */
    public String getString(int index) {
        if (index < 1 || index > mTokens.size()) {
            return "";
        }
        return mTokens.get(index - 1);
    }

    /** The 1-based position of the first token equal to {@code token}; 0 when absent. */
    public int getIndex(String token) {
        int i = mTokens.indexOf(token);
        return i < 0 ? 0 : i + 1;
    }

    /** Whether {@link #nextString()} has a token left to return. */
    public boolean hasMoreElements() {
        return mNext < mTokens.size();
    }

    /** The next token in order; {@code ""} once all have been returned. */
    public String nextString() {
        if (mNext >= mTokens.size()) {
            return "";
        }
        return mTokens.get(mNext++);
    }

    @Override
    public String toString() {
        return mTokens.toString();
    }
}
