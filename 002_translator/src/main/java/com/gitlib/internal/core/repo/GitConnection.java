package com.gitlib.internal.core.repo;

import app.rebase.BlobId;
import app.rebase.GitRef;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;

import java.util.Collection;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.commit.Converter;

/**
 * An open Git mirror of a Subversion repository: its refs, the Subversion repository it mirrors,
 * and the record of where each sent commit stands there.
 */
public interface GitConnection {

    Repository getRepository();

    /** The engine's repository that the mirror is. */
    GitConfigSource getSource();

    Collection<GitRef> getRefs();

    /** The commit or object that ref points at, or null. */
    BlobId resolve(GitRef ref);

    RemoteAccess getSvnRemote();

    Converter getConverter();
}
