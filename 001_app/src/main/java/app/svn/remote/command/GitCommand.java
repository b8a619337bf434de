/*
 * Runs one git process built from the executable, fixed words, optional flags and operands,
 * captures its trimmed standard output, and turns an unaccepted exit code or an I/O failure into
 * GitException. Subclasses add words through option and operands, then call execute, or run with
 * other accepted codes, before reading output().
 */
package app.svn.remote.command;

import app.errors.GitException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One git command line, run in a directory by the git executable that GitCommands was given.
 * Options come first, operands last; a failure raises GitException with git's own message.
 */
public class GitCommand<T extends GitCommand<T>> {

    private final String git;
    private final File directory;
    private final List<String> options = new ArrayList<String>();
    /**
     * Package-visible so subclasses and nested commands can append operands, which always follow
     * every option.
     */
    final List<String> operands = new ArrayList<String>();
    private String output = "";

    GitCommand(String git, File directory, String... words) {
        this.git = git;
        this.directory = directory;
        options.addAll(Arrays.asList(words));
    }

    @SuppressWarnings("unchecked")
    T option(boolean on, String... words) {
        if (on) {
            options.addAll(Arrays.asList(words));
        }
        // Returning this as the subclass type lets setters chain, e.g.
        // setDirectories(true).setForce(true).
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T execute() {
        run(0);
        return (T) this;
    }

    /** Runs the command and returns its exit code, which must be one of the accepted ones. */
    int run(int... accepted) {
        List<String> command = new ArrayList<String>();
        command.add(git);
        command.addAll(options);
        command.addAll(operands);
        File errors = null;
        try {
            errors = File.createTempFile("git", ".err");
            Process process = new ProcessBuilder(command).directory(directory).redirectError(errors).start();
            // Closing stdin gives a git that asks for input end-of-file instead of a wait; stderr
            // goes to a temp file so a full error pipe cannot stall the process while stdout is
            // read.
            process.getOutputStream().close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            process.getInputStream().transferTo(bytes);
            output = bytes.toString(StandardCharsets.UTF_8).trim();
            // Waits only after stdout is drained, since a process blocked on a full output pipe
            // would never exit.
            int code = process.waitFor();
            for (int ok : accepted) {
                if (code == ok) {
                    return code;
                }
            }
            String message = new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim();
            // git's stderr text is reported when present, its stdout otherwise.
            throw new GitException(String.join(" ", command) + ": " + (message.isEmpty() ? output : message), null);
        } catch (IOException e) {
            throw new GitException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new GitException(e.getMessage(), e);
        } finally {
            if (errors != null) {
                errors.delete();
            }
        }
    }

    public String output() {
        return output;
    }
}
