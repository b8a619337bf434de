/*
 * Implements the pre-receive hook. It rejects a push that changes no refs or that touches refs
 * under refs/svn, and only then runs the shared daemon exchange. When that exchange returns 0, it
 * may print a license or repository notice. It also builds a pre-receive request with the same two
 * path arguments as post-receive.
 */
package org.tmatesoft.translator.hook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.PathUtil;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.WarningException;

public class PreReceiveHook extends StdinHook {

    public static final String preReceiveName = "pre-receive";
    private static final CommandInfo descriptor = new CommandBuilder()
            .withName(preReceiveName)
            .build();

    public static CommandFactory getFactory() {
        return ReflectiveCommandFactory.of(
                descriptor,
                HookContext.class,
                PreReceiveHook.class);
    }

    public PreReceiveHook(DefaultProcessEnvironment env, HookContext context) {
        super(env, context);
    }

    @Override
    protected int executeHook() throws TranslatorException {
        // Both rejections happen before the daemon is contacted; each is thrown as a
        // WarningException that carries a formatted message.
        List refs = getRefUpdates();
        if (refs.isEmpty()) {
            throw new WarningException(ConsoleReporter.formatNoChangedRefs());
        }

        // The trailing slash is stripped before matching, so the check runs against "refs/svn".
        List prefixed = filterRefsByPrefix(refs, "refs/svn/");
        if (!prefixed.isEmpty()) {
            throw new WarningException(ConsoleReporter.formatRejectedRefs(prefixed));
        }

        // The license task is obtained before the exchange, so on the native path it runs
        // alongside the daemon request.
        Callable task = getLicenseTask();
        int result = super.executeHook();
        // A notice is printed only on success. Any failure while building it is logged and does
        // not change the returned code.
        if (result == 0) try {
            updateMessage(task, getSettings());
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e, "Failed to print pre-receive hook message");
        }

        return result;
    }

    private List filterRefsByPrefix(List refs, String prefix) {
        List result = new ArrayList();
        if (prefix.endsWith("/")) prefix = prefix.substring(0, prefix.length() - "/".length());
        for (Object element : refs) {
            RefUpdate ref = (RefUpdate) element;
            String name = ref.getRefName().getName();
            if (PathUtil.isAncestorOrSelf(name, prefix, true)) result.add(ref);
        }
        return result;
    }

    /**
     * Enabled translation shows the license notice. Disabled translation that has repository state
     * shows a warning about that state. Otherwise nothing is printed.
     */
    private void updateMessage(Callable task, RepositoryState settings) {
        String message;
        if (isEnabled()) {
            message = fetchMessage(task);
        } else if (settings != null) {
            message = ConsoleReporter.formatRepositoryWarning(getConfigFile(), settings);
        } else message = null;

        if (message != null) getReporter().printMessage(message);
    }

    /**
     * A failing task is logged and treated as an empty result. A null or empty list produces no
     * message.
     */
    private String fetchMessage(Callable task) {
        List list = Collections.emptyList();
        try {
            list = (List) task.call();
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e, "License check failed");
        }
        if (list == null || list.isEmpty())
            return null;
        return ConsoleReporter.formatRegistrationInfo(list);
    }

    @Override
    protected Packet createRequest() {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(preReceiveName);
        builder.addArgument(toUnixPath(getConfigFile()));
        builder.addArgument(toUnixPath(((HookContext) getCommand()).getRepository().getDirectory()));
        return Packet.of(builder.build());
    }

}
