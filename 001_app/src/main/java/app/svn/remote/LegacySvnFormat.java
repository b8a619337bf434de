package app.svn.remote;

/**
 * The URL as a local repository path ("path", relative to the work tree or absolute) and an optional "subpath" in it.
 */
class LegacySvnFormat implements SvnFormat {

  public SvnUrlProvider read(GitConfigSource repository, ConfigReader config, String section, String remote) {
    String path = config.getValue(section, remote, "path");
    if (path == null) {
      return null;
    }
    return SvnLocation.of(repository.getGitDir().getRootDirectory(), path, config.getValue(section, remote, "subpath"));
  }

  public void write(GitConfigSource repository, ConfigReader config, String section, String remote, SvnUrlProvider provider) {
    SvnLocation location = (SvnLocation) provider;
    config.setValue(section, remote, "path", location.getRelativePath());
    if (location.getSubPath() != null) {
      config.setValue(section, remote, "subpath", location.getSubPath());
    }
  }

  public boolean supports(SvnUrlProvider provider) {
    return provider instanceof SvnLocation;
  }
}
