/*
 * Supplies the shared translator context, a console reporter per instance and one JVM shutdown
 * hook for cancellation, which lives in a static field. Registering and unblocking lock on the
 * class because every instance shares that hook.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.commands.CancelHook;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.TranslatorContext;

public class DefaultProcessEnvironment implements ProcessEnvironment {
  
  /**
   * Null until registerCancelHook runs, so getCancelHook can return null.
   */
  private static CancelHook cancelHook;

  private final TranslatorContext context;
  private final ConsoleReporter reporter;

  public DefaultProcessEnvironment() {
    this.context = TranslatorContext.getInstance();
    this.reporter = new ConsoleReporter();
  }

  @Override
  public TranslatorContext getContext() {
    return context;
  }

  @Override
  public ConsoleReporter getReporter() {
    return reporter;
  }

  public CancelHook getCancelHook() {
    return cancelHook;
  }

  @Override
  public void registerCancelHook() {
    synchronized (DefaultProcessEnvironment.class) {
      // Removing the previous hook first keeps repeated registrations from stacking hooks in the
      // Runtime, because the new hook replaces the old one.
      if (cancelHook != null) {
        Runtime.getRuntime().removeShutdownHook(cancelHook);
      }
      cancelHook = new CancelHook();
      Runtime.getRuntime().addShutdownHook(cancelHook);
      ErrorLogger.getInstance().info("Registered cancel hook.");
    }
  }

  @Override
  public void unblockCancelHook() {
    synchronized (DefaultProcessEnvironment.class) {
      // Before any registration there is nothing to unblock, but the message is still logged.
      if (cancelHook != null) {
        cancelHook.unblock();
      }
      ErrorLogger.getInstance().info("Unblocked cancel hook.");
    }
  }

}
