package app.rebase;

/**
 * Credentials for svn+ssh:// URLs; no caller reads their parts.
 */
public class SshCredentials {
}
