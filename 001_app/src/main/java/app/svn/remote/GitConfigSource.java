/*
 * Wraps a JGit Repository located in a directory (work-tree or bare layout) and lazily loads state
 * derived from it: a config wrapper, a path encoder, a meta store and a remote registry.
 * ensureInitialized builds these together, and releaseResources drops the first three together, so
 * most public methods call ensureInitialized first to rebuild whatever was dropped. Blob, commit
 * and tag writes go through a JGit ObjectInserter. Ref lookups return null when a ref is missing,
 * and the "OrThrow" variants raise AppException instead. Branch-mapping calls go to a lazily
 * created BranchProvider, and SVN URL providers are read and written by a list of SvnFormat
 * handlers tried in order.
 */
package app.svn.remote;

import app.svn.remote.encoding.PathDecoder;
import app.svn.remote.encoding.SvnPathEncoder;
import app.rebase.BlobId;
import app.rebase.ConfigKeys;
import app.rebase.GitRef;
import app.rebase.RefName;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.rebase.SvnOptions;
import app.rebase.Change;
import app.rebase.UrlProvider;
import app.errors.AppException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GitConfigSource {

	/**
	 * Set once in the static block and used by createRepository as the default path encoding when
	 * the repo settings are not enabled.
	 */
	public static final String nativeEncoding;
	/**
	 * True when the lowercased os.name contains "windows", and false when the property is absent.
	 * It drives the line separator, the core.eol value and usesCrlf.
	 */
	private static final boolean windowsHost;
	public static final ISVNCanceller canceller = new SvnCanceller();
	/**
	 * Written into the meta store as misc.program-creation-version by createRepository. It stays
	 * "?" unless setCreationVersion is called first.
	 */
	public static String creationVersion = "?";
	public static void setCreationVersion(String ver)
	{
		creationVersion = ver;
	}
	/**
	 * Static, so a change here affects every instance in the JVM.
	 */
	public static int traceLevel = 0;
	public static int verboseLevel = 0;

	/**
	 * Not final because createRepository swaps it for a bare layout when it creates a bare
	 * repository.
	 */
	private GitDir gitDir;
	private final RepoCheck settings;
	private final boolean useCrlf;
	private final UrlMapper urlMapper;
    private final ConfigKeys svnFormat;
    private RemoteConfigs remoteRegistry;
    private Repository repository;
    /**
     * Tracks whether this object still holds the repository open, so releaseResources closes it at
     * most once between reopens.
     */
    private boolean repoOpen;
    private boolean fileModeSupported;
    /**
     * gitConfig, metaStore and pathEncoder are built together in ensureInitialized. A null in any
     * one of them means the derived state must be reloaded.
     */
    private GitConfigWrapper gitConfig;
    private MetaStore metaStore;
    private PathDecoder pathEncoder;
    /**
     * The three providers are created on first use by their getters. The setters replace them, and
     * every later delegation goes to the replacement.
     */
    private UrlProvider urlProvider;
    private HistoryProvider historyProvider;
    private BranchProvider branchProvider;

	static
	{
		// The file-name encoding property is consulted first, with file.encoding as the fallback
		// when it is missing.
		String encoding = System.getProperty("sun.jnu.encoding");
		if (encoding == null)
		{
			encoding = System.getProperty("file.encoding");
		}
		nativeEncoding = encoding;
		String osName = System.getProperty("os.name");
		// For example, os.name "Windows 10" lowercases to "windows 10" and matches, while "Linux"
		// does not.
		windowsHost = osName != null && StringUtils.toLowerCase(osName).indexOf("windows") != -1;
	}

	public static void setTraceLevel(int level)
	{
		traceLevel = level;
	}

	public static void setVerboseLevel(int level)
	{
		verboseLevel = level;
	}

    public static GitConfigSource open(File directory, ConfigKeys conf, RepoCheck repoCheck)
    {
        boolean useCrlf = !windowsHost;
        return openWithOptions(directory, conf, repoCheck, useCrlf);
    }

    @SneakyThrows
    public static GitConfigSource openWithOptions(File directory, ConfigKeys conf, RepoCheck repoCheck, boolean useCrlf)
    {
        // Tries the work-tree layout first. The bare layout is used only when the work-tree one is
        // absent and a bare one exists. If neither exists, the work-tree GitDir is kept, so
        // createRepository can create it later.
        GitDir gitDir = GitDir.forWorkTree(directory);
        boolean bare = false;
        if (!gitDir.exists()) {
            // fall back to a bare layout only if one is actually present
            GitDir bareDir = GitDir.forBareRepository(directory);
            bare = bareDir.exists();
            if (bare) {
                gitDir = bareDir;
            }
        }

        Repository repo;
        try {
            // @SneakyThrows lets the checked exceptions thrown in this method, such as the wrapped
            // AppException, escape without a throws clause.
            repo = createFileRepository(gitDir.getGitDirectory(), repoCheck.getFileSystem(), bare);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        return new GitConfigSource(gitDir, conf, repoCheck, useCrlf, repo);
    }

    public static GitConfigSource wrapRepository(Repository repo, ConfigKeys conf, RepoCheck repoCheck)
    {
        // A bare repository is anchored at its git directory and a non-bare one at its work tree.
        // This matches what forBareRepository and forWorkTree expect.
        File gitLevel = repo.isBare() ? repo.getDirectory() : repo.getWorkTree();
        GitDir gitDir = repo.isBare() ? GitDir.forBareRepository(gitLevel) : GitDir.forWorkTree(gitLevel);
        boolean useCrlf = !windowsHost;
        return new GitConfigSource(gitDir, conf, repoCheck, useCrlf, repo);
    }

    public static FileRepository createFileRepository(File gitDir, FS fs, boolean bare) throws IOException
    {
        // setup() fills in the builder fields not set here. With bare set, no work tree is
        // configured.
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(gitDir);
        builder.setFS(fs);

        if (bare)
            builder.setBare();
        return new FileRepository(builder.setup());
    }

	public static boolean isWindowsHost()
	{
		return windowsHost;
	}

	/**
	 * Fields are assigned before ensureInitialized loads config, meta store and remotes. urlMapper
	 * is assigned only afterwards, so it is still null while that initialization runs.
	 */
	private GitConfigSource(GitDir gitDir, ConfigKeys conf, RepoCheck repoCheck, boolean useCrlf, Repository repo)
	{
		registerDefaultFormats();        

        this.gitDir = gitDir;
        this.svnFormat = conf;
        this.settings = repoCheck;
        this.useCrlf = useCrlf;
        this.repository = repo;
        repoOpen = true;
        this.ensureInitialized();
        
        this.urlMapper = UrlMapper.create(conf);
	}
	
	public UrlProvider getUrlProvider()
	{
		// Created on first call with this instance as its source, and reused afterwards.
		if (urlProvider == null)
		{
			urlProvider = new DefaultUrlProvider(this);
		}
		return urlProvider; 
	}
	public void setUrlProvider(UrlProvider urlProvider)
	{
		this.urlProvider = urlProvider; 
	}

	public HistoryProvider getHistoryProvider()
	{
		if (historyProvider == null)
		{
			historyProvider = new CommitHistoryProvider(this);
		}
		return historyProvider; 
	}

	public BranchProvider getBranchProvider()
	{
		if (branchProvider == null)
		{
			branchProvider = new BranchMapper(this);
		}
		return branchProvider; 
	}
	public void setBranchProvider(BranchProvider branchProvider)
	{
		this.branchProvider = branchProvider; 
	}

	/**
	 * Appended after the two default formats, so it is tried last by findSvnUrlProvider and
	 * findFormatFor.
	 */
	public void addFormat(SvnFormat format)
	{
		formats.add(format);
	}

	public Repository getRepository()
	{
		Logger.log(repository);
		return repository;
	}
	
	public RemoteConfigs getRemoteRegistry()
	{
		return remoteRegistry;
	}
	
	public GitConfigWrapper getGitConfig()
	{
		return gitConfig;
	}

	public GitDir getGitDir()
	{
		return gitDir;
	}

	public boolean isFileModeSupported()
	{
		return fileModeSupported;
	}

	public boolean isIndexAbsent()
	{
    	ensureInitialized();
		// Reports true when the index file does not exist on disk.
		File indexFile = repository.getIndexFile();
		return !indexFile.exists();
	}

	/**
	 * Only the map keys are used. Each name, including HEAD, goes through RefName.parse, and the
	 * result order follows the map's key iteration.
	 */
	public Collection<GitRef> listRefs() {
    	ensureInitialized();
        Map<String, Ref> gitRefs = repository.getAllRefs();
		Collection<GitRef> refs = new ArrayList<GitRef>(gitRefs.size());
		for (String name : gitRefs.keySet())
		{
			RefName refName = RefName.parse(name);
			GitRef ref = refName.toRef();
			refs.add(ref);
		}
		return refs;
	}
	
	/**
	 * Keeps HEAD and names under refs/heads/, refs/remotes/, refs/remote-tags/ and refs/tags/. Any
	 * other name, for example one under refs/notes/, is dropped. Duplicates collapse through the
	 * HashSet.
	 */
	public Collection<GitRef> listBranchesAndTags()
	{
		Set<GitRef> refs = new HashSet<GitRef>();
		Collection<GitRef> allRefs = listRefs();
		for (GitRef gitRef : allRefs)
		{
			String name = gitRef.getName();
			
			if (name.equals(Constants.HEAD))
			{
				refs.add(gitRef);
			}
			else if (name.startsWith(Constants.R_HEADS))
			{
				refs.add(gitRef);
			}
			else if (name.startsWith(Constants.R_REMOTES))
			{
				refs.add(gitRef);
			}
            else if (name.startsWith("refs/remote-tags/"))
            {
                refs.add(gitRef);
            }
			else if (name.startsWith(Constants.R_TAGS))
			{
				refs.add(gitRef);
			}
		}
		return refs;
	}

	/**
	 * Walks the meta root depth-first with an explicit stack. For every meta file it adds the
	 * relative path of the containing directory, so a directory holding two meta files appears
	 * twice in the LinkedList.
	 */
	public Collection<File> listMatchingPaths()
	{
    	ensureInitialized();
		Collection<File> metaFiles = new LinkedList<File>();
		File baseDir = getGitDir().getMetaRoot();
		Stack<File> pending = new Stack<File>();
		pending.push(baseDir);
		while(!pending.isEmpty()) {
			File dir = pending.pop();
			for(File file : IoUtil.listFiles(dir)) {
				if(file.isDirectory()) {
					pending.push(file);
				}
				if (file.isFile() && gitDir.isMetaFile(file))
				{
					File rel = gitDir.relativize(dir);
					metaFiles.add(rel);
				}
			}
		}
		return metaFiles;
	}
	
	public MetaStore getMetaStore()
	{
    	ensureInitialized();
		return metaStore;
	}

	public String getLineSeparator()
	{
		// Follows the host OS only, not the useCrlf field: "\r\n" on Windows hosts and "\n"
		// elsewhere.
		return !isWindowsHost() ? "\n" : "\r\n";
	}

	public String getUnixNewline()
	{
		return "\n";
	}

	public RepoCheck getRepoSettings()
	{
		return settings;
	}
	
	public PathDecoder getPathEncoder()
	{
    	ensureInitialized();
		return pathEncoder;
	}

	public boolean isLayoutCompatible()
	{
		// Does not call ensureInitialized. remoteRegistry is not cleared by releaseResources, so
		// after close this returns the mode from the last load.
		return remoteRegistry.isSvnMode();
	}
	
	public boolean hasRootUrl()
	{
        Object rootUrl = getMetaStore().getRootUrl();
        return rootUrl != null;
	}	

	public boolean hasRemotes() 
	{
		// Like isLayoutCompatible, this reads the registry as last loaded without reinitializing.
		RemoteConfigs remoteRegistry = getRemoteRegistry();
		return remoteRegistry.getRemotes().size() > 0;
	}

	public boolean isBare()
	{
        // No need to initialize for this property
		return repository.isBare();
	}

	/**
	 * A snapshot remote (flag "snapshot" in its settings) keeps no history: its commits get no parents.
	 */
	public boolean isSnapshot(ScmType remote)
	{
		// parseBoolean yields false for a null or any value other than "true" (case ignored). A
		// remote with no snapshot setting is therefore not a snapshot.
		return Boolean.parseBoolean(getMetaStore().getValue(RemoteConfigs.SETTINGS, remote.toString(), "snapshot"));
	}

	public InputStream openBlobStream(BlobId blobId)
	{
		return CommitBuilders.openBlobStream(repository, blobId);
	}

	public byte[] readBlobBytes(BlobId blobId)
	{
		return CommitBuilders.getBlobBytes(repository, blobId);
	}

	public BlobId writeBlob(byte[] body)
	{
		// Writes the whole array, from offset 0 for body.length bytes.
		return writeBlobRange(body, 0, body.length);
	}
	@SneakyThrows
	public BlobId writeBlobRange(byte[] body, int offset, int len)
	{
		ObjectId id;
        // The inserter is released in finally whether or not the insert succeeds. A null BlobId
        // from the conversion becomes an AppException naming the repository root.
        ObjectInserter inserter = repository.getObjectDatabase().newInserter();
        try {
            id = inserter.insert(Constants.OBJ_BLOB, body, offset, len);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
        BlobId blobId = BlobId.fromObjectId(id);
        if (blobId == null)
        	throw new AppException("Couldn't write a blob to the repository at " + gitDir.getRootDirectory());
        return blobId;
	}

	@SneakyThrows
	public BlobId writeBlobStream(InputStream stream, long size)
	{
		ObjectId id;
        ObjectInserter inserter = repository.getObjectDatabase().newInserter();
        try {
            // JGit reads exactly size bytes from the stream as the blob content, so size must
            // equal the stream's remaining length.
            id = inserter.insert(Constants.OBJ_BLOB, size, stream);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
        BlobId blobId = BlobId.fromObjectId(id);
        if (blobId == null)
        	throw new AppException("Couldn't write a blob to the repository at " + gitDir.getRootDirectory());
        return blobId;
	}

	@SneakyThrows
	public void createRepository(RemoteConfig remote, boolean bare, boolean compatible, String pathEncoding, SvnOptions options)
	{
    	ensureInitialized();
		if (pathEncoding == null) {
			// When no encoding is given, it is UTF-8 (JGit's CHARACTER_ENCODING) if the settings
			// are enabled, else the JVM's native file-name encoding.
			pathEncoding = settings.isEnabled() ? Constants.CHARACTER_ENCODING : nativeEncoding;
		}
		
		// Once remotes exist, the requested mode must match the stored one. For example, a stored
		// compatibility mode with compatible=false raises "already is in compatibility mode". With
		// no remotes yet, the requested mode is adopted.
		if (remoteRegistry.getRemotes().size() > 0)
		{
			if(remoteRegistry.isSvnMode() != compatible)
				throw new AppException("The repository at " + gitDir.getGitDirectory() + " already is in " +
						(remoteRegistry.isSvnMode() ? "compatibility" : "incompatibility") + " mode");
		}
		else {
			remoteRegistry.setSvnMode(compatible);
		}
		
		try
		{
			boolean repoExists = gitDir.exists();
			if (!repoExists)
			{
				// For a new bare repository, the old repository is closed and a bare one is built
				// at the root directory itself. gitDir is switched first so that later lookups use
				// the bare layout.
				if (bare)
				{
					File rootDir = this.gitDir.getRootDirectory();
					this.gitDir = GitDir.forBareRepository(rootDir);
					repository.close();
					repository = createFileRepository(rootDir, this.settings.getFileSystem(), true);
					this.reopen();
					// reopen loads a new registry, which must keep the mode chosen above
					remoteRegistry.setSvnMode(compatible);
				}
				// Runs only when no git directory existed, so an existing repository is
				// reconfigured but never re-created.
				repository.create(bare);
			}
			StoredConfig config = repository.getConfig();
			// autocrlf is true only on Windows hosts whose options don't preserve EOL. core.eol
			// follows the host: "crlf" on Windows and "lf" elsewhere.
			boolean autocrlf = usesCrlf(options);
			config.setBoolean("core", null, "autocrlf", autocrlf);
			String eol = isWindowsHost() ? "crlf" : "lf";
			config.setString("core", null, "eol", eol);
			// filemode and symlinks are probed by the settings against the repository's git
			// directory.
			config.setBoolean("core", null, "filemode", settings.supportsFileMode(repository.getDirectory()));
			config.setBoolean("core", null, "symlinks", settings.supportsSymlinks(repository.getDirectory()));
			config.setString("svn", null, "pathnameencoding", pathEncoding);
			// Pack defaults are written only for a newly created repository, so values in an
			// existing config are left alone.
			if (!repoExists) {
	            // default pack settings
	            config.setString("pack", null, "windowmemory", "10m");
	            config.setString("pack", null, "packsizelimit", "20m");
			}
			
            if (bare) {
            	config.setBoolean("core", null, "bare", true);
            }
            
            // All core, svn and pack changes above are written in this single save. An IOException
            // from it is wrapped in AppException.
            config.save();
		} catch (IOException e)
		{
			throw AppException.wrap(e);
		}
		// The duplicate-name check runs after the config has been saved. A rejected duplicate
		// therefore still leaves those config changes on disk, but adds no remote.
		RemoteConfig foundRemote = remoteRegistry.findRemote(remote.getRemoteName());
		if (foundRemote != null)
			throw new AppException("Failed to add svn-remote \"" + remote.getRemoteName() + "\" : remote with such name already exists");
		remoteRegistry.addRemote(remote);
		// The registry is persisted before the creation version is recorded and before gitDir is
		// marked as created.
		remoteRegistry.save(this, gitConfig, metaStore);
    	metaStore.setString("misc", null, "program-creation-version", creationVersion);
		gitDir.markCreated();
	}
	
	public static boolean usesCrlf(SvnOptions options)
	{
		// For example, Windows with preservesEol() false gives true. Any non-Windows host gives
		// false regardless of the options.
		return isWindowsHost() && !options.preservesEol();
	}

	public GitConfigSource withDirectory(File newDir)
	{
        // Opens a separate instance for newDir with the same conf, settings and useCrlf, leaving
        // this one untouched.
        return openWithOptions(newDir, svnFormat, settings, useCrlf);
	}

	public RemoteAccess createRemote(RemoteConfig remote)
	{
		return new RemoteAccess(remote, this, urlMapper);
	}

	public RemoteLocation findInRemote(RemoteUrl svnUrl, RemoteConfig inRemote) {
		// Returns null when the URL lies outside the remote or its path maps to no change in the
		// remote's ref specs.
		Change svnBasePath = resolveSvnPath(svnUrl, inRemote);
        if (svnBasePath == null)
        	return null;
        return new RemoteLocation(inRemote, svnBasePath);
	}

	public RemoteLocation findRemoteFor(RemoteUrl url) {
    	ensureInitialized();
		// Returns the first remote, in registry iteration order, whose base URL covers the given
		// URL and whose ref specs map its relative path. It returns null if none does.
		Collection<RemoteConfig> remotes = remoteRegistry.getRemotes();
		for (RemoteConfig remote : remotes)
		{
			Change svnBasePath = resolveSvnPath(url, remote);
	        if (svnBasePath == null)
	        	continue;
	        return new RemoteLocation(remote, svnBasePath);
		}
		return null;
	}

	public RemoteLocation findRemoteBy(RemoteLookup lookup)
	{
		// Returns null if the lookup selects no remote or cannot resolve a change in the selected
		// one.
		RemoteConfig remote = lookup.selectRemote(getRemoteRegistry().getRemotes());
		if (remote == null)
			return null;
		Change svnPath = lookup.resolveChange(remote);
		if (svnPath == null)
			return null;
        return new RemoteLocation(remote, svnPath);
	}

	public RevisionRef lookupRef(RefName refName) {
    	ensureInitialized();
		Ref ref;
		try {
			// An IOException is treated the same as a missing ref and yields null.
			ref = repository.getRef(refName.getName());
		} catch (IOException e) {
			return null;
		}
		
		if (ref == null)
			return null;
		Ref target = ref.getTarget();
		// A symbolic ref such as HEAD pointing at a branch yields a RevisionRef naming the target
		// ref, not its object. A plain ref yields its object id.
		if (ref.isSymbolic()) {
			String s = target.getName();
			return new RevisionRef(RefName.parse(s).toRef());
		}
		if (target.getObjectId() != null)
			return new RevisionRef(BlobId.of(target.getObjectId()));
		// Reached for a non-symbolic ref that has no object id.
		throw new UnsupportedOperationException();
	}
	
	public RevisionRef resolveRefOrThrow(GitRef ref)
    {
		RevisionRef ret = resolveRef(ref);
		if (ret == null)
		{
			// failResolve always throws AppException, so the next throw never runs. It only
			// satisfies the compiler's need for a return path.
			failResolve(ref);
			throw new UnsupportedOperationException();
		}
		return ret;
	}
	
	/**
	 * @param ref
	 * @return null - if such ref does't exists
	 */
	public RevisionRef resolveRef(GitRef ref)
    {
		return lookupRef(ref.getRefName());
	}

	/**
	 * @param refName
	 * @return null - if such ref does't exists
	 */
	public BlobId resolveBlobByRef(RefName refName)
    {
		return lookupBlobId(refName);
	}
	
	// Returns blob id of a commit to which ref points
	public BlobId resolveBlobOrThrow(GitRef ref)
    {
		BlobId blobId = resolveBlob(ref);
		if (blobId == null)
		{
			failResolve(ref);
			throw new UnsupportedOperationException();
		}
		return blobId;
    }
	
	// Returns blob id of a commit to which ref points
	public BlobId resolveBlob(GitRef ref)
    {
    	ensureInitialized();
		// Peels annotated tags, so a tag ref yields the object its tag points to rather than the
		// tag object.
		return resolveBlobPeeled(ref, true);
	}
	
	// Returns ref's own blob id if peeled=false
	@SneakyThrows
	public BlobId resolveBlobPeeled(GitRef ref, boolean peeled)
    {
        // Returns null when the ref is missing or unborn. With peeled=false, the ref's own object
        // id is returned unchanged.
        BlobId blobId = resolveBlobIdOfRef(ref);
        if (blobId == null)
        	return null;
        if (peeled) {
        	// Map from refs/tags/new_tag to commit ID:
            RevWalk revWalk = new RevWalk(repository);
            try {
            	try
            	{
            		// Peels one level only. For example, refs/tags/v1 pointing at tag object T,
            		// which names commit C, returns C. A branch pointing directly at C makes
            		// parseTag throw IncorrectObjectTypeException, so C itself is returned.
            		return BlobId.fromObjectId(revWalk.parseTag(blobId.toObjectId()).getObject().getId());
            	}
            	catch (IncorrectObjectTypeException e)
            	{
            		// Object may be a commit
            	}
            	catch (IOException e) {
                    throw AppException.wrap(e);
                }
                return blobId;
            } finally {
                revWalk.dispose();
            }
        } else {
        	return blobId;
        }
	}

	// Returns ref's own blob id
	public BlobId resolveBlobIdOfRef(GitRef ref)
	{
    	ensureInitialized();
		RefName refName = ref.getRefName();
		return lookupBlobId(refName);
	}

	/**
	 * @param refName
	 * @return null - if such ref does't exists
	 */
	public BlobId lookupBlobId(RefName refName)
    {
    	ensureInitialized();
		Ref ref;
		try {
			// An IOException while reading the ref is reported as null, the same as a missing ref.
			ref = repository.getRef(refName.getName());
		} catch (IOException e) {
			return null;
		}
		
		if (ref == null)
			return null;
		// For a symbolic ref, JGit's getObjectId gives the id of the ref it finally points to. It
		// is null for an unborn ref, which this method reports as null.
		ObjectId objectId = ref.getObjectId();
		if (objectId == null)
			return null;
		
		return BlobId.fromObjectId(objectId);
	}
	
	public void reopen()
	{
		// Closes the repository and drops the loaded config state, then bumps the repository's
		// open count and marks it open. ensureInitialized then reloads config, meta store and
		// remotes from disk.
		releaseResources();
		repository.incrementOpen();
		setRepositoryOpen(true);
		this.ensureInitialized();
	}

	public CommitView commitView(BlobId blobId) {
    	ensureInitialized();
		return new CommitView(this, blobId);
	}

	public CommitView commitViewOfRef(GitRef ref) {
    	ensureInitialized();
		BlobId blobId = resolveBlobOrThrow(ref);
		return new CommitView(this, blobId, ref);
	}

	public Collection<GitRef> listMappedRefs() {
    	ensureInitialized();
        // Keeps only the refs for which the branch provider has a mapping, checking each ref one
        // at a time.
        Collection<GitRef> mappedRefs = new HashSet<GitRef>();
        Collection<GitRef> branches = listRefs();
        for (GitRef ref : branches) {
            if (isRefMapped(ref)) {
            	mappedRefs.add(ref);
            }
        }
        return mappedRefs;
	}

	public boolean isRefMapped(GitRef ref) {
    	ensureInitialized();
		return getBranchProvider().getMapping(ref) != null;
	}

	public void unmapRef(GitRef ref) {
    	ensureInitialized();
        getBranchProvider().unmap(ref);
	}
	
	public void deleteMapping(GitRef ref) {
    	ensureInitialized();
		getBranchProvider().delete(ref);
	}

	public GitRef getMapping(GitRef ref) {
		ensureInitialized();
		return getBranchProvider().getMapping(ref);
	}
	public ScmType getMappingInfo(GitRef ref) {
		ensureInitialized();
		return getBranchProvider().getType(ref);
	}

	public void removeMapping(GitRef ref) throws AppException {
		ensureInitialized();
		getBranchProvider().remove(ref);
	}

	public void saveMapping(GitRef ref, ScmType scmType, GitRef target) throws AppException {
		ensureInitialized();
		getBranchProvider().putRef(ref, scmType, target);
	}

	public void saveMappingTree(GitRef ref, ScmType scmType, Change svnEntry) {
		ensureInitialized();
		getBranchProvider().putChange(ref, scmType, svnEntry);
	}

	public void releaseRepo()
	{
		// Does nothing when the repository has already been released. Afterwards repository is
		// null, so methods that touch it can no longer be used on this instance.
		if (repository == null) return;
		releaseResources();
		urlMapper.release();
		repository.incrementOpen();
		repository = null;
	}

	public void close() {
		// Unlike releaseRepo, this keeps the repository reference, so reopen can use this instance
		// again.
		releaseResources();
	}

	@SneakyThrows
	public BlobId getTreeOfCommit(BlobId blobId) {
        // Does not call ensureInitialized and relies only on the repository. A null tree id after
        // conversion becomes an AppException naming the commit.
        RevWalk revWalk = new RevWalk(repository);
        ObjectId treeId;
        try {
        	RevCommit commit = CommitBuilders.parseCommit(revWalk, blobId.toObjectId());
        	treeId = commit.getTree().toObjectId();
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            revWalk.dispose();
        }
        BlobId treeRef = BlobId.fromObjectId(treeId);
        if (treeRef == null)
        	throw new AppException("An error occurred while parsing commit " + blobId);
		return treeRef;
	}


	public boolean gitDirExists()
	{
		return getGitDir().exists();
	}

	@SneakyThrows
	public RevCommit parseCommit(BlobId blobId)
	{
    	ensureInitialized();
        RevWalk revWalk = new RevWalk(repository);
        try {
        	return CommitBuilders.parseCommit(revWalk, blobId.toObjectId());
        }
        catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            revWalk.dispose();
        }
	}

	@SneakyThrows
	public RevTag parseTagObject(BlobId blobId)
	{
    	ensureInitialized();
        RevWalk revWalk = new RevWalk(repository);
        try {
        	return revWalk.parseTag(BlobId.asObjectId(blobId));
        }
        catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            revWalk.dispose();
        }
	}

	@SneakyThrows
	public BlobId insertCommit(CommitBuilder commit)
	{
    	// Unlike the blob writes, the resulting id is not checked for null here.
    	ObjectInserter inserter = repository.newObjectInserter();
            ObjectId objectId;
            try {
                objectId = inserter.insert(commit);
            }
            
            catch (IOException e) {
                throw AppException.wrap(e);
            } finally {
                inserter.release();
            }
        return BlobId.of(objectId);
	}

	@SneakyThrows
	public BlobId insertTag(TagBuilder tag) {
    	ObjectInserter inserter = repository.newObjectInserter();
        ObjectId objectId;
        try {
            objectId = inserter.insert(tag);
        }
        catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
    return BlobId.of(objectId);
	}

	@SneakyThrows
	public void appendFileContent(GitRef refName, FileEntry entry) {
		// The per-ref log file is created if missing. FileWriter opens it in append mode, so
		// earlier entries are kept, and each entry ends with the host line separator.
		File blameTxt = gitDir.getLogFile(refName);
        try {
        	if(blameTxt != null && !blameTxt.exists())
           	{
        		blameTxt.createNewFile();
           	}
        } catch (IOException e) {
            throw AppException.wrap(e);
        }

		FileWriter fileWriter = null;
        try {
			fileWriter = new FileWriter(blameTxt, true);
			fileWriter.write(entry.toString());
			fileWriter.write( getLineSeparator() );
		} catch (IOException e) {
			throw AppException.wrap(e);
		} finally {
			IoUtil.closeQuietly(fileWriter);
		}
	}

	/**
	 * Depth-first walk of the meta root. Non-empty directories only queue their subdirectories. An
	 * empty one starts an upward pass that deletes each empty directory and moves to its parent
	 * until it reaches a non-empty directory or the base, which is never deleted. For example,
	 * with base/a containing only an empty b, b is deleted, then a, and the pass stops at base.
	 */
	public void pruneEmptyDirs() {
		File baseDir = getGitDir().getMetaRoot();
		Stack<File> pending = new Stack<File>();
		pending.push(baseDir);
		while(!pending.isEmpty()) {
			File dir = pending.pop();
			// Skips a directory that is missing, such as a meta root that was never created.
			if (!dir.exists())
			{
				continue;
			}
			File[] entries = IoUtil.listFiles(dir);
			if (entries.length > 0)
			{
				for(File file : entries) {
					if(file.isDirectory()) {
						pending.push(file);
					}
				}
				continue;
			}
			// walk upwards deleting empty directories until a non-empty one or the base is reached
			File parent = dir.getParentFile();
			File entry = dir;
			while (!entry.equals(baseDir))
			{
				entries = IoUtil.listFiles(entry);
				if (entries.length == 0)
				{
					File next = parent;
					parent = parent.getParentFile();
					// Stops the upward pass if the entry is not under the base path, so nothing
					// outside the meta root is deleted.
					if (!SVNPathUtil.isAncestor(baseDir.getAbsolutePath(), entry.getAbsolutePath()))
						break;
					IoUtil.delete(entry);
					entry = next;
				}
				else break;
			}
		}
	}

	public String getCleanMessage(RevCommit commit)
	{
		String message = commit.getFullMessage();
		// A commit with no message yields "". Otherwise metadata is stripped first and the message
		// filter is applied to what remains.
		if (message == null)
			return "";
		message = CommitHistoryProvider.getInstance().stripMetadata(message);
		message = MessageFilter.getInstance().apply(message);
		return message;
	}

	public SummaryResult summarizeCommits(Collection<BlobId> commits) {
		MergeInfo totalInfo = null;
		// Folds per-commit merge info starting from null. Unmapped commits contribute null, and an
		// empty collection passes null to SummaryResult.of.
		for (BlobId commit : commits)
		{
			MergeInfo tmp = summarizeCommit(commit);
			totalInfo = MergeInfo.mergeInfos(totalInfo, tmp);
		}
		return SummaryResult.of(totalInfo);
	}

	public boolean isMappingPresent(ScmType scmType) {
		return getMetaStore().contains(scmType);
	}

	public SvnOptions getFormatOptions() {
		return getMetaStore().getOptions();
	}

	public String getSvnUuid() {
		// Reads metaStore directly without ensureInitialized, so it needs the state to be loaded,
		// not cleared by close or reopen. The same holds for the two revision getters below.
		return metaStore.getUuid();
	}

	public int getStartRevision() {
		return metaStore.getStartRevision();
	}
	public int getEndRevision() {
		return metaStore.getEndRevision();
	}

	/**
	 * Remove any commit in result that is in parentof <id>
	 */
	@SneakyThrows
	private void removeReachableCommits(List result, BlobId id) {
		RevWalk walk = new RevWalk(getRepository());
		try {
			walk.reset();
			walk.markStart(walk.lookupCommit(id.toObjectId()));
			walk.setRevFilter(RevFilter.ALL);
			for (RevCommit c : walk) {
				result.remove(c);
				if (result.size() == 0)
					return;
			}
		} catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
			walk.dispose();
        }
	}

	private CommitDiff diffCommits(BlobId fromCommitId, BlobId commitId)
	{
		// Both commits are parsed, and the walker rooted at the first computes the diff to the
		// second.
		CommitWalker walker = new CommitWalker(this, parseCommit(fromCommitId));
		CommitDiff commitDiff = walker.diff(parseCommit(commitId));
		return commitDiff;
	}

	/**
	 * Maps the commit to its SVN revision and remote location. It then builds merge info for the
	 * single-revision range [revision, revision] at the change path, relative to the remote's URL.
	 * It returns null when the commit is unmapped or no remote matches.
	 */
	private MergeInfo summarizeCommit(BlobId commitId) {
		CommitMapping info = getUrlProvider().findMapping(commitId);
		if (info == null)
			return null;
		RemoteLocation remoteLocation = findRemoteBy(info);
		if (remoteLocation == null)
			return null;
    	RemoteAccess svn = createRemote(remoteLocation.getRemote());
		Change svnEntry = remoteLocation.getChange();
		TreeEditor editor = new TreeEditor(svn.getRelativeUrl());
		editor.addRange(svnEntry.getPath(), info.getRevision(), info.getRevision());
		MergeInfo mergeInfo = editor.build();
		return mergeInfo;
	}

	/**
	 * @param svnUrl
	 * @return null if svnUrl is not a part of remote
	 */
	private Change resolveSvnPath(RemoteUrl svnUrl, RemoteConfig remote) {
		// Two checks run in order: the repository roots must match, then the remote's base path
		// must be an ancestor of the URL path. For example, base "/svn/proj" and URL path
		// "/svn/proj/trunk/src" give the relative path "trunk/src", which the ref specs then
		// resolve or reject with null.
		RemoteUrl baseUrl = remote.getUrl();
		if (!SVNPathUtil.isWithinBasePath(baseUrl.getRootPath(), svnUrl.getRootPath()))
			return null;
        String basePath = baseUrl.getPath();
        String svnPath = svnUrl.getPath();
        if (!SVNPathUtil.isAncestor(basePath, svnPath))
        	return null;
        String relPath = SVNPathUtil.getRelativePath(basePath, svnPath);
        return remote.getRefSpecs().findChange(relPath);
	}

	@SneakyThrows
	private void failResolve(GitRef ref)
	{
		throw new AppException("Cannot resolve " + ref + " for repository at " + gitDir.getRootDirectory());
	}

	@SneakyThrows
	SvnUrlProvider findSvnUrlProvider(ConfigReader configReader, String fileName, String title)
	{
		// Formats are tried in registration order: native, legacy, then any added through
		// addFormat. The first non-null provider wins, and when none reads one an AppException is
		// thrown.
		for (SvnFormat f: formats)
		{
			SvnUrlProvider p = f.read(this, configReader, fileName, title);
			if (p != null)
			{
				return p;
			}
		}
        throw new AppException("SVN URL is not specified");
	}

	@SneakyThrows
	void saveSvnUrlProvider(ConfigReader configReader, String fileName, String title, SvnUrlProvider p)
	{
		// Saving uses the first registered format whose supports() accepts the provider.
		SvnFormat f = findFormatFor(p);
		if (f == null)
		{
	        throw new AppException("Cannot find corresponding format for saving SVN URL provider " + p);
		}
		f.write(this, configReader, fileName, title, p);
	}

	private SvnFormat findFormatFor(SvnUrlProvider p)
	{
		for (SvnFormat f: formats)
		{
			if (f.supports(p))
			{
				return f;
			}
		}
		return null;
	}

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor calls registerDefaultFormats.
     */
    private final List<SvnFormat> formats = new ArrayList<SvnFormat>(2);
	private void registerDefaultFormats()
	{
		formats.add(new NativeSvnFormat());
		formats.add(new LegacySvnFormat());
	}

    private void ensureInitialized() {
        // If any of the three is null, all derived state is rebuilt, including remoteRegistry and
        // fileModeSupported. The config wrapper comes first because the path encoding is read from
        // it, and the meta store is loaded before the registry because the registry load reads
        // from both.
        if (gitConfig == null || metaStore == null || pathEncoder == null) {
        	gitConfig = new GitConfigWrapper(repository.getConfig());
        	fileModeSupported = settings.isAllowed(this, "core", "filemode");
        	String pathnameEncoding = gitConfig.getPathnameEncoding();
        	pathEncoder = new SvnPathEncoder(pathnameEncoding);
        	File gitSvnDir = gitDir.getMetaStoreDirectory();
        	metaStore = new MetaStore(gitSvnDir, this);
        	metaStore.load();
        	remoteRegistry = new RemoteConfigs();
        	remoteRegistry.load(this, gitConfig, metaStore);
        }
    }


	private void setRepositoryOpen(boolean b) {
		repoOpen = b;
	}

	private void releaseResources()
	{
		// The repository is closed only if this object still holds it open. Clearing the three
		// fields makes the next ensureInitialized reload them, while remoteRegistry is left as it
		// was.
		if (repoOpen) {
			repository.close();
			setRepositoryOpen(false);
		}
        if (gitConfig != null || metaStore != null || pathEncoder != null) {
            gitConfig = null;
            metaStore = null;
            pathEncoder = null;
        }
        if (gitConfig != null || metaStore != null || pathEncoder != null) {
            gitConfig = null;
            metaStore = null;
            pathEncoder = null;
        }
	}
}
