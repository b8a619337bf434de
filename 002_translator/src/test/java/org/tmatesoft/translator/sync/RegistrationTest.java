/*
 * Runs the trial and register flows against a fresh Subversion repository opened as a
 * TranslationRepository. For each test, user.home points at a temporary folder and is restored
 * afterwards. installTrial sets up a trial key through KeyInstaller.
 * violationsWithTrialStartedDaysAgo rewrites the stored install date and then asks a new
 * LicenseValidator for violations. The tests check that a malformed key given to register changes
 * nothing, and follow the trial from no key to its end between the fourth and fifth day.
 */
package org.tmatesoft.translator.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.commands.RegistrationReport;
import org.tmatesoft.translator.license.LicenseViolationType;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.util.TranslatorContext;

/**
 * register and the trial, on a Subversion repository that install would have set up: the
 * program's own trial, as install builds it, and a key file given to register.
 */
public class RegistrationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String home;
    private TranslationRepository repository;

    @Before
    public void createRepository() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", temp.newFolder("home").getPath());
        final File dir = new File(temp.getRoot(), "repo");
        assertEquals(0, new ProcessBuilder("svnadmin", "create", dir.getPath()).inheritIO().start().waitFor());
        repository = TranslationRepository.open(dir, TranslatorContext.getInstance());
        // The layout's tertiary file is created empty, with its parent folders, before each test.
        final File installed = repository.getLayout().getTertiaryFile();
        installed.getParentFile().mkdirs();
        installed.createNewFile();
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    /**
     * As install sets up the trial when the repository has no key.
     */
    private void installTrial() {
        // The key installer gets the trial license from the repository and ignores warnings, so
        // run installs it without asking.
        final KeyInstaller installer = repository.newKeyInstaller();
        installer.setMode(RegistrationReport.DEFAULT);
        installer.setLicense(repository.createTrialLicense());
        installer.setIgnoreWarnings(true);
        installer.run();
    }

    /**
     * Moves the installed key's install date back by the given number of days from now and saves
     * the store. With 4, the trial began four days ago. A new validator then collects the
     * violations.
     */
    private List<?> violationsWithTrialStartedDaysAgo(int days) {
        final RegistrationStore store = repository.openAndVerify();
        final Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -days);
        store.setInstallDate(store.getInstalledKeyId(), start.getTime());
        store.save();
        return repository.newLicenseValidator().collectViolations();
    }

    @Test
    public void malformedKeyIsRefusedAndNothingIsInstalled() throws Exception {
        installTrial();
        final String trial = repository.openAndVerify().getInstalledKeyId();
        final File key = temp.newFile("bad.key");
        Files.write(key.toPath(), "id=1\ntype=PAID\nsignature=x\nlimits=ten\n".getBytes(StandardCharsets.UTF_8));

        // register exits with 1 for the malformed key. The store still holds only the trial key,
        // and no key file is written to the layout.
        assertEquals(1, new SubGit().execute("register", "--key", key.getPath(), repository.getRootDir().getPath()));

        final RegistrationStore store = repository.openAndVerify();
        assertEquals(trial, store.getInstalledKeyId());
        assertEquals(1, store.getKeyIds().size());
        assertFalse(repository.getLayout().getKeyFile().exists());
    }

    @Test
    public void trialIsInForceAndExpiresOnItsFifthDay() throws Exception {
        final LicenseValidator unregistered = repository.newLicenseValidator();
        // Before any key is installed, the first violation is NO_LICENSE.
        final List<?> none = unregistered.collectViolations();
        assertEquals(LicenseViolationType.NO_LICENSE, ((RegistrationEntry) none.get(0)).getType());

        installTrial();
        final LicenseValidator validator = repository.newLicenseValidator();
        assertTrue(validator.collectViolations().isEmpty());
        assertTrue(validator.getStore().isTrial(validator.getUrl()));
        assertTrue(validator.getTrialExpiryDate().after(new Date()));

        // Started 4 days ago, the trial has no violations; started 5 days ago, it has exactly one,
        // TRIAL_LICENSE_EXPIRED.
        assertTrue(violationsWithTrialStartedDaysAgo(4).isEmpty());
        final List<?> expired = violationsWithTrialStartedDaysAgo(5);
        assertEquals(1, expired.size());
        assertEquals(LicenseViolationType.TRIAL_LICENSE_EXPIRED, ((RegistrationEntry) expired.get(0)).getType());
    }
}
