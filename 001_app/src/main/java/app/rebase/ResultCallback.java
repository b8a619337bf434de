package app.rebase;

import app.svn.remote.config.attributes.AttributeKind;
import app.svn.remote.config.attributes.AttributeSet;

import java.util.List;

/**
 * Told when a commit changes the rules of its .gitattributes or .gitignore: the commit, which file, the rules
 * before and after (null for a side without the file), and the rules removed and added.
 */
interface ResultCallback {

  void onResult(BlobId objectId, AttributeKind type, AttributeSet attributes, AttributeSet modifiedAttributes,
      List removed, List added);
}
