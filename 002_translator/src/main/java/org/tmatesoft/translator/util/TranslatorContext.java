package org.tmatesoft.translator.util;

import java.io.File;

import org.tmatesoft.translator.registry.GroupMembers;
import org.tmatesoft.translator.registry.RegistryGroup;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.tmatesoft.translator.commands.ClassPath;
import org.tmatesoft.translator.logging.ErrorLogger;

/**
 * What the running program knows of itself, shared by every process in the JVM: its class path,
 * and how it starts and watches its background processes.
 */
public class TranslatorContext {

    private static final TranslatorContext INSTANCE = new TranslatorContext();
    private static final long LAUNCH_TEST_TIMEOUT_SECONDS = 30;
    private static final long KILL_TIMEOUT_SECONDS = 10;

    private File logFile;

    public static TranslatorContext getInstance() {
        return INSTANCE;
    }

    /**
     * The registry that counts a key's repositories on this machine, in the user's home.
     */
    public RegistryGroup getDefaultGroup() {
        return new RegistryGroup(new File(System.getProperty("user.home"),
                "." + ProductInfo.getInstance().getShortName() + "/registry"));
    }

    /**
     * The group a redundant key joins; none is bound to this program.
     */
    public RegistryGroup getTargetGroup() {
        return null;
    }

    public GroupMembers getMembers(RegistryGroup group) {
        return new GroupMembers(group);
    }

    /**
     * Processes started from now on write their output to logFile.
     */
    public void attach(File logFile) {
        this.logFile = logFile;
    }

    /**
     * This JVM's class path with absolute entries, so that it holds in another directory.
     */
    public String getClasspath() {
        final List<String> entries = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            entries.add(new File(entry).getAbsolutePath());
        }
        return String.join(File.pathSeparator, entries);
    }

    public boolean isAlive(long pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Ends the process and waits for it to end; false when it still runs.
     */
    public boolean killProcess(long pid) {
        final ProcessHandle process = ProcessHandle.of(pid).orElse(null);
        if (process == null) {
            return true;
        }
        process.destroyForcibly();
        try {
            process.onExit().get(KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e, "Failed to end process %s", pid);
        }
        return !process.isAlive();
    }

    /**
     * Starts mainClass in a new JVM, in the directory of file, with its standard streams detached
     * from this process, so that a hook's caller doesn't wait for it.
     */
    public boolean startDaemon(File file, List jvmOptions, Class mainClass, List arguments, String classpath) {
        final ProcessBuilder builder = createBuilder(file, jvmOptions, mainClass, arguments, classpath);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        if (logFile != null) {
            logFile.getParentFile().mkdirs();
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        builder.redirectErrorStream(true);
        try {
            builder.start();
            return true;
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e, "Failed to start %s", builder.command());
            return false;
        }
    }

    /**
     * Runs mainClass as startDaemon would and gives what it printed, or null when it didn't start
     * or didn't end in time.
     */
    public String startDaemonTest(File file, List jvmOptions, Class mainClass, List arguments, String classpath) {
        final ProcessBuilder builder = createBuilder(file, jvmOptions, mainClass, arguments, classpath);
        builder.redirectErrorStream(true);
        try {
            final Process process = builder.start();
            process.getOutputStream().close();
            try (InputStream in = process.getInputStream()) {
                final String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return process.waitFor(LAUNCH_TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS) ? output : null;
            }
        } catch (IOException | InterruptedException e) {
            ErrorLogger.getInstance().log(e, "Failed to start %s", builder.command());
            return null;
        }
    }

    private ProcessBuilder createBuilder(File file, List jvmOptions, Class mainClass, List arguments, String classpath) {
        final List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        for (Object option : jvmOptions) {
            command.add(String.valueOf(option));
        }
        command.add("-cp");
        command.add(classpath);
        command.add(mainClass.getName());
        for (Object argument : arguments) {
            command.add(String.valueOf(argument));
        }
        final ProcessBuilder builder = new ProcessBuilder(command);
        // The daemon passes Git's messages and names to the svn tools in UTF-8 whatever locale the
        // hook that starts it has (a Subversion hook has none).
        builder.environment().put("LC_ALL", "C.UTF-8");
        final File dir = file.isDirectory() ? file : file.getParentFile();
        if (dir != null && dir.isDirectory()) {
            builder.directory(dir);
        }
        return builder;
    }

    /**
     * The platform of the running JVM, which the generated hook scripts are written for.
     */
    public Platform getPlatform() {
        final String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return Platform.WINDOWS;
        }
        return os.startsWith("mac") || os.startsWith("darwin") ? Platform.OSX : Platform.LINUX;
    }

    public Platform getBridge() {
        return getPlatform();
    }

    /**
     * The running program's class path.
     */
    public ClassPath getClassPath() {
        return ClassPath.parse(getClasspath());
    }

    /**
     * The program-wide options file; this program keeps none.
     */
    public File getDefaultFile() {
        return null;
    }

    /**
     * Deletes the files; directories with all they hold when recursive is set, else only when
     * they are empty. Failures are logged.
     */
    public void deleteFiles(boolean recursive, File[] files) {
        for (File file : files) {
            try {
                if (recursive) {
                    FileUtil.deleteTree(file);
                } else if (file.isFile() || file.isDirectory() && FileUtil.listFiles(file).length == 0) {
                    FileUtil.deleteFile(file);
                }
            } catch (RuntimeException e) {
                ErrorLogger.getInstance().log(e, "Failed to delete '%s'", file);
            }
        }
    }
}
