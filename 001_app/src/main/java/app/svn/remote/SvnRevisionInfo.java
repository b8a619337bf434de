/*
 * Keeps one ref's fetched revisions as a sorted revision-to-commit map, loaded from the rev-map
 * file when constructed and rewritten whole after each change. Lookups use TreeMap floor and
 * ceiling searches, so the nearest fetched revision stands in for one that was not fetched.
 */
package app.svn.remote;

import app.rebase.BlobId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.ObjectId;

/**
 * The revision map of a ref for a Subversion repository, kept in .git/svn/REF/.rev_map.UUID, a line
 * "REVISION COMMIT" for each fetched revision.
 */
public class SvnRevisionInfo implements RevisionInfo, RevisionIndex {

  private final File file;
  private final TreeMap<Long, BlobId> commits = new TreeMap<Long, BlobId>();

  public SvnRevisionInfo(GitConfigSource repository, String uuid, String refName) {
    this.file = repository.getGitDir().getRevMapFile(refName, uuid);
    if (file.isFile()) {
      // Lines that do not split into exactly two words, such as blank ones, are skipped; a
      // repeated revision keeps the later line's commit.
      for (String line : new String(IoUtil.readBytes(file), StandardCharsets.US_ASCII).split("\n")) {
        String[] parts = line.split(" ");
        if (parts.length == 2) {
          commits.put(Long.valueOf(parts[0]), BlobId.of(ObjectId.fromString(parts[1])));
        }
      }
    }
  }

  private void write() {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<Long, BlobId> entry : commits.entrySet()) {
      text.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
    }
    // Entries come out in ascending revision order, one line each, so the file reloads to the same
    // map.
    IoUtil.writeBytes(file, text.toString().getBytes(StandardCharsets.US_ASCII));
  }

  public BlobId getCommit(long revision) {
    return commits.get(revision);
  }

  public long revisionOrBefore(long revision, int minimum) {
    Long found = commits.floorKey(revision);
    // Example: with revisions 5 and 9 fetched, revisionOrBefore(8, 6) finds 5, which is below the
    // minimum, so it returns -1; with minimum 5 it returns 5.
    return found == null || found < minimum ? -1 : found;
  }

  public void clear() {
    commits.clear();
    write();
  }

  public void addCommit(BlobId commit, long revision) {
    commits.put(revision, commit);
    write();
  }

  public BlobId findLastCommit(long to, long from) {
    Map.Entry<Long, BlobId> entry = commits.floorEntry(to);
    return entry == null || entry.getKey() < from ? null : entry.getValue();
  }

  public BlobId findFirstCommit(long from, long to) {
    Map.Entry<Long, BlobId> entry = commits.ceilingEntry(from);
    return entry == null || entry.getKey() > to ? null : entry.getValue();
  }

  public Collection<BlobId> getCommitsBetween(long from, long to) {
    List<BlobId> result = new ArrayList<BlobId>();
    // subMap throws IllegalArgumentException when from exceeds to, so an inverted range returns an
    // empty list instead; both ends are inclusive.
    if (from <= to) {
      result.addAll(commits.subMap(from, true, to, true).values());
    }
    return result;
  }

  public BlobId getBlobAt(long revision) {
    Map.Entry<Long, BlobId> entry = commits.floorEntry(revision);
    return entry == null ? null : entry.getValue();
  }

  public long getFirstRevision() {
    return commits.isEmpty() ? -1 : commits.firstKey();
  }

  public long getLastRevision() {
    return commits.isEmpty() ? -1 : commits.lastKey();
  }
}
