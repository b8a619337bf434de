/*
 * Records, for each Git commit, the Subversion path and revision it was converted from, as a Git
 * note on refs/svn/map. A write reads the current notes commit and adds or replaces the commit's
 * note in its tree. It then commits the new tree with the old notes commit as parent, moves the
 * ref and finally notifies the listener. A read resolves the same ref, opens its tree as a NoteMap
 * and parses the note text. The note text has the form "r<revision> <path>", and both formatting
 * and parsing it require exactly one public remote.
 */
package org.tmatesoft.translator.sync;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.GitRef;
import app.rebase.RefUpdater;
import app.svn.remote.Logger;
import app.svn.remote.RemoteConfig;
import com.gitlib.internal.core.model.EventDetail;
import gitsvn.core.engine.api.repo.MirrorRepository;
import lib.git.core.api.access.MetadataStoreBase;
import shared.common.lang.core.svn.SvnPath;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.Converter;

public class NoteMetadataStore extends MetadataStoreBase implements Converter {

    /**
     * All notes live on this one ref, and each write adds one commit to it.
     */
    private static final GitRef REVISION_MAP_REF = GitRef.of("refs/svn/map");

    /**
     * Author and committer identity stamped on every notes commit.
     */
    private static final String AUTHOR_NAME = "subgit";
    private static final String AUTHOR_EMAIL = "support@vendor.example";

    private final GitRef mapRef;
    private final GitLocation repository;
    /**
     * May be null; getListener then substitutes the no-op default.
     */
    private final RevisionListener listener;

    public NoteMetadataStore(MirrorRepository access, GitLocation repository, RevisionListener listener) {
        super(access);

        this.mapRef = REVISION_MAP_REF;
        this.repository = repository;
        this.listener = listener;
    }

    private GitRef getMapRef() {
        return mapRef;
    }

    public GitLocation getRepository() {
        return repository;
    }

    private TranslationLayout getRepositoryConfig() {
        return getRepository().getLocation().getLayout();
    }

    private RevisionListener getListener() {
        return listener == null ? RevisionListener.DEFAULT : listener;
    }

    /**
     * The note text carries one path, so exactly one public remote is required. Zero or several
     * remotes throw AppException.
     */
    private RemoteConfig getSingleRemote() {
        final Collection<RemoteConfig> remotes = getAccess().getRemotes().getNonHiddenRemotes();

        if (remotes.size() != 1) {
            throw new AppException("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }

        // Since the size was checked to be 1 above, the iterator's first element is the sole
        // remote.
        return getFirstRemote(remotes);
    }

    private RemoteConfig getFirstRemote(Collection<RemoteConfig> remotes) {
        Iterator<RemoteConfig> it = remotes.iterator();

        Logger.require(it.hasNext());

        return it.next();
    }

    /**
     * Wraps the change together with this location in a TranslationEvent for the listener.
     */
    private void publishChange(EventDetail change) {
        getListener().onNotification(new TranslationEvent(getRepository(), change));
    }

    /**
     * Returns null when the map ref does not exist yet, when the tree is null or when no readable
     * note is stored for the commit. Otherwise it returns the parsed path and revision.
     */
    public ConvertedPath getMetadata(BlobId commitId) {
        BlobId notesRevision = getAccess().resolve(getMapRef());

        if (notesRevision == null) {
            return null;
        }

        RevCommit notesCommit = getAccess().getSource().parseCommit(notesRevision);
        BlobId notesTree = BlobId.of(notesCommit.getTree());

        if (notesTree == null) {
            return null;
        }

        return readMetadata(commitId, notesTree);
    }

    /**
     * findConvertedPath and recordConversion simply delegate to getMetadata and writeMetadata.
     */
    public ConvertedPath findConvertedPath(BlobId commit) {
        return getMetadata(commit);
    }

    public void recordConversion(BlobId commit, ConvertedPath path) {
        writeMetadata(commit, path);
    }

    /**
     * Sets the message, inserts the commit into the source and only then attaches the metadata
     * note to the returned id, so the note refers to the inserted commit.
     */
    public BlobId commitMetadata(CommitBuilder commitBuilder, String commitMessage, ConvertedPath metadata) {
        commitBuilder.setMessage(commitMessage);

        BlobId commitId = getAccess().getSource().insertCommit(commitBuilder);

        writeMetadata(commitId, metadata);

        return commitId;
    }

    /**
     * Starts from an empty note map when the ref is absent, otherwise from the tree of its current
     * tip. It sets the commit's note, writes the tree and a new notes commit, and moves the ref.
     * Only after that is the change event published with the metadata revision.
     */
    public void writeMetadata(BlobId commitId, ConvertedPath metadata) {
        BlobId notesRef = getAccess().resolve(getMapRef());
        RevCommit notesCommit;
        BlobId notesTip;

        // First write: there is no parent notes commit and no existing tree.
        if (notesRef == null) {
            notesCommit = null;
            notesTip = null;
        } else {
            notesCommit = getAccess().getSource().parseCommit(notesRef);
            notesTip = BlobId.of(notesCommit.getTree());
        }

        BlobId result = buildNotesTree(getAccess(), commitId, notesTip, metadata);

        commitNotes(getAccess(), notesCommit, result);

        publishChange(new EventDetail(getMapRef().getName(), metadata.getRevision(), commitId));
    }

    /**
     * Passes every argument unchanged to the base class.
     */
    @Override
    public EventDetail createChangeEvent(String targetRef, String svnPath, long svnRev, BlobId commitId) {
        return super.createChangeEvent(targetRef, svnPath, svnRev, commitId);
    }

    /**
     * Reads the existing notes tree or starts empty, sets the note text for commitId and writes
     * the resulting tree. IOException is rethrown as AppException, and the reader and inserter are
     * released in every case.
     */
    private BlobId buildNotesTree(MirrorRepository access, BlobId commitId, BlobId treeId, ConvertedPath metadata) {
        final ObjectReader reader = access.getRepository().newObjectReader();
        final ObjectInserter inserter = access.getRepository().newObjectInserter();

        try {
            NoteMap notes;

            if (treeId != null) {
                notes = NoteMap.readTree(reader, treeId.getId());
            } else {
                notes = NoteMap.newEmptyMap();
            }

            // The note text holds the svn revision and the svn path.

            String noteText = formatMetadata(metadata);

            // Stores the text as a blob through the inserter, replacing any note already attached
            // to that commit.
            notes.set(commitId.getId(), noteText, inserter);

            ObjectId result = notes.writeTree(inserter);

            return BlobId.of(result);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    /**
     * Returns null when there is no tree, no note for the commit or the note object is absent from
     * the repository. Otherwise it decodes the blob as UTF-8 and parses it.
     */
    private ConvertedPath readMetadata(BlobId commitId, BlobId treeId) {
        final ObjectReader reader = getAccess().getRepository().newObjectReader();
        final ObjectInserter inserter = getAccess().getRepository().newObjectInserter();

        try {
            if (treeId == null) {
                return null;
            }

            NoteMap notes = NoteMap.readTree(reader, treeId.getId());

            if (notes == null) {
                return null;
            }

            ObjectId noteId = notes.get(commitId.getId());

            if (noteId == null || !reader.has(noteId)) {
                return null;
            }

            ObjectLoader noteLoader = reader.open(noteId);
            byte[] data = noteLoader.getBytes();
            String text = new String(data, "UTF-8");

            return parseMetadata(text);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    /**
     * Builds "r" plus the revision, a space and the path; for example, revision 42 at path
     * trunk/src gives "r42 trunk/src". getSingleRemote throws unless exactly one public remote
     * exists, so formatting fails in any other setup.
     */
    private String formatMetadata(ConvertedPath metadata) {
        RemoteConfig remote = getSingleRemote();

        // Current format is for a single remote.

        SvnPath tipFile = Logger.requireNonNull(metadata.getSvnPath());
        String tipPath = tipFile.getPath();
        long tipRev = metadata.getRevision();

        return "r" + tipRev + " " + tipPath;
    }

    /**
     * Splits at the first space: the text after it is the path, and the text between the first
     * character and the space is the revision. For example, "r42 trunk/src" gives revision 42 and
     * path trunk/src. A missing or leading space, or a non-numeric or negative revision, throws
     * AppException through invalidFormat.
     */
    private ConvertedPath parseMetadata(String text) {
        int firstSpace = text.indexOf(' ');

        if (firstSpace == -1 || firstSpace == 0) {
            invalidFormat(text);
        }

        // Only the first space splits the text, so a path containing spaces stays whole.
        String rootedPath = text.substring(firstSpace + 1);
        String revisionText = text.substring("r".length(), firstSpace);
        // invalidFormat always throws, so the catch never falls through with this -1.
        long revisionNumber = -1;

        try {
            revisionNumber = Long.parseLong(revisionText);
        } catch (NumberFormatException e) {
            invalidFormat(text);
        }
        if (revisionNumber < 0) {
            invalidFormat(text);
        }

        RemoteConfig remote = getSingleRemote();
        return new ConvertedPath(new SvnPath(rootedPath), revisionNumber);
    }

    /**
     * Always throws, so no caller continues past a bad string.
     */
    private void invalidFormat(String text) {
        throw new AppException("Bad metadata string " + text + "; the format should be \"r<revision> <path>\"");
    }

    /**
     * Writes a commit on the given tree, parented on the previous notes commit if there is one,
     * and points the map ref at it.
     */
    private void commitNotes(MirrorRepository access, RevCommit notesCommit, BlobId result) {
        CommitBuilder newNotesCommit = createCommit(notesCommit, result);
        BlobId newNotesCommitId = access.getSource().insertCommit(newNotesCommit);

        RefUpdater.updateRef(access.getSource(), getMapRef(), newNotesCommitId, true);
    }

    /**
     * When a previous commit exists, the new commit takes it as sole parent and keeps its encoding
     * and full message. The first notes commit has no parent and no message.
     */
    private CommitBuilder createCommit(RevCommit oldCommit, BlobId tree) {
        CommitBuilder commitBuilder = new CommitBuilder();
        PersonIdent ident = createIdent();

        commitBuilder.setAuthor(ident);
        commitBuilder.setCommitter(ident);
        commitBuilder.setTreeId(tree.getId());

        if (oldCommit != null) {
            // copy() gives a plain ObjectId detached from the RevCommit.
            commitBuilder.setParentId(oldCommit.copy());

            commitBuilder.setEncoding(oldCommit.getEncoding());
            commitBuilder.setMessage(oldCommit.getFullMessage());
        }

        return commitBuilder;
    }

    /**
     * Uses JGit's SystemReader for the current time and that moment's timezone offset, so each
     * notes commit is stamped when it is created.
     */
    private PersonIdent createIdent() {
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int timezoneOffset = SystemReader.getInstance().getTimezone(currentTime);

        return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, currentTime, timezoneOffset);
    }
}
