/*
 * Keeps the mirror access for its subclasses and builds change events. createChangeEvent fills an
 * event from only the target ref, the Subversion revision and the commit id.
 */
package lib.git.core.api.access;

import app.rebase.BlobId;
import com.gitlib.internal.core.model.EventDetail;
import gitsvn.core.engine.api.repo.MirrorRepository;

/**
 * A store of translation metadata kept inside a mirror.
 */
public abstract class MetadataStoreBase {

    private final MirrorRepository access;

    protected MetadataStoreBase(MirrorRepository access) {
        this.access = access;
    }

    public MirrorRepository getAccess() {
        return access;
    }

    public EventDetail createChangeEvent(String targetRef, String svnPath, long svnRev, BlobId commitId) {
        return new EventDetail(targetRef, svnRev, commitId);
    }
}
