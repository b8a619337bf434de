package org.tmatesoft.translator.commit.svn;

import shared.common.lang.core.svn.SvnPath;
import shared.common.lang.core.util.MergeInfoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.commit.model.NodeChangeKind;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * A change of one ref's Subversion directory: made (as a copy or empty), changed from one
 * commit's tree to another's, or deleted. Combined changes are made in order in one revision.
 */
public final class SvnChange {

    private final NodeMapping mapping;
    private final GitRefMapping reference;
    private final PathAncestry ancestry;
    private final MergeInfoValue mergeInfo;
    private final SvnPath copyPath;
    private final long copyRevision;
    private final List<SvnChange> parts;

    private SvnChange(NodeMapping mapping, GitRefMapping reference, PathAncestry ancestry, MergeInfoValue mergeInfo,
                      SvnPath copyPath, long copyRevision, List<SvnChange> parts) {
        this.mapping = mapping;
        this.reference = reference;
        this.ancestry = ancestry;
        this.mergeInfo = mergeInfo;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.parts = parts;
    }

    public static SvnChange modify(NodeMapping mapping, GitRefMapping reference, PathAncestry ancestry, MergeInfoValue mergeInfo) {
        return new SvnChange(mapping, reference, ancestry, mergeInfo, null, -1, null);
    }

    /** Without a copy path, the directory is copied from where its commit stands, or made empty. */
    public static SvnChange create(NodeMapping mapping, GitRefMapping reference, SvnPath copyPath, long copyRevision) {
        return new SvnChange(mapping, reference, null, null, copyPath, copyRevision, null);
    }

    public static SvnChange delete(NodeMapping mapping, GitRefMapping reference) {
        return new SvnChange(mapping, reference, null, null, null, -1, null);
    }

    /** This change, then other; a combination that makes or deletes a directory is a replacement. */
    public SvnChange combine(SvnChange other) {
        List<SvnChange> combined = new ArrayList<SvnChange>(getParts());
        combined.addAll(other.getParts());
        NodeMapping last = other.getMapping();
        NodeMapping combinedMapping = getMapping().getKind() == NodeChangeKind.MODIFICATION ? last : last.withKind(NodeChangeKind.REPLACEMENT);
        return new SvnChange(combinedMapping, reference, null, null, null, -1, combined);
    }

    /** The single changes this one is made of, in order. */
    public List<SvnChange> getParts() {
        return parts == null ? Collections.singletonList(this) : parts;
    }

    public NodeMapping getMapping() {
        return mapping;
    }

    public GitRefMapping getReference() {
        return reference;
    }

    public PathAncestry getAncestry() {
        return ancestry;
    }

    public MergeInfoValue getMergeInfo() {
        return mergeInfo;
    }

    public SvnPath getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    @Override
    public String toString() {
        return parts != null ? parts.toString() : mapping.getKind() + " " + reference + " " + mapping.getNode();
    }
}
