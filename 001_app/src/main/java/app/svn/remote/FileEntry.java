/*
 * Holds one reflog entry and formats it as a line: the two ids and the person's external string
 * separated by spaces, then a tab and the message.
 */
package app.svn.remote;

import app.rebase.BlobId;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * A reflog line: old id, new id, who and when, message.
 */
public class FileEntry {

  private final BlobId oldId;
  private final BlobId newId;
  private final PersonIdent who;
  private final String message;

  public FileEntry(BlobId oldId, BlobId newId, PersonIdent who, String message) {
    this.oldId = oldId;
    this.newId = newId;
    this.who = who;
    this.message = message;
  }

  @Override
  public String toString() {
    return oldId + " " + newId + " " + who.toExternalString() + "\t" + message;
  }
}
