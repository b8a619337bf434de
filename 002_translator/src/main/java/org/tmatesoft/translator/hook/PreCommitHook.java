/*
 * Runs the pre-commit hook as a strict daemon hook: it sends the repository path and transaction
 * name and fails unless the reported state is completed. It takes a task from getLicenseTask
 * before the daemon call. When the hook result is 0, it refreshes a message file in the repository
 * configuration with registration info when enabled, a repository warning when settings exist, or
 * deletes the file otherwise. Message failures are logged and never change the hook result.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LogLocationFactory;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitHook extends StrictHook {

    public static final String preCommitName = "pre-commit";
    /**
     * The descriptor declares only the command name, with no options.
     */
    static final CommandInfo descriptor = new CommandBuilder()
            .withName(preCommitName)
            .build();

    /**
     * Binds the pre-commit descriptor to PreCommitHookArgs as the parsed command and to PreCommitHook
     * as the process.
     */
    public static CommandFactory getFactory() {
        return ReflectiveCommandFactory.of(
                descriptor,
                PreCommitHookArgs.class,
                PreCommitHook.class);
    }

    public PreCommitHook(DefaultProcessEnvironment env, PreCommitHookArgs hook) {
        super(env, hook);
    }

    @Override
    protected ProcessConfig createConfig() {
        // The configuration is loaded from the repository directory passed to the hook.
        return ProcessConfig.load(((PreCommitHookArgs) getCommand()).getRepositoryFile());
    }

    @Override
    protected LogLocation createLogLocation(ProcessConfig config) {
        return LogLocationFactory.create(config);
    }

    @Override
    protected int executeHook() throws TranslatorException {
        Callable task = getLicenseTask();
        int result = super.executeHook();
        // The catch takes any Throwable, so a message failure is logged and the hook result is
        // returned unchanged.
        if (result == 0) try {
            updateMessage(task, getSettings());
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e, "Failed to update post-commit hook message");
        }
        return result;
    }

    private void updateMessage(Callable task, RepositoryState settings) throws SVNException {
        String message;
        // Enabled takes precedence, and the warning is used only when not enabled and settings is
        // non-null.
        if (isEnabled()) {
            message = fetchMessage(task);
        } else if (settings != null) {
            message = ConsoleReporter.formatRepositoryWarning(getConfigFile(), settings);
        } else {
            message = null;
        }
        storeMessage(message);
    }

    private String fetchMessage(Callable task) {
        // A null task, a null or empty list and any failure all give null, which makes
        // storeMessage delete the file.
        if (task == null) return null;
        try {
            List list = (List) task.call();
            if (list == null || list.isEmpty()) return null;
            return ConsoleReporter.formatRegistrationInfo(list);
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e, "License check failed");
            return null;
        }
    }

    private void storeMessage(String message) throws SVNException {
        // Whitespace-only text counts as empty, so a message of "  \n" deletes the file instead of
        // writing it.
        if (message == null || "".equals(message.trim())) {
            deleteMessageFile();
        } else {
            writeMessageFile(message);
        }
    }

    private void deleteMessageFile() throws SVNException {
        SVNFileUtil.deleteFile(getConfig().getMessageFile());
    }

    private void writeMessageFile(String message) throws SVNException {
        if (message == null || "".equals(message.trim())) return;

        File file = getConfig().getMessageFile();
        // The temporary file is created in the target's own directory, so the rename stays within
        // one directory.
        File tempFile = SVNFileUtil.createUniqueFile(file.getParentFile(), "message", "tmp", false);

        try {
            SVNFileUtil.writeToFile(tempFile, message, "UTF-8");
            // The old file is removed first, and the new text appears at the target path only when
            // the rename completes.
            SVNFileUtil.deleteFile(file);
            SVNFileUtil.rename(tempFile, file);
        } finally {
            try {
                // After a successful rename there is no temporary file left. When writing or
                // renaming failed, this removes it and logs a failure rather than throwing.
                SVNFileUtil.deleteFile(tempFile);
            } catch (SVNException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    @Override
    protected Packet createRequest() {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(preCommitName);
        // Arguments are ordered: the repository path in Unix form first, then the transaction
        // name.
        builder.addArgument(toUnixPath(((PreCommitHookArgs) getCommand()).getRepositoryFile()));
        builder.addArgument(((PreCommitHookArgs) getCommand()).getTxnName());
        return Packet.of(builder.build());
    }

    @Override
    protected int getResultCode() {
        return 1;
    }

}
