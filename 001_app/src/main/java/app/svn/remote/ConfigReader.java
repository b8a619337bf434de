/*
 * Reads and edits a JGit Config addressed by section, subsection and key. Subclasses supply the
 * Config and decide where save writes it. Edits stay in memory until save is called.
 */
package app.svn.remote;

import java.util.Set;

import org.eclipse.jgit.lib.Config;

/**
 * A Git-style config (sections, subsections, keys) that the svn-remote definitions are read from and written to.
 */
public abstract class ConfigReader {

  protected abstract Config getConfig();

  public abstract void save();

  public String getValue(String section, String subsection, String key) {
    return getConfig().getString(section, subsection, key);
  }

  public void setValue(String section, String subsection, String key, String value) {
    getConfig().setString(section, subsection, key, value);
  }

  public void unsetValue(String section, String subsection, String key) {
    getConfig().unset(section, subsection, key);
  }

  public void removeSection(String section, String subsection) {
    getConfig().unsetSection(section, subsection);
  }

  public Set<String> getSubsections(String section) {
    return getConfig().getSubsections(section);
  }

  /**
   * Delegates to setValue, so a subclass that overrides setValue changes the behaviour of both
   * methods.
   */
  public void setString(String section, String subsection, String key, String value) {
    setValue(section, subsection, key, value);
  }
}
