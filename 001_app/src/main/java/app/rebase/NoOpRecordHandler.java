/*
 * An UpdateListener whose handle method ignores every tree, change and revision passed to it.
 */
package app.rebase;

final class NoOpRecordHandler implements UpdateListener {

  public void handle(BlobId tree, Change blob, long revision)
      {
  }
}
