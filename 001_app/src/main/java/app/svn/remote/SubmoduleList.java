/*
 * Keeps an ordered list of SubmoduleEntry and converts it to and from git config text, with one
 * "submodule" subsection per entry. Parsing through parseText, parseBytes or loadFrom replaces the
 * whole list via loadConfig, which checks the required keys and builds each entry through
 * ConfigEditor. Writing through toString, toBytes or saveTo goes through storeConfig and then
 * toConfigText, which renders subsections and keys in sorted order. Empty names and paths are
 * written as "/" and read back with the leading slash stripped. Conversion to bytes goes through a
 * PathDecoder.
 */
package app.svn.remote;

import app.errors.AppException;
import app.errors.ConfigException;
import app.rebase.Change;
import app.rebase.ScmType;
import app.svn.remote.encoding.PathDecoder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;

/**
 * List of SVN submodule entries, stored as "submodule" sections in git config format.
 */
public class SubmoduleList implements Iterable<SubmoduleEntry> {

  private static final String SUBMODULE_SECTION = "submodule";

  static final String[] PROPERTY_NAMES = { "path", "owner", "url", "revision", "branch", "fetch", "branches", "tags",
      "remote", "type" };

  /**
   * Insertion order is kept and duplicates are not rejected, so the find methods return the first
   * match.
   */
  private final List<SubmoduleEntry> list = new ArrayList<SubmoduleEntry>();

  @Override
  public Iterator<SubmoduleEntry> iterator() {
    return list.iterator();
  }

  @Override
  public String toString() {
    // Both exception types turn into placeholder text, so printing a list never throws for a bad
    // format or an entry that cannot be represented.
    Config config = new Config();
    try {
      storeConfig(config);
    } catch (ConfigException e) {
      return "<bad format>";
    } catch (AppException ex) {
      return "<unable to represent>";
    }
    return toConfigText(config);
  }

  public boolean isEmpty() {
    return list.size() == 0;
  }

  /**
   * Linear search returning the first entry whose name equals the argument, or null; the argument
   * itself must not be null.
   */
  public SubmoduleEntry findByName(String name) {
    for (SubmoduleEntry e : list)
      if (name.equals(e.getName())) {
        return e;
      }
    return null;
  }

  public SubmoduleEntry findByPath(String path) {
    for (SubmoduleEntry e : list)
      if (path.equals(e.getPath())) {
        return e;
      }
    return null;
  }

  /**
   * Same text as toString with every LF replaced by the given line break.
   */
  public String toTextWith(String newl) {
    return toString().replace("\n", newl);
  }

  /**
   * When the text is not valid config, ConfigException is thrown before loadConfig runs, so the
   * current list is left untouched.
   */
  @SneakyThrows
  public void parseText(final String text) {
    Config config = new Config();
    try {
      config.fromText(text);
    } catch (ConfigInvalidException e) {
      throw new ConfigException(e);
    }

    loadConfig(config);
  }

  public void loadFrom(File file, GitConfigSource repo) {
    // Raw file bytes are turned into text with the repository's path encoder before they are
    // parsed.
    byte[] b = IoUtil.readBytes(file);
    parseText(repo.getPathEncoder().decode(b));
  }

  public void saveTo(File file, GitConfigSource repo) {
    IoUtil.writeBytes(file, toBytes(repo.getLineSeparator(), repo.getPathEncoder()));
  }

  public void removeByOwner(String name) {
    // Removes every entry with that owner, not just the first; going through the iterator allows
    // removal during the loop.
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      SubmoduleEntry x = (SubmoduleEntry) iterator.next();
      if (name.equals(x.getOwner())) {
        iterator.remove();
      }
    }
  }

  public void add(SubmoduleEntry subModuleEntry) {
    list.add(subModuleEntry);

  }

  /**
   * The subsection name is the entry name, with an empty name written as "/". loadConfig strips
   * the leading slash again, so an empty name round-trips as "".
   */
  public String getSubsectionName(SubmoduleEntry subModuleEntry) {
    return emptyToSlash(subModuleEntry.getName());
  }

  public void parseBytes(byte[] byteArray, PathDecoder decodePaths) {
    parseText(decodePaths.decode(byteArray));
  }

  public int size() {
    return list.size();
  }

  /**
   * Line breaks are swapped before encoding, so a CRLF separator gives CR and LF bytes in the
   * output, and every other run of text is encoded separately.
   */
  public byte[] toBytes(String lineBreak, PathDecoder encoder) {
    Config config = new Config();
    storeConfig(config);
    String text = toConfigText(config);
    String realText = text;
    if (!"\n".equals(lineBreak)) {
      realText = text.replace("\n", lineBreak);
    }
    return encodeLines(encoder, realText);
  }

  @SneakyThrows
  private byte[] encodeLines(PathDecoder encoder, String realText) {

    // With delimiters returned as tokens, tab, CR and LF each come back alone and are written as
    // single raw bytes. Only the text between them goes through the encoder, so "a\tb\n" becomes
    // encode("a"), a tab byte, encode("b"), and an LF byte.
    StringTokenizer lines = new StringTokenizer(realText, "\t\r\n", true);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while (lines.hasMoreTokens()) {
      String tok = lines.nextToken();
      if ("\t".equals(tok)) {
        bos.write('\t');
        continue;
      }
      if ("\n".equals(tok)) {
        bos.write('\n');
        continue;
      }
      if ("\r".equals(tok)) {
        bos.write('\r');
        continue;
      }
      try {
        bos.write(encoder.encode(tok));
      } catch (IOException e1) {
        throw AppException.wrap(e1);
      }
    }
    return bos.toByteArray();
  }

  /**
   * Replaces the first entry whose path equals the new entry's path; when none matches, the list
   * is left unchanged and nothing is appended.
   */
  public void replaceByPath(SubmoduleEntry subModuleEntry) {
    String path = subModuleEntry.getPath();
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getPath().equals(path)) {
        list.set(i, subModuleEntry);
        return;
      }
    }
  }

  private String emptyToSlash(String path2) {
    if (path2 == null) {
      return null;
    }
    if (path2.length() == 0) {
      return "/";
    }
    return path2;
  }

  private String stripLeadingSlash(String path2) {
    if (path2 == null) {
      return null;
    }
    if (path2.startsWith("/")) {
      return path2.substring(1);
    }
    return path2;
  }

  private void closeQuietly(Closeable inputStream) {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException e) {
    }
  }

  /**
   * The list is cleared first and entries are appended as subsections are read, so an error part
   * way through leaves only the entries read before it.
   */
  @SneakyThrows
  private void loadConfig(Config config) {
    list.clear();

    Set<String> localPaths = config.getSubsections(SUBMODULE_SECTION);
    try {
      for (String localPath : localPaths) {

        // Stripping the leading slash undoes emptyToSlash, turning a stored "/" back into "".
        String owner = stripLeadingSlash(config.getString(SUBMODULE_SECTION, localPath, "owner"));
        String path = stripLeadingSlash(config.getString(SUBMODULE_SECTION, localPath, "path"));
        long revision = parseRevision(config.getString(SUBMODULE_SECTION, localPath, "revision"));
        String url = config.getString(SUBMODULE_SECTION, localPath, "url");
        String branch = stripLeadingSlash(config.getString(SUBMODULE_SECTION, localPath, "branch"));
        String fetch = config.getString(SUBMODULE_SECTION, localPath, "fetch");
        String branches = config.getString(SUBMODULE_SECTION, localPath, "branches");
        String tags = config.getString(SUBMODULE_SECTION, localPath, "tags");
        String remote = config.getString(SUBMODULE_SECTION, localPath, "remote");
        // Only the exact value "file" marks a file entry; a missing or different type means a
        // directory.
        boolean isFile = "file".equals(config.getString(SUBMODULE_SECTION, localPath, "type"));

        validateRequired(localPath, path, url, branch, fetch);

        SvnRemote svnRemote = new SvnRemote(url);

        String relativePath = localPath;

        ConfigEditor ed = ConfigEditor.create();
        ed.setOwner(owner);
        ed.setPath(path);
        ed.setRevision(revision);
        ed.setSvnRemote(svnRemote);
        // The entry name is the subsection name with any leading slash removed, matching
        // getSubsectionName.
        ed.setName(stripLeadingSlash(relativePath));
        ed.setFileType(isFile);
        ed = applyLayout(fetch, branches, tags, branch, ed, relativePath);
        ed = setRemote(remote, ed);
        list.add(ed.build());
      }
    } catch (IllegalArgumentException e) {
      throw new ConfigException(e);
    }
  }

  private ConfigEditor setRemote(String remote, ConfigEditor ed) {
    // A missing remote key means SVN; any other value becomes its own ScmType.
    ed.setScmType(remote != null ? new ScmType(remote) : ScmType.SVN);
    return ed;
  }

  private ConfigEditor applyLayout(String fetch, String branches, String tags, String branch, ConfigEditor ed,
      String relativePath) throws ConfigException {
    BranchLayout layout = parseLayout(fetch, branches, tags);
    Change binding = resolveBranch(branch, layout, relativePath);
    ed.setLayout(layout);
    ed.setBranch(binding);
    return ed;
  }

  private Change resolveBranch(String branch, BranchLayout layout, String relativePath) throws ConfigException {
    // A missing branch is looked up as "", and a name the layout does not know raises
    // ConfigException.
    if (branch == null) {
      branch = "";
    }
    Change binding = layout.findChange(branch);
    if (binding == null) {
      throw new ConfigException("Specified branch \"" + branch + "\" in svn submodule \"" + relativePath
          + "\" of contradicts the layout");
    }
    return binding;
  }

  private BranchLayout parseLayout(String fetch, String branches, String tags) {
    BranchLayout layout;
    // Without fetch the layout is EMPTY, and any branches and tags values are ignored.
    if (fetch == null) {
      layout = BranchLayout.EMPTY;
    } else {
      layout = new BranchLayout(Change.parse(fetch), Change.parse(branches), Change.parse(tags));
    }
    return layout;
  }

  private void validateRequired(String sectionKey, String path, String url, String branch, String fetch)
      throws ConfigException {
    if (path == null) {
      throw new ConfigException("Cannot parse svn submodule \"" + sectionKey + "\": path specification is required");
    }
    if (url == null) {
      throw new ConfigException("Cannot parse svn submodule \"" + sectionKey + "\": url specification is required");
    }
    // A branch needs fetch, but fetch without a branch is allowed.
    if (branch != null) {
      if (fetch == null) {
        throw new ConfigException("Cannot parse svn submodule \"" + sectionKey
            + "\": layout (fetch,branches,tags) specification is required if the branch is specified");
      }
    }
  }

  private void storeConfig(Config config) {
    for (SubmoduleEntry ee : list) {
      String localPath = getSubsectionName(ee);

      SvnRemote url = ee.getSvnRemote();

      config.setString(SUBMODULE_SECTION, localPath, "path", emptyToSlash(ee.getPath()));
      config.setString(SUBMODULE_SECTION, localPath, "owner", emptyToSlash(ee.getOwner()));
      config.setString(SUBMODULE_SECTION, localPath, "url", url.toString());

      long revision = ee.getRevision();
      // Revision -1 means head and is not written, so reading the text back gives -1 again.
      if (revision != -1) {
        config.setLong(SUBMODULE_SECTION, localPath, "revision", revision);
      }

      // An empty branch path is written as "/", which stripLeadingSlash turns back into "" on
      // load.
      config.setString(SUBMODULE_SECTION, localPath, "branch", emptyToSlash(ee.getBranch().getPath()));

      BranchLayout layout = ee.getLayout();
      Change fetch = layout.getFetch();
      Change branches = layout.getBranches();
      Change tags = layout.getTags();

      if (fetch != null) {
        config.setString(SUBMODULE_SECTION, localPath, "fetch", fetch.toString());
      }
      if (branches != null) {
        config.setString(SUBMODULE_SECTION, localPath, "branches", branches.toString());
      }
      if (tags != null) {
        config.setString(SUBMODULE_SECTION, localPath, "tags", tags.toString());
      }

      // The remote and type keys are written for every entry, so a loaded entry always gets an
      // explicit ScmType and file flag.
      config.setString(SUBMODULE_SECTION, localPath, "remote", ee.getScmType().toString());
      config.setString(SUBMODULE_SECTION, localPath, "type", ee.isFileType() ? "file" : "dir");

    }

  }

  /**
   * Missing or "head" in any letter case gives -1, "42" gives 42, and "abc" raises
   * ConfigException.
   */
  private static long parseRevision(String string) throws ConfigException {
    if (string == null) {
      return -1;
    }
    if ("head".equalsIgnoreCase(string)) {
      return -1;
    }
    try {
      return Long.parseLong(string);
    } catch (NumberFormatException e) {
      throw new ConfigException(e);
    }
  }

  private String toConfigText(Config config) {
    // The rendered text comes from a fresh copy whose subsections are filled in alphabetical order
    // and whose keys follow ConfigNameComparator.
    Config sorted = new Config();

    Set<String> set = config.getSubsections(SUBMODULE_SECTION);
    // Sort and store in alphabetical order
    List<String> names = new ArrayList<String>(set);
    Collections.sort(names);

    for (String name : names) {
      Set<String> propertyNames = config.getNames(SUBMODULE_SECTION, name);

      List<String> props = new ArrayList<String>(propertyNames);
      Collections.sort(props, new ConfigNameComparator());
      for (String key : props) {
        String property = config.getString(SUBMODULE_SECTION, name, key);
        sorted.setString(SUBMODULE_SECTION, name, key, property);
      }

    }
    return sorted.toText();
  }

}
