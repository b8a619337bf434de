/*
 * Implements ConfigKeys with nothing stored. Every lookup of user name, realm, path hint, secret,
 * credentials, SSL, SSH or tunnel data returns null, and the retry count is zero. Every
 * certificate chain is refused. Every store call and the relocate notice are no-ops. A caller can
 * use it to satisfy the interface without supplying any authentication data.
 */
package app.rebase;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import app.svn.remote.Credentials;

final class NullAuthCallbacks implements ConfigKeys {
	public String getSavedUserName(final RemoteUrl url) {
		return null;
	}

	public int getRetryCount(final RemoteUrl url) {
		// Zero for every url.
		return 0;
	}

	public String getRealm(final RemoteUrl url) {
		return null;
	}

	public String getPathHint(final RemoteUrl url) {
		return null;
	}

	public void storeUserName(final RemoteUrl url,
			final String userName) {
		// noop
	}

	/**
	 * allowCached is ignored; the result is null either way.
	 */
	public SvnSectionReader getSecret(final RemoteUrl url, final boolean allowCached) {
		return null;
	}

	public void storeSecret(final RemoteUrl url, final SvnSectionReader credentials,
			final String realm) {
		// noop
	}

	public Credentials getCredentials(final RemoteUrl url, final boolean allowCached) {
		return null;
	}

	public void storeCredentials(final RemoteUrl url, final Credentials creds,
			final String realm) {
		// noop
	}

	/**
	 * Returns false for any chain, url or realm, so no certificate is accepted through these
	 * callbacks.
	 */
	public boolean acceptCertificate(final RemoteUrl url, final X509Certificate[] chain,
			final String realm) {
		return false;
	}

	public SubmoduleLocation getSslCredentials(final RemoteUrl url,
			final boolean allowCached) {
		return null;
	}

	public void storeSslCredentials(final RemoteUrl url,
			final SubmoduleLocation creds, final String realm) {
		// noop
	}

	/**
	 * Relocation is not recorded; later lookups for either url still return null.
	 */
	public void onRelocate(final RemoteUrl oldUrl, final RemoteUrl newUrl) {
		// noop
	}

	public SshCredentials getSshCredentials(final RemoteUrl url,
			final boolean allowCached) {
		return null;
	}

	public void storeSshCredentials(final RemoteUrl location,
			final SshCredentials creds, final String realm) {
		// noop
	}

	public ISVNTunnelProvider getTunnelProvider() {
		return null;
	}
}
