/*
 * Sets svn:mime-type on a file entry whose head blob the reducer's repository judges binary,
 * taking the value from the reducer's options, such as application/octet-stream under
 * Options.DEFAULT.
 */
package app.svn.remote.tree.filter;

import app.rebase.EntryType;
import app.rebase.SvnRepoContext;
import app.svn.remote.CommitBuilders;
import app.svn.remote.tree.Reducer;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A binary file is sent with a binary svn:mime-type.
 */
public class DefaultRule implements Rule {

  public void apply(Reducer reducer, String path, SvnRepoContext entry) {
    // Directories and other non-file entries never get the property.
    if (entry.getConfig() == EntryType.FILE
        && CommitBuilders.isBinaryBlob(reducer.getRepository().getRepository(), entry.getHead())) {
      entry.setProperty("svn:mime-type", SVNPropertyValue.create(reducer.getOptions().getBinaryMimeType()));
    }
  }
}
