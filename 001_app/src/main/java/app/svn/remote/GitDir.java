package app.svn.remote;

import app.rebase.GitRef;

import java.io.File;

/**
 * Where a repository's files lie: the root (work tree, or the bare repository itself), the Git directory, and the
 * engine's metadata under .git/svn (one directory per ref, holding its revision map).
 */
public final class GitDir {

  private static final String META_DIR = "svn";
  private static final String REV_MAP_PREFIX = ".rev_map";

  private final File root;
  private final File gitDirectory;

  private GitDir(File root, File gitDirectory) {
    this.root = root.getAbsoluteFile();
    this.gitDirectory = gitDirectory.getAbsoluteFile();
  }

  public static GitDir forWorkTree(File workTree) {
    return new GitDir(workTree, new File(workTree, ".git"));
  }

  public static GitDir forBareRepository(File directory) {
    return new GitDir(directory, directory);
  }

  public boolean exists() {
    return new File(gitDirectory, "HEAD").isFile();
  }

  public File getRootDirectory() {
    return root;
  }

  public File getGitDirectory() {
    return gitDirectory;
  }

  public File getDirectory() {
    return gitDirectory;
  }

  public String getPath() {
    return gitDirectory.getPath();
  }

  public File getMetaRoot() {
    return new File(gitDirectory, META_DIR);
  }

  public File getMetaStoreDirectory() {
    return getMetaRoot();
  }

  /** The metadata directory of a ref, e.g. .git/svn/refs/remotes/svn/trunk. */
  public File getMetaDir(String refName) {
    return new File(getMetaRoot(), refName);
  }

  public boolean isMetaFile(File file) {
    return file.getName().startsWith(REV_MAP_PREFIX);
  }

  /** The revision map of a ref for a Subversion repository UUID. */
  public File getRevMapFile(String refName, String uuid) {
    return new File(getMetaDir(refName), REV_MAP_PREFIX + "." + uuid);
  }

  /** A metadata directory relative to the metadata root, which is the name of its ref. */
  public File relativize(File dir) {
    return new File(PathUtils.relativize(getMetaRoot(), dir));
  }

  /** The reflog of a ref. */
  public File getLogFile(GitRef ref) {
    File file = new File(gitDirectory, "logs/" + ref.getName());
    IoUtil.mkdirs(file.getParentFile());
    return file;
  }

  public File refFile(GitRef ref) {
    return getLogFile(ref);
  }

  /** The svn submodules file, .gitsvnextmodules, at the root. */
  public File getFile() {
    return new File(root, ".gitsvnextmodules");
  }

  /** A path of the work tree given in the repository's path encoding, or null when it leaves the work tree. */
  public File resolve(byte[] encodedPath) {
    String path = new String(encodedPath);
    return ("/" + path + "/").contains("/../") ? null : new File(root, path);
  }

  /** Where a detached fetch keeps the repository it fetches the history into. */
  public File getTempDirectory() {
    return new File(getMetaRoot(), "detached");
  }

  /** Marks the metadata as set up. */
  public void markCreated() {
    IoUtil.mkdirs(getMetaRoot());
  }
}
