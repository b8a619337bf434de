/*
 * Installs a registration key into a Subversion repository where the product is already installed,
 * then prints a summary. run calls prepare, installKey and cleanupBackup in that order. installKey
 * validates the key and writes the install date and limits into the repository's
 * RegistrationStore. It can also mirror this data into a registry group, and it runs license
 * checks before anything is saved. cleanupBackup then copies the source key file over the
 * installation's key file, keeping a renamed backup until the copy is done. The caller sets mode
 * and ignoreWarnings beforehand to choose how the result is printed and whether license violations
 * stop the install.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lib.shaded.core.common.errors.FileOperationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.commands.AbstractKeyCommand;
import org.tmatesoft.translator.commands.RegistrationReport;
import org.tmatesoft.translator.license.LicenseViolationType;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.registry.GroupMembers;
import org.tmatesoft.translator.registry.KeyFormatException;
import org.tmatesoft.translator.registry.KeyLimit;
import org.tmatesoft.translator.registry.RegistryGroup;
import org.tmatesoft.translator.registry.RegistryKeyEntry;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.UserHookException;
import org.tmatesoft.translator.util.ViolationsException;

public class KeyInstaller extends AbstractKeyCommand {

    /**
     * Printer for the final registration summary; setMode returns this, so it can be chained after
     * construction.
     */
    private RegistrationReport mode = RegistrationReport.DEFAULT;
    /**
     * When true, license violations no longer abort the install; the registry validity checks that
     * follow still do.
     */
    private boolean ignoreWarnings = false;

    public KeyInstaller(TranslationRepository repository) {
        super(repository);
    }

    /**
     * Lets the base command hand back this instance typed as KeyInstaller.
     */
    @Override
    protected KeyInstaller self() {
        return this;
    }

    public RegistrationReport getMode() {
        return mode;
    }

    public KeyInstaller setMode(RegistrationReport mode) {
        this.mode = mode;

        return this;
    }

    public boolean isIgnoreWarnings() {
        return ignoreWarnings;
    }

    public void setIgnoreWarnings(boolean ignoreWarnings) {
        this.ignoreWarnings = ignoreWarnings;
    }

    @Override
    protected KeyInstaller prepare()
            throws TranslatorException {

        // the caller may have set the mode to null;
        // fall back to the default one then.
        if (getMode() == null) {
            setMode(RegistrationReport.DEFAULT);
        }

        return (KeyInstaller) super.prepare();
    }

    /**
     * The order matters: prepare must run before installKey reads the key and mode. The key file
     * is copied only after installKey returns without throwing, so a rejected key never reaches
     * the key file copy.
     */
    public void run()
            throws TranslatorException {
        prepare();

        installKey();

        cleanupBackup();
    }
    
    /**
     * Checks run before the store is opened: a key is present, the target is a Subversion
     * repository, the product is installed, and the key id is readable. Once the store is open, a
     * key id equal to the installed one is rejected.
     */
    public void installKey()
            throws TranslatorException {
        if (null == getRegistrationKey()) {
            throw UserHookException.create("No registration key provided.");
        }

        if (!getRepository().isSvnRepository()) {
            throw UsageException.create("'%s' is not a Subversion repository.",
                    getRepositoryLocation());
        }

        if (!getRepository().hasTertiaryFile()) {
            throw UsageException.create("%s is not yet installed into repository at '%s'.",
                            ProductInfo.getInstance().getName(),
                            getRepositoryLocation());
        }

        String k = getRegistrationKey().getKeyId();
        if (null == k) {
            throw UserHookException.create("Invalid registration key.");
        }

        RegistrationStore store = getRepository().openInitialized();

        if (k.equals(store.getInstalledKeyId())) {
            throw UserHookException.create("The registration key is already installed into this repository.");
        }

        // A repository with no recorded id gets its computed signature stored, so the registry
        // lookups below receive that id.
        RepositoryId repositoryId = store.getRepositoryId();
        if (repositoryId == null) {
            repositoryId = getRepository().getRepositorySignature();
            store.setRepositoryId(repositoryId);
        }

        store.setRegistrationKey(getRegistrationKey());
        // Throws UsageException when the requested committers limit does not fit the key; a null
        // result means the key has no limits.
        KeyLimit limit = resolveCommitterLimit();

        store.setInstallDate(k, new Date());
        // An unlimited key stores -1 for both limits, and the same -1 is passed on to the printed
        // summary.
        if (limit == null) {
            // -1 stands for no concrete limit
            store.setCommittersLimit(k, -1);
            store.setRepositoriesLimit(k, -1);
        } else {
            store.setCommittersLimit(k, limit.getCommitters());
            store.setRepositoriesLimit(k, limit.getRepositories());
        }

        RegistryGroup registryGroup = null;
        GroupMembers memberRepositories = null;
        RegistryKeyEntry registryRepository = null;
        RegistrationStore registryStore = null;


        // For a redundant key, registryGroup is set only when a target group exists and passes the
        // validity check below; otherwise it stays null and no registry entries are written. A key
        // that is not redundant always uses the default group.
        if (getRegistrationKey().isRedundant()) {
            // the target group is only used when both the key entry
            // and the repository store there are valid

            RegistryGroup targetGroup = getRegistry().getTargetGroup();
            if (targetGroup != null) {
                GroupMembers targetGroupRepositories =
                        getRegistry().getMembers(targetGroup);
                RegistryKeyEntry targetRepository =
                        targetGroupRepositories.getKeyEntry(k);
                RegistrationStore targetStore =
                        targetGroupRepositories.getRepositoryStore(repositoryId);

                if (targetRepository.isValid() &&
                        targetStore.isValid()) {
                    registryGroup = targetGroup;
                }

            }

        } else {

            registryGroup = getRegistry().getDefaultGroup();

        }

        if (registryGroup != null) {

            memberRepositories = getRegistry().getMembers(registryGroup);

            registryStore = memberRepositories.getRepositoryStore(repositoryId);
            registryRepository = memberRepositories.getKeyEntry(k);

            // A load failure caused by an IOException is turned into a generic registry error, and
            // other TranslatorExceptions propagate unchanged; both are logged first.
            try {
                registryStore.load();
                registryRepository.load();
            } catch (TranslatorException ex) {
                ErrorLogger.getInstance().log(ex);

                Throwable iex = ex.getCause();
                if (iex != null && iex instanceof IOException) {
                    throw newRegistryError();
                } else {
                    throw ex;
                }
            }


            // Copies the repository store's data into the registry copies so they agree before
            // validation.
            registryStore.update(store);

            registryRepository.setRegistrationKey(getRegistrationKey());
            registryRepository.update(store);

            store.setRegistryGroup(registryGroup);

        }

        // registryRepository is still null here when no registry group was chosen.
        LicenseValidator validator = getRepository().newLicenseValidator();

        validator.setStore(store);
        validator.setRepository(registryRepository);

        validator.enableCheck(LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH);
        validator.enableCheck(LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED);
        validator.enableCheck(LicenseViolationType.LICENSE_EXPIRED);
        validator.enableCheck(LicenseViolationType.EAP_BUILD_EXPIRED);
        validator.enableCheck(LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH);

        List violations = validator.collectViolations();

        // Violations stop the install unless ignoreWarnings is set; the saves below are reached
        // only after this and the two registry checks pass.
        boolean rejected = !violations.isEmpty();

        if (!isIgnoreWarnings() && rejected) {
            throw invalidKeyError(violations);
        }

        // Registry validity is enforced even when warnings are ignored.
        if (registryRepository != null && !registryRepository.isValid()) {
            throw newRegistryError();
        }

        if (registryStore != null && !registryStore.isValid()) {
            throw newRegistryError();
        }

        // Saves the repository store first, then the registry store, then the key entry.
        store.save();

        if (registryStore != null) {
            registryStore.save();
        }
        if (registryRepository != null) {
            registryRepository.save();
        }

        // The summary always reads the default group, even when the key was registered under the
        // target group or under none.
        RegistryGroup targetRegistry =
            getRegistry().getDefaultGroup();

        RegistryKeyEntry reportRepository
                = getRegistry().getMembers(targetRegistry).getKeyEntry(k);

        reportRepository.load();

        // the number of repositories checked out with this key
        // (and this committers limit, if there is one)
        int repositoriesCheckedOut = 0;

        Set aliases = reportRepository.getRepositoryIds();
        if (limit == null) {
            // With no limit, every repository id recorded for the key counts. With a limit of 25
            // committers and recorded limits 25, 25 and 50, the loop counts 2.
            repositoriesCheckedOut = aliases.size();
        } else {
            for (RepositoryId id : (Set<RepositoryId>) aliases) {
                int clusterId = reportRepository.getLimit(id);

                if (clusterId == limit.getCommitters()) {
                    repositoriesCheckedOut++;
                }

            }
        }

        getMode().printRegistration(
                getRegistrationKey(),
                limit == null ? -1 : limit.getCommitters(),
                limit == null ? -1 : limit.getRepositories(),
                repositoriesCheckedOut
        );
    }

    /**
     * Does nothing without a source key file. Otherwise it renames the existing key file to a
     * backup, copies the source into its place, and on a copy failure moves the backup back. The
     * copy failure itself is not rethrown, and a failure to delete the backup is only logged.
     */
    private void cleanupBackup() {
        File installationFile = getSourceKeyFile();
        if (installationFile == null) {
            return;
        }

        File keyFile = getInstallation().getKeyFile();
        File backupFile = backupExistingFile();

        try {
            FileUtil.copy(installationFile, keyFile);
        } catch (FileOperationException ex) {
            // restore the old key file
            restoreBackup(backupFile);
        }

        if (backupFile != null) {
            try {
                FileUtil.deleteFile(backupFile);
            } catch (FileOperationException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
    }

    /**
     * Returns null when there is no key file or the backup cannot be created or renamed; the key
     * file is then overwritten with no backup to restore.
     */
    private File backupExistingFile() {
        File keyFile =
            getInstallation().getKeyFile();

        if (!keyFile.exists()) {
            return null;
        }

        File backupFile = null;

        try {
            backupFile = SVNFileUtil.createUniqueFile(keyFile.getParentFile(), keyFile.getName(), ".backup", false);
        } catch (SVNException ex) {
            ErrorLogger.getInstance().log(ex);
            return null;
        }

        try {
            SVNFileUtil.rename(keyFile, backupFile);
        } catch (SVNException ex) {
            ErrorLogger.getInstance().log(ex);
            return null;
        }

        return backupFile;
    }

    /**
     * Deletes whatever the failed copy left and renames the backup back; each step logs its
     * failure and carries on.
     */
    private void restoreBackup(
            File backupFile) {
        if (backupFile == null) {
            return;
        }

        File keyFile
                = getInstallation().getKeyFile();

        try {
            FileUtil.deleteFile(keyFile);
        } catch (FileOperationException ex) {
            ErrorLogger.getInstance().log(ex);
        }

        try {
            SVNFileUtil.rename(backupFile, keyFile);
        } catch (SVNException ex) {
            ErrorLogger.getInstance().log(ex);
        }
    }

    /**
     * Rules: an unlimited key with a positive requested limit is an error, and an unlimited key
     * otherwise gives null. A single limit is taken when none was requested. Otherwise the limit
     * whose committers count equals the requested one is returned, and anything else throws a
     * UsageException listing the options.
     */
    private KeyLimit resolveCommitterLimit()
            throws TranslatorException {

        List limits = null;

        try {
            limits = getRegistrationKey().getLimits();
        } catch (KeyFormatException ex) {
            throw TranslatorException.wrap(ex);
        }

        if (limits.isEmpty() && getCommittersLimit() > 0) {
            throw UsageException.create("Invalid committers limit specified: %s;\nRegistration key provides unlimited repository access.", getCommittersLimit());
        }

        if (limits.isEmpty()) {
            // no limits
            return null;
        }

        if (limits.size() == 1 && getCommittersLimit() <= 0) {
            return (KeyLimit) limits.get(0);
        }

        for (KeyLimit limit : (List<KeyLimit>) limits) {
            if (limit.getCommitters() == getCommittersLimit()) {
                return limit;
            }
        }

        // the requested limit is either not specified
        // or matches none of the key's limits

        StringBuilder resolvedLimits
                = new StringBuilder();

        // Joins the committer counts in natural language: 10, 25, 50 gives "10, 25 and 50." and a
        // single 10 gives "10.".
        for (int i = 0; i < limits.size(); i++) {
            if (i != 0 && i != limits.size() - 1) {
                resolvedLimits.append(", ");
            } else if (i != 0 && i == limits.size() - 1) {
                resolvedLimits.append(" and ");
            }

            resolvedLimits.append(((KeyLimit) limits.get(i)).getCommitters());
        }

        resolvedLimits.append(".");

        // A requested limit of zero or below means none was given.
        if (getCommittersLimit() <= 0) {
            throw UsageException.create("Committers limit is not specified; available options: %s", resolvedLimits.toString());
        } else {
            throw UsageException.create("Invalid committers limit is specified: %s; available options: %s", getCommittersLimit(), resolvedLimits.toString());
        }

    }

    /**
     * Wraps the violation list under a fixed heading so the caller can report every failed check
     * at once.
     */
    private TranslatorException invalidKeyError(List violations) {
        return new ViolationsException(
                "Invalid registration key provided:",
                violations);
    }
}
