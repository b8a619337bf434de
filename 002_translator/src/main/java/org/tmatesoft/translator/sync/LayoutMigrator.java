package org.tmatesoft.translator.sync;

import engine.core.git.internal.errors.CoreException;
import engine.core.git.internal.model.AccessOptions;
import engine.core.git.internal.model.MappingEntry;
import engine.core.git.internal.model.MetadataStorage;
import engine.core.git.internal.model.OpenOptions;
import engine.core.git.internal.model.RangeBound;
import engine.core.git.internal.model.RefBinding;
import engine.core.git.internal.model.RefName;
import engine.core.git.internal.model.RefUpdates;
import engine.core.git.internal.model.RevisionRange;
import engine.core.git.internal.repo.FileUtil;
import engine.core.git.internal.repo.GitRepository;
import engine.core.git.internal.repo.LayoutConfig;
import engine.core.git.internal.repo.RefTarget;
import engine.core.git.internal.repo.RemoteConfig;
import engine.core.git.internal.repo.UrlResolver;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.TranslatorException;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class LayoutMigrator {
  private final File directory;
  private final LayoutConfig targetLayout;

  private LayoutConfig currentLayout;
  private GitRepository repository;
  private String remoteUrl;
  private boolean remoteUrlLoaded;

  public LayoutMigrator(File directory, RepositoryLayout2 targetLayout) {
    this(directory, targetLayout.toLayout());
  }

  public LayoutMigrator(File directory, LayoutConfig targetLayout) {
    this.directory = directory;
    this.targetLayout = targetLayout;
  }

  /**
   * Runs the checks in order, stopping early, before any ref is touched; the finally block closes
   * the repository even when a step throws, because every getter below opens it lazily.
   */
  public void migrate() throws TranslatorException {
    try {
      // This call opens the repository, so the finally block must run even when the method returns
      // early here.
      if (getRemoteConfigs().size() == 0) {
        // skip once repository is not configured
        return;
      }
      if (getCurrentLayout().equals(getTargetLayout())) {
        // skip once layouts are equal
        return;
      }

      // Throws before any ref is copied or deleted, so an incompatible layout leaves the
      // repository unchanged.
      checkLayoutCompatible();

      // Branches and tags are relocated first, and the remote config is saved only after both
      // relocations return.
      applyLayoutChange();
    } finally {
      closeRepository();
    }
  }

  private File getDirectory() {
    return directory;
  }

  private LayoutConfig getTargetLayout() {
    return targetLayout;
  }

  private LayoutConfig getCurrentLayout() throws TranslatorException {
    if (currentLayout == null) {
      currentLayout = loadCurrentLayout();
    }
    return currentLayout;
  }

  private GitRepository getRepository() throws TranslatorException {
    if (repository == null) {
      repository = openRepository();
    }
    return repository;
  }

  /**
   * remoteUrlLoaded also caches a null result, so the URL is resolved at most once per open
   * repository.
   */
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
   * Clearing the field lets a later getter reopen the repository instead of using a closed one.
   */
  private void closeRepository() {
    if (repository != null) {
      repository.close();

      repository = null;
    }
  }

  private LayoutConfig loadCurrentLayout() throws TranslatorException {
    final RemoteConfig config = getSingleRemoteConfig();
    return config.getLayout();
  }

  /**
   * Exactly one remote is required; zero or several throw. migrate() returns before this call when
   * there are none.
   */
  private RemoteConfig getSingleRemoteConfig() throws TranslatorException {
    final Collection remoteConfigs = getRemoteConfigs();
    if (remoteConfigs.size() != 1) {
      throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getDirectory());
    }
    return (RemoteConfig) remoteConfigs.iterator().next();
  }

  private Collection getRemoteConfigs() throws TranslatorException {
    return getRepository().getRemoteConfigStore().getRemoteConfigs();
  }

  private MetadataStorage getMetadata() throws TranslatorException {
    return getRepository().getMetadataStorage();
  }

  private GitRepository openRepository() throws TranslatorException {
    try {
      return GitRepository.open(getDirectory(), OpenOptions.DEFAULT, AccessOptions.DEFAULT);
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private String fetchRemoteUrl() throws TranslatorException {
    final RemoteConfig singleRemoteConfig = getSingleRemoteConfig();
    final UrlResolver urlSource = getRepository().getUrlResolver(singleRemoteConfig);
    try {
      return urlSource.resolve(false);
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Bindings are compared by path only, so their refs may differ; changing refs is the purpose of
   * the migration.
   */
  private void checkLayoutCompatible() throws TranslatorException {
    final LayoutConfig currentLayout = getCurrentLayout();
    final LayoutConfig targetLayout = getTargetLayout();

    boolean compatible =
        sameBinding(currentLayout.getTrunk(), targetLayout.getTrunk()) && // fetch
        sameBinding(currentLayout.getBranches(), targetLayout.getBranches()) && // branches
        sameBinding(currentLayout.getTags(), targetLayout.getTags());   // tags

    // A null shelves collection is treated as empty on either side.
    Collection<RefBinding> oldShelves = currentLayout.getShelves() == null ? Collections.<RefBinding>emptySet() : currentLayout.getShelves();
    Collection<RefBinding> newShelves = targetLayout.getShelves() == null ? Collections.<RefBinding>emptySet() : targetLayout.getShelves();

    // Every old shelf path must still exist in the new layout, but the new layout may add more
    // shelves.
    for (RefBinding oldShelf : oldShelves) {
      boolean retained = false;
      for (RefBinding newShelf : newShelves) {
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

  private boolean sameBinding(RefBinding left, RefBinding right) {
    final String leftName = bindingName(left);
    final String rightName = bindingName(right);
    return org.a.a.b.b.a(leftName, rightName);
  }

  /**
   * A null binding yields a null name.
   */
  private String bindingName(RefBinding binding) {
    return binding == null ? null : binding.getPath();
  }

  private void applyLayoutChange() throws TranslatorException {
    relocateBranches();
    relocateTags();

    replaceLayoutConfig();
  }

  private void relocateBranches() throws TranslatorException {
    final Collection movedOldRefs = relocateBranchRefs();

    deleteBranchRefs(movedOldRefs);
  }

  private void relocateTags() throws TranslatorException {
    final Collection movedOldRefs = relocateTagRefs();

    deleteTagRefs(movedOldRefs);
  }

  /**
   * Only the layout changes; the name, URL, fetch spec and push spec are carried over from the old
   * config. setRemoteConfig alone does not persist the change; save does.
   */
  private void replaceLayoutConfig() throws TranslatorException {
    final LayoutConfig targetLayout = getTargetLayout();

    final RemoteConfig oldRemoteConfig = getSingleRemoteConfig();
    final RemoteConfig newRemoteConfig = new RemoteConfig(
        oldRemoteConfig.getName(),
        oldRemoteConfig.getUrl(),
        targetLayout,
        oldRemoteConfig.getFetchSpec(),
        oldRemoteConfig.getPushSpec());

    try {
      getRepository().getRemoteConfigStore().setRemoteConfig(newRemoteConfig);
      getRepository().getRemoteConfigStore().save(getRepository(), getRepository().getConfig(), getRepository().getOptions());
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Old refs are returned, not deleted, so they stay in place until every copy has succeeded.
   */
  private Collection relocateBranchRefs() throws TranslatorException {
    final Collection movedOldRefs = new HashSet();
    final Collection movedNewRefs = new HashSet();
    try {
      for (RefName oldRef : (Collection<RefName>) listBranchRefs()) {
        final RefName newRef = mapToNewRef(oldRef);
        // The ref is not covered by the current layout and is left alone.
        if (newRef == null) {
          continue;
        }
        if (newRef.equals(oldRef)) {
          continue;
        }
        // Overwriting an existing target ref is refused, and the whole relocation aborts.
        if (hasNewRef(newRef)) {
          throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.", getDirectory(), oldRef.getDisplayName(), newRef.getDisplayName());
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
   * Tags are relocated like branches, but a conflict is detected through the revision mappings
   * stored under the new name.
   */
  private Collection relocateTagRefs() throws TranslatorException {
    final Collection movedOldRefs = new HashSet();
    final Collection movedNewRefs = new HashSet();
    try {
      for (RefName oldRef : (Collection<RefName>) listTagRefs()) {
        final RefName newRef = mapToNewRef(oldRef);
        if (newRef == null) {
          continue;
        }
        if (newRef.equals(oldRef)) {
          continue;
        }

        if (hasTagMapping(newRef)) {
          throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.", getDirectory(), oldRef.getDisplayName(), newRef.getDisplayName());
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

  private void deleteTagRefs(Collection movedOldRefs) throws TranslatorException {
    for (Object movedOldRef1 : movedOldRefs) {
      deleteTagRef((RefName) movedOldRef1);
    }
  }

  /**
   * Returns null for refs outside the current layout. Throws if the target layout has no binding
   * for the same path.
   */
  private RefName mapToNewRef(RefName oldRef) throws TranslatorException {
    final RefBinding oldBinding = getCurrentLayout().findByRef(oldRef);
    if (oldBinding == null) {
      return null;
    }

    final String name = oldBinding.getPath();

    final RefBinding newBinding = getTargetLayout().findByPath(name);
    if (newBinding == null) {
      throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.", getDirectory(), oldRef.getDisplayName());
    }

    return newBinding.getRef();
  }

  private Collection listBranchRefs() throws TranslatorException {
    try {
      return getRepository().getBranchRefs();
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private Collection listTagRefs() throws TranslatorException {
    try {
      return getRepository().getTagRefs();
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private boolean hasNewRef(RefName newRef) throws TranslatorException {
    try {
      return getRepository().findRef(newRef) != null;
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Creates the new ref at the old ref's current target and leaves the old ref as it is.
   */
  private void moveBranchRef(RefName oldRef, RefName newRef) throws TranslatorException {
    try {
      final RefTarget oldState = getRepository().readRef(oldRef);
      RefUpdates.create(getRepository(), newRef, oldState);
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private void deleteBranchRef(RefName oldRef) throws TranslatorException {
    try {
      RefUpdates.delete(getRepository(), oldRef);
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private void deleteBranchRefs(Collection movedOldBranchRefs) throws TranslatorException {
    for (Object movedOldRef : movedOldBranchRefs) {
      deleteBranchRef((RefName) movedOldRef);
    }
  }

  private boolean hasTagMapping(RefName newRef) throws TranslatorException {
    // The range runs from revision 0 to Long.MAX_VALUE, so a mapping at any revision counts as a
    // conflict.
    final RevisionRange filter = new RevisionRange(0L, RangeBound.START, Long.MAX_VALUE, RangeBound.END, 1L);
    try {
      return getMetadata().findMappings(getRemoteUrl(), newRef.getName(), filter).size() > 0;
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * Copies every mapping to the new name, then copies the tag ref file if it exists as a regular
   * file. The old mappings and file remain until deleteTagRef.
   */
  private void moveTagRef(RefName oldRef, RefName newRef) throws TranslatorException {
    final RevisionRange filter = new RevisionRange(0L, RangeBound.START, Long.MAX_VALUE, RangeBound.END, -1L);
    try {
      final List<MappingEntry> mappings = (List<MappingEntry>) (List) getMetadata().findMappings(getRemoteUrl(), oldRef.getName(), filter);
      for (MappingEntry mapping : mappings) {
        getMetadata().addMapping(getRemoteUrl(), newRef.getName(), mapping.getRevision(), mapping.getCommitId());
      }

      final File oldTagFile = getRepository().getRefFiles().getFile(oldRef);
      final File newTagFile = getRepository().getRefFiles().getFile(newRef);
      // A null file on either side skips the file copy; the mappings have already been copied.
      if (oldTagFile != null && newTagFile != null) {
        if (oldTagFile.isFile()) {
          FileUtil.copyFile(oldTagFile, newTagFile);
        }
      }
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * The repository is refreshed after each removal so the deleted ref file is not reported
   * afterwards.
   */
  private void deleteTagRef(RefName oldRef) throws TranslatorException {
    try {
      getMetadata().removeMappings(getRemoteUrl(), oldRef.getName());

      final File oldTagFile = getRepository().getRefFiles().getFile(oldRef);
      if (oldTagFile != null) {
        if (oldTagFile.isFile()) {
          FileUtil.deleteFile(oldTagFile);
        }
      }

      getRepository().refresh();
    } catch (CoreException e) {
      throw TranslatorException.wrap(e);
    }
  }
}
