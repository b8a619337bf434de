package app.svn.remote;

import app.errors.AppException;
import app.rebase.ConfigKeys;
import app.rebase.RemoteUrl;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Opens Subversion sessions for URLs and closes them all at the end.
 */
public class UrlMapper {

  private final ConfigKeys auth;
  private final List<SVNRepository> sessions = new ArrayList<SVNRepository>();

  private UrlMapper(ConfigKeys auth) {
    this.auth = auth;
  }

  public static UrlMapper create(ConfigKeys auth) {
    return new UrlMapper(auth);
  }

  /** A session at the URL; with validate, one that has been checked to reach the repository. */
  public SVNRepository open(RemoteUrl url, boolean validate) {
    SVNRepository session = SVNRepositoryFactory.create(url.getSvnUrl());
    if (validate) {
      try {
        session.testConnection();
      } catch (SVNException e) {
        throw AppException.wrap(e);
      }
    }
    sessions.add(session);
    return session;
  }

  public void close() {
    for (SVNRepository session : sessions) {
      session.closeSession();
    }
    sessions.clear();
  }

  public void release() {
    close();
  }
}
