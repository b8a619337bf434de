/*
 * Splits, quotes and holds command lines. Static helpers turn a raw string into argument tokens
 * and quote single arguments or path lists, while instances keep an optional command name plus its
 * arguments. The public constructor decides from the first word whether it is a command name or
 * already an option, and trims every word; the package constructor, used by CommandLineBuilder,
 * stores name and list as given. toTokenList and toString turn an instance back into tokens or a
 * display string.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class CommandLine implements CommandArgs {

    /**
     * Wraps the argument in double quotes when force is set or it contains a space or tab;
     * otherwise returns it unchanged, so my dir becomes "my dir" while dir stays dir.
     */
    public static String quoteArgument(String arg, boolean force) {
        if (!force && arg.indexOf(' ') < 0 && arg.indexOf('\t') < 0) {
            return arg;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append('"');
        sb.append(arg);
        sb.append('"');
        return sb.toString();
    }

    /**
     * Tokenizes on unquoted whitespace; a backslash makes the next character literal in or out of
     * quotes, and a single or double quote groups text up to the same quote character. Example: a
     * "b c" d\ e yields a, b c and d e.
     */
    public static List splitArguments(String s) {
        List result = new ArrayList();

        final StringBuilder sb = new StringBuilder();
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (escaped) {
                sb.append(c);
                escaped = false;
            } else {
                if (c == '\\') {
                    escaped = true;
                } else if (quote == 0) {
                    if (Character.isWhitespace(c)) {
                        if (sb.toString().length() != 0) {
                            result.add(sb.toString());
                        }
                        sb.setLength(0);
                    } else {
                        if (c == '"' || c == '\'') {
                            // a quote only opens a quoted section if an unescaped closing quote follows
                            if (hasClosingQuote(s, c, i + 1)) {
                                quote = c;
                            } else {
                                // An unmatched quote stays in the token as a literal, so it's x
                                // gives it's and x.
                                sb.append(c);
                            }
                        } else {
                            sb.append(c);
                        }
                    }
                } else {
                    // Inside quotes only the matching quote ends the section; whitespace and the
                    // other quote kind are kept literally.
                    if (c == quote) {
                        quote = 0;
                    } else {
                        sb.append(c);
                    }
                }
            }
        }

        if (sb.length() > 0) {
            result.add(sb.toString());
        }

        return result;
    }

    /**
     * Looks from pos onward for the quote character whose preceding character is not a backslash;
     * Math.max keeps j - 1 from going below zero when pos is 0.
     */
    private static boolean hasClosingQuote(String s, char quote, int pos) {
        for (int j = Math.max(1, pos); j < s.length(); ++j) {
            final char c = s.charAt(j);
            final char p = s.charAt(j - 1);
            if (c == quote && p != '\\') {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes each entry that has a space or tab and appends File.pathSeparator after every entry,
     * the last included; with ':' as separator, a:b c becomes a:"b c":. StringTokenizer skips
     * empty entries, so consecutive separators collapse.
     */
    public static String quotePathList(String pathlist) {
        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(pathlist, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            sb.append(quoteArgument(token, false)).append(File.pathSeparator);
        }
        return sb.toString();
    }

    private final String name;
    private final List args;

    /**
     * An empty array gives no name and an empty list. Example: {"sync", " -v "} gives name sync
     * and arguments [-v], while {"-v", "x"} gives no name and arguments [-v, x].
     */
    public CommandLine(String[] commandLine) {
        if (commandLine.length == 0) {
            name = null;
            args = Collections.emptyList();
        } else {
            final String word0 = commandLine[0];
            if (isOption(word0)) {
                name = null;
                args = new ArrayList(commandLine.length);
                for (String arg : commandLine) {
                    args.add(arg.trim());
                }
            } else {
                name = word0.trim();
                if (commandLine.length == 1) {
                    // Collections.emptyList is immutable, so adding to getArguments() fails for a
                    // name-only command line.
                    this.args = Collections.emptyList();
                } else {
                    args = new ArrayList(commandLine.length - 1);
                    for (int i = 1; i < commandLine.length; ++i) {
                        final String arg = commandLine[i];
                        this.args.add(arg.trim());
                    }
                }
            }
        }
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show in this
     * instance.
     */
    CommandLine(String commandName, List args) {
        this.name = commandName;
        this.args = args;
    }

    private boolean isOption(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.startsWith("-");
    }

    public String getName() {
        return name;
    }

    public List getArguments() {
        return args;
    }

    /**
     * Without a name the argument list itself is returned; with a name a new list is built with
     * the name first.
     */
    public List toTokenList() {
        if (name == null) {
            return getArguments();
        }
        final List result = new ArrayList(getArguments().size() + 1);
        result.add(name);
        result.addAll(getArguments());
        return result;
    }

    /**
     * Options are written unquoted and other arguments go through ConsoleReporter.quoteIfNeeded;
     * the final trim removes the trailing space, so sync with [-v, my file] prints sync -v "my
     * file".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name);
            sb.append(' ');
        }
        for (Iterator iterator = args.iterator(); iterator.hasNext();) {
            String arg = (String) iterator.next();
            if (isOption(arg)) {
                sb.append(arg);
            } else {
                sb.append(ConsoleReporter.quoteIfNeeded(arg));
            }
            sb.append(' ');
        }

        return sb.toString().trim();
    }
}
