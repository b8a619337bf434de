/*
 * Implements the post-receive hook on top of the shared stdin hook flow. The factory builds it
 * reflectively from its name, HookContext and this class. Its request is a command line named
 * post-receive whose two arguments are the config file path and the repository directory, both
 * written with forward slashes. The reply is handled by the inherited executeHook.
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;

public class PostReceiveHook extends StdinHook {

    public static final String postReceiveName = "post-receive";
    private static final CommandInfo descriptor = new CommandBuilder()
                                      .withName(postReceiveName)
                                      .build();

    public static CommandFactory getFactory() {
        return ReflectiveCommandFactory.of(
                descriptor,
                HookContext.class,
                PostReceiveHook.class);
    }

    public PostReceiveHook(DefaultProcessEnvironment env, HookContext context) {
        super(env, context);
    }

    /**
     * Argument order is fixed: the config file comes first, then the repository directory taken
     * from the hook's parsed arguments.
     */
    @Override
    protected Packet createRequest() {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(postReceiveName);
        builder.addArgument(toUnixPath(getConfigFile()));
        builder.addArgument(toUnixPath(((HookContext) getCommand()).getRepository().getDirectory()));
        return Packet.of(builder.build());
    }

}
