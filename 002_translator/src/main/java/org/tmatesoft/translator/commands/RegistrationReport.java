package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.registration.RegistrationInfo;

/**
 * Where the outcome of a key installation is reported. DEFAULT reports nothing, as for the trial
 * that install sets up.
 */
public interface RegistrationReport {

    RegistrationReport DEFAULT = new RegistrationReport() {
        public void beginReport() {
        }

        public void printRegistration(RegistrationInfo info, int committersLimit, int repositoryLimit, int repositoriesUsed) {
        }

        public void endReport() {
        }

        public void reportFailure() {
        }
    };

    void beginReport();

    /**
     * A negative limit stands for none.
     */
    void printRegistration(RegistrationInfo info, int committersLimit, int repositoryLimit, int repositoriesUsed);

    void endReport();

    void reportFailure();
}
