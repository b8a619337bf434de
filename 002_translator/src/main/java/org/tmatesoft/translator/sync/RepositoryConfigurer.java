/*
 * Sets up translation for a Subversion repository that has no configuration yet. It checks the
 * location, registers the project files with the storage format and writes a default authors file
 * when none exists. It then fills TranslatorSettings with global options plus one entry per
 * translation root, writes the config, and reloads and saves the settings. Optional collaborators
 * (storage format, mapping rules, progress, strategy) are set through setters, and their getters
 * substitute defaults when null. The strategy listener hears when configuration starts, when the
 * config file is written and when it finishes.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.commands.ConfigureOptions;
import org.tmatesoft.translator.commands.BranchLayoutSearch;
import org.tmatesoft.translator.commands.ReportListener;
import org.tmatesoft.translator.commands.paths.ConfigHandle;
import org.tmatesoft.translator.commands.InstallListener;
import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.config.ConfigTextExporter;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfigWriter;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.Resources;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.UserHookException;

public class RepositoryConfigurer {

    private static final String ENCODING = "UTF-8";

    private final TranslationRepository location;

    // negative revision is treated as -1.
    private long startRevision;

    private boolean forceInit;

    private StorageFormat storageFormat;

    private ReportListener mappingRules;

    private Releasable progress;

    private InstallListener strategy;

    public RepositoryConfigurer(TranslationRepository location) {
        this.location = location;
        // Fills in defaults so the getters return them before any setter runs.
        reset();
    }

    public TranslationRepository getLocation() {
        return location;
    }

    public ProcessConfig getSvnRepository() {
        return location.getLayout();
    }

    public File getSvnDir() {
        return location.getRootDir();
    }

    public TranslatorContext getReporter() {
        return location.getCleaner();
    }

    /**
     * Any negative value is reported as -1; for example, -5 becomes -1.
     */
    public long getStartRevision() {
        return startRevision < 0 ? -1 : startRevision;
    }

    public RepositoryConfigurer setStartRevision(long revision) {
        this.startRevision = revision;
        return this;
    }

    public boolean isForceInit() {
        return forceInit;
    }

    public RepositoryConfigurer setForceInit(boolean value) {
        this.forceInit = value;
        return this;
    }

    public StorageFormat getStorageFormat() {
        return storageFormat == null ? StorageFormat.DEFAULT : storageFormat;
    }

    public RepositoryConfigurer setStorageFormat(StorageFormat storageFormat) {
        this.storageFormat = storageFormat;
        return this;
    }

    public ReportListener getMappingRules() {
        return mappingRules == null ? ReportListener.NO_OP : mappingRules;
    }

    public RepositoryConfigurer setMappingRules(ReportListener mappingRules) {
        this.mappingRules = mappingRules;
        return this;
    }

    public Releasable getProgress() {
        return progress == null ? Releasable.NOOP : progress;
    }

    public InstallListener getStrategy() {
        return strategy == null ? InstallListener.DEFAULT : strategy;
    }

    public void setStrategy(InstallListener strategy) {
        this.strategy = strategy;
    }

    public void setProgress(Releasable progress) {
        this.progress = progress;
    }

    /**
     * Restores the defaults the constructor relies on. The progress is left as it is.
     */
    public RepositoryConfigurer reset() {
        return setStartRevision(-1)
                .setForceInit(false)
                .setStorageFormat(StorageFormat.DEFAULT)
                .setMappingRules(ReportListener.NO_OP)
                ;
    }

    /**
     * Takes the start revision from the command options.
     */
    public RepositoryConfigurer setRemoteRevision(ConfigureOptions options) {
        return setStartRevision(options.getRevision());
    }

    /**
     * Throws UsageException when the location is not a Subversion repository and UserHookException
     * when a primary file already exists. Both checks run before any listener is notified or any
     * file is touched.
     */
    public void configure() throws TranslatorException {

        if (!location.isSvnRepository()) {
            throw UsageException.create("'%s' is not a Subversion repository.", getSvnDir());
        }

        if (location.hasPrimaryFile()) {
            throw UserHookException.create("The repository at '%s' is already configured.", getSvnDir());
        }
        getMappingRules().begin();
        getStrategy().configurationStarted();

        // Registers the project, git dir, svn dir and config files with the storage format before
        // anything is written.
        getStorageFormat().addFile(getSvnRepository().getProjectDir());
        getStorageFormat().addFile(getSvnRepository().getGitDirFile());
        getStorageFormat().addFile(getSvnRepository().getSvnDirFile());
        getStorageFormat().addFile(getSvnRepository().getConfigFile());

        // The progress is released here and again once the roots have been built.
        getProgress().release();

        File configFile = getSvnRepository().getConfigFile();
        BranchLayoutSearch search = BranchLayoutSearch.create(getReporter());
        // discard is true only when a branch layout search exists and already contains the config
        // file. In writeConfig it decides whether the repo file or the reporter's default file is
        // targeted.
        boolean discard = search != null && search.contains(configFile);

        File authorsFile = getSvnRepository().getAuthorsFile();
        // An existing authors file is kept as it is; only a missing one is created and registered.
        if (!authorsFile.exists()) {
            // create initial author settings file
            getStorageFormat().setAuthorsFile(authorsFile);
            writeAuthorsFile(authorsFile);
        }

        // The start revision is checked against the repository before settings are built, and the
        // returned value is what every root records as its minimal revision.
        long revision = location.checkMinimalRevision(getStartRevision());

        TranslatorSettings settings = TranslatorSettings.forProject(getSvnRepository());
        settings.loadConfig();

        configureTranslator(settings, isForceInit());

        // Roots are built from the mapping rules and progress. Each root then receives its trunk,
        // git dir, ref mappings and minimal revision.
        List<HookLocation> roots = location.buildTranslationRoots(getMappingRules(), getProgress());
        for (HookLocation root : roots) {
            configureBranch(settings, root, revision);
        }
        writeConfig(settings.getConfig(), configFile, discard);

        // release used resources as soon as possible.

        getProgress().release();

        // Reloaded and saved, after which the saved file is handed to the storage format.
        settings.reloadConfig();
        settings.saveConfig();
        // set config file for saved config

        getStorageFormat().setConfig(new ConfigHandle(settings.getConfigFile()));

        // The location's cache is cleared before the strategy hears that the config was written.
        location.resetCache();
        getStrategy().configFileWritten(settings.getConfigFile());
        getStrategy().configurationFinished();
    }

    /**
     * Takes the bundled authors template, passes it through ConfigTextExporter and writes it as
     * UTF-8 with a trailing newline. SVNException is logged and rethrown as TranslatorException.
     */
    private void writeAuthorsFile(File file) {
        String content = Resources.getInstance().getString("authors");
        content = ConfigTextExporter.export(content);

        try {
            SVNFileUtil.writeToFile(file, content + "\n", ENCODING);
        } catch (SVNException e) {
            ErrorLogger.getInstance().error(e);
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Sets force plus the svn dir, active config and authors file paths on the given settings, and
     * returns the same instance.
     */
    private TranslatorSettings configureTranslator(TranslatorSettings settings, boolean force) {
        settings.setForce(force);
        settings.setSvnDir(getSvnRepository().getSvnDirFile());
        settings.setActiveConfig(getSvnRepository().getRepoConfigFile());
        settings.setAuthorsFile(getSvnRepository().getAuthorsFile());
        return settings;
    }

    private void configureBranch(TranslatorSettings settings, HookLocation root, long revision) {
        settings.setTrunk(root.getName(), root.getTrunkPath());
        settings.setGitDir(root.getName(), root.getNormalizedPath());

        settings.setPathEncoding(root.getName(), ENCODING);

        // address of the default ref is separated by colon.
        String rootUrl = root.getFile() + ":" + "refs/heads/master";
        settings.setDefaultRef(root.getName(), rootUrl);

        // mapping rule is separated by colon.
        String branches = root.getBranchesPath() + "/*" + ":" + "refs/heads/" + "*";
        settings.setBranch(root.getName(), branches);

        String shelves = root.getShelvesPath() + "/*" + ":" + "refs/shelves/" + "*";
        settings.setShelves(root.getName(), shelves);

        String tags = root.getTagsPath() + "/*" + ":" + "refs/tags/" + "*";
        settings.setTag(root.getName(), tags);

        settings.setMinimalRevision(root.getName(), revision);
    }

    /**
     * Writes with format 0. The options file is first taken from the layout. Without discard it is
     * replaced by the reporter's default file; with discard the repo file is set to the config
     * file instead.
     */
    private void writeConfig(RepositoryConfig config, File configFile, boolean discard) {
        RepositoryConfigWriter writer = new RepositoryConfigWriter(config);
        writer.setOptionsFile(getSvnRepository().getOptionsFile());
        writer.setFormat(0);
        if (discard) {
            writer.setRepoFile(configFile);
        } else {
            writer.setOptionsFile(getReporter().getDefaultFile());
        }
        writer.write();
    }
}
