package org.tmatesoft.translator.commands.actions;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorContext;

/**
 * The Git hooks that link a Git repository to its Subversion repository were installed.
 */
public class HooksInstalled {

    private final File svnDir;
    private final File gitDir;

    public HooksInstalled(File svnDir, File gitDir, TranslatorContext context) {
        this.svnDir = svnDir;
        this.gitDir = gitDir;
    }

    @Override
    public String toString() {
        return "hooks installed in " + gitDir + " for " + svnDir;
    }
}
