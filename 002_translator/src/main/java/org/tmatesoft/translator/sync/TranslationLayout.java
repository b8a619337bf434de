package org.tmatesoft.translator.sync;

import app.rebase.Change;
import app.rebase.RefName;
import app.svn.remote.BranchLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.ReferenceType;

public class TranslationLayout {
  /**
   * toLayout roots every binding under this prefix plus the base path, and drops the binding's
   * original ref.
   */
  public static final String ROOT_PREFIX = "refs/svn/root/";

  public static final Change TRUNK = Change.parse("trunk:refs/heads/master");
  public static final Change BRANCHES = Change.parse("branches/*:refs/heads/*");
  public static final Change SHELVES = Change.parse("shelves/*:refs/shelves/*");
  public static final Change TAGS = Change.parse("tags/*:refs/tags/*");

  public static final TranslationLayout DEFAULT = forBasePath("/");

  public static TranslationLayout forBasePath(String basePath) {
    return new TranslationLayout(basePath, TranslationLayout.TRUNK, TranslationLayout.BRANCHES, TranslationLayout.SHELVES, TranslationLayout.TAGS);
  }

  private final String basePath;
  private final Change trunkBinding;
  private final Change branchesBinding;
  private final Change shelvesBinding;
  private final Change tagsBinding;

  /**
   * A null base path becomes "", which rootedPath and buildBinding treat the same as "/".
   */
  public TranslationLayout(String basePath, Change trunkBinding, Change branchesBinding, Change shelvesBinding, Change tagsBinding) {
    this.basePath = basePath != null ? basePath : "";
    this.trunkBinding = trunkBinding;
    this.branchesBinding = branchesBinding;
    this.shelvesBinding = shelvesBinding;
    this.tagsBinding = tagsBinding;
  }

  /**
   * Example: base path "/project" maps trunk to "refs/svn/root/project/trunk". A new BranchLayout
   * is built on every call.
   */
  public BranchLayout toLayout() {
    return new BranchLayout(getTrunkBinding(), getBranchesBinding(), getTagsBinding(), Collections.singleton(getShelvesBinding()));
  }

  /**
   * Returns null when trunk is a pattern, since a pattern has no single ref.
   */
  public RefName getTrunkRef() {
    if (trunkBinding.getPath().contains("*")) {
      return null;
    }
    return trunkBinding.getBranch().getRefName();
  }

  private Change getTrunkBinding() {
    return rootedBinding(trunkBinding);
  }

  private Change getBranchesBinding() {
    return rootedBinding(branchesBinding);
  }

  private Change getTagsBinding() {
    return rootedBinding(tagsBinding);
  }

  private Change getShelvesBinding() {
    return rootedBinding(shelvesBinding);
  }

  private Change rootedBinding(Change original) {
    return buildBinding(original.getPath(), ROOT_PREFIX);
  }

  /**
   * Slashes are normalised on both sides of the base path. Example: prefix "refs/svn/root/", base
   * "/" and path "trunk" give "refs/svn/root/trunk".
   */
  Change buildBinding(String path, String prefix) {
    if (!prefix.endsWith("/")) {
      prefix += "/";
    }

    if (basePath.startsWith("/")) {
      prefix += (basePath.substring("/".length()));
    } else {
      prefix += basePath;
    }

    if (!prefix.endsWith("/")) {
      prefix += "/";
    }

    return new Change(path + ":" + prefix + path);
  }

  /**
   * Finds {@link Change} that obtains mapping merely based on path pattern.
   * Respects precedence of bindings overriding each other, passed path
   * should not be greedy to qualify for any path matching except one
   * it's actually bound to.
   *
   * @param path the path to lookup
   * @return reference binding or null if binding is not found
   */
  public Change findBindingByPath(String path) {
    return findPathBinding(path, null);
  }

  /**
   * Finds {@link Change} of the specifying kind
   * that obtains mapping merely based on path pattern.
   * Respects precedence of bindings overriding each other, passed path
   * should not be greedy to qualify for any path matching except one
   * it's actually bound to.
   *
   * @param path the path to lookup
   * @param kind the expected reference kind
   * @return reference binding or null if binding is not found
   */
  public Change findPathBinding(String path, ReferenceType kind) {
    // Earlier bindings take precedence. A match is rejected if an earlier binding also matches the
    // resulting ref. Example: with trunk at refs/heads/master, "branches/master" yields null.
    final List<Change> bindings = bindingsOfKind(kind);
    for (int i = 0; i < bindings.size(); i++) {
      final Change binding = bindings.get(i).matchBranch(path);
      if (binding != null) {
        // match found
        final RefName matchingRef = binding.getBranch().getRefName();
        // ensure other bindings do not match this path
        boolean matchingBinding = true;
        for (int j = 0; j < i; j++) {
          final Change otherBinding = bindings.get(j);
          if (otherBinding.getBranchPath(matchingRef.getName()) != null) {
            matchingBinding = false;
            break;
          }
        }
        if (matchingBinding) {
          return binding;
        }
      }
    }
    return null;
  }

  /**
   * Finds {@link Change} that obtains mapping merely based on Git ref.
   * Respects precedence of bindings overriding each other, passed ref
   * should not be greedy to qualify for any ref matching except one
   * it's actually bound to.
   *
   * @param ref the ref to lookup
   * @return tracking ref binding or null if binding is not found
   */
  public Change findBindingByRef(RefName ref) {
    return findRefBinding(ref, null);
  }

  /**
   * Finds {@link Change} of the specifying kind
   * that obtains mapping merely based on Git ref.
   * Respects precedence of bindings overriding each other, passed ref
   * should not be greedy to qualify for any ref matching except one
   * it's actually bound to.
   *
   * @param ref  the ref to lookup
   * @param kind the expected reference kind
   * @return tracking ref binding or null if binding is not found
   */
  public Change findRefBinding(RefName ref, ReferenceType kind) {
    // Mirrors findPathBinding: a ref match is rejected if an earlier binding matches the resulting
    // path.
    final List<Change> bindings = bindingsOfKind(kind);
    for (int i = 0; i < bindings.size(); i++) {
      final Change binding = bindings.get(i);
      final String trackingPath = binding.getBranchPath(ref.getName());
      if (trackingPath != null && binding.getBranchRef(trackingPath) != null) {
        // match found
        // ensure other bindings do not match this path
        boolean matchingBinding = true;
        for (int j = 0; j < i; j++) {
          final Change otherBinding = bindings.get(j);
          if (otherBinding.matchBranch(trackingPath) != null) {
            matchingBinding = false;
            break;
          }
        }
        if (matchingBinding) {
          return new Change(trackingPath + ":" + ref.getName());
        }
      }
    }
    return null;
  }

  /**
   * This order (trunk, branches, shelves, tags) is the precedence order used by the lookups.
   */
  List<Change> getBindings() {
    return Arrays.asList(trunkBinding, branchesBinding, shelvesBinding, tagsBinding);
  }

  /**
   * A null kind means all bindings. A kind not listed here gives an empty list, so every lookup
   * returns null.
   */
  private List<Change> bindingsOfKind(ReferenceType kind) {
    if (kind == null) {
      return getBindings();
    }
    if (kind == ReferenceType.BRANCH) {
      return Arrays.asList(trunkBinding, branchesBinding);
    }
    if (kind == ReferenceType.TAG) {
      return Collections.singletonList(tagsBinding);
    }
    if (kind == ReferenceType.SHELF) {
      return Collections.singletonList(shelvesBinding);
    }
    return Collections.emptyList();
  }

  public boolean hasRef(RefName ref) {
    return findBindingByRef(ref) != null;
  }

  public boolean isRefMapped(RefName ref) {
    return toLayout().find(ref.toGitRef()) != null;
  }

  /**
   * Old bindings are looked up unrooted, new ones in toLayout(). Unlike LayoutMigrator, an
   * unmapped ref returns null instead of throwing.
   */
  public RefName mapRefToNew(RefName oldRef) {
    final Change oldBinding = findBindingByRef(oldRef);
    if (oldBinding == null) {
      return null;
    }

    final String name = oldBinding.getPath();

    final Change newBinding = toLayout().findChange(name);
    if (newBinding == null) {
      return null;
    }

    return newBinding.getBranch().getRefName();
  }

  public RefName mapRefToOld(RefName newRef) {
    final Change newBinding = toLayout().find(newRef.toGitRef());
    if (newBinding == null) {
      return null;
    }

    final String path = newBinding.getBranchPath(newRef.getName());

    final Change oldBinding = findBindingByPath(path);
    if (oldBinding == null) {
      return null;
    }

    return oldBinding.getBranch().getRefName();
  }

  public GitRefMapping findTargetByPath(String path) {
    // The first kind, in ReferenceType.values() order, that yields a binding wins. Precedence
    // applies only within that kind.
    for (ReferenceType kind : ReferenceType.values()) {
      final Change binding = findPathBinding(path, kind);
      if (binding != null) {
        final RefName targetRef = binding.getBranch().getRefName();
        return GitRefMapping.of(targetRef, kind);
      }
    }
    return null;
  }

  public GitRefMapping findTargetByRef(RefName ref) {
    for (ReferenceType kind : ReferenceType.values()) {
      final Change sourceBinding = findRefBinding(ref, kind);
      if (sourceBinding != null) {
        final RefName refMapping = sourceBinding.getBranch().getRefName();
        return GitRefMapping.of(refMapping, kind);
      }
    }
    return null;
  }

  public GitRefMapping findTargetOfKind(String path, ReferenceType refType) {
    final List<Change> bindings = bindingsOfKind(refType);
    for (Change binding : bindings) {
      // The first pattern binding is used without checking that it matches the path.
      if (binding.getPath().contains("*")) {
        // wildcard
        final RefName refMapping = RefName.parse(binding.getBranchRef(binding.getPath().replace("*", path)));
        return GitRefMapping.of(refMapping, refType);
      } else {
        // exact branch match
        final RefName refMapping = binding.getBranch().getRefName();
        // A suffix match, e.g. path "master" against "refs/heads/master".
        if (refMapping.getName().endsWith(path)) {
          return GitRefMapping.of(refMapping, refType);
        }
      }
    }
    return null;
  }

  /**
   * Example: base "/project" or "project/" with "trunk" gives "project/trunk"; base "" or "/"
   * returns the path unchanged.
   */
  public String rootedPath(String path) {
    if ("".equals(basePath) || "/".equals(basePath)) {
      return path;
    }
    String prefix = basePath;
    if (prefix.startsWith("/")) {
      prefix = prefix.substring("/".length());
    }
    if (prefix.endsWith("/")) {
      return prefix + path;
    }
    return prefix + "/" + path;
  }

  /**
   * basePath is not part of equality, so layouts differing only in base path are equal even though
   * their toLayout() results differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TranslationLayout that = (TranslationLayout) o;

    if (!branchesBinding.equals(that.branchesBinding)) {
      return false;
    }
    if (!trunkBinding.equals(that.trunkBinding)) {
      return false;
    }
    if (!shelvesBinding.equals(that.shelvesBinding)) {
      return false;
    }
    if (!tagsBinding.equals(that.tagsBinding)) {
      return false;
    }

    return true;
  }

  /**
   * Uses the same four bindings as equals, so the two stay consistent.
   */
  @Override
  public int hashCode() {
    int result = trunkBinding.hashCode();
    result = 31 * result + branchesBinding.hashCode();
    result = 31 * result + shelvesBinding.hashCode();
    result = 31 * result + tagsBinding.hashCode();
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RepositoryLayout");
    sb.append("[fetchBinding=").append(trunkBinding);
    sb.append(", branchesBinding=").append(branchesBinding);
    sb.append(", shelvesBinding=").append(shelvesBinding);
    sb.append(", tagsBinding=").append(tagsBinding);
    sb.append(']');
    return sb.toString();
  }
}
