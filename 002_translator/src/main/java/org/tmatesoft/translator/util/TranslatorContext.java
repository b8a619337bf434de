package org.tmatesoft.translator.util;

import java.io.File;

import org.tmatesoft.translator.registry.GroupMembers;
import org.tmatesoft.translator.registry.RegistryGroup;

/**
 * What the running program knows of itself, shared by every process in the JVM.
 */
public class TranslatorContext {

    private static final TranslatorContext INSTANCE = new TranslatorContext();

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
}
