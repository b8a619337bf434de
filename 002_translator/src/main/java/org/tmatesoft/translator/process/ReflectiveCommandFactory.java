/*
 * Implements a command factory with reflection, building the command class from the parsed
 * CommandArgs and the process class from the environment and the command. A TranslatorException
 * thrown inside either constructor is rethrown as it is, so its own message reaches the caller.
 * Every other reflective failure is wrapped with a message that names the class or the command.
 */
package org.tmatesoft.translator.process;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.tmatesoft.translator.util.TranslatorException;

public class ReflectiveCommandFactory implements CommandFactory {
  
  private final CommandInfo info;
  private final Class commandClass;
  private final Class processClass;
  
  public static ReflectiveCommandFactory of(CommandInfo info, Class commandClass, Class processClass) {
    return new ReflectiveCommandFactory(info, commandClass, processClass);
  }

  @SuppressWarnings("rawtypes")
  protected ReflectiveCommandFactory(CommandInfo info, Class commandClass, Class processClass) {
    super();
    this.info = info;
    this.commandClass = commandClass;
    this.processClass = processClass;
  }

  @Override
  public CommandInfo getInfo() {
    return info;
  }

  @Override
  public boolean matches(String name) {
    // Exact, case-sensitive comparison, where a factory whose info has no name matches only a null
    // name.
    String infoName = info.getName();
    if (infoName == null) {
      return name == null;
    }
    return infoName.equals(name);
  }

  @SuppressWarnings("unchecked")
  public Command createCommand(CommandArgs args) throws TranslatorException {
    try {
      // Needs a public constructor declared with exactly CommandArgs as its only parameter,
      // because getConstructor does not find one declared with a subtype.
      Constructor c = commandClass.getConstructor(new Class[] {CommandArgs.class});
      return (Command) c.newInstance(new Object[] {args});
    } catch (NoSuchMethodException ex) {
      throw TranslatorException.wrapWithMessage(ex, "Invalid constructor for class %s", commandClass.getName());
    } catch (InvocationTargetException ex) {
      // Unwrapping keeps the message of an error thrown by the command's own constructor.
      Throwable target = ex.getTargetException();
      if (target instanceof TranslatorException) {
        throw (TranslatorException) target;
      }
      throw TranslatorException.wrapWithMessage(ex, "Failed to parse arguments: %s", ex.getMessage());
    } catch (InstantiationException ex) {
      throw TranslatorException.wrapWithMessage(ex, "Failed to parse arguments: failed to instantiate class '%s'", commandClass.getName());
    } catch (IllegalAccessException ex) {
      throw TranslatorException.wrapWithMessage(ex, "Failed to parse arguments: illegal access to class '%s'", commandClass.getName());
    }
  }

  @SuppressWarnings("unchecked")
  public CommandProcess createProcess(ProcessEnvironment env, Command command) throws TranslatorException {
    try {
      // The public constructor whose two parameter types take env and command, so one declared
      // with ProcessEnvironment or a supertype of the command class is found too.
      Constructor c = null;
      // If several constructors fit, the last one in the array from getConstructors is used, and
      // that array has no particular order.
      for (Constructor candidate : processClass.getConstructors()) {
        Class[] types = candidate.getParameterTypes();
        // isInstance is false for null, so a null env or command matches no constructor and ends
        // in the 'Invalid constructor' error.
        if (types.length == 2 && types[0].isInstance(env) && types[1].isInstance(command)) {
          c = candidate;
        }
      }
      if (c == null) {
        throw new NoSuchMethodException(processClass.getName());
      }
      return (CommandProcess) c.newInstance(new Object[] {env, command});
    } catch (NoSuchMethodException ex) {
      throw TranslatorException.wrapWithMessage(ex, "Invalid constructor for class %s", processClass.getName());
    } catch (InvocationTargetException ex) {
      Throwable target = ex.getTargetException();
      if (target instanceof TranslatorException) {
        throw (TranslatorException) target;
      }
      throw TranslatorException.wrapWithMessage(ex, "Failed to instantiate command %s", command.getName());
    } catch (InstantiationException ex) {
      throw TranslatorException.wrapWithMessage(ex, "Failed to instantiate command %s", command.getName());
    } catch (IllegalAccessException ex) {
      throw TranslatorException.wrapWithMessage(ex, "Failed to instantiate command %s", command.getName());
    }
  }

}
