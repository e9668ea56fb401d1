// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Debug logging switched per KDCConstants.DebugCategory. All categories start disabled.
 */
class LogUtils {

    private static final Set<KDCConstants.DebugCategory> enabled =
            Collections.synchronizedSet(EnumSet.noneOf(KDCConstants.DebugCategory.class));

    private LogUtils() {
    }

    static void enableDebugCategory(KDCConstants.DebugCategory category, boolean enable) {
        if (category == null) return;
        if (enable) enabled.add(category);
        else enabled.remove(category);
    }

    static boolean isDebugCategoryEnabled(KDCConstants.DebugCategory category) {
        return category != null && enabled.contains(category);
    }

    /** Logs at debug level when the category is enabled. */
    static void LOGD(KDCConstants.DebugCategory category, String tag, String message) {
        if (isDebugCategoryEnabled(category)) {
            Log.d(tag, message);
        }
    }
}
