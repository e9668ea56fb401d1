package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Interface for licenses that can be locally removed
 */
public interface Removable
{
    /**
     * Remove the license for the provided context
     * @param context - context for application on which it will be removed
     */
    void remove(@NonNull Context context);
}
