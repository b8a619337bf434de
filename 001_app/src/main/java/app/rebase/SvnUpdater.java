/*
 * Reads the svn:externals property at the root of the branch HEAD stands on and records each
 * external as a submodule entry in the repository's externals file. run asks a read-only
 * UpdateRunner for HEAD's remote, branch and revision and passes them to update through the
 * listener. update parses the externals and calls add once per external, then saves the file if
 * any entry changed. add finds the external's layout through SubversionLayout and the resolver,
 * and builds the entry. The optional name and path set beforehand limit which externals are
 * handled.
 */
package app.rebase;

import app.svn.remote.ConfigEditor;
import app.svn.remote.GitConfigSource;
import app.svn.remote.Logger;
import app.svn.remote.RemoteAccess;
import app.svn.remote.SubmoduleEntry;
import app.svn.remote.SubmoduleList;
import app.svn.remote.SvnRemote;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNProperties;

/**
 * Brings .gitsvnextmodules in line with the svn:externals that the svn branch under HEAD holds at its root, at
 * HEAD's revision, when the options translate externals. Each external, "[-r N] URL[@N] dir" or the older
 * "dir [-r N] URL" (URL absolute or "^/" from the repository root), becomes the submodule of its directory, in the
 * layout found at its URL as the resolver settles it. A name or path limits the update to that submodule.
 */
public class SvnUpdater extends BaseStep {

  /**
   * With externals turned off, run returns before doing any work.
   */
  private final SvnOptions options;
  private final ConfigResolver resolver;
  /**
   * When either this or submodulePath is set, an external is kept only if its directory equals one
   * of the two; both are compared with the directory, not with an existing entry's name.
   */
  private String submoduleName;
  private String submodulePath;

  public SvnUpdater(GitConfigSource repository, SvnOptions options, ConfigResolver resolver) {
    super(repository);
    this.options = options;
    this.resolver = resolver;
  }

  public void setSubmoduleName(String submoduleName) {
    this.submoduleName = submoduleName;
  }

  public void setSubmodulePath(String submodulePath) {
    this.submodulePath = submodulePath;
  }

  @Override
  protected void prepare() {
  }

  @Override
  protected void run(FetchReporter reporter) {
    if (!options.isExternalsEnabled()) {
      return;
    }
    // The runner only reports where HEAD stands; if no commit down HEAD's first parents stands for
    // a revision, the listener is never called and nothing is updated.
    UpdateRunner head = new UpdateRunner(repository);
    head.setReadOnly(true);
    head.setListener(new ChangeSink() {
      public void onChange(ScmType remote, GitRef ref, BlobId commit, long local, boolean added, Change branch,
          long revision, boolean deleted, boolean exists) {
        update(repository.createRemote(repository.getRemoteRegistry().getRemote(remote)), branch, revision);
      }
    });
    head.end(reporter);
  }

  @SneakyThrows
  private void update(RemoteAccess remote, Change branch, long revision) {
    SVNProperties properties = new SVNProperties();
    // Reads only the properties of the branch root at that exact revision; the null argument asks
    // for no directory entries.
    remote.openRepositoryForRef(branch, false).getDir("", revision, properties, null);
    String externals = properties.getStringValue("svn:externals");
    if (externals == null) {
      return;
    }
    // Loads the existing entries only when the file exists, so that entries for other externals
    // are kept when the file is saved.
    File file = repository.getGitDir().getFile();
    SubmoduleList submodules = new SubmoduleList();
    if (file.isFile()) {
      submodules.loadFrom(file, repository);
    }
    boolean changed = false;
    for (String line : externals.split("\n")) {
      // A blank line trims to "" and splits to one word, so it is skipped along with comment
      // lines.
      String[] words = line.trim().split("\\s+");
      if (words.length < 2 || words[0].startsWith("#")) {
        continue;
      }
      boolean old = words[words.length - 1].contains("://");
      String path = old ? words[0] : words[words.length - 1];
      String url = old ? words[words.length - 1] : words[words.length - 2];
      long pinned = -1;
      // The loop stops before the last word, so words[i + 1] always exists. It accepts both "-r12"
      // and "-r 12"; in the example above pinned becomes 12.
      for (int i = 0; i < words.length - 1; i++) {
        if (words[i].startsWith("-r")) {
          pinned = Long.parseLong(words[i].length() > 2 ? words[i].substring(2) : words[i + 1]);
        }
      }
      // A peg revision is used only if no -r was given: the example keeps 12 and strips "@10" from
      // the URL.
      if (url.matches(".*@\\d+")) {
        pinned = pinned == -1 ? Long.parseLong(url.substring(url.lastIndexOf('@') + 1)) : pinned;
        url = url.substring(0, url.lastIndexOf('@'));
      }
      if ((submoduleName != null || submodulePath != null) && !path.equals(submoduleName) && !path.equals(submodulePath)) {
        continue;
      }
      RemoteUrl at = url.startsWith("^/") ? remote.getRootUrl().appendPath(url.substring(2)) : RemoteUrl.of(url);
      // Uses |= so that every external is still processed after one of them reports a change.
      changed |= add(submodules, path, at, pinned);
    }
    if (changed) {
      submodules.saveTo(file, repository);
    }
  }

  private boolean add(SubmoduleList submodules, String path, RemoteUrl url, long revision) {
    // An unpinned external (-1) detects the layout at the URL's latest revision.
    SubversionLayout found = SubversionLayout.detect(revision == -1 ? LogRange.of(url) : LogRange.of(url, revision),
        ConfigKeys.DEFAULT);
    RemoteContext layout = resolver.resolve(path, found.isMatched() ? found.getAlternateLocation() : found.getTrunkLocation());
    RemoteUrl project = layout.getRepository().getUrl();
    // The branch path is the URL path after the project path and its slash. For project "/r/lib"
    // and URL "/r/lib/trunk", this gives "trunk". Math.min yields "" when the URL path is no
    // longer than the project path.
    String branchPath = url.getPath().substring(Math.min(url.getPath().length(), project.getPath().length() + 1));
    Change branch = url.getUrl().startsWith(project.getUrl()) ? layout.getRefs().findChange(branchPath) : null;
    if (branch == null) {
      Logger.get().warn("Svn external " + url + " at " + path + " lies on no branch of a known layout, skipping");
      return false;
    }
    // An existing entry for the same directory keeps its name and is replaced. Otherwise a new
    // entry named after the directory is added.
    SubmoduleEntry entry = submodules.findByPath(path);
    ConfigEditor editor = ConfigEditor.create();
    editor.setName(entry == null ? path : entry.getName());
    editor.setPath(path);
    editor.setSvnRemote(new SvnRemote(project));
    // This may be -1 when the external is not pinned.
    editor.setRevision(revision);
    editor.setLayout(layout.getRefs());
    editor.setBranch(branch);
    if (entry == null) {
      submodules.add(editor.build());
    } else {
      submodules.replaceByPath(editor.build());
    }
    return true;
  }
}
