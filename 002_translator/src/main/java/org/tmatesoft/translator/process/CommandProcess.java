/*
 * Holds the environment and parsed command of one invocation, and run hands control to the
 * subclass's execute, whose errors pass through unchanged.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Runs one parsed command in its environment.
 */
public abstract class CommandProcess {

  private final ProcessEnvironment environment;
  private final Command command;

  protected CommandProcess(ProcessEnvironment environment, Command command) {
    this.environment = environment;
    this.command = command;
  }

  public ProcessEnvironment getEnvironment() {
    return environment;
  }

  public Command getCommand() {
    return command;
  }

  /**
   * Returns the same Command object as getCommand.
   */
  public Command getOptions() {
    return command;
  }

  /**
   * Asks the environment for its reporter on every call.
   */
  public ConsoleReporter getUsagePrinter() {
    return environment.getReporter();
  }

  public void run() throws TranslatorException {
    execute();
  }

  protected abstract void execute() throws TranslatorException;
}
