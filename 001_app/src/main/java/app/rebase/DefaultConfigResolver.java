package app.rebase;

/**
 * Keeps the URL and layout found for each svn external as they are.
 */
class DefaultConfigResolver implements ConfigResolver {

  public RemoteContext resolve(String path, RemoteContext config) {
    return config;
  }
}
