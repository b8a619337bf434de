/*
 * Describes one SVN remote: its name, a URL provider giving the remote URL and optional root, an
 * optional rewrite UUID, a BranchLayout of fetch, branches, tags and additional branch specs, and
 * a hidden flag. It is read from and written to a ConfigReader under a section, with the remote's
 * name as subsection and keys fetch, branches, tags, additional-branches and rewriteUUID. The URL
 * provider is loaded and saved through GitConfigSource instead. Reading also checks that branch
 * specs overlap only with the fetch spec.
 */
package app.svn.remote;

import app.rebase.Change;
import app.rebase.RemoteUrl;
import app.rebase.ScmType;
import app.errors.AppException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class RemoteConfig {

    /**
     * Separates the entries of additional-branches within one config value.
     */
    private static final char SEPARATOR = ';';

    private final ScmType remoteName;
    private final SvnUrlProvider urlSource;
    private final String rewriteUuid;
    private final BranchLayout refSpecs;
    private final boolean hidden;

    public static RemoteConfig create(RemoteUrl url, ScmType remoteName, BranchLayout refSpecs, RemoteUrl root, String rewriteUuid, boolean hidden) {
        RemoteConfig remote = new RemoteConfig(remoteName, url, refSpecs, root, rewriteUuid, hidden);
        return remote;
    }

    public static RemoteConfig create(RemoteUrl url, ScmType remoteName, BranchLayout refSpecs, boolean hidden) {
        return create(url, remoteName, refSpecs, null, null, hidden);
    }

    public RemoteConfig(GitConfigSource repo, ScmType name, ConfigReader cfg, String section) {
        this(repo, name, cfg, section, false);
    }

    public RemoteConfig(GitConfigSource repo, ScmType name, ConfigReader cfg, String section, boolean hidden) {
        remoteName = name;

        // remoteName is assigned first because loadUrlSource and readConfigValue use it as the
        // subsection name.
        urlSource = loadUrlSource(repo, cfg, section);

        rewriteUuid = readConfigValue(cfg, section, "rewriteUUID", false);
        Change fetch = readBranchSpec(cfg, section, "fetch");
        Change branches = readBranchSpec(cfg, section, "branches");
        Change tags = readBranchSpec(cfg, section, "tags");
        Collection additional = readBranchList(cfg, section, "additional-branches");

        this.refSpecs = new BranchLayout(fetch, branches, tags, additional);
        this.hidden = hidden;

        // Runs after refSpecs is assigned, since validation walks refSpecs.getAllBranches().
        validateBranches(fetch);
    }

    public RemoteConfig(ScmType name, SvnUrlProvider urlSource, BranchLayout refSpecs, String rewriteUuid, boolean hidden) {
        this.remoteName = name;
        this.refSpecs = refSpecs;
        this.urlSource = urlSource;
        this.rewriteUuid = rewriteUuid;
        this.hidden = hidden;
    }

    public RemoteConfig(ScmType name, RemoteUrl url, BranchLayout refSpecs, RemoteUrl root, String rewriteUuid, boolean hidden) {
        // Wraps url and root in a DefaultUrlSource, the only provider type moveTo accepts.
        this(name, new DefaultUrlSource(url, root), refSpecs, rewriteUuid, hidden);
    }

    public RemoteUrl getUrl() {
        return urlSource.getUrl();
    }

    /**
     * Falls back to the remote URL when no separate root is configured.
     */
    public RemoteUrl getEffectiveRoot() {
        RemoteUrl root = getRoot();
        return root == null ? getUrl() : root;
    }

    public RemoteUrl getRoot() {
        return urlSource.getRoot();
    }

    public BranchLayout getRefSpecs() {
        return refSpecs;
    }

    /**
     * The URL the layout's branch paths are relative to, as revisions are recorded.
     */
    public RemoteUrl getBaseUrl() {
        return getEffectiveRoot();
    }

    public ScmType getRemoteName() {
        return remoteName;
    }

    public String getRewriteUuid() {
        return rewriteUuid;
    }

    public boolean isHidden() {
        return hidden;
    }

    public SvnUrlProvider getUrlSource() {
        return urlSource;
    }

    private SvnUrlProvider loadUrlSource(GitConfigSource repo, ConfigReader cfg, String section) {
        return repo.findSvnUrlProvider(cfg, section, remoteName.toString());
    }

    /**
     * Null or empty values remove their keys rather than store empty strings, so reading back
     * yields null again.
     */
    public void save(GitConfigSource repo, ConfigReader cfg, String section) {
        saveUrlSource(repo, cfg, section);
        if (rewriteUuid != null) {
            setConfig(cfg, section, "rewriteUUID", rewriteUuid);
        } else {
            unsetConfig(cfg, section, "rewriteUUID");
        }
        setBranchSpec(cfg, section, "fetch", refSpecs.getFetch());
        setBranchSpec(cfg, section, "branches", refSpecs.getBranches());
        setBranchSpec(cfg, section, "tags", refSpecs.getTags());
        setBranchList(cfg, section, "additional-branches", refSpecs.getAdditional());
    }

    private void saveUrlSource(GitConfigSource repo, ConfigReader cfg, String section) {
        repo.saveSvnUrlProvider(cfg, section, remoteName.toString(), getUrlSource());
    }

    private void unsetConfig(ConfigReader cfg, String section, String key) {
        cfg.unsetValue(section, remoteName.toString(), key);
    }

    private void setConfig(ConfigReader cfg, String section, String key, String value) {
        cfg.setValue(section, remoteName.toString(), key, value);
    }

    private void setBranchSpec(ConfigReader cfg, String section, String key, Change spec) {
        if (spec == null) {
            unsetConfig(cfg, section, key);
        } else {
            setConfig(cfg, section, key, spec.toString());
        }
    }

    private void setBranchList(ConfigReader cfg, String section, String key, Collection refs) {
        if (refs == null || refs.isEmpty()) {
            unsetConfig(cfg, section, key);
            return;
        }

        StringBuilder buffer = new StringBuilder();
        for (Object ref : refs) {
            Change spec = (Change) ref;
            buffer.append(spec.toString()).append(SEPARATOR);
        }
        String str = buffer.toString();
        // Drops the trailing separator; e.g. specs A and B build "A;B;" and store "A;B". The empty
        // case returned earlier, so at least one separator is present.
        str = str.substring(0, str.length() - 1);
        setConfig(cfg, section, key, str);
    }

    /**
     * Rejects any URL provider other than DefaultUrlSource; otherwise returns this same instance.
     */
    public RemoteConfig moveTo(GitConfigSource targetRepo) {
        if (!(getUrlSource() instanceof DefaultUrlSource)) {
            throw new UnsupportedOperationException("Unable to move remote config to another repository: only detaul SVN URL providers are supported");
        }

        return this;
    }

    private Change readBranchSpec(ConfigReader cfg, String section, String config) {
        String str = readConfigValue(cfg, section, config, false);
        if (str == null || str.length() == 0) {
            return null;
        }
        return Change.parse(str);
    }

    /**
     * StringTokenizer skips empty tokens, so "a;;b" yields two specs. A missing or empty value
     * gives null, not an empty collection.
     */
    private Collection readBranchList(ConfigReader cfg, String section, String config) {
        String str = readConfigValue(cfg, section, config, false);
        if (str == null || str.length() == 0) {
            return null;
        }

        Collection res = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(str, SEPARATOR + "", false);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            res.add(Change.parse(token));
        }
        return res;
    }

    /**
     * With strict false, which every caller here passes, a missing key returns null instead of
     * throwing.
     */
    private String readConfigValue(ConfigReader cfg, String section, String config, boolean strict) {
        String res = cfg.getValue(section, remoteName.toString(), config);
        if (strict && res == null) {
            throw new AppException("Missing parameter of svn-remote " + section + ": " + config);
        }
        return res;
    }

    /**
     * Compares every ordered pair of distinct spec objects by identity, so each overlapping pair
     * is seen twice. An overlap is tolerated only when one side equals the fetch spec; with no
     * fetch spec, any overlap fails.
     */
    private void validateBranches(Change fetch) {
        Collection allBranches = refSpecs.getAllBranches();
        for (Object branch1 : allBranches) {
            Change spec1 = (Change) branch1;
            for (Object branch2 : allBranches) {
                Change spec2 = (Change) branch2;
                if (spec1 == spec2) {
                    continue;
                }

                if (!Change.intersects(spec1, spec2)) {
                    continue;
                }

                // intersecting specs are allowed when one of them is the fetch spec
                if (fetch == null || !fetch.equals(spec1) && !fetch.equals(spec2)) {
                    throw new AppException("Cannot parse repository config: branch bindings " + spec1 + " and " + spec2 + " intersect");
                }
            }
        }
    }
}
