/*
 * Moves a Git repository whose single remote config follows one branch layout onto a target
 * layout. migrate skips repositories with no remote or with the target layout already in place,
 * and checks that the target keeps every binding path of the current layout. It then copies branch
 * refs and tag refs, with their revision metadata directories, to their new names, deletes the old
 * ones, and finally saves a remote config carrying the target layout. The repository handle and
 * the current layout are opened and read lazily through getters, and the handle is closed when
 * migrate ends.
 */
package org.tmatesoft.translator.sync;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.ConfigKeys;
import app.rebase.GitRef;
import app.rebase.RefUpdater;
import app.rebase.RepoCheck;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.BranchLayout;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

public class LayoutMigrator {
  private final File directory;
  private final BranchLayout targetLayout;

  /**
   * Filled on first use by getCurrentLayout; closeRepository does not clear it, so a second
   * migrate on the same instance reuses the layout read the first time.
   */
  private BranchLayout currentLayout;
  private GitConfigSource repository;
  private String remoteUrl;
  private boolean remoteUrlLoaded;

  public LayoutMigrator(File directory, TranslationLayout targetLayout) {
    // The target is converted with toLayout, which places each binding's refs under refs/svn/root/
    // plus the base path.
    this(directory, targetLayout.toLayout());
  }

  public LayoutMigrator(File directory, BranchLayout targetLayout) {
    this.directory = directory;
    this.targetLayout = targetLayout;
  }

  /**
   * The remote count is checked before getCurrentLayout because getSingleRemoteConfig throws
   * unless exactly one remote exists. The compatibility check runs before any ref is touched, so
   * an incompatible target leaves the repository unchanged. The finally block closes the handle on
   * success, skip or failure.
   */
  public void migrate() throws TranslatorException {
    try {
      if (getRemoteConfigs().size() == 0) {
        // skip once repository is not configured
        return;
      }
      if (getCurrentLayout().equals(getTargetLayout())) {
        // skip once layouts are equal
        return;
      }

      checkLayoutCompatible();

      applyLayoutChange();
    } finally {
      closeRepository();
    }
  }

  private File getDirectory() {
    return directory;
  }

  private BranchLayout getTargetLayout() {
    return targetLayout;
  }

  private BranchLayout getCurrentLayout() throws TranslatorException {
    if (currentLayout == null) {
      currentLayout = loadCurrentLayout();
    }
    return currentLayout;
  }

  private GitConfigSource getRepository() throws TranslatorException {
    if (repository == null) {
      repository = openRepository();
    }
    return repository;
  }

  private String getRemoteUrl() throws TranslatorException {
    if (remoteUrl == null) {
      if (!remoteUrlLoaded) {
        remoteUrl = fetchRemoteUrl();
        remoteUrlLoaded = true;
      }
    }
    return remoteUrl;
  }

  /**
   * Clears the field so a later getRepository opens a fresh handle instead of reusing a closed
   * one.
   */
  private void closeRepository() {
    if (repository != null) {
      repository.close();

      repository = null;
    }
  }

  private BranchLayout loadCurrentLayout() throws TranslatorException {
    final RemoteConfig config = getSingleRemoteConfig();
    return config.getRefSpecs();
  }

  private RemoteConfig getSingleRemoteConfig() throws TranslatorException {
    final Collection remoteConfigs = getRemoteConfigs();
    // Zero remotes and two or more remotes both end here, since the current layout is read from
    // exactly one config.
    if (remoteConfigs.size() != 1) {
      throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getDirectory());
    }
    return (RemoteConfig) remoteConfigs.iterator().next();
  }

  private Collection getRemoteConfigs() throws TranslatorException {
    return getRepository().getRemoteRegistry().getRemotes();
  }

  /**
   * The engine keeps the revisions fetched into a ref under a directory named after the ref.
   */
  private File getMetadata(GitRef ref) throws TranslatorException {
    return getRepository().getGitDir().getMetaDir(ref.getName());
  }

  private GitConfigSource openRepository() throws TranslatorException {
    try {
      return GitConfigSource.open(getDirectory(), ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private String fetchRemoteUrl() throws TranslatorException {
    final RemoteConfig singleRemoteConfig = getSingleRemoteConfig();
    return singleRemoteConfig.getUrl().getUrl();
  }

  /**
   * Only the paths the bindings are built from are compared, never their ref side, so the refs of
   * trunk, branches and tags may move as long as each path stays. A binding missing on both sides
   * counts as equal; missing on one side only does not.
   */
  private void checkLayoutCompatible() throws TranslatorException {
    final BranchLayout currentLayout = getCurrentLayout();
    final BranchLayout targetLayout = getTargetLayout();

    boolean compatible =
        sameBinding(currentLayout.getFetch(), targetLayout.getFetch()) && // fetch
        sameBinding(currentLayout.getBranches(), targetLayout.getBranches()) && // branches
        sameBinding(currentLayout.getTags(), targetLayout.getTags());   // tags

    Collection<Change> oldShelves = currentLayout.getAdditional() == null ? Collections.<Change>emptySet() : currentLayout.getAdditional();
    Collection<Change> newShelves = targetLayout.getAdditional() == null ? Collections.<Change>emptySet() : targetLayout.getAdditional();

    for (Change oldShelf : oldShelves) {
      boolean retained = false;
      for (Change newShelf : newShelves) {
        if (sameBinding(oldShelf, newShelf)) {
          retained = true;
          break;
        }
      }

      if (!retained) {
        compatible = false;
        break;
      }
    }

    if (!compatible) {
      throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': the new layout is not compatible with the original one.", getDirectory());
    }
  }

  private boolean sameBinding(Change left, Change right) {
    final String leftName = bindingName(left);
    final String rightName = bindingName(right);
    return Objects.equals(leftName, rightName);
  }

  private String bindingName(Change binding) {
    return binding == null ? null : binding.getPath();
  }

  /**
   * Refs are moved before the remote config is saved, so if relocation throws, the config still
   * describes the old layout.
   */
  private void applyLayoutChange() throws TranslatorException {
    relocateBranches();
    relocateTags();

    replaceRemoteConfig();
  }

  private void relocateBranches() throws TranslatorException {
    // Old branch refs are deleted only after every branch ref has been copied, so a failure while
    // copying leaves all old refs in place.
    final Collection movedOldRefs = relocateBranchRefs();

    deleteBranchRefs(movedOldRefs);
  }

  private void relocateTags() throws TranslatorException {
    final Collection movedOldRefs = relocateTagRefs();

    deleteTagRefs(movedOldRefs);
  }

  private void replaceRemoteConfig() throws TranslatorException {
    final BranchLayout targetLayout = getTargetLayout();

    final RemoteConfig oldRemoteConfig = getSingleRemoteConfig();
    // Only the layout changes; name, URL, root, UUID rewrite setting and hidden flag are taken
    // from the old config.
    final RemoteConfig newRemoteConfig = new RemoteConfig(
        oldRemoteConfig.getRemoteName(),
        oldRemoteConfig.getUrl(),
        targetLayout,
        oldRemoteConfig.getRoot(),
        oldRemoteConfig.getRewriteUuid(),
        oldRemoteConfig.isHidden());

    try {
      getRepository().getRemoteRegistry().addRemote(newRemoteConfig);
      getRepository().getRemoteRegistry().save(getRepository(), getRepository().getGitConfig(), getRepository().getMetaStore());
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Refs that no current binding covers, or that map to themselves, are skipped. An existing ref
   * at the new name aborts the migration rather than being overwritten.
   */
  private Collection relocateBranchRefs() throws TranslatorException {
    final Collection movedOldRefs = new HashSet();
    final Collection movedNewRefs = new HashSet();
    try {
      for (GitRef oldRef : (Collection<GitRef>) listBranchRefs()) {
        final GitRef newRef = mapToNewRef(oldRef);
        if (newRef == null) {
          continue;
        }
        if (newRef.equals(oldRef)) {
          continue;
        }
        if (hasNewRef(newRef)) {
          throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.", getDirectory(), oldRef.getName(), newRef.getName());
        }
        moveBranchRef(oldRef, newRef);

        movedOldRefs.add(oldRef);
        movedNewRefs.add(newRef);
      }
    } catch (Throwable t) {
      try {
        deleteBranchRefs(movedNewRefs);
      } catch (Throwable t2) {
        ErrorLogger.getInstance().log(t2);
      }

      throw TranslatorException.wrap(t);
    }
    return movedOldRefs;
  }

  /**
   * Same flow as relocateBranchRefs, but a conflict is detected by an existing metadata directory
   * for the new name instead of a resolvable ref, and the tag variants move and delete refs.
   */
  private Collection relocateTagRefs() throws TranslatorException {
    final Collection movedOldRefs = new HashSet();
    final Collection movedNewRefs = new HashSet();
    try {
      for (GitRef oldRef : (Collection<GitRef>) listTagRefs()) {
        final GitRef newRef = mapToNewRef(oldRef);
        if (newRef == null) {
          continue;
        }
        if (newRef.equals(oldRef)) {
          continue;
        }

        if (hasTagMapping(newRef)) {
          throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.", getDirectory(), oldRef.getName(), newRef.getName());
        }

        moveTagRef(oldRef, newRef);

        movedOldRefs.add(oldRef);
        movedNewRefs.add(newRef);
      }
    } catch (Throwable t) {
      try {
        deleteTagRefs(movedNewRefs);
      } catch (Throwable t2) {
        ErrorLogger.getInstance().log(t2);
      }

      throw TranslatorException.wrap(t);
    }
    return movedOldRefs;
  }

  private void deleteTagRefs(Collection refs) throws TranslatorException {
    for (Object ref : refs) {
      deleteTagRef((GitRef) ref);
    }
  }

  /**
   * Returns null for a ref outside every current binding, which callers skip. A ref inside the
   * current layout whose path has no binding in the target stops the migration with an exception.
   */
  private GitRef mapToNewRef(GitRef oldRef) throws TranslatorException {
    final Change oldBinding = getCurrentLayout().find(oldRef);
    if (oldBinding == null) {
      return null;
    }

    final String name = oldBinding.getBranchPath(oldRef.getName());

    final Change newBinding = getTargetLayout().findChange(name);
    if (newBinding == null) {
      throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.", getDirectory(), oldRef.getName());
    }

    return newBinding.getBranch();
  }

  private Collection listBranchRefs() throws TranslatorException {
    try {
      return listRefs(false);
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private Collection listTagRefs() throws TranslatorException {
    try {
      return listRefs(true);
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * The refs of the current layout's tags binding, or of its other bindings.
   */
  private Collection listRefs(boolean tags) throws TranslatorException {
    // A ref goes into the tag list when its binding is the very object the current layout returns
    // as its tags binding, since == compares identity. Refs under any other binding go into the
    // branch list, and refs under no binding go into neither.
    final Collection refs = new HashSet();
    for (GitRef ref : getRepository().listRefs()) {
      final Change binding = getCurrentLayout().find(ref);
      if (binding != null && (binding == getCurrentLayout().getTags()) == tags) {
        refs.add(ref);
      }
    }
    return refs;
  }

  private boolean hasNewRef(GitRef newRef) throws TranslatorException {
    try {
      return getRepository().resolveBlobIdOfRef(newRef) != null;
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Creates the new ref at the old ref's current target, with a copy of its revisions, and leaves
   * the old ref as it is.
   */
  private void moveBranchRef(GitRef oldRef, GitRef newRef) throws TranslatorException {
    try {
      final BlobId oldState = getRepository().resolveBlobIdOfRef(oldRef);
      RefUpdater.updateRef(getRepository(), newRef, oldState, false);
      copyMetadata(oldRef, newRef);
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Used both to remove old refs after a successful copy and to remove new refs during rollback;
   * the ref is deleted before its metadata directory.
   */
  private void deleteBranchRef(GitRef oldRef) throws TranslatorException {
    try {
      RefUpdater.deleteRef(getRepository(), oldRef);
      FileUtil.deleteTree(getMetadata(oldRef));
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private void deleteBranchRefs(Collection refs) throws TranslatorException {
    for (Object ref : refs) {
      deleteBranchRef((GitRef) ref);
    }
  }

  /**
   * Revisions kept for the new name, at any revision, count as a conflict.
   */
  private boolean hasTagMapping(GitRef newRef) throws TranslatorException {
    return getMetadata(newRef).isDirectory();
  }

  /**
   * File.listFiles returns null when the old directory does not exist, in which case nothing is
   * copied; each direct entry is copied under its own name.
   */
  private void copyMetadata(GitRef oldRef, GitRef newRef) throws TranslatorException {
    final File[] files = getMetadata(oldRef).listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      FileUtil.copyFile(files[i], new File(getMetadata(newRef), files[i].getName()));
    }
  }

  /**
   * Copies every mapping to the new name, then the tag ref. The old mappings and ref remain until
   * deleteTagRef.
   */
  private void moveTagRef(GitRef oldRef, GitRef newRef) throws TranslatorException {
    // Metadata is copied before the ref. When the old tag ref does not resolve, only the metadata
    // is copied and no new ref is created.
    try {
      copyMetadata(oldRef, newRef);

      final BlobId oldTag = getRepository().resolveBlobIdOfRef(oldRef);
      if (oldTag != null) {
        RefUpdater.updateRef(getRepository(), newRef, oldTag, false);
      }
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Removes the metadata directory first and the ref second, the reverse of deleteBranchRef.
   */
  private void deleteTagRef(GitRef oldRef) throws TranslatorException {
    try {
      FileUtil.deleteTree(getMetadata(oldRef));

      RefUpdater.deleteRef(getRepository(), oldRef);
    } catch (AppException e) {
      throw TranslatorException.wrap(e);
    }
  }
}
