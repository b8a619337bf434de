/*
 * A command's name, used for factory lookup, and its raw argument list.
 */
package org.tmatesoft.translator.process;

import java.util.List;

public interface CommandArgs {
  
  public String getName();
  
  @SuppressWarnings("rawtypes")
  public List getArguments();

}
