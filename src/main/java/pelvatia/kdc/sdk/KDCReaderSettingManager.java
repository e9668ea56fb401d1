// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The set of on/off reader settings. Safe to use from several threads.
 */
class KDCReaderSettingManager {

    enum Setting {
        /** Commands may be sent; removed while an EzVSP connection is not activated. */
        ACTIVATED,
        /** The transport is chosen from the device subtype when connecting. */
        AUTO_CONNECTION_MODE,
        /** Attached USB scanners are connected and detached ones replaced by Bluetooth. */
        AUTO_USB_RECONNECTION,
        REINITIALIZATION_PROCESS
    }

    private final Set<Setting> settings = Collections.synchronizedSet(EnumSet.noneOf(Setting.class));

    void add(Setting setting) {
        settings.add(setting);
    }

    void remove(Setting setting) {
        settings.remove(setting);
    }

    boolean exist(Setting setting) {
        return settings.contains(setting);
    }
}
