/*
 * Resolves a remote context for a path; DEFAULT uses DefaultConfigResolver.
 */
package app.rebase;

public interface ConfigResolver {

    ConfigResolver DEFAULT = new DefaultConfigResolver();

    RemoteContext resolve(String path, RemoteContext config);

}
