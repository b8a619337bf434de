/*
 * Compares two attribute sets and, only when they differ, passes the callback both sets and, for
 * each side, the rules it has that the other lacks.
 */
package app.rebase;

import app.svn.remote.config.attributes.AttributeKind;
import app.svn.remote.config.attributes.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.vcs.git.util.ObjectUtil;

/**
 * Tells a callback of a change of rules, only when the rules before and after differ.
 */
final class AttributeDispatcher {

  private AttributeDispatcher() {
  }

  static void notifyChange(AttributeKind kind, AttributeSet before, AttributeSet after, ResultCallback callback,
      BlobId commitId) {
    if (ObjectUtil.equal(before, after)) {
      return;
    }
    callback.onResult(commitId, kind, before, after, minus(before, after), minus(after, before));
  }

  private static List<String> minus(AttributeSet a, AttributeSet b) {
    // A null set counts as empty; for example a=[x,y] and b=[y] give [x], and removeAll drops
    // every copy of a rule found in b.
    List<String> rules = new ArrayList<String>(a == null ? Collections.<String>emptyList() : a.getRules());
    if (b != null) {
      rules.removeAll(b.getRules());
    }
    return rules;
  }
}
