/*
 * Implements the post-receive hook. execute tells the repository's sync queue that a push
 * finished. It then compares the installed product version with the latest one found under the log
 * location, and sends an upgrade notice to the client when a newer one exists. Its factory
 * registers it under the post-receive name with PreReceiveHook as the argument type, and it
 * supplies no version fetcher.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class PostReceiveHook extends AbstractHook {

    private static final CommandInfo POST_RECEIVE_DEFINITION =
        new CommandBuilder()
            .withName("post-receive")
    .build();

    /**
     * PreReceiveHook is given as the argument type because the constructor takes one as its second
     * parameter.
     */
    public static CommandFactory createDefinition() {
        return ReflectiveCommandFactory.of(
            POST_RECEIVE_DEFINITION, PreReceiveHook.class, PostReceiveHook.class);
    }

    public PostReceiveHook(DaemonCommandContext ctx, PreReceiveHook command) {
        super(ctx, command);
    }

    @Override
    public void execute() throws TranslatorException {
        // The queue is notified before the version check, so an exception from that check cannot
        // undo the post-receive notification.
        getSyncQueue(getLockManager().getBridge()).postReceive();
        checkForNewVersion();
    }

    @Override
    public VersionFetcher getVersionFetcher() {
        return null;
    }
    
    private void checkForNewVersion() throws TranslatorException {
        ErrorLogger.getInstance().info("Checking for new version.");
        ProductInfo current = ProductInfo.getCurrent();
        // A null result means no version file is known, and the method ends with no suggestion and
        // no further logging.
        File target = getLogLocation().findLatestVersion(ProductInfo.getInstance().getProductName());
        if (target != null) {
            ProductInfo available = current == null ? null : current.readVersion(target, false);
            ErrorLogger.getInstance().debug("Current version: %s.", current);
            ErrorLogger.getInstance().debug("Available version: %s.", available);
            // Only a strictly newer available version triggers the message; an unknown current or
            // available version never does.
            if (current != null && available != null && current.isOlderThan(available)) {
                ErrorLogger.getInstance().info("Will suggest to upgrade.");
                // The cast assumes the environment is a DaemonCommandContext, which provides
                // sendMessage.
                DaemonCommandContext ctx = (DaemonCommandContext) getEnvironment();
                ctx.sendMessage(buildUpgradeMessage(current, available));
            } else { 
                ErrorLogger.getInstance().info("Will not suggest to upgrade.");
            }
        }
    }
    
    private String buildUpgradeMessage(ProductInfo current, ProductInfo available) {
        String message = 
            "\nThere is new version of %s is available." +
            "\nInstalled: %s" +
            "\nNew      : %s" +
            "\n" +
            "\nTo download new version, please visit http://%s/ web-site.";
        return String.format(message,
            current.getProductName(),
            current.getVersion(),
            available.getVersion(),
            available.getWebsite());
    }
}
