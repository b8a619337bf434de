/*
 * Contract for an edit node that replays its add or open and its close on a DeltaEditor, with
 * ordering.
 */
package app.svn.merge;

interface EditItem extends Comparable {
  String getPath();

  boolean isFile();

  boolean isDir();

  String getCopyFrom();

  long getCopyRevision();

  void replay(DeltaEditor consumer, long revision);

  void finish(DeltaEditor editor);

  void closeNode(DeltaEditor consumer, String expectedChecksum);

  void setFile(boolean file);
}
