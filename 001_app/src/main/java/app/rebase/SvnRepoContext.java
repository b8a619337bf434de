/*
 * Describes a repository's state as readable properties with a parent link and matching setters.
 * It also holds shared constants: a raw empty map, a default instance of DefaultRepository and a
 * NameComparator.
 */
package app.rebase;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface SvnRepoContext {

    Map EMPTY_MAP = Collections.emptyMap();
    SvnRepoContext DEFAULT_REPO = new DefaultRepository();
    Comparator NAME_ORDER = new NameComparator();

    String getPath();

    BlobId getHead();

    boolean isBare();

    EntryType getConfig();

    boolean isDirty();

    Map getRemotes();

    SvnRepoContext getParent();

    void setName(String name);

    void setBare(boolean bare);

    void setRepoConfig(EntryType config);

    void setHead(BlobId blob);

    void setProperty(String key, SVNPropertyValue value);


}
