package org.tmatesoft.translator.commit.svn;

/**
 * Whether a deleted directory was made during the push (CREATE) or stood in Subversion before it
 * (NOT_CREATE).
 */
public enum CreateAction {
    CREATE, NOT_CREATE
}
