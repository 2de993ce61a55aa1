/*
 * Static slot that holds the running plugin between enable and disable; logger() returns null
 * whenever none is bound.
 */
package com.example.aitpscontrol;

import java.util.logging.Logger;

final class AITPSControlPluginHolder {
    private static AITPSControlPlugin plugin;

    private AITPSControlPluginHolder() {}

    static void bind(AITPSControlPlugin boundPlugin) {
        plugin = boundPlugin;
    }

    static void clear() {
        plugin = null;
    }

    static Logger logger() {
        return plugin != null ? plugin.getLogger() : null;
    }
}
