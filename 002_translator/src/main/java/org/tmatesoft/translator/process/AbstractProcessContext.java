/*
 * Gives a command process lazy access to its configuration and log location, which subclasses
 * build through the two abstract factory methods. It also offers shortcuts to the environment's
 * context and reporter and to the shared error logger. Anything derived from the log location
 * creates the config first.
 */
package org.tmatesoft.translator.process;

import java.io.File;

import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.hooks.DaemonConfig;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.TranslatorContext;

public abstract class AbstractProcessContext extends CommandProcess {
  
  /**
   * Cached by getConfig and null until the first call; if createConfig returns null, the next call
   * tries again.
   */
  private ProcessConfig config = null;
  private LogLocation logLocation = null;
  
  protected AbstractProcessContext(ProcessEnvironment env, Command command) {
    super(env, command);
  }

  protected abstract ProcessConfig createConfig();

  protected abstract LogLocation createLogLocation(ProcessConfig config);

  public ProcessConfig getConfig() {
    if (config == null) {
      config = createConfig();
    }
    return config;
  }

  /**
   * Forces the config to be created first, because the log location is built from it.
   */
  public LogLocation getLogLocation() {
    if (logLocation == null) {
      logLocation = createLogLocation(getConfig());
    }
    return logLocation;
  }

  public File getConfigFile() {
    return getConfig().getFile();
  }

  public Command getHookArgs() {
    return getCommand();
  }

  public TranslatorContext getContext() {
    return getEnvironment().getContext();
  }

  public TranslatorContext getLauncher() {
    return getContext();
  }

  public ConsoleReporter getReporter() {
    return getEnvironment().getReporter();
  }

  /**
   * Comes from the ErrorLogger singleton, not from the environment.
   */
  public ErrorLogger getLogger() {
    return ErrorLogger.getInstance();
  }

  public File getRepositoryPath() {
    return getConfig().getRepositoryPath();
  }

  /**
   * Goes through getLogLocation, so the first call can create both the config and the log
   * location.
   */
  public DaemonConfig getRuntimeInfo() {
    return getLogLocation().getDaemonConfig();
  }

}
