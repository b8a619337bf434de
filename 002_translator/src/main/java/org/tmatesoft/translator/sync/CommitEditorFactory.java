/*
 * Builds a cancellable Subversion editor that turns one logged commit into edits on a target
 * editor, using the DEFAULT remote section. createEditor finds that section, and the private chain
 * works out its root URL, section path and relative base path. createEditorForPath then wires a
 * builder, a translator, file and directory editors and a commit handler together. buildCommitInfo
 * reduces the log entry to the changed paths inside the section, and the handler gets that info
 * and the target editor before the wrapped editor is returned.
 */
package org.tmatesoft.translator.sync;

import app.rebase.RemoteUrl;
import app.svn.remote.CommitMode;
import lib.core.base.engine.common.CancellationState;
import lib.core.base.engine.common.ConfigEntry;
import lib.core.base.engine.common.PathMatcher;
import lib.core.base.engine.common.SectionName;
import lib.core.base.engine.errors.ConfigurationException;
import lib.core.base.engine.model.ChangeSet;
import lib.core.base.engine.model.ChangedPathEntry;
import lib.core.base.engine.model.Checks;
import lib.core.base.engine.model.CommitInfo;
import lib.core.base.engine.model.EditorCanceller;
import lib.core.base.engine.model.PathUtil;
import lib.core.base.engine.model.RemoteLocation;
import lib.core.base.engine.model.RemoteSection;
import lib.core.base.engine.model.RepositorySession;
import lib.core.base.engine.model.SectionProperties;
import lib.core.base.engine.model.TranslationOptions;
import lib.core.base.engine.model.authors.AuthorResolver;
import lib.core.base.engine.model.editor.CommitHandler;
import lib.core.base.engine.model.editor.CommitTranslator;
import lib.core.base.engine.model.editor.DefaultCommitTranslator;
import lib.core.base.engine.model.editor.DirectoryEditor;
import lib.core.base.engine.model.editor.EditorAdapter;
import lib.core.base.engine.model.editor.EditorBuilder;
import lib.core.base.engine.model.editor.EditorFeature;
import lib.core.base.engine.model.editor.FileEditor;
import lib.core.base.engine.model.editor.TargetEditor;
import lib.core.base.engine.model.filter.DirectoryFilter;
import lib.core.base.engine.model.users.mapping.CachingUserMapper;
import lib.core.base.engine.model.users.mapping.SessionUserMapper;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.util.SVNDebugLog;

public class CommitEditorFactory {
	
	/**
	 * Throws ConfigurationException when the configuration has no DEFAULT remote section. The
	 * commit may be null, and then the handler gets null commit info.
	 */
	public static ISVNEditor createEditor(RepositorySession session, SVNLogEntry commit, TargetEditor baseEditor, AuthorResolver authorResolver) {
		SectionName remoteSectionName = SectionName.DEFAULT;
		final RemoteSection section = session.getConfiguration().findSection(remoteSectionName);
		if (section == null) {
			throw new ConfigurationException("Cannot find remote section \"" + remoteSectionName + "\"");
		}
		return createEditorForSection(session, session.getLocation(section), commit, baseEditor, authorResolver);
	}
	
	private static ISVNEditor createEditorForSection(RepositorySession session, RemoteLocation location, SVNLogEntry commit, TargetEditor baseEditor, AuthorResolver authorResolver) {
		SVNURL basePath = location.getRoot(true, true).getSvnUrl();
		String sectionName = location.getSectionPath(true);
		return createEditorForUrl(session, location, commit, basePath, sectionName, baseEditor, authorResolver);
	}
	
	private static ISVNEditor createEditorForUrl(RepositorySession session, RemoteLocation location, SVNLogEntry commit, SVNURL basePath, String sectionName, TargetEditor baseEditor, AuthorResolver authorResolver) {
		// Revision-property rewriting is on only when the location's first revision is below 1: a
		// first revision of 0 gives true, and 5 gives false.
		return createEditorForPath(session, location, commit, location.toRelativePath(RemoteUrl.fromSvnUrl(basePath)), sectionName, location.getFirstRevision() < 1, baseEditor, authorResolver);
	}
	
	private static ISVNEditor createEditorForPath(RepositorySession session, RemoteLocation location, SVNLogEntry commit, String basePathString, String sectionName, boolean rewriteRevpropsEnabled, TargetEditor baseEditor, AuthorResolver authorResolver) {
		final TranslationOptions config = session.getOptions();
		// load() runs before any flag is read, so the four flags and the feature switches below
		// come from the loaded options.
		config.load();
		boolean removeHtmlTags = config.isRemoveHtmlTags();
		boolean appendSvnInfo = config.isAppendSvnInfo();
		boolean amendTracNumbers = config.isAmendTracNumbers();
		boolean extensionsEnabled = config.isExtensionsEnabled();
		DirectoryFilter directoryFilter = DirectoryFilter.DEFAULT;
		// Both use their shared DEFAULT instances, and the same cancellation state reaches the
		// builder, the directory editor and the canceller wrapped around the result.
		CancellationState cancellationState = CancellationState.DEFAULT;
		
		final RemoteSection section = location.getSection();
		final SectionProperties sectionProps = section.getProperties();
		// One mapper instance is shared by the translator and the directory editor.
		final CachingUserMapper userResolver = new CachingUserMapper(new SessionUserMapper(session));
		
		final EditorBuilder editorBuilder = new EditorBuilder(section.getProperties(), cancellationState, new PathMatcher());
		final CommitTranslator translator = new DefaultCommitTranslator(session, location, removeHtmlTags, appendSvnInfo, amendTracNumbers, userResolver);
		final CommitHandler commitHandler = new CommitHandler(translator, session, location, false, basePathString, extensionsEnabled);
		translator.setDirectoryFilter(directoryFilter);
		// Optional features follow the options, and BASIC is enabled in every case.
		if (removeHtmlTags) {
			editorBuilder.enable(EditorFeature.HTML_TAG_REMOVAL);
		}
		if (appendSvnInfo) {
			editorBuilder.enable(EditorFeature.SVN_INFO);
		}
		editorBuilder.enable(EditorFeature.BASIC);
		final FileEditor fileEditor = new FileEditor(translator, session, location, removeHtmlTags, appendSvnInfo, amendTracNumbers);
		final DirectoryEditor dirEditor = new DirectoryEditor(
				translator, session, location, userResolver, CancellationState.DEFAULT, new PathMatcher(),
				removeHtmlTags, appendSvnInfo, amendTracNumbers);
		editorBuilder.setFileEditor(fileEditor);
		editorBuilder.setDirectoryEditor(dirEditor);
		editorBuilder.setCommitHandler(commitHandler);
		
		// Marks the root as mapped when any entry maps the empty Subversion path to a branch whose
		// target ref exists in the session. Once set, later entries never clear it.
		for (ConfigEntry entry : sectionProps.getEntries()) {
			if ("".equals(entry.getSvnPath())) {
				if (session.findRef(entry.getBranchEntry("").getTarget()) != null) {
					editorBuilder.setRootMapped(true); 
				}
			}
		}
		
		
		// The branch name falls back to the section path when the section has none.
		CommitInfo commitMapping = buildCommitInfo(commit, basePathString, section.getUrl(), section.getBranchName() != null ? section.getBranchName() : sectionName, authorResolver);
		// The handler is fully configured before the editor is returned, so no edit call can reach
		// it without commit info, mode or target editor.
		commitHandler.setRevpropsRewrite(rewriteRevpropsEnabled);
		commitHandler.setCommitInfo(commitMapping);
		commitHandler.setMode(CommitMode.DEFAULT);
		commitHandler.setTargetEditor(baseEditor);
		
		// Edit calls reach the builder through EditorAdapter, wrapped so that the canceller on the
		// shared cancellation state is consulted, and logging goes to the default SVNKit debug
		// log.
		return SVNCancellableEditor.newInstance(new EditorAdapter(editorBuilder), new EditorCanceller(cancellationState), SVNDebugLog.getDefaultLog());
	}
	
	private static CommitInfo buildCommitInfo(SVNLogEntry commit, String sectionPath, RemoteUrl remotePath, String branchName, AuthorResolver authorResolver) {
		// A null commit gives null commit info.
		if (commit == null) {
			return null;
		}
		final long commitRevision = commit.getRevision();
		final Map changedPaths = commit.getChangedPaths();
		final String author = commit.getAuthor();
		final Date timestamp = commit.getDate();
		final String message = commit.getMessage();
		final ChangeSet changes = new ChangeSet();
		boolean anyCopyOutside = false;
		// Each changed path is normalized. Paths outside the section are dropped and the rest are
		// made relative to it, so the change set holds only section-relative paths.
		for (Iterator paths = changedPaths.keySet().iterator(); paths.hasNext(); ) {
			final String oldPath = (String) paths.next();
			final SVNLogEntryPath oldEntryPath = (SVNLogEntryPath) changedPaths.get(oldPath);
			String path = PathUtil.normalize(oldPath);
			if (!PathUtil.isWithin(path, sectionPath, false)) {
				continue;
			}
			path = PathUtil.relativize(sectionPath, path);
			String copyPath = oldEntryPath.getCopyPath();
			long copyRevision = oldEntryPath.getCopyRevision();
			boolean copyIsOutside = false;
			// A copy source inside the section is made relative like the path. A source outside
			// keeps its normalized full path and marks both this entry and the whole commit as
			// copied from outside, so one outside copy is enough to set the commit flag.
			if (copyPath != null) {
				copyPath = PathUtil.normalize(copyPath);
				if (!PathUtil.isWithin(copyPath, sectionPath, false)) {
					anyCopyOutside = copyIsOutside = true;
				} else {
					copyPath = PathUtil.relativize(sectionPath, copyPath);
				}
			}
			final ChangedPathEntry entry = new ChangedPathEntry(path, commitRevision, copyPath, copyRevision, oldEntryPath.getType(), false); 
			entry.setCopiedFromOutside(copyIsOutside);
			changes.add(entry);
		}
		// A missing date becomes the epoch, Date(0), and a missing author becomes "(no author)",
		// so the resolver always gets a non-null name and date. Its result is passed through
		// Checks.notNull.
		final Date commitDate = timestamp == null ? new Date(0) : timestamp;
		final PersonIdent ident = Checks.notNull(authorResolver.createIdent(
				author == null ? "(no author)" : author, 
				branchName, 
				commitDate));
		final CommitInfo mapping =
				new CommitInfo(commitRevision, changes, ident, message, remotePath, branchName);
		mapping.setCopiedFromOutside(anyCopyOutside); 
		return mapping;
	}
	
}
