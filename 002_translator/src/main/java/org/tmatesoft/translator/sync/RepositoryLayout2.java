package org.tmatesoft.translator.sync;

import engine.core.git.internal.model.RefBinding;
import app.rebase.RefName;
import engine.core.git.internal.repo.LayoutConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.ReferenceType;

public class RepositoryLayout2 {
  /**
   * toLayout roots every binding under this prefix plus the base path, and drops the binding's
   * original ref.
   */
  public static final String ROOT_PREFIX = "refs/svn/root/";

  public static final RefBinding TRUNK = new RefBinding("trunk", "refs/heads/master");
  public static final RefBinding BRANCHES = new RefBinding("branches/*", "refs/heads/*");
  public static final RefBinding SHELVES = new RefBinding("shelves/*", "refs/shelves/*");
  public static final RefBinding TAGS = new RefBinding("tags/*", "refs/tags/*");

  public static final RepositoryLayout2 DEFAULT = forBasePath("/");

  public static RepositoryLayout2 forBasePath(String basePath) {
    return new RepositoryLayout2(basePath, RepositoryLayout2.TRUNK, RepositoryLayout2.BRANCHES, RepositoryLayout2.SHELVES, RepositoryLayout2.TAGS);
  }

  private final String basePath;
  private final RefBinding trunkBinding;
  private final RefBinding branchesBinding;
  private final RefBinding shelvesBinding;
  private final RefBinding tagsBinding;

  /**
   * A null base path becomes "", which rootedPath and buildBinding treat the same as "/".
   */
  public RepositoryLayout2(String basePath, RefBinding trunkBinding, RefBinding branchesBinding, RefBinding shelvesBinding, RefBinding tagsBinding) {
    this.basePath = basePath != null ? basePath : "";
    this.trunkBinding = trunkBinding;
    this.branchesBinding = branchesBinding;
    this.shelvesBinding = shelvesBinding;
    this.tagsBinding = tagsBinding;
  }

  /**
   * Example: base path "/project" maps trunk to "refs/svn/root/project/trunk". A new LayoutConfig
   * is built on every call.
   */
  public LayoutConfig toLayout() {
    return new LayoutConfig(getTrunkBinding(), getBranchesBinding(), getTagsBinding(), Collections.singleton(getShelvesBinding()));
  }

  /**
   * Returns null when trunk is a pattern, since a pattern has no single ref.
   */
  public RefName getTrunkRef() {
    if (trunkBinding.isPattern()) {
      return null;
    }
    return trunkBinding.getRef();
  }

  private RefBinding getTrunkBinding() {
    return rootedBinding(trunkBinding);
  }

  private RefBinding getBranchesBinding() {
    return rootedBinding(branchesBinding);
  }

  private RefBinding getTagsBinding() {
    return rootedBinding(tagsBinding);
  }

  private RefBinding getShelvesBinding() {
    return rootedBinding(shelvesBinding);
  }

  private RefBinding rootedBinding(RefBinding original) {
    return buildBinding(original.getPath(), ROOT_PREFIX);
  }

  /**
   * Slashes are normalised on both sides of the base path. Example: prefix "refs/svn/root/", base
   * "/" and path "trunk" give "refs/svn/root/trunk".
   */
  RefBinding buildBinding(String path, String prefix) {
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

    return new RefBinding(path, prefix + path);
  }

  /**
   * Finds {@link RefBinding} that obtains mapping merely based on path pattern.
   * Respects precedence of bindings overriding each other, passed path
   * should not be greedy to qualify for any path matching except one
   * it's actually bound to.
   *
   * @param path the path to lookup
   * @return reference binding or null if binding is not found
   */
  public RefBinding findBindingByPath(String path) {
    return findPathBinding(path, null);
  }

  /**
   * Finds {@link RefBinding} of the specifying kind
   * that obtains mapping merely based on path pattern.
   * Respects precedence of bindings overriding each other, passed path
   * should not be greedy to qualify for any path matching except one
   * it's actually bound to.
   *
   * @param path the path to lookup
   * @param kind the expected reference kind
   * @return reference binding or null if binding is not found
   */
  public RefBinding findPathBinding(String path, ReferenceType kind) {
    // Earlier bindings take precedence. A match is rejected if an earlier binding also matches the
    // resulting ref. Example: with trunk at refs/heads/master, "branches/master" yields null.
    final List<RefBinding> bindings = bindingsOfKind(kind);
    for (int i = 0; i < bindings.size(); i++) {
      final RefBinding binding = bindings.get(i).matchPath(path);
      if (binding != null) {
        // match found
        final RefName matchingRef = binding.getRef();
        // ensure other bindings do not match this path
        boolean matchingBinding = true;
        for (int j = 0; j < i; j++) {
          final RefBinding otherBinding = bindings.get(j);
          if (otherBinding.matchRef(matchingRef) != null) {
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
   * Finds {@link RefBinding} that obtains mapping merely based on Git ref.
   * Respects precedence of bindings overriding each other, passed ref
   * should not be greedy to qualify for any ref matching except one
   * it's actually bound to.
   *
   * @param ref the ref to lookup
   * @return tracking ref binding or null if binding is not found
   */
  public RefBinding findBindingByRef(RefName ref) {
    return findRefBinding(ref, null);
  }

  /**
   * Finds {@link RefBinding} of the specifying kind
   * that obtains mapping merely based on Git ref.
   * Respects precedence of bindings overriding each other, passed ref
   * should not be greedy to qualify for any ref matching except one
   * it's actually bound to.
   *
   * @param ref  the ref to lookup
   * @param kind the expected reference kind
   * @return tracking ref binding or null if binding is not found
   */
  public RefBinding findRefBinding(RefName ref, ReferenceType kind) {
    // Mirrors findPathBinding: a ref match is rejected if an earlier binding matches the resulting
    // path.
    final List<RefBinding> bindings = bindingsOfKind(kind);
    for (int i = 0; i < bindings.size(); i++) {
      final RefBinding binding = bindings.get(i);
      final RefBinding trackingRefBinding = binding.matchRef(ref);
      if (trackingRefBinding != null) {
        // match found
        final String trackingPath = trackingRefBinding.getPath();
        // ensure other bindings do not match this path
        boolean matchingBinding = true;
        for (int j = 0; j < i; j++) {
          final RefBinding otherBinding = bindings.get(j);
          if (otherBinding.matchPath(trackingPath) != null) {
            matchingBinding = false;
            break;
          }
        }
        if (matchingBinding) {
          return trackingRefBinding;
        }
      }
    }
    return null;
  }

  /**
   * This order (trunk, branches, shelves, tags) is the precedence order used by the lookups.
   */
  List<RefBinding> getBindings() {
    return Arrays.asList(trunkBinding, branchesBinding, shelvesBinding, tagsBinding);
  }

  /**
   * A null kind means all bindings. A kind not listed here gives an empty list, so every lookup
   * returns null.
   */
  private List<RefBinding> bindingsOfKind(ReferenceType kind) {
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
    return toLayout().findByRef(ref) != null;
  }

  /**
   * Old bindings are looked up unrooted, new ones in toLayout(). Unlike LayoutMigrator, an
   * unmapped ref returns null instead of throwing.
   */
  public RefName mapRefToNew(RefName oldRef) {
    final RefBinding oldBinding = findBindingByRef(oldRef);
    if (oldBinding == null) {
      return null;
    }

    final String name = oldBinding.getPath();

    final RefBinding newBinding = toLayout().findByPath(name);
    if (newBinding == null) {
      return null;
    }

    return newBinding.getRef();
  }

  public RefName mapRefToOld(RefName newRef) {
    final RefBinding newBinding = toLayout().findByRef(newRef);
    if (newBinding == null) {
      return null;
    }

    final String path = newBinding.getPath();

    final RefBinding oldBinding = findBindingByPath(path);
    if (oldBinding == null) {
      return null;
    }

    return oldBinding.getRef();
  }

  public GitRefMapping findTargetByPath(String path) {
    // The first kind, in ReferenceType.values() order, that yields a binding wins. Precedence
    // applies only within that kind.
    for (ReferenceType kind : ReferenceType.values()) {
      final RefBinding binding = findPathBinding(path, kind);
      if (binding != null) {
        final RefName targetRef = binding.getRef();
        return GitRefMapping.of(targetRef, kind);
      }
    }
    return null;
  }

  public GitRefMapping findTargetByRef(RefName ref) {
    for (ReferenceType kind : ReferenceType.values()) {
      final RefBinding sourceBinding = findRefBinding(ref, kind);
      if (sourceBinding != null) {
        final RefName refMapping = sourceBinding.getRef();
        return GitRefMapping.of(refMapping, kind);
      }
    }
    return null;
  }

  public GitRefMapping findTargetOfKind(String path, ReferenceType refType) {
    final List<RefBinding> bindings = bindingsOfKind(refType);
    for (RefBinding binding : bindings) {
      // The first pattern binding is used without checking that it matches the path.
      if (binding.isPattern()) {
        // wildcard
        final RefName refMapping = binding.resolve(path).getRef();
        return GitRefMapping.of(refMapping, refType);
      } else {
        // exact branch match
        final RefName refMapping = binding.getRef();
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

    RepositoryLayout2 that = (RepositoryLayout2) o;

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
