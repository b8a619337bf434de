package org.tmatesoft.translator.process;

/**
 * A parsed command: the parsed options of one invocation, named as its factory's CommandInfo.
 */
public interface Command {

  public String getName();

}
