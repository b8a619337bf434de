package org.tmatesoft.translator.process;

import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.util.ProductInfo;

/**
 * Describes a command: its name and options, with its summary and usage text. A command with no
 * name is not listed.
 */
public class CommandInfo {

  private final String name;
  private final List<Option> options;

  CommandInfo(String name, List<Option> options) {
    this.name = name;
    this.options = Collections.unmodifiableList(options);
  }

  public String getName() {
    return name;
  }

  public List<Option> getOptions() {
    return options;
  }

  public List<Option> getOptionList() {
    return getOptions();
  }

  public boolean isListed() {
    return name != null;
  }

  /**
   * The name followed by the options it takes, for example "install [--rebuild]".
   */
  public void appendSummary(StringBuilder sb) {
    sb.append(name);
    for (Option option : options) {
      if (!option.isHidden()) {
        sb.append(" [").append(option).append(']');
      }
    }
  }

  public void appendHelp(StringBuilder sb) {
    sb.append("usage: ").append(ProductInfo.getInstance().getCommandName()).append(' ');
    appendSummary(sb);
    sb.append(" [args]");
  }
}
