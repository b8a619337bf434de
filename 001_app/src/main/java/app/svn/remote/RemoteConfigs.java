/*
 * Keeps the SVN remotes by name and loads and saves them across two stores: the git config holds
 * svn-remote sections, and a MetaStore holds svn-git-remote and hidden-remote sections. load fills
 * the map from the three sections in turn, sets svnMode from whether any svn-remote exists, then
 * rejects remotes whose branch specs overlap. save writes each remote to the section chosen by its
 * hidden flag and the current mode.
 */
package app.svn.remote;

import app.rebase.Change;
import app.rebase.ScmType;
import app.errors.AppException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RemoteConfigs {

    public static final String HIDDEN_REMOTE = "hidden-remote";
    public static final String SVN_REMOTE = "svn-remote";
    public static final String SVN_GIT_REMOTE = "svn-git-remote";
    public static final String SETTINGS = "svn-remote-settings";

    /**
     * Keyed by ScmType; a name loaded from a later section replaces the entry from an earlier one.
     */
    private Map remotes = new HashMap();
    /**
     * True when the git config had svn-remote sections at the last load. It decides where
     * non-hidden remotes are saved.
     */
    private boolean svnMode = false;

    public Collection getRemotes() {
        return remotes.values();
    }

    public Collection getNonHiddenRemotes() {
        // Filters a copy, so dropping hidden remotes leaves the stored map intact.
        Collection remotes = new HashSet(this.remotes.values());

        for (Iterator iterator = remotes.iterator(); iterator.hasNext();) {
            RemoteConfig remote = (RemoteConfig) iterator.next();
            if (remote.isHidden()) {
                iterator.remove();
            }
        }

        return remotes;
    }

    public Set getRemoteNames() {
        // A live key view of the map, so it reflects later adds and removals.
        return remotes.keySet();
    }

    public boolean isSvnMode() {
        return svnMode;
    }

    public void setSvnMode(boolean value) {
        svnMode = value;
    }

    public String getRemoteSection() {
        return svnMode ? SVN_REMOTE : SVN_GIT_REMOTE;
    }

    public void load(GitConfigSource repo, GitConfigWrapper gitConfig, MetaStore metaStore) {
        remotes.clear();
        loadSvnRemotes(repo, gitConfig);
        loadSvnGitRemotes(repo, metaStore);
        loadHiddenRemotes(repo, metaStore);

        // Runs only after all three sections are loaded, since it compares remotes across them.
        validateRemotes(remotes);
    }

    public void save(GitConfigSource repo, GitConfigWrapper gitConfig, MetaStore metaStore) {
        for (Object aRemotes : remotes.values()) {
            RemoteConfig svnRemote = (RemoteConfig) aRemotes;

            if (svnRemote.isHidden()) {
                svnRemote.save(repo, metaStore, HIDDEN_REMOTE);
                continue;
            }

            // Outside svn mode, non-hidden remotes go to the MetaStore; only in svn mode are they
            // written to the git config.
            if ((!svnMode)) {
                svnRemote.save(repo, metaStore, SVN_GIT_REMOTE);
                continue;
            }

            svnRemote.save(repo, gitConfig, SVN_REMOTE);
        }
        // Both stores are saved even when no remote was written to one of them.
        gitConfig.save();
        metaStore.save();
    }

    public void addRemote(RemoteConfig svnRemote) {
        remotes.put(svnRemote.getRemoteName(), svnRemote);
    }

    public RemoteConfig getRemote(ScmType name) {
        RemoteConfig res = findRemote(name);

        if (res == null) {
            throw new AppException("No such remote " + name);
        }

        return res;
    }

    public RemoteConfig findRemote(ScmType name) {
        return (RemoteConfig) remotes.get(name);
    }

    /**
     * Removes the section from the given store only, plus the map entry.
     */
    public void removeRemote(ConfigReader cfg, String section, ScmType name) {
        cfg.removeSection(section, name.toString());
        remotes.remove(name);
    }


    /**
     * Compares each remote with every other by name, so each pair is checked both ways. Here any
     * overlap fails, with no exception for a fetch spec.
     */
    private void validateRemotes(Map remotes) {
        for (Object item : remotes.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            RemoteConfig remote = (RemoteConfig) entry.getValue();
            BranchLayout refSpecs = remote.getRefSpecs();

            for (Object otherItem : remotes.entrySet()) {
                Map.Entry otherEntry = (Map.Entry) otherItem;
                RemoteConfig other = (RemoteConfig) otherEntry.getValue();

                if (remote.getRemoteName().equals(other.getRemoteName())) {
                    continue;
                }

                checkBranchIntersection(refSpecs, other.getRefSpecs());
            }
        }
    }

    private void checkBranchIntersection(BranchLayout spec1, BranchLayout spec2) {
        for (Object branch1 : spec1.getAllBranches()) {
            Change ref1 = (Change) branch1;
            for (Object branch2 : spec2.getAllBranches()) {
                Change ref2 = (Change) branch2;
                if (!ref1.intersects(ref2)) {
                    continue;
                }
                throw new AppException("Cannot parse repository config: branch bindings " + ref1 + " and " + ref2 + " have intersecting patterns for remote branches");
            }
        }
    }

    private Map loadRemotesFrom(GitConfigSource repo, ConfigReader cfg, String section, boolean hidden) {
        Set remoteNames = cfg.getSubsections(section);

        for (Object name : remoteNames) {
            String remoteName = (String) name;
            ScmType remote = new ScmType(remoteName);
            // The RemoteConfig constructor also checks each remote's own branch specs here.
            remotes.put(remote, new RemoteConfig(repo, remote, cfg, section, hidden));
        }
        return remotes;
    }

    private Map loadSvnRemotes(GitConfigSource repo, GitConfigWrapper cfg) {
        cfg.reload();

        int size = cfg.getSubsections(SVN_REMOTE).size();
        // Must be set here, before loadSvnGitRemotes uses it to reject a repository that has both
        // kinds of sections.
        svnMode = size > 0;

        return loadRemotesFrom(repo, cfg, SVN_REMOTE, false);
    }

    private Map loadSvnGitRemotes(GitConfigSource repo, MetaStore metaStore) {
        if (svnMode && metaStore.getSubsections(SVN_GIT_REMOTE).size() > 0) {
            throw new AppException("Repository can't be in git-svn -compatible and -incompatible modes simultaneously, check the configuration");
        }

        return loadRemotesFrom(repo, metaStore, SVN_GIT_REMOTE, false);
    }

    private Map loadHiddenRemotes(GitConfigSource repo, MetaStore metaStore) {
        return loadRemotesFrom(repo, metaStore, HIDDEN_REMOTE, true);
    }

}
