/*
 * Keeps command factories in registration order and sends each lookup by name to the first factory
 * whose matches accepts it. Parsing and process creation are separate steps: createCommand turns
 * arguments into a Command, and createProcess later finds the factory again by that command's
 * name.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class CommandRegistry {
  
  private final List factories;

  public CommandRegistry() {
    this.factories = new ArrayList();
  }

  /**
   * Linear scan, so when two factories accept the same name, the one added earlier wins.
   */
  private CommandFactory findFactory(String name) {
    for (Iterator it = factories.iterator(); it.hasNext();) {
      CommandFactory factory = (CommandFactory) it.next();
      if (factory.matches(name)) {
        return factory;
      }
    }
    return null;
  }
  
  public void addFactory(CommandFactory factory) {
    factories.add(factory);
  }
  
  public boolean hasFactory(String name) {
    return findFactory(name) != null;
  }
  
  /**
   * An unknown name gives null rather than an exception, while exceptions thrown by the factory
   * pass through unchanged.
   */
  public Command createCommand(CommandArgs args) throws TranslatorException {
    CommandFactory factory = findFactory(args.getName());
    if (factory == null) return null;
    return factory.createCommand(args);
  }
  
  public CommandProcess createProcess(ProcessEnvironment env, Command command) throws TranslatorException {
    CommandFactory factory = findFactory(command.getName());
    if (factory == null) return null;
    return factory.createProcess(env, command);
  }
  
  public CommandInfo getCommandInfo(String name) {
    CommandFactory factory = findFactory(name);
    if (factory != null) {
      return factory.getInfo();
    }
    return null;
  }

  /**
   * Builds a fresh list with one info per factory in registration order, so changing the list
   * leaves the registry untouched.
   */
  public List getCommandInfos() {
    List result = new ArrayList();
    for (Iterator it = factories.iterator(); it.hasNext();) {
      CommandFactory factory = (CommandFactory) it.next();
      result.add(factory.getInfo());
    }
    return result;
  }

}
