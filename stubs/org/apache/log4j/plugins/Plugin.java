/*
 * Stand-in for the Plugin interface of log4j 1.3's receiver API, which no package registry serves.
 * Only the members that the plug-in calls; runs on log4j 1.2.17.
 */
package org.apache.log4j.plugins;

import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.OptionHandler;

/**
 * A named component that works for one logger repository. activateOptions starts it and
 * shutdown stops it.
 */
public interface Plugin extends OptionHandler {
  String getName();

  void setName(String name);

  LoggerRepository getLoggerRepository();

  void setLoggerRepository(LoggerRepository repository);

  boolean isActive();

  void shutdown();
}
