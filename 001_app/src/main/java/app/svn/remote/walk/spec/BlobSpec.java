package app.svn.remote.walk.spec;

import app.rebase.RefName;
import app.svn.remote.encoding.PathDecoder;

/**
 * Names a ref through the repository's path encoding.
 */
public interface BlobSpec {

  RefName resolve(PathDecoder decoder);
}
