/*
 * Builds one kind of command: it matches the command by name, parses arguments into a Command and
 * creates the process that runs it.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.TranslatorException;

public interface CommandFactory {

  public CommandInfo getInfo();
  public boolean matches(String name);
  public Command createCommand(CommandArgs args) throws TranslatorException;
  public CommandProcess createProcess(ProcessEnvironment env, Command command) throws TranslatorException;

}
