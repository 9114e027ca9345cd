/*
 * Stand-in for the Receiver of log4j 1.3's receiver API, which no package registry serves.
 * Only the members that the plug-in calls; runs on log4j 1.2.17.
 */
package org.apache.log4j.plugins;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A plugin that takes logging events from elsewhere and posts them to the loggers of its
 * repository, as if they had been logged here.
 */
public abstract class Receiver implements Plugin {
  private String name;
  private LoggerRepository repository;
  private Level threshold;
  private volatile boolean active;

  protected Receiver() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LoggerRepository getLoggerRepository() {
    return repository;
  }

  public void setLoggerRepository(LoggerRepository repository) {
    this.repository = repository;
  }

  /**
   * Events below the threshold are dropped. Null lets every event through.
   */
  public void setThreshold(Level threshold) {
    this.threshold = threshold;
  }

  public boolean isActive() {
    return active;
  }

  protected void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Hands the event to the appenders of the repository's logger of the same name when it passes
   * the threshold, the repository's threshold and the logger's effective level.
   */
  public void doPost(LoggingEvent event) {
    Level lvl = event.getLevel();
    if (threshold != null && ! lvl.isGreaterOrEqual(threshold))
      return;
    if (repository.isDisabled(lvl.toInt()))
      return;
    Logger lgr = repository.getLogger(event.getLoggerName());
    if (lvl.isGreaterOrEqual(lgr.getEffectiveLevel()))
      lgr.callAppenders(event);
  }
}
