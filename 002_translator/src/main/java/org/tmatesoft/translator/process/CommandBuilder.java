/*
 * Gathers a command's name and options through chained calls and turns them into a CommandInfo.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CommandInfo.
 */
public class CommandBuilder {

  private String name;
  private final List<Option> options = new ArrayList<Option>();

  public CommandBuilder withName(String name) {
    this.name = name;
    return this;
  }

  public CommandBuilder withOption(Option option) {
    options.add(option);
    return this;
  }

  public CommandInfo build() {
    // The list is copied, so options added after build don't reach a CommandInfo already built;
    // the name may still be null.
    return new CommandInfo(name, new ArrayList<Option>(options));
  }
}
