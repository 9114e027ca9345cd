/*
 * Stand-in for the PluginRegistry of log4j 1.3's receiver API, which no package registry serves.
 * Only the members that the plug-in calls; runs on log4j 1.2.17.
 */
package org.apache.log4j.plugins;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.spi.LoggerRepository;

/**
 * The plugins of one logger repository, by name.
 */
public class PluginRegistry {
  private final LoggerRepository loggerRepository;
  private final Map plugins = new HashMap();

  public PluginRegistry(LoggerRepository repository) {
    loggerRepository = repository;
  }

  public LoggerRepository getLoggerRepository() {
    return loggerRepository;
  }

  /**
   * A plugin of the same name is stopped and replaced. The new one is not started here.
   */
  public synchronized void addPlugin(Plugin plugin) {
    if (plugin.getLoggerRepository() == null)
      plugin.setLoggerRepository(loggerRepository);
    Plugin old = (Plugin) plugins.put(plugin.getName(),plugin);
    if (old != null && old != plugin)
      old.shutdown();
  }

  /**
   * Shuts the named plugin down and removes it. Returns it, or null if there was none.
   */
  public synchronized Plugin stopPlugin(String name) {
    Plugin plugin = (Plugin) plugins.remove(name);
    if (plugin != null)
      plugin.shutdown();
    return plugin;
  }
}
