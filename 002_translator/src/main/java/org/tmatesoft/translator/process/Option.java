package org.tmatesoft.translator.process;

/**
 * A command-line option, written as --name (or -shortName), followed by its value where it takes
 * one.
 */
public class Option {

  private final String name;
  private final String shortName;
  private final boolean hasValue;
  private final boolean hidden;

  public static Option create(String name, String shortName, boolean hasValue) {
    return create(name, shortName, hasValue, false);
  }

  /**
   * A hidden option is accepted but not shown in help.
   */
  public static Option create(String name, String shortName, boolean hasValue, boolean hidden) {
    return new Option(name, shortName, hasValue, hidden);
  }

  private Option(String name, String shortName, boolean hasValue, boolean hidden) {
    this.name = name;
    this.shortName = shortName;
    this.hasValue = hasValue;
    this.hidden = hidden;
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  public boolean hasValue() {
    return hasValue;
  }

  public boolean isHidden() {
    return hidden;
  }

  /**
   * The option as it is written on a command line: --name.
   */
  public String toArgument() {
    return "--" + name;
  }

  @Override
  public String toString() {
    return hasValue ? toArgument() + " <" + name + ">" : toArgument();
  }
}
