package org.tmatesoft.translator.sync;

import lib.git.core.api.access.Check;
import lib.git.core.api.access.GitAccess;
import lib.git.core.api.access.MetadataStoreBase;
import lib.git.core.api.access.Remote;
import lib.git.core.api.access.RemoteMapping;
import lib.git.core.api.access.RevisionChange;
import lib.git.core.api.model.BindingPath;
import lib.git.core.api.model.ChangeEvent;
import lib.git.core.api.model.RefName;
import lib.git.core.api.model.RefWriter;
import lib.git.core.api.model.RepoFile;
import lib.git.core.api.model.RepoPath;
import lib.git.core.api.errors.InvalidMetadataException;
import lib.git.core.api.errors.RepoException;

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

/**
 * Keeps the Subversion revision and path for each Git commit as Git notes under one ref. Every
 * write makes a new notes commit whose parent is the previous tip.
 */
public class NoteMetadataStore extends MetadataStoreBase{

    private static final RefName REVISION_MAP_REF = RefName.of("refs/svn/map");

    private static final String AUTHOR_NAME = "subgit";
    private static final String AUTHOR_EMAIL = "support@vendor.example";

    private final RefName mapRef;
    private final R repository;
    private final RevisionListener listener;

    public NoteMetadataStore(GitAccess access, R repository, RevisionListener listener) {
        super(access);

        this.mapRef = REVISION_MAP_REF;
        this.repository = repository;
        this.listener = listener;
    }

    private RefName getMapRef() {
        return mapRef;
    }

    public R getRepository() {
        return repository;
    }

    private RepositoryLayout2 getRepositoryConfig() {
        return getRepository().getLocation().getLayout();
    }

    private RevisionListener getListener() {
        // A null listener falls back to the shared no-op one, so publishChange never needs a null
        // check.
        return listener == null ? RevisionListener.DEFAULT : listener;
    }

    /**
     * The note text carries one path, so exactly one public remote is required. Zero or several
     * remotes throw RepoException.
     */
    private Remote getSingleRemote() {
        final Collection<Remote> remotes = getAccess().getConfig().getPublicRemotes();

        if (remotes.size() != 1) {
            throw new RepoException("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }

        return getFirstRemote(remotes);
    }

    private Remote getFirstRemote(Collection<Remote> remotes) {
        Iterator<Remote> it = remotes.iterator();

        Check.require(it.hasNext());

        return it.next();
    }

    private void publishChange(ChangeEvent change) {
        getListener().onNotification(new TranslationEvent(getRepository(), change));
    }

    /**
     * Returns null when the notes ref does not exist yet, or when the commit has no readable note.
     */
    public RevisionChange getMetadata(RepoPath commitPath) {
        RepoPath notesRevision = getAccess().resolveRef(getMapRef());

        if (notesRevision == null) {
            return null;
        }

        RevCommit notesCommit = getAccess().readCommit(notesRevision);
        RepoPath notesTree = RepoPath.ofTree(notesCommit.getTree());

        if (notesTree == null) {
            return null;
        }

        return readMetadata(commitPath, notesTree);
    }

    /**
     * The commit is written first because its id is the key of the note written right after it.
     */
    public RepoPath commitMetadata(CommitBuilder commitBuilder, String commitMessage, RevisionChange metadata) {
        commitBuilder.setMessage(commitMessage);

        RepoPath commitPath = getAccess().writeCommit(commitBuilder);

        writeMetadata(commitPath, metadata);

        return commitPath;
    }

    /**
     * Starts from an empty note map when the ref is absent. Otherwise it reads the tip tree. It
     * then adds this commit's note, commits the new tree on top of the old notes commit, moves the
     * ref and finally notifies the listener.
     */
    public void writeMetadata(RepoPath commitPath, RevisionChange metadata) {
        RepoPath notesRef = getAccess().resolveRef(getMapRef());
        RevCommit notesCommit;
        RepoPath notesTip;

        if (notesRef == null) {
            notesCommit = null;
            notesTip = null;
        } else {
            notesCommit = getAccess().readCommit(notesRef);
            notesTip = RepoPath.ofTree(notesCommit.getTree());
        }

        RepoPath result = buildNotesTree(getAccess(), commitPath, notesTip, metadata);

        commitNotes(getAccess(), notesCommit, result);

        publishChange(new ChangeEvent(getMapRef().getName(), metadata.getRevision(), commitPath));
    }

    @Override
    public ChangeEvent createChangeEvent(String targetRef, String svnPath, long svnRev, RepoPath commitPath) {
        return super.createChangeEvent(targetRef, svnPath, svnRev, commitPath);
    }

    private RepoPath buildNotesTree(GitAccess access, RepoPath commitPath, RepoPath treePath, RevisionChange metadata) {
        final ObjectReader reader = access.getRepository().newObjectReader();
        final ObjectInserter inserter = access.getRepository().newObjectInserter();

        try {
            NoteMap notes;

            if (treePath != null) {
                notes = NoteMap.readTree(reader, treePath.getId());
            } else {
                notes = NoteMap.newEmptyMap();
            }

            // The note text holds the svn revision and the svn path.

            String noteText = formatMetadata(metadata);

            // A second write for the same commit id replaces its earlier note, so only the latest
            // text is kept.
            notes.set(commitPath.getId(), noteText, inserter);

            ObjectId result = notes.writeTree(inserter);

            return RepoPath.of(result);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            // Both are released in finally, so an IOException does not leak them.
            reader.release();
            inserter.release();
        }
    }

    private RevisionChange readMetadata(RepoPath commitPath, RepoPath treePath) {
        final ObjectReader reader = getAccess().getRepository().newObjectReader();
        final ObjectInserter inserter = getAccess().getRepository().newObjectInserter();

        try {
            if (treePath == null) {
                return null;
            }

            NoteMap notes = NoteMap.readTree(reader, treePath.getId());

            if (notes == null) {
                return null;
            }

            ObjectId noteId = notes.get(commitPath.getId());

            // A note entry whose object is not in the repository reads as "no metadata", not as an
            // error.
            if (noteId == null || !reader.has(noteId)) {
                return null;
            }

            ObjectLoader noteLoader = reader.open(noteId);
            byte[] data = noteLoader.getBytes();
            String text = new String(data, "UTF-8");

            return parseMetadata(text);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    private String formatMetadata(RevisionChange metadata) {
        Remote remote = getSingleRemote();

        // Current format is for a single remote.

        RepoFile tipFile = Check.notNull(metadata.getPathIn(remote));
        String tipPath = getRepositoryConfig().rootedPath(tipFile.getPath());
        long tipRev = metadata.getRevision();

        // For example, revision 1234 with rooted path P gives "r1234 P".
        return "r" + tipRev + " " + tipPath;
    }

    /**
     * Splits at the first space, so the path may itself contain spaces. For example, "r17 a b"
     * gives revision 17 and path "a b". The text between the first character and the space must
     * parse as a long that is not negative.
     */
    private RevisionChange parseMetadata(String text) {
        int firstSpace = text.indexOf(' ');

        // A space at index 0 leaves no revision text. invalidFormat always throws, so parsing
        // stops here.
        if (firstSpace == -1 || firstSpace == 0) {
            invalidFormat(text);
        }

        String rootedPath = text.substring(firstSpace + 1);
        String revisionText = text.substring("r".length(), firstSpace);
        long revisionNumber = -1;

        try {
            revisionNumber = Long.parseLong(revisionText);
        } catch (NumberFormatException e) {
            invalidFormat(text);
        }
        if (revisionNumber < 0) {
            invalidFormat(text);
        }

        Remote remote = getSingleRemote();
        RemoteMapping mapping = getAccess().getMapping(remote);
        BindingPath branch = mapping.getBranchPath();
        RepoFile tipFile = branch.resolve(rootedPath);
        long tipRev = revisionNumber;
        // The commit comes from the remote mapping, not from the note text.
        RepoPath tipCommit = mapping.resolveCommit(true);

        return new RevisionChange(tipFile, tipRev, tipCommit);
    }

    private void invalidFormat(String text) {
        throw new InvalidMetadataException("Bad metadata string " + text + "; the format should be \"r<revision> <path>\"");
    }

    private void commitNotes(GitAccess access, RevCommit notesCommit, RepoPath result) {
        CommitBuilder newNotesCommit = createCommit(notesCommit, result);
        RepoPath newNotesCommitPath = access.writeCommit(newNotesCommit);

        RefWriter.write(access, getMapRef(), newNotesCommitPath, true);
    }

    /**
     * The first notes commit has no parent and no message. Later ones take the previous tip as
     * parent and copy its encoding and message.
     */
    private CommitBuilder createCommit(RevCommit oldCommit, RepoPath tree) {
        CommitBuilder commitBuilder = new CommitBuilder();
        PersonIdent ident = createIdent();

        commitBuilder.setAuthor(ident);
        commitBuilder.setCommitter(ident);
        commitBuilder.setTreeId(tree.getId());

        if (oldCommit != null) {
            commitBuilder.setParentId(oldCommit.copy());

            commitBuilder.setEncoding(oldCommit.getEncoding());
            commitBuilder.setMessage(oldCommit.getFullMessage());
        }

        return commitBuilder;
    }

    private PersonIdent createIdent() {
        // Time and zone come from JGit's SystemReader, which can be replaced.
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int timezoneOffset = SystemReader.getInstance().getTimezone(currentTime);

        return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, currentTime, timezoneOffset);
    }
}
