package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorContext;

/**
 * The config files of branch layouts that a context has already searched for. This program
 * keeps none, so create gives null.
 */
public class BranchLayoutSearch {

    public static BranchLayoutSearch create(TranslatorContext context) {
        return null;
    }

    public boolean contains(File file) {
        return false;
    }
}
