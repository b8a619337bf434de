package app.svn.remote;

/**
 * User name and password credentials for a Subversion URL; no caller reads their parts.
 */
public class Credentials {
}
