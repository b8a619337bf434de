/*
 * What a command process gets from its host: the translator context, a console reporter and
 * control of the cancel hook.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.TranslatorContext;

public interface ProcessEnvironment {

  public TranslatorContext getContext();

  public ConsoleReporter getReporter();

  public void registerCancelHook();

  public void unblockCancelHook();
  
}
