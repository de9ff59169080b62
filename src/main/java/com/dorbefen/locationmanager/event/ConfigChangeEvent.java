/*
 * Carries a Context to whoever handles this event, so the handler can reach app resources.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

public class ConfigChangeEvent {
    private final Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
