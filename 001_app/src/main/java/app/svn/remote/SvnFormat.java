package app.svn.remote;

/**
 * One way of writing an svn-remote's URL in a config section.
 */
public interface SvnFormat {

  /** The URL source the section gives in this format, or null when it holds none. */
  SvnUrlProvider read(GitConfigSource repository, ConfigReader config, String section, String remote);

  void write(GitConfigSource repository, ConfigReader config, String section, String remote, SvnUrlProvider provider);

  boolean supports(SvnUrlProvider provider);
}
