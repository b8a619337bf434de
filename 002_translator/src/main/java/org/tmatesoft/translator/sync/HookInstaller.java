/*
 * Builds hook scripts for an SVN or a Git repository. Each script starts from a template resource,
 * with a platform-specific copy preferred, and every <name> placeholder is replaced with paths,
 * Java settings, the command and a marker hash. Before a generated hook is written, any existing
 * hook without the marker is copied to a "user-" file beside it, and the stock template (.tmpl for
 * SVN, .sample for Git) is moved to, or created under, a "user-" name. Removal reverses this: the
 * template is moved back or deleted, and a marked hook is replaced by its "user-" copy or deleted.
 * Path and script syntax follow the platform chosen at construction.
 */
package org.tmatesoft.translator.sync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.commands.HookFileCollector;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.Platform;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UserHookException;

/**
 * Installs and removes the SVN and Git hook scripts, generated from the
 * hook templates stored in resources.
 */
public class HookInstaller {

    private static final String HOOKS_RESOURCE_DIR = "/org/tmatesoft/translator/repository/hooks";
    private static final String TEST_RESOURCE_DIR = "/org/tmatesoft/translator/repository/test";

    private static final String SVN_PRE_COMMIT_HOOK = "svn-pre-commit.hook";
    private static final String SVN_POST_COMMIT_HOOK = "svn-post-commit.hook";
    public static final String POST_COMMIT_MESSAGE_KEY = "POST_COMMIT_MESSAGE";
    private static final String POST_COMMIT_HOOK_NAME = "post-commit";
    private static final String GIT_PRE_RECEIVE_HOOK = "git-pre-receive.hook";
    private static final String GIT_POST_RECEIVE_HOOK = "git-post-receive.hook";

    // Marker written into generated hooks, used to recognize them later.
    private static final String COPYRIGHT_TOKEN = computeSha1("PROPERTY OF EXAMPLE VENDOR");

    /**
     * Template tokens: writeHookFile finds each <...> run and expandPlaceholder maps these names
     * to values. Any other token is copied through unchanged.
     */
    private static final String PLACEHOLDER_CLASS_PATH = "<class.path>";
    private static final String PLACEHOLDER_MAIN_CLASS = "<main.class>";
    private static final String PLACEHOLDER_JAVA_HOME = "<java.home>";
    private static final String PLACEHOLDER_JAVA_OPTIONS = "<java.options>";
    private static final String PLACEHOLDER_JAVA_EXE = "<java.exe>";
    private static final String PLACEHOLDER_COMMAND = "<command>";
    private static final String PLACEHOLDER_ENV_PATH = "<env.path>";
    private static final String PLACEHOLDER_TOKEN = "<token>";
    private static final String PLACEHOLDER_VERSION = "<version>";
    private static final String PLACEHOLDER_PROGRAM = "<program>";
    private static final String PLACEHOLDER_UMASK = "<umask>";
    private static final String PLACEHOLDER_USER_HOOKS_PREFIX = "<user.hooks.prefix>";
    private static final String PLACEHOLDER_MESSAGE_FILE_NAME = "<message.file.name>";

    private final File repositoryDir;
    private final Platform platform;
    /**
     * Base directory passed to HookFileCollector when class-path entries are collected; for SVN it
     * equals repositoryDir.
     */
    private final File workingDir;
    /**
     * Chooses between Git handling (.sample template, deleted on removal) and SVN handling (.tmpl
     * template, renamed back on removal).
     */
    private final HookType hookType;

    /**
     * On Windows, Git hooks are generated for CYGWIN instead. They then use '/' separators, ':'
     * between class-path entries, $SCRIPT_DIR and /C-style drive paths, while still calling
     * java.exe.
     */
    public static HookInstaller createForGit(final File workingDir, final File repositoryDir, final Platform platform) {
        return new HookInstaller(workingDir, repositoryDir,
                (platform == Platform.WINDOWS) ? Platform.CYGWIN : platform,
                HookType.GIT_HOOK);
    }

    /**
     * SVN hooks use the repository directory both as the class-path base and to locate hook files.
     */
    public static HookInstaller createForSvn(final File repositoryDir, final Platform platform) {
        return new HookInstaller(repositoryDir, repositoryDir,
                platform, HookType.SVN_HOOK);
    }

    private HookInstaller(final File workingDir, final File repositoryDir, final Platform platform, final HookType hookType) {
        this.workingDir = workingDir;
        this.repositoryDir = repositoryDir;
        this.platform = platform;
        this.hookType = hookType;
    }

    private ProcessConfig getSvnLayout() {
        return ProcessConfig.forDirectory(repositoryDir);
    }

    private RepositoryLayout getGitLayout() {
        return RepositoryLayout.forDirectory(repositoryDir);
    }

    private Platform getPlatform() {
        return platform;
    }

    /**
     * Installs pre-commit and post-commit from their templates, passing each hook's own name as
     * <command>. A shared repository gets umask 0002, otherwise 0022.
     */
    public void installSvnHooks(final HookFileCollector hookFiles, final List javaOptions, final boolean isSharedRepository)
            throws TranslatorException {
        final ProcessConfig layout = getSvnLayout();

        final String preCommitHookRes = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRE_COMMIT_HOOK);
        final String postCommitHookRes = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_POST_COMMIT_HOOK);

        final File preCommitHook = layout.getPreCommitHook(getPlatform());
        final File postCommitHook = layout.getPostCommitHook(getPlatform());

        installHook(preCommitHookRes, preCommitHook, "pre-commit", hookFiles, javaOptions, getUmask(isSharedRepository));
        installHook(postCommitHookRes, postCommitHook, POST_COMMIT_HOOK_NAME, hookFiles, javaOptions, getUmask(isSharedRepository));
    }

    /**
     * Each entry has the form "<type> <command>": for example "post-commit foo bar" gives type
     * post-commit and command "foo bar". Entries with no space after trimming are skipped. Only
     * pre-commit and post-commit are accepted, case-insensitively; any other type throws before
     * that entry is installed, and then no benchmark scripts are written.
     */
    public void installSvnHookSpecs(final HookFileCollector hookFiles, final List javaOptions, final List commandLinesFromHooks, final boolean isSharedRepository)
            throws TranslatorException {
        final ProcessConfig layout = getSvnLayout();

        final List hookFileList = new ArrayList();

        for (Iterator iterator = commandLinesFromHooks.iterator(); iterator.hasNext(); ) {
            final String commandLineFromHook = ((String) iterator.next()).trim();
            if (commandLineFromHook.indexOf(" ") <= 0)
                continue;

            final String type = commandLineFromHook.substring(0, commandLineFromHook.indexOf(" "));
            final String command = commandLineFromHook.substring(commandLineFromHook.indexOf(" ") + 1);

            // The hook file is recorded before its type is checked, so the benchmark lists hooks
            // in input order.
            final File hookFile = layout.getHookFile(type, getPlatform());
            hookFileList.add(hookFile);

            String hookResName;
            if (POST_COMMIT_HOOK_NAME.equalsIgnoreCase(type))
                hookResName = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_POST_COMMIT_HOOK);
            else
            if ("pre-commit".equalsIgnoreCase(type))
                hookResName = resolveHookResource(HOOKS_RESOURCE_DIR, SVN_PRE_COMMIT_HOOK);
            else
                throw TranslatorException.create("Unknown hook type '%s'", type);

            installHook(hookResName, hookFile, command, hookFiles, javaOptions, getUmask(isSharedRepository));
        }

        writeBenchmarkScripts(hookFileList);
    }

    /**
     * Writes two scripts to the SVN hooks directory. benchmark-command is copied from a test
     * resource; benchmark runs it once per installed hook, passing its own first argument and the
     * hook's file name. Nothing is written for an empty list.
     */
    private void writeBenchmarkScripts(final List hookFileList) throws TranslatorException {
        if (hookFileList.isEmpty())
            return;

        final StringBuffer benchmarkCommandCode = new StringBuffer();
        final StringBuffer benchmarkCode = new StringBuffer();

        // Lines end with the running JVM's line separator, whatever the target platform.
        final String eol = System.getProperty("line.separator");
        final File benchmarkCommandFile = getSvnLayout().getHookFile("benchmark-command", getPlatform());

        // On Windows the output is a batch file that calls benchmark-command for each hook.
        // Elsewhere a sh script runs each hook under time -v and prints a blank line after it.
        if (getPlatform() == Platform.WINDOWS) {
            copyResource(TEST_RESOURCE_DIR + "/measure-command.cmd", benchmarkCommandCode);

            benchmarkCode.append("@echo off");
            benchmarkCode.append(eol);

            for (Iterator iterator = hookFileList.iterator(); iterator.hasNext();) {
                final File hookFile = (File) iterator.next();

                benchmarkCode.append("call benchmark-command %1 ");
                benchmarkCode.append(hookFile.getName());
                benchmarkCode.append(eol);
            }
        } else {
            copyResource(TEST_RESOURCE_DIR + "/measure-command.sh", benchmarkCommandCode);

            benchmarkCode.append("#!/bin/sh");
            benchmarkCode.append(eol);

            for (Iterator iterator = hookFileList.iterator(); iterator.hasNext(); ) {
                final File hookFile = (File) iterator.next();

                benchmarkCode.append("time -v ./");
                benchmarkCode.append(benchmarkCommandFile.getName());
                benchmarkCode.append(" $1 ./");
                benchmarkCode.append(hookFile.getName());
                benchmarkCode.append(eol);

                benchmarkCode.append("echo");
                benchmarkCode.append(eol);
            }
        }

        final File benchmarkFile = getSvnLayout().getHookFile("benchmark", getPlatform());

        try {
            SVNFileUtil.writeToFile(benchmarkFile, benchmarkCode.toString(), null);
            SVNFileUtil.writeToFile(benchmarkCommandFile, benchmarkCommandCode.toString(), null);
        } catch (SVNException ex) {
            throw TranslatorException.wrap(ex);
        }

        // Both scripts are marked executable only after both have been written.
        makeExecutable(benchmarkFile);
        makeExecutable(benchmarkCommandFile);
    }

    /**
     * Templates are handled before hooks. disableHook deals with the "user-" templates, then
     * restoreHook replaces each generated hook with its saved user hook or deletes it.
     */
    public void removeSvnHooks() throws TranslatorException {
        final ProcessConfig layout = getSvnLayout();
        final File preCommitHook = layout.getPreCommitHook(getPlatform());
        final File postCommitHook = layout.getPostCommitHook(getPlatform());

        disableHook(preCommitHook);
        disableHook(postCommitHook);

        restoreHook(preCommitHook);
        restoreHook(postCommitHook);
    }

    public void removeGitHooks() throws TranslatorException {
        final File preReceiveHook = getGitLayout().getPreReceiveHook();
        final File postReceiveHook = getGitLayout().getPostReceiveHook();

        disableHook(preReceiveHook);
        disableHook(postReceiveHook);

        restoreHook(preReceiveHook);
        restoreHook(postReceiveHook);
    }

    /**
     * Acts only if the "user-" template exists, for example hooks/user-pre-commit.tmpl. Git
     * deletes it; SVN renames it back to hooks/pre-commit.tmpl. Any failure is rethrown.
     */
    private void disableHook(final File hookFile) throws TranslatorException {
        final File actualHookFile = getUserTemplateFile(hookFile);
        if (!actualHookFile.isFile())
            return;

        if (hookType == HookType.GIT_HOOK) {
            try {
                SVNFileUtil.deleteFile(actualHookFile);
            } catch (SVNException ex) {
                throw TranslatorException.wrap(ex);
            }
        } else {
            final File backupFile = getPlainTemplateFile(hookFile);

            try {
                SVNFileUtil.rename(actualHookFile, backupFile);
            } catch (SVNException ex) {
                throw TranslatorException.wrap(ex);
            }
        }
    }

    /**
     * Puts "user-" before the file name in the same directory, so hooks/pre-commit becomes
     * hooks/user-pre-commit.
     */
    public static File toBackupFile(final File hookFile) {
        final String name = String.format("%s-%s",
                HookInstaller.getUserHooksPrefix(),
                hookFile.getName());

        return new File(hookFile.getParentFile(), name);
    }

    /**
     * Leaves the hook alone unless it carries the marker. The first candidate with an unmarked
     * "user-" copy wins: the generated hook is deleted and the copy is renamed to that candidate.
     * So on Windows user-pre-commit.exe comes back as pre-commit.exe even when pre-commit.bat was
     * the generated hook. A failed delete is logged and rethrown; a failed rename is only logged.
     * With no such copy, the hook is simply deleted.
     */
    private void restoreHook(final File hookFile) throws TranslatorException {
        if (!isManagedHook(hookFile))
            return;

        for (final File candidate : getHookCandidates(hookFile)) {
            final File backupFile = toBackupFile(candidate);
            // A marked backup is itself a generated hook and is never restored.
            if (!backupFile.isFile() || isManagedHook(backupFile))
                continue;

            try {
                SVNFileUtil.deleteFile(hookFile);
            } catch (SVNException ex) {
                ErrorLogger.getInstance().log(ex);
                throw TranslatorException.wrap(ex);
            }

            try {
                SVNFileUtil.rename(backupFile, candidate);
            } catch (SVNException ex) {
                ErrorLogger.getInstance().log(ex);
            }
            return;
        }

        try {
            SVNFileUtil.deleteFile(hookFile);
        } catch (SVNException ex) {
            ErrorLogger.getInstance().log(ex);
            throw TranslatorException.wrap(ex);
        }
    }

    /**
     * SVN hooks resolve relative class-path entries against the SVN layout's hooks directory.
     */
    private void installHook(final String hookResName, final File hookFile, final String command,
                             final HookFileCollector hookFiles, final List javaOptions, final String umask) throws TranslatorException {
        writeHookFile(hookFile, hookResName, command, getSvnLayout().getHooksDir(), hookFiles, javaOptions, umask);
    }

    /**
     * Same as installSvnHooks, but for pre-receive and post-receive, with the Git layout supplying
     * the hook paths and the hooks directory.
     */
    public void installGitHooks(final HookFileCollector hookFiles,
            final List javaOptions, final boolean isSharedRepository) throws TranslatorException {
        final String preReceiveHookRes = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_PRE_RECEIVE_HOOK);
        final String postReceiveHookRes = resolveHookResource(HOOKS_RESOURCE_DIR, GIT_POST_RECEIVE_HOOK);

        installGitHook(preReceiveHookRes, getGitLayout().getPreReceiveHook(),
                "pre-receive", hookFiles, javaOptions, getUmask(isSharedRepository));
        installGitHook(postReceiveHookRes, getGitLayout().getPostReceiveHook(),
                "post-receive", hookFiles, javaOptions, getUmask(isSharedRepository));
    }

    private void installGitHook(final String hookResName, final File hookFile, final String command, final HookFileCollector hookFiles,
                                final List javaOptions, final String umask) throws TranslatorException {
        writeHookFile(hookFile, hookResName, command, getGitLayout().getHooksDir(), hookFiles, javaOptions, umask);
    }

    private String resolveHookResource(final String resourcesDir, final String hookFileName) {
        final String platformId = getPlatform().getId();
        final String platformHookRes = String.format("%s/%s/%s", resourcesDir, platformId, hookFileName);

        if (getClass().getResource(platformHookRes) == null)
            return String.format("%s/%s", resourcesDir, hookFileName);

        return platformHookRes;
    }

    /**
     * Placeholders are expanded before any file is touched, so a missing template fails without
     * changing the hooks directory.
     */
    private void writeHookFile(final File hookFile, final String hookResName, final String command, final File hooksDir,
                               final HookFileCollector hookFiles, final List javaOptions, final String umask)
            throws TranslatorException {
        final StringBuffer hookSourceCode = new StringBuffer();
        final StringBuffer hookTemplateCode = new StringBuffer();
        copyResource(hookResName, hookTemplateCode);

        // \S+ is greedy, so two placeholders with no whitespace between them, such as <a><b>, form
        // one token that matches no name and is copied unchanged.
        final Pattern tokenPattern = Pattern.compile("<[\\S]+>");
        final Matcher tokenMatcher = tokenPattern.matcher(hookTemplateCode);
        // Computed once and reused for every <class.path> token.
        final String classPath = buildClassPath(hookFiles, hooksDir);

        while (tokenMatcher.find()) {
            final String token = tokenMatcher.group();
            final StringBuffer replacement = new StringBuffer();
            expandPlaceholder(token, replacement, command, hooksDir, classPath, javaOptions, umask);
            // Values are escaped because appendReplacement treats '$' and '\' as group references
            // and escapes, and $SCRIPT_DIR and Windows paths contain them.
            tokenMatcher.appendReplacement(hookSourceCode, escapeReplacement(replacement.toString()));
        }

        tokenMatcher.appendTail(hookSourceCode);

        // Order matters: first the template is saved under its "user-" name, then existing
        // non-generated hooks are copied to "user-" files and every candidate is deleted, and only
        // then is the new script written. Writing first would let installUserHooks delete the new
        // hook.
        restoreOrCreateHook(hookFile);
        installUserHooks(hookFile);
        writeFileContents(hookFile, hookSourceCode);
        makeExecutable(hookFile);
    }

    /**
     * Joins HookFileCollector's entries with ';' on Windows or ':' elsewhere, quoting each one.
     * Relative entries get the script-dir variable in front, so on Linux lib/a.jar becomes
     * $SCRIPT_DIR/lib/a.jar.
     */
    private String buildClassPath(final HookFileCollector hookFiles, final File hooksDir) {
        final Collection paths = hookFiles.getClassPathEntries(workingDir, hooksDir);
        final StringBuilder classPathBuf = new StringBuilder();

        for (final Iterator iterator = paths.iterator(); iterator.hasNext();) {
            String item = (String) iterator.next();
            item = item.replace('/', getFileSeparatorChar());

            // The absolute-path test runs on the platform form, so on CYGWIN C:\lib becomes /C/lib
            // and counts as absolute.
            final String absPath = toPlatformPath(item);
            // Relative entries are resolved against the hook script's directory
            if (!isAbsolutePath(absPath))
                item = getScriptDirVariable() + getFileSeparatorChar() + item;

            final String quotedItem = CommandLine.quoteArgument(toPlatformPath(item), true);

            if (classPathBuf.length() > 0)
                classPathBuf.append(getPathSeparator());

            classPathBuf.append(quotedItem);
        }

        return classPathBuf.toString();
    }

    /**
     * Windows defers to java.io.File; every other platform, CYGWIN included, needs a leading '/'.
     */
    private boolean isAbsolutePath(final String path) {
        if (getPlatform() == Platform.WINDOWS)
            return new File(path).isAbsolute();

        return path.startsWith("/");
    }

    private static String templateSuffix(final boolean git) {
        return git ? "sample" : "tmpl";
    }

    /**
     * Gives the template path next to a hook. For SVN on Windows, hooks/pre-commit.bat gives
     * hooks/pre-commit.tmpl; for Git, hooks/pre-receive gives hooks/pre-receive.sample.
     */
    public static File getTemplateFile(File hookFile, final boolean git,
                                       final Platform platform) {
        hookFile = stripExecutableSuffix(hookFile, git, platform);
        final String name = hookFile.getAbsolutePath() + "." + templateSuffix(git);
        return new File(name);
    }

    /**
     * Only SVN hooks on Windows lose .bat, .cmd or .exe. All three suffixes are four characters,
     * so one length covers them.
     */
    private static File stripExecutableSuffix(final File hookFile,
                                              final boolean git, Platform platform) {
        if (git || platform != Platform.WINDOWS)
            return hookFile;

        final String path = hookFile.getAbsolutePath();
        if (path.endsWith(".bat") || path.endsWith(".cmd") || path.endsWith(".exe"))
            return new File(path.substring(0, path.length() - ".bat".length()));

        return hookFile;
    }

    private static File getBackupTemplateFile(final File hookFile,
            final boolean git, final Platform platform) {
        return getTemplateFile(toBackupFile(hookFile), git, platform);
    }

    /**
     * The "user-" template, for example hooks/user-pre-commit.tmpl, which holds the stock template
     * while generated hooks are installed.
     */
    private File getUserTemplateFile(final File hookFile) {
        return getBackupTemplateFile(hookFile, (hookType == HookType.GIT_HOOK), platform);
    }

    private File getPlainTemplateFile(final File hookFile) {
        return getTemplateFile(hookFile, (hookType == HookType.GIT_HOOK), platform);
    }

    /**
     * Ensures the "user-" template exists. One already there is kept; otherwise the stock template
     * is renamed to it; otherwise it is written from the bundled resource named like the stock
     * template, for example pre-commit.tmpl.
     */
    private void restoreOrCreateHook(final File hookFile) throws TranslatorException {
        final File backupFile = getPlainTemplateFile(hookFile);

        // Nothing to do when the hook exists but has no template next to it
        final boolean shouldRestore = !(hookFile.isFile() && !backupFile.isFile());
        if (!shouldRestore)
            return;

        final File actualHookFile = getUserTemplateFile(hookFile);
        if (actualHookFile.exists())
            return;

        if (backupFile.isFile()) {
            try {
                SVNFileUtil.rename(backupFile, actualHookFile);
            } catch (SVNException ex) {
                throw TranslatorException.wrap(ex);
            }
        } else
            writeDefaultHook(actualHookFile, backupFile.getName());
    }

    /**
     * A missing resource throws from copyResource before anything is written.
     */
    private void writeDefaultHook(final File hookFile, final String backupFileName) throws TranslatorException {
        final String resName = HOOKS_RESOURCE_DIR + "/" + backupFileName;
        final StringBuffer resCode = new StringBuffer();

        copyResource(resName, resCode);
        writeFileContents(hookFile, resCode);
    }

    /**
     * Checks one candidate on non-Windows and .exe/.cmd/.bat on Windows. An existing "user-" copy
     * stops installation with UserHookException, and so does a failed copy. Every candidate is
     * then deleted, including a previously generated hook.
     */
    private void installUserHooks(final File hookFile) throws TranslatorException {
        for (final File candidateFile : getHookCandidates(hookFile)) {
            if (candidateFile.isFile() && !isManagedHook(candidateFile)) {
                try {
                    final File userFile = toBackupFile(candidateFile);
                    if (userFile.exists()) {
                        throw UserHookException.create("Unable to install user hook: file \'%s\' already exists.\nDelete or backup this file and retry.", userFile.getPath().replace('/', File.separatorChar));
                    }

                    // This is a copy, not a rename, because the candidate is deleted below whether
                    // it is marked or not. A failed delete is only logged.
                    SVNFileUtil.copyFile(candidateFile, userFile, false);
                } catch (SVNException ex) {
                    ErrorLogger.getInstance().log(ex);
                    throw TranslatorException.wrap(ex);
                }
            }

            try {
                SVNFileUtil.deleteFile(candidateFile);
            } catch (SVNException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
    }

    /**
     * Reads the whole file in 2048-byte chunks, decodes it as UTF-8 and looks for the marker. Any
     * failure to open or read, including a missing file, yields false.
     */
    public boolean isManagedHook(final File hookFile) {
        InputStream is = null;
        final ByteArrayOutputStream bs = new ByteArrayOutputStream();

        try {
            is = SVNFileUtil.openFileForReading(hookFile);

            int r;
            final byte[] b = new byte[2048];

            while ((r = is.read(b)) >= 0)
                bs.write(b, 0, r);
        } catch (SVNException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } finally {
            SVNFileUtil.closeFile(is);
        }

        try {
            final String os = new String(bs.toByteArray(), "UTF-8");
            return (os.contains(COPYRIGHT_TOKEN));
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
    }

    /**
     * On Windows, drops the last extension when its dot is not the first character, then returns
     * the .exe, .cmd and .bat variants in that order; pre-commit.bat gives pre-commit.exe,
     * pre-commit.cmd and pre-commit.bat. Elsewhere the file itself is the only candidate.
     */
    private File[] getHookCandidates(final File hookFile) {
        if (getPlatform() != Platform.WINDOWS)
            return new File[]{hookFile};

        final File dir = hookFile.getParentFile();
        String baseName = hookFile.getName();

        if (baseName.lastIndexOf('.') > 0)
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));

        return new File[]{
                new File(dir, baseName + ".exe"),
                new File(dir, baseName + ".cmd"),
                new File(dir, baseName + ".bat")};
    }

    /**
     * Puts a backslash before each '$' and '\', so C:\jdk becomes C:\\jdk and appendReplacement
     * inserts the text literally.
     */
    private String escapeReplacement(final String s) {
        final StringBuilder builder = new StringBuilder();

        for (int index = 0; index < s.length(); index++) {
            final char c = s.charAt(index);
            if (c == '$' || c == '\\')
                builder.append('\\');
            builder.append(c);
        }

        return builder.toString();
    }

    /**
     * Streams the resource as UTF-8 through a 1024-char buffer: flip exposes the chars just read,
     * and clear resets the buffer for the next read. A missing resource throws
     * TranslatorException.
     */
    private void copyResource(final String resPath, final Appendable out)
            throws TranslatorException {
        InputStream is = null;
        InputStreamReader isr = null;
        final CharBuffer cb = CharBuffer.allocate(1024);

        try {
            is = getClass().getResourceAsStream(resPath);
            if (is == null)
                throw TranslatorException.create("Unable to generate hook: cannot load resource '%s'.", resPath);
            isr = new InputStreamReader(is, "UTF-8");

            while (isr.read(cb) >= 0) {
                cb.flip();
                out.append(cb);
                cb.clear();
            }
        } catch (UnsupportedEncodingException ex) {
            throw TranslatorException.wrap(ex);
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        } finally {
            // Closing the reader also closes the underlying stream.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            }
        }
    }

    /**
     * Appends the value for one token. An unknown token is appended as is, so it stays in the
     * script.
     */
    private void expandPlaceholder(final String placeholder, final StringBuffer value, final String command,
                                   final File hooksDir, final String classPath, final List javaOptions,
                                   final String umask) {
        // A null command yields an empty string.
        if (PLACEHOLDER_COMMAND.equals(placeholder)) {
            if (command != null)
                value.append(command);
        } else
        if (PLACEHOLDER_MAIN_CLASS.equals(placeholder))
            value.append(getHookMainClass());
        else
        if (PLACEHOLDER_ENV_PATH.equals(placeholder)) {
            // Only LINUX and OSX with PATH set get export PATH="<current PATH>". Other platforms,
            // CYGWIN included, get nothing.
            if ((getPlatform() == Platform.LINUX || getPlatform() == Platform.OSX) && System.getenv("PATH") != null)
                value.append("export PATH=").append('\"').append(System.getenv("PATH")).append('\"');
            else
                value.append("");
        } else
        if (PLACEHOLDER_JAVA_EXE.equals(placeholder))
            value.append(getJavaExecutable());
        else
        if (PLACEHOLDER_JAVA_HOME.equals(placeholder))
            value.append(toPlatformPath(System.getProperty("java.home").replace(File.separatorChar, '/')));
        else
        if (PLACEHOLDER_JAVA_OPTIONS.equals(placeholder)) {
            // Options without a leading '-' become system properties, so [-Xmx512m, a=b] gives
            // "-Xmx512m -Da=b". An empty list gives nothing.
            final StringBuffer sb = new StringBuffer();
            for (Iterator iterator = javaOptions.iterator(); iterator.hasNext();) {
                String javaOption = (String) iterator.next();
                if (!javaOption.startsWith("-"))
                    sb.append("-D");
                sb.append(javaOption);
                sb.append(" ");
            }
            if (sb.length() > 0)
                value.append(sb.toString().trim());
        } else
        if (PLACEHOLDER_CLASS_PATH.equals(placeholder))
            value.append(classPath);
        else
        if (PLACEHOLDER_TOKEN.equals(placeholder))
            value.append(COPYRIGHT_TOKEN);
        else
        if (PLACEHOLDER_VERSION.equals(placeholder))
            value.append(ProductInfo.getInstance().getVersion()).append(" build ").append(ProductInfo.getInstance().getBuildNumber());
        else
        if (PLACEHOLDER_PROGRAM.equals(placeholder))
            value.append(ProductInfo.getInstance().getProgramName());
        else
        if (PLACEHOLDER_UMASK.equals(placeholder))
            value.append(umask);
        else
        if (PLACEHOLDER_USER_HOOKS_PREFIX.equals(placeholder))
            value.append(getUserHooksPrefix());
        else
        if (PLACEHOLDER_MESSAGE_FILE_NAME.equals(placeholder))
            value.append(POST_COMMIT_MESSAGE_KEY);
        else
            value.append(placeholder);
    }

    /**
     * Used by both toBackupFile and the <user.hooks.prefix> token, so the scripts and the
     * installer agree on the prefix.
     */
    private static String getUserHooksPrefix() {
        return "user";
    }

    private void makeExecutable(final File hookFile) {
        SVNFileUtil.setExecutable(hookFile, true);
    }

    /**
     * Writes to a temp file in the default temp directory using the default charset, creates the
     * hooks directory if needed, then renames the temp file onto the hook. A write failure is
     * logged and rethrown; a failed close is only logged.
     */
    private void writeFileContents(final File hookFile, final StringBuffer hookSourceCode) throws TranslatorException {
        File tempFile = null;
        Writer writer = null;

        try {
            tempFile = File.createTempFile(String.format("%s.", ProductInfo.getInstance().getShortName()), ".hook");
            writer = new FileWriter(tempFile);
            writer.write(hookSourceCode.toString());
        } catch (IOException ex) {
            ErrorLogger.getInstance().log(ex);
            throw TranslatorException.wrap(ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            }
        }

        if (tempFile != null) {
            hookFile.getParentFile().mkdirs();
            try {
                SVNFileUtil.rename(tempFile, hookFile);
            } catch (SVNException ex) {
                throw TranslatorException.wrap(ex);
            }
        }
    }

    /**
     * Normalizes to '/', turns drive letters into /X on CYGWIN, adds '.' after a trailing '/' on
     * non-Windows platforms, then applies the target separator. For example, on CYGWIN C:\jdk\
     * becomes C:/jdk/, then /C/jdk/, then /C/jdk/.
     */
    private String toPlatformPath(String path) {
        path = path.replace('\\', '/');
        if (getPlatform() == Platform.CYGWIN)
            path = path.replaceAll("([A-Za-z]):", "/$1");
        if ((getPlatform() != Platform.WINDOWS) && (path.endsWith("/")))
            path += ".";
        return path.replace('/', getFileSeparatorChar());
    }

    /**
     * Returns the hex form of the SHA-1 digest via JGit's ObjectId, 40 lowercase characters. Null
     * input or a missing SHA1 algorithm returns null.
     */
    private static String computeSha1(String data) {
        if (data == null) {
            return null;
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        if (digest == null) {
            return null;
        }

        digest.update(data.getBytes());
        ObjectId objectId = ObjectId.fromRaw(digest.digest());

        return ObjectId.toString(objectId);
    }

    private String getHookMainClass() {
        return SubGitHook.class.getName();
    }

    /**
     * Refers to SCRIPT_DIR in the script's own syntax: %SCRIPT_DIR% for batch, $SCRIPT_DIR for sh.
     */
    private String getScriptDirVariable() {
        if (getPlatform() == Platform.WINDOWS)
            return "%SCRIPT_DIR%";

        return "$SCRIPT_DIR";
    }

    /**
     * CYGWIN also runs java.exe, since Git hooks on Windows are created for CYGWIN.
     */
    private String getJavaExecutable() {
        if ((getPlatform() == Platform.WINDOWS) || (getPlatform() == Platform.CYGWIN))
            return "java.exe";

        return "java";
    }

    private CharSequence getPathSeparator() {
        if (getPlatform() == Platform.WINDOWS)
            return ";";

        return ":";
    }

    private char getFileSeparatorChar() {
        if (getPlatform() == Platform.WINDOWS)
            return '\\';

        return '/';
    }

    /**
     * 0002 clears only other-write permission; 0022 also clears group-write.
     */
    private String getUmask(final boolean isSharedRepository) {
        return (isSharedRepository) ? "0002" : "0022";
    }
}
