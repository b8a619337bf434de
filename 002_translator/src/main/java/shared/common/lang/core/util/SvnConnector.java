package shared.common.lang.core.util;

import app.rebase.RemoteUrl;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Opens sessions to the root of one Subversion repository.
 */
public class SvnConnector {

    private final SVNURL rootUrl;

    public SvnConnector(SVNURL rootUrl) {
        this.rootUrl = rootUrl;
    }

    public SVNRepository createRepository() {
        return SVNRepositoryFactory.create(rootUrl);
    }

    public RemoteUrl getRootUrl() {
        return RemoteUrl.fromSvnUrl(rootUrl);
    }
}
