/*
 * Keeps an ordered list of storage output stream plugins, with null rejected and every add and
 * removal logged by plugin name.
 */
package de.melledor.meditec.nim.communication.impl.storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class StorageOutputStreamPluginManagerImpl implements StorageOutputStreamPluginManager {

    /**
     * Insertion order is execution order; duplicates are allowed because add does not check for
     * membership.
     */
    private ArrayList<StorageOutputStreamPlugin> plugins = new ArrayList<StorageOutputStreamPlugin>();
    private Log logger = LogFactory.getLog(this.getClass());

    /*
        -------------ORDER OF PLUGINS EXECUTION------------
        if you add plugin, adds to the end of the collection
    */
    @Override
    public void addStorageOutputStreamPlugin(StorageOutputStreamPlugin plugin) {
        if (plugin == null)
            throw new NullPointerException("plugin must not be null");

        plugins.add(plugin);
        logger.info("plugin " + plugin.getPluginName() + " successfully added to storage output stream plugin manager");
    }

    @Nullable
    @Override
    public StorageOutputStreamPlugin removeStorageOutputStreamPlugin(StorageOutputStreamPlugin plugin) {
        if (plugin == null)
            throw new NullPointerException("plugin must not be null");

        // List.remove drops only the first entry equal to the plugin, so a plugin added twice
        // stays registered once.
        if (plugins.remove(plugin)) {
            logger.info("plugin " + plugin.getPluginName() + " successfully removed from plugin manager");
        } else {
            logger.warn("plugin " + plugin.getPluginName() + " not found in plugin manager, removing failed");
            // Null tells the caller that nothing was removed.
            return null;
        }

        return plugin;
    }

    @Override
    public List<StorageOutputStreamPlugin> getAllStorageOutputStreamPlugins() {
        // Returns the manager's own list instead of a copy, so callers see later additions and
        // removals.
        return plugins;
    }
}
