/*
 * Maps Git commits to CommitMapping values and Subversion revisions to commits. The lookup method
 * first checks a table loaded lazily from the .commits file under the metadata root. Failing that,
 * it parses the mapping from the commit message, where insertCommit writes it as the last line.
 * The put method adds to that table and rewrites the whole file every time. Revision lists for a
 * uuid and ref go through a new SvnRevisionInfo on each call.
 */
package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.RevisionEntry;
import app.rebase.RevisionRange;
import app.rebase.UrlProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Keeps each commit's revision in its own message (CommitMapping's last line).
 */
class DefaultUrlProvider implements UrlProvider {

  private final GitConfigSource repository;
  /**
   * Null until recorded() first runs, so code reads this field only after calling recorded(), as
   * lookup and put do.
   */
  private Map<BlobId, CommitMapping> recorded;

  DefaultUrlProvider(GitConfigSource repository) {
    this.repository = repository;
  }

  public CommitMapping lookup(BlobId commit) {
    if (recorded().containsKey(commit)) {
      return recorded.get(commit);
    }
    RevCommit revCommit = repository.parseCommit(commit);
    return CommitMapping.parse(revCommit.getFullMessage());
  }

  public CommitMapping lookupMapping(BlobId commit) {
    return lookup(commit);
  }

  public CommitMapping findMapping(BlobId commit) {
    return lookup(commit);
  }

  /** Kept in .git/svn/.commits, a line "COMMIT URL@REVISION UUID" each. */
  public void put(BlobId commit, CommitMapping mapping) {
    recorded().put(commit, mapping);
    StringBuilder text = new StringBuilder();
    for (Map.Entry<BlobId, CommitMapping> entry : recorded.entrySet()) {
      // Strips CommitMapping.PREFIX from each mapping's text so the file holds "COMMIT rest". The
      // recorded() method adds the prefix back when it reads a line.
      text.append(entry.getKey().getName()).append(' ').append(entry.getValue().toString().substring(CommitMapping.PREFIX.length()))
          .append('\n');
    }
    IoUtil.mkdirs(repository.getGitDir().getMetaRoot());
    IoUtil.writeBytes(recordFile(), text.toString().getBytes(StandardCharsets.UTF_8));
  }

  private File recordFile() {
    return new File(repository.getGitDir().getMetaRoot(), ".commits");
  }

  private Map<BlobId, CommitMapping> recorded() {
    if (recorded == null) {
      recorded = new HashMap<BlobId, CommitMapping>();
      // A missing file yields an empty string. Splitting it gives one empty line, which the space
      // check below skips.
      String text = recordFile().isFile() ? new String(IoUtil.readBytes(recordFile()), StandardCharsets.UTF_8) : "";
      for (String line : text.split("\n")) {
        int space = line.indexOf(' ');
        // Requiring space > 0 skips blank lines and lines that begin with a space.
        if (space > 0) {
          recorded.put(BlobId.of(ObjectId.fromString(line.substring(0, space))),
              CommitMapping.parse(CommitMapping.PREFIX + line.substring(space + 1)));
        }
      }
    }
    return recorded;
  }

  public void record(String uuid, String refName, long revision, BlobId commit) {
    new SvnRevisionInfo(repository, uuid, refName).addCommit(commit, revision);
  }

  public List<RevisionEntry> listRevisions(String uuid, String refName, RevisionRange range) {
    SvnRevisionInfo map = new SvnRevisionInfo(repository, uuid, refName);
    List<RevisionEntry> result = new ArrayList<RevisionEntry>();
    // Walks from the first to the last revision inclusive, and stops at once if getFirstRevision
    // returns a negative value. Revisions with no commit, or outside the range, are left out.
    for (long revision = map.getFirstRevision(); revision >= 0 && revision <= map.getLastRevision(); revision++) {
      BlobId commit = map.getCommit(revision);
      if (commit != null && range.includes(revision)) {
        result.add(new RevisionEntry(revision, commit));
      }
    }
    return result;
  }

  public void addRevision(String uuid, String refName, long revision, BlobId commit) {
    record(uuid, refName, revision, commit);
  }

  public void removeRevisions(String uuid, String refName) {
    new SvnRevisionInfo(repository, uuid, refName).clear();
  }

  public BlobId insertCommit(CommitBuilder builder, String message, CommitMapping mapping) {
    String text = message == null ? "" : message;
    // Puts a blank line between the text and the mapping. For example, "fix" and "fix\n" both
    // become "fix\n\n" followed by the mapping and "\n". A null message is treated as empty and
    // becomes "\n\n" followed by the mapping and "\n".
    builder.setMessage(text + (text.endsWith("\n") ? "\n" : "\n\n") + mapping + "\n");
    return repository.insertCommit(builder);
  }
}
