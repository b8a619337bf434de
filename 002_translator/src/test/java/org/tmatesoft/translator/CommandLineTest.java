/*
 * Runs the program in a separate java process and checks its exit code, stdout and stderr for no
 * arguments, help, --version, and unknown commands or options. The process runs from the jar named
 * by the translator.jar system property or, when that property is unset, from the test class path
 * with SubGit as the main class. The other test classes call run and read Result to drive commands
 * such as configure and install the same way.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the command-line program in its own JVM, as a user does, and reads what it prints.
 */
public class CommandLineTest {

    static class Result {
        int exitCode;
        String out;
        String err;
    }

    /**
     * A null dir runs the process in the test JVM's current working directory.
     */
    static Result run(File dir, String... args) throws Exception {
        final String jar = System.getProperty("translator.jar");
        final List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(jar == null ? Arrays.asList("-cp", System.getProperty("java.class.path"), SubGit.class.getName())
                : Arrays.asList("-jar", jar));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).directory(dir).start();
        // Closing stdin at once gives the program end-of-file on any read, so it can't sit waiting
        // for input.
        process.getOutputStream().close();
        final Result result = new Result();
        result.err = "";
        // stderr is drained on its own thread while stdout is read here. Reading one stream after
        // the other could block if the child filled the other pipe.
        final Thread errReader = new Thread(() -> result.err = read(process.getErrorStream()));
        errReader.start();
        result.out = read(process.getInputStream());
        // join makes the thread's write to result.err complete and visible before it is used.
        errReader.join();
        // Both streams have reached end-of-file by now, so waitFor only collects the exit code.
        result.exitCode = process.waitFor();
        return result;
    }

    private static String read(InputStream in) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void noArgumentsPrintsUsageWithTheCommands() throws Exception {
        final Result result = run(null);
        // stderr serves as the assertion message, so a failure shows what the program reported.
        assertEquals(result.err, 0, result.exitCode);
        assertTrue(result.out, result.out.startsWith("usage: translator <command> [options] [args]"));
        assertTrue(result.out, result.out.contains("\thelp"));
    }

    @Test
    public void helpListsCommandsAndDescribesOne() throws Exception {
        final Result all = run(null, "help");
        assertEquals(all.err, 0, all.exitCode);
        assertTrue(all.out, all.out.contains("Available commands:") && all.out.contains("\thelp"));

        final Result one = run(null, "help", "help");
        assertEquals(one.err, 0, one.exitCode);
        // trim drops the trailing newline, so the single usage line compares exactly.
        assertEquals("usage: translator help [args]", one.out.trim());
    }

    @Test
    public void helpOfAnUnknownCommandFails() throws Exception {
        final Result result = run(null, "help", "nosuch");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("error: No such command 'nosuch'"));
    }

    @Test
    public void versionPrintsTheAboutText() throws Exception {
        final Result result = run(null, "--version");
        assertEquals(result.err, 0, result.exitCode);
        // Expects a first line of the version token followed by a build stamp of date and minutes,
        // then a newline. (?s) lets the final .* match any further lines.
        assertTrue(result.out, result.out.matches("(?s)translator version \\S+ \\(build \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\)\n.*"));
    }

    @Test
    public void unknownCommandsAndOptionsAreUsageErrors() throws Exception {
        final Result command = run(null, "nosuch");
        assertEquals(1, command.exitCode);
        assertTrue(command.err, command.err.contains("error: Unknown command 'nosuch'"));

        // An unknown leading option is reported separately from an unknown command.
        final Result option = run(null, "--nosuch");
        assertEquals(1, option.exitCode);
        assertTrue(option.err, option.err.contains("error: Unknown option '--nosuch'"));
    }
}
