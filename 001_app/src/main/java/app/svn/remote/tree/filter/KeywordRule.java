/*
 * Scans the text of a non-binary file entry for Subversion keyword markers in their unexpanded
 * form and sets svn:keywords to the names found, space separated, in order of first appearance.
 */
package app.svn.remote.tree.filter;

import app.rebase.EntryType;
import app.rebase.SvnRepoContext;
import app.svn.remote.CommitBuilders;
import app.svn.remote.GitConfigSource;
import app.svn.remote.tree.Reducer;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A text file that holds unexpanded keywords ($Id$, $Rev$, ...) is sent with svn:keywords naming them.
 */
public class KeywordRule implements Rule {

  /**
   * Only the bare $Name$ form matches; a marker with a value before its closing dollar sign does
   * not.
   */
  private static final Pattern KEYWORD = Pattern.compile(
      "\\$(Id|Rev|Revision|LastChangedRevision|Date|LastChangedDate|Author|LastChangedBy|URL|HeadURL|Header)\\$");

  private final GitConfigSource repository;

  public KeywordRule(GitConfigSource repository) {
    this.repository = repository;
  }

  public void apply(Reducer reducer, String path, SvnRepoContext entry) {
    if (entry.getConfig() != EntryType.FILE || CommitBuilders.isBinaryBlob(repository.getRepository(), entry.getHead())) {
      return;
    }
    // The whole blob is read and decoded as UTF-8; the markers are plain ASCII, so other bytes do
    // not change what matches.
    Matcher matcher = KEYWORD.matcher(new String(repository.readBlobBytes(entry.getHead()), StandardCharsets.UTF_8));
    StringBuilder keywords = new StringBuilder();
    while (matcher.find()) {
      // Skips a name already present in the built string, so $Id$, $Id$ and $Rev$ yield "Id Rev".
      if (keywords.indexOf(matcher.group(1)) < 0) {
        keywords.append(keywords.length() == 0 ? "" : " ").append(matcher.group(1));
      }
    }
    // A text file without markers gets no property at all.
    if (keywords.length() > 0) {
      entry.setProperty("svn:keywords", SVNPropertyValue.create(keywords.toString()));
    }
  }
}
