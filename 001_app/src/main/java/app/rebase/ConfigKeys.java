/*
 * Declares the per-URL lookups and stores through which the engine gets and keeps Subversion
 * credentials of several kinds, decides on server certificates and hears of relocations. Each
 * credential getter takes an allowCached flag, and each credential store takes the realm the
 * credentials belong to.
 */
package app.rebase;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import app.svn.remote.Credentials;

/**
 * The callbacks through which the engine asks for and stores Subversion credentials.
 */
public interface ConfigKeys {

  /**
   * The default is a shared NullAuthCallbacks instance held as an interface constant.
   */
  ConfigKeys DEFAULT = new NullAuthCallbacks();

  String getSavedUserName(RemoteUrl url);

  int getRetryCount(RemoteUrl url);

  String getRealm(RemoteUrl url);

  String getPathHint(RemoteUrl url);

  void storeUserName(RemoteUrl url, String userName);

  SvnSectionReader getSecret(RemoteUrl url, boolean allowCached);

  void storeSecret(RemoteUrl url, SvnSectionReader credentials, String realm);

  Credentials getCredentials(RemoteUrl url, boolean allowCached);

  void storeCredentials(RemoteUrl url, Credentials creds, String realm);

  /**
   * Returns whether to accept the server's certificate chain for the realm.
   */
  boolean acceptCertificate(RemoteUrl url, X509Certificate[] chain, String realm);

  SubmoduleLocation getSslCredentials(RemoteUrl url, boolean allowCached);

  void storeSslCredentials(RemoteUrl url, SubmoduleLocation creds, String realm);

  void onRelocate(RemoteUrl oldUrl, RemoteUrl newUrl);

  SshCredentials getSshCredentials(RemoteUrl url, boolean allowCached);

  void storeSshCredentials(RemoteUrl location, SshCredentials creds, String realm);

  ISVNTunnelProvider getTunnelProvider();
}
