/*
 * Application error whose message quotes the given path as pointing to a server-side file.
 */
package app.rebase;

import app.errors.AppException;

public final class ServerSideFileException extends AppException {

  public ServerSideFileException(String path) {
    super("'" + path + "' points to a server-side file.");
  }
}
