package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.registration.RegistrationException;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A job on a repository's registration key: the key, read from a key file or handed in, the
 * requested committers limit and the registry that counts the key's repositories.
 */
public abstract class AbstractKeyCommand {

    private final TranslationRepository repository;
    private RegistrationInfo registrationKey;
    private File sourceKeyFile;
    private int committersLimit;

    protected AbstractKeyCommand(TranslationRepository repository) {
        this.repository = repository;
    }

    protected abstract AbstractKeyCommand self();

    /**
     * Reads the key file when no key was handed in; a malformed key, or one that can't be
     * verified, is refused here, before anything is written.
     */
    protected AbstractKeyCommand prepare() throws TranslatorException {
        if (registrationKey == null && sourceKeyFile != null) {
            try {
                registrationKey = RegistrationInfo.read(sourceKeyFile);
            } catch (RegistrationException e) {
                throw TranslatorException.wrap(e);
            }
        }
        return self();
    }

    public TranslationRepository getRepository() {
        return repository;
    }

    public File getRepositoryLocation() {
        return repository.getRootDir();
    }

    public ProcessConfig getInstallation() {
        return repository.getLayout();
    }

    public TranslatorContext getRegistry() {
        return repository.getCleaner();
    }

    public RegistrationInfo getRegistrationKey() {
        return registrationKey;
    }

    public void setLicense(RegistrationInfo license) {
        this.registrationKey = license;
    }

    public File getSourceKeyFile() {
        return sourceKeyFile;
    }

    public void setSourceKeyFile(File sourceKeyFile) {
        this.sourceKeyFile = sourceKeyFile;
    }

    public int getCommittersLimit() {
        return committersLimit;
    }

    public void setCommittersLimit(int committersLimit) {
        this.committersLimit = committersLimit;
    }

    protected TranslatorException newRegistryError() {
        return TranslatorException.create("Failed to update the registration registry at '%s'.",
                getRegistry().getDefaultGroup());
    }
}
