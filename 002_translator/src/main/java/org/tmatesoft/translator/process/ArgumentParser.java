/*
 * The constructor does all the work: it walks the command's arguments once, sorts each into an
 * option value or a positional argument, and then calls validate(), which subclasses override to
 * check what was given. Subclasses supply createOption() to map a name onto one of their own
 * Options, usually through the list-based helper. Results are read back through hasOption(),
 * getValue() and getArguments().
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Parses a command's arguments into options and positional arguments, then validates them.
 * Options are written as --name, --name=value or -shortName; an option that takes a value takes
 * the next argument when no '=' is given.
 */
public abstract class ArgumentParser implements Command {

  private final String name;
  /**
   * An option given twice keeps its last value; a flag maps to null, so hasOption(), not
   * getValue(), tells whether it was given.
   */
  private final Map<Option, String> values = new LinkedHashMap<Option, String>();
  private final List<String> arguments = new ArrayList<String>();

  protected ArgumentParser(CommandArgs args) throws TranslatorException {
    this.name = args.getName();
    for (Iterator it = args.getArguments().iterator(); it.hasNext();) {
      final String arg = String.valueOf(it.next());
      // A lone "-" and anything that doesn't start with '-' are positional.
      if (arg.length() < 2 || !arg.startsWith("-")) {
        arguments.add(arg);
        continue;
      }
      final boolean longForm = arg.startsWith("--");
      String optionName = arg.substring(longForm ? 2 : 1);
      String value = null;
      final int eq = optionName.indexOf('=');
      // Requiring eq > 0 keeps "--=x" whole as a name; the value may be empty, so "--msg=" gives
      // "".
      if (eq > 0) {
        value = optionName.substring(eq + 1);
        optionName = optionName.substring(0, eq);
      }
      // Long form matches getName() and short form matches getShortName(); either may carry
      // "=value".
      final Option option = createOption(optionName, longForm);
      if (option == null) {
        throw UsageException.create("Unknown option '%s'", arg);
      }
      if (option.hasValue() && value == null) {
        if (!it.hasNext()) {
          throw UsageException.create("Option '%s' requires a value", arg);
        }
        // The next argument is taken even if it starts with '-', so "--msg -x" sets msg to "-x".
        value = String.valueOf(it.next());
      } else if (!option.hasValue() && value != null) {
        throw UsageException.create("Option '%s' takes no value", optionName);
      }
      values.put(option, value);
    }
    // Runs only after every argument is parsed, so a subclass can check counts and option
    // combinations together.
    validate();
  }

  /**
   * The option that the name stands for, or null when the command has no such option.
   */
  protected abstract Option createOption(String name, boolean longForm);

  protected Option createOption(String name, boolean longForm, List options) {
    for (Iterator it = options.iterator(); it.hasNext();) {
      final Option option = (Option) it.next();
      // name is never null here, so an Option with no short name can't match a short form.
      if (name.equals(longForm ? option.getName() : option.getShortName())) {
        return option;
      }
    }
    return null;
  }

  protected void validate() throws UsageException {
  }

  public String getName() {
    return name;
  }

  public boolean hasCommandName() {
    return name != null;
  }

  public String getCommandName() {
    return name;
  }

  public List<String> getArguments() {
    return Collections.unmodifiableList(arguments);
  }

  public String getArgumentsText() {
    return String.join(" ", arguments);
  }

  public boolean hasOption(Option option) {
    return values.containsKey(option);
  }

  public String getValue(Option option) {
    return values.get(option);
  }

  protected void reportMissingOption(Option option) throws UsageException {
    throw UsageException.create("Option '%s' is required", option.toArgument());
  }
}
