/*
 * Turns svn:mergeinfo directory properties into git commits to record as merged. Entering or
 * opening a branch resets the shared merge state and gathers pending commits. An opened branch
 * also gets its blob, unless it was added or deleted in this revision. When an svn:mergeinfo
 * string arrives, each merged path is mapped to a branch of the remote, and its revision ranges
 * are turned into commits through that branch's revision index. The git history from those commits
 * down to the merge base is then filtered against the current history, and ancestors are pruned.
 * The remaining commits are added to mergedBlobs.
 */
package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.RemoteUrl;
import app.svn.remote.BranchState;
import app.svn.remote.CommitBuilders;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteLocation;
import app.svn.remote.RevisionIndex;
import app.svn.remote.GitConfigSource;
import app.svn.remote.PendingRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoDirEditor extends BaseMergeEditor {
  private BlobId mergeBase;
  private final String pathPrefix;

  public MergeInfoDirEditor(Reporter reporter, GitConfigSource session, RemoteAccess remote, String pathPrefix) {
    super(reporter, session, remote);
    this.pathPrefix = pathPrefix;
  }

  @Override
  public void enterDir(Change dir, String path, long rev) {
    reset();
    // A branch entered here never gets a blob of its own; only openDirEntry looks one up.
    pendingBlob = null;
    pendingCommits = findCommits(todo, dir);
  }

  @Override
  public void openDirEntry(Change node, long rev) {
    reset();
    pendingBlob = isMergeableBranch(todo, node) ? findBlob(node) : null;
    pendingCommits = findCommits(todo, node);
  }

  // only string values of svn:mergeinfo are evaluated
  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) {
    if (!reporter.isEnabled() || value == null || !value.isString() || !"svn:mergeinfo".equals(name)) {
      return;
    }
    // Stored as the lower bound for the history walk in collectMergedCommits; without a blob the
    // property is ignored.
    mergeBase = getBlob();
    if (mergeBase == null) {
      return;
    }
    applyMergeInfo(value.getString(), session, remote);
  }

  @SneakyThrows
  protected void applyMergeInfo(String mergeInfo, GitConfigSource session, RemoteAccess remote) {
    Map<String, SVNMergeRangeList> mergedPaths;
    try {
      // Mergeinfo that cannot be parsed is ignored, and no merge is recorded.
      mergedPaths = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfo), null);
    } catch (SVNException e) {
      return;
    }
    BlobId branchPoint = getBlob();
    if (branchPoint == null) {
      return;
    }
    RevWalk revWalk = new RevWalk(session.getRepository());
    try {
      RevCommit current = CommitBuilders.parseCommit(revWalk, branchPoint.toObjectId());
      Map<BlobId, List<BlobId>> commitToMergePoints = new HashMap<>();
      Map<BlobId, List<BlobId>> commitToMergedCommits = new HashMap<>();
      Set<BlobId> allMergePoints = new HashSet<>();
      List<RevCommit> mergeCommits = collectMergeCommits(session, remote, mergedPaths, revWalk, commitToMergePoints, commitToMergedCommits, allMergePoints);
      List<RevCommit> mergedCommits = new ArrayList<>();
      collectMergedCommits(revWalk, mergeCommits, mergedCommits);
      List<RevCommit> unmergedCommits = new ArrayList<>();
      // The history of the branch's current commit; merged commits already found in it end their
      // scan.
      List<RevCommit> currentHistory = CommitBuilders.listCommits(session, current);
      for (RevCommit merge : mergedCommits) {
        boolean alreadyMerged = false;
        boolean allKnownMergePoints = true;
        // A merged commit is dropped only if its history reaches a commit outside all merged
        // ranges before reaching any commit of the current history. Meeting the current history
        // first ends the scan and keeps the commit.
        for (RevCommit candidate : CommitBuilders.listCommits(session, merge)) {
          for (RevCommit historical : currentHistory) {
            if (candidate.getId().equals(historical.getId())) {
              alreadyMerged = true;
              break;
            }
          }
          if (alreadyMerged) {
            break;
          }
          if (!allMergePoints.contains(BlobId.of(candidate))) {
            allKnownMergePoints = false;
            break;
          }
        }
        if (allKnownMergePoints) {
          unmergedCommits.add(merge);
        }
      }
      List<RevCommit> merges = new ArrayList<>();
      // When one kept commit is an ancestor of another, only the descendant is recorded.
      pruneAncestors(revWalk, unmergedCommits, merges);
      for (RevCommit merge : merges) {
        mergedBlobs.add(BlobId.of(merge.toObjectId()));
      }
    } finally {
      // The walk is disposed in every case, including the early returns after it was created.
      revWalk.dispose();
    }
  }

  private boolean isMergeableBranch(PendingRevision todo, Change node) {
    BranchState branch = todo.getStates().find(node.getName());
    // Branches without a state entry count as mergeable, the same as branches that were neither
    // added nor deleted.
    return branch == null || !branch.isAdded() && !branch.isDeleted();
  }

  // keeps only the commits that are not reachable from another commit of the list
  @SneakyThrows
  private void pruneAncestors(RevWalk revWalk, List<RevCommit> list, List<RevCommit> pruned) {
    for (RevCommit candidate : list) {
      candidate.reset();
    }
    // For each candidate, a walk starts from every other commit in the list; reaching the
    // candidate marks it as an ancestor and drops it. For example, with A an ancestor of B, only B
    // is kept.
    for (RevCommit candidate : list) {
      boolean valid = true;
      for (RevCommit merge : list) {
        if (candidate.equals(merge)) {
          continue;
        }
        revWalk.reset();
        revWalk.markStart(merge);
        revWalk.setRevFilter(RevFilter.ALL);
        for (Iterator<RevCommit> iter = revWalk.iterator(); iter.hasNext(); ) {
          RevCommit next = iter.next();
          if (candidate.toObjectId().equals(next)) {
            valid = false;
            break;
          } else {
            revWalk.markUninteresting(next);
          }
        }
      }
      if (valid) {
        pruned.add(candidate);
      }
    }
  }

  @SneakyThrows
  private void collectMergedCommits(RevWalk revWalk, List<RevCommit> mergeCommits, List<RevCommit> mergedCommits) {
    revWalk.reset();
    revWalk.setRevFilter(RevFilter.ALL);
    // Topological order puts children before parents, so mergedCommits gets the merge commits in
    // that order.
    revWalk.sort(RevSort.TOPO);
    for (RevCommit commit : mergeCommits) {
      commit.reset();
      revWalk.markStart(commit);
    }
    // History at or below the merge base is excluded, so only commits made since the branch point
    // are visited.
    revWalk.markUninteresting(revWalk.lookupCommit(mergeBase.toObjectId()));
    for (Iterator<RevCommit> iterator = revWalk.iterator(); iterator.hasNext(); ) {
      RevCommit commit = iterator.next();
      revWalk.markUninteresting(commit);
      if (mergeCommits.contains(commit)) {
        mergedCommits.add(commit);
      }
    }
  }

  private List<RevCommit> collectMergeCommits(GitConfigSource session, RemoteAccess remote, Map<String, SVNMergeRangeList> mergedPaths, RevWalk revWalk, Map<BlobId, List<BlobId>> commitToMergePoints, Map<BlobId, List<BlobId>> commitToMergedCommits, Set<BlobId> allMergePoints) {

    List<RevCommit> commits = new ArrayList<>();
    // Each merged path adds at most one commit to the result: the last commit of its highest range
    // that resolved.
    for (Map.Entry<String, SVNMergeRangeList> entry : mergedPaths.entrySet()) {
      String path = entry.getKey();
      SVNMergeRangeList rangeList = entry.getValue();

      collectPathRanges(session, remote, revWalk, commitToMergePoints, commitToMergedCommits, commits, path, rangeList, allMergePoints);
    }
    return commits;
  }

  private void collectPathRanges(GitConfigSource session, RemoteAccess remote, RevWalk revWalk, Map<BlobId, List<BlobId>> commitToMergePoints, Map<BlobId, List<BlobId>> commitToMergedCommits, List<RevCommit> commits, String path, SVNMergeRangeList rangeList, Set<BlobId> allMergePoints) {
    List<BlobId> mergePoints = new ArrayList<>();
    List<BlobId> mergedIds = new ArrayList<>();
    // A non-empty prefix must lead the path and is stripped off. For example, "/trunk/x" with
    // prefix "trunk" becomes "/x", and paths outside the prefix are skipped.
    if (pathPrefix.length() > 0) {
      if (!path.startsWith("/" + pathPrefix)) {
        return;
      }
      path = path.substring(pathPrefix.length() + 1);
    }
    // Paths that do not resolve to a branch of this remote contribute nothing.
    RemoteLocation location = session.findInRemote(RemoteUrl.parse(remote.getRemote().getEffectiveRoot().toString() + path), remote.getRemote());
    if (location == null) {
      return;
    }
    RevisionIndex revisionIndex = remote.getRevisionIndex(location.getChange().getBranch());
    long mergeRev = -1;
    BlobId mergeBlob = null;
    for (SVNMergeRange range : rangeList.getRanges()) {
      long toRev = range.getEndRevision();
      // Mergeinfo range starts are exclusive, so one is added. A range stored as 4 to 10 becomes
      // revisions 5 to 10; toBlob is the last commit found from 10 down to 5, and fromBlob the
      // first from 5 up to 10.
      long fromRev = range.getStartRevision() + 1;
      BlobId toBlob = revisionIndex.findLastCommit(toRev, fromRev);
      BlobId fromBlob = revisionIndex.findFirstCommit(fromRev, toRev);
      // Commits inside a range count as known merge points even when the range's end commits
      // cannot be found.
      allMergePoints.addAll(revisionIndex.getCommitsBetween(fromRev, toRev));
      if (toBlob != null && fromBlob != null) {
        mergedIds.add(fromBlob);
        mergePoints.add(toBlob);
        // When several ranges resolve, the one with the highest end revision supplies the merge
        // commit for this path.
        if (mergeRev < toRev) {
          mergeRev = toRev;
          mergeBlob = toBlob;
        }
      }
    }
    if (mergeRev == -1) {
      return;
    }
    RevCommit mergeCommit = revWalk.lookupCommit(mergeBlob.toObjectId());
    commitToMergedCommits.put(BlobId.of(mergeCommit), mergePoints);
    commitToMergePoints.put(BlobId.of(mergeCommit), mergedIds);
    commits.add(mergeCommit);
  }
}
