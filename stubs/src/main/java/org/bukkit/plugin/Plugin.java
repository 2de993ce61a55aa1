// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    boolean isEnabled();

    Logger getLogger();
}
