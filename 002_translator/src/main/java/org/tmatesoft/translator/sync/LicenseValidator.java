/*
 * Checks the registration key installed for a translation repository against the limits the key
 * sets, and reports each breach as a RegistrationEntry holding a violation type and a formatted
 * message. Callers configure the validator through the fluent setters and enableCheck, then call
 * collectViolations. It first runs resolveDefaults, which fills any unset location, store, key id,
 * key entry and check set from the TranslationRepository context. Each enabled check reads its
 * limit for the key id from the RegistrationStore and returns null when the limit is absent or
 * met. Date checks compare whole days only, because truncateToDay clears the time of day before
 * every comparison.
 */
package org.tmatesoft.translator.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.license.LicenseViolationType;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.license.SupportedVersions;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.registry.RegistryKeyEntry;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseValidator {
  
  /**
   * Commit-count threshold passed to the author handler; authors it reports below this count are
   * subtracted before the committers limit is applied.
   */
  private static final int NON_FREQUENT_AUTHOR_COMMITS = 2;
  private static final int DAYS_PER_WEEK = 7;
  /**
   * Caps how many log entries the committers check reads, so a busy repository still produces a
   * bounded scan.
   */
  private static final int MAX_LOG_REVISIONS = 3000;
  /**
   * Equals 86,400,000 and is a long, so multiples such as 90 days (7,776,000,000 ms) are computed
   * in long arithmetic and do not overflow int.
   */
  private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
  
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy");
  
  private final TranslationRepository context;
  /**
   * Set of LicenseViolationType values to run. An empty set means every check, both in
   * isCheckEnabled and in resolveDefaults, which fills it with all values.
   */
  private final EnumSet checks;
  private LogLocation location;
  private RegistrationStore store;
  private String url;
  private RegistryKeyEntry repository;
  
  public LicenseValidator(TranslationRepository context) {
    this.context = context;
    this.checks = EnumSet.noneOf(LicenseViolationType.class);
  }
  
  public TranslationRepository getContext() {
    return context;
  }
  
  /**
   * Supplies the object whose default group's members provide the RegistryKeyEntry that
   * resolveDefaults loads for the key id.
   */
  public TranslatorContext getRepositoryManager() {
    return getContext().getCleaner();
  }

  public LogLocation getLocation() {
    return location;
  }

  public LicenseValidator setLocation(LogLocation location) {
    this.location = location;
    return this;
  }

  public RegistrationStore getStore() {
    return store;
  }

  public LicenseValidator setStore(RegistrationStore store) {
    this.store = store;
    return this;
  }

  /**
   * Adding any check switches the validator from "run everything" to "run only the enabled
   * checks", because isCheckEnabled treats an empty set as all checks.
   */
  public LicenseValidator enableCheck(LicenseViolationType check) {
    checks.add(check);
    return this;
  }

  public EnumSet getChecks() {
    return checks;
  }
  
  /**
   * Returns true for every type while the set is empty, so checks run even if collectViolations is
   * reached without resolveDefaults having filled the set.
   */
  private boolean isCheckEnabled(LicenseViolationType check) {
    return getChecks().isEmpty() || getChecks().contains(check);    
  }
  
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public RegistryKeyEntry getRepository() {
    return repository;
  }

  public void setRepository(RegistryKeyEntry repository) {
    this.repository = repository;
  }
  
  /**
   * Fills only the fields still null, so values set explicitly by the caller take precedence, and
   * returns this for chaining. The order matters: the store must be resolved before the key id,
   * which is read from it, and the key id before the key entry, which is looked up by it.
   */
  LicenseValidator resolveDefaults() throws TranslatorException {
    if (getLocation() == null) {
      setLocation(getContext().getMetadata());
    }
    if (getStore() == null) {
      setStore(getContext().openAndVerify());
    }
    if (getUrl() == null) {
      setUrl(getStore().getInstalledKeyId());
    }
    // The key entry is loaded only when a key id exists. With no installed key, repository stays
    // null, and collectViolations returns before any check that reads it.
    if (getRepository() == null) {
      final String url = getUrl();
      if (url != null) {
        final RegistryKeyEntry repository = getRepositoryManager()
            .getMembers(getRepositoryManager().getDefaultGroup()).getKeyEntry(url);
        repository.load();
        setRepository(repository);
      }
    }
    if (getChecks().isEmpty()) {
      getChecks().addAll(EnumSet.allOf(LicenseViolationType.class));
    }
    return this;
  }
  
  /**
   * Prefers the repository id recorded in the store and falls back to the context's repository
   * signature when the store has none.
   */
  private RepositoryId getDefaultRepositoryId() throws TranslatorException {
    RepositoryId id = getStore().getRepositoryId();
    if (id == null) {
      id = getContext().getRepositorySignature();
    }
    return id;
  }
  
  /**
   * Returns either a single NO_LICENSE entry or a list of zero or more violations in the fixed
   * order of the checks below. The validator returned by resolveDefaults is this same object, so
   * its resolved fields are the ones every check uses.
   */
  public List collectViolations() throws TranslatorException {
    final LicenseValidator validator = resolveDefaults();
    
    final String url = validator.getUrl();
    // Without an installed key id no other check can read limits. The result is an immutable
    // one-element list, so callers must not add to it.
    if (url == null) {
      return Collections.singletonList(validator.createNoLicenseInfo());
    }
    
    final List violations = new ArrayList();
    
    ErrorLogger.getInstance().log("License check: %s", getChecks());
    
    if (isCheckEnabled(LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH)) {
      final RegistrationEntry entry = validator.createVersionMismatch();
      if (entry != null) {
        violations.add(entry);
      }
    }

    if (isCheckEnabled(LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED)) {
      final RegistrationEntry entry = validator.createRepositoriesLimitInfo();
      if (entry != null) {
        violations.add(entry);
      }
    }
    
    if (isCheckEnabled(LicenseViolationType.COMMITTERS_LIMIT_EXCEEDED)) {
      final RegistrationEntry entry = validator.createCommittersLimitInfo();
      if (entry != null) {
        violations.add(entry);
      }
    }

    if (isCheckEnabled(LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH)) {
      final RegistrationEntry entry = validator.createRepositoryIdMismatch();
      if (entry != null) {
        violations.add(entry);
      }
    }

    if (isCheckEnabled(LicenseViolationType.TRIAL_LICENSE_EXPIRED)) {
      final RegistrationEntry entry = validator.createTrialExpiredInfo();
      if (entry != null) {
        violations.add(entry);
      }
    }
    
    if (isCheckEnabled(LicenseViolationType.EAP_BUILD_EXPIRED)) {
      final RegistrationEntry entry = validator.createEapExpiredInfo();
      if (entry != null) {
        violations.add(entry);
      }
    }
    
    if (isCheckEnabled(LicenseViolationType.LICENSE_EXPIRED)) {
      final RegistrationEntry entry = validator.createLicenseExpiredInfo();
      if (entry != null) {
        violations.add(entry);
      }
    }
    
    ErrorLogger.getInstance().log("License violations: %s", violations.isEmpty() ? "none" : violations);
    
    return violations;
  }
  
  /**
   * Formats its message with the product name, the context root directory and the product domain
   * as positional arguments 1 to 3.
   */
  private RegistrationEntry createNoLicenseInfo() {
    return new RegistrationEntry(
        LicenseViolationType.NO_LICENSE, 
        "Your copy of %1$s is not registered for repository at '%2$s'\n\n" +
        "You may continue to use %1$s for evaluation purposes.\n\n" +
        "For production use, please obtain another registration key at http://www.%3$s/ " +
        "and register %1$s.\n" +
        "Registration is free for Open Source, Educational and Startup projects.",
        ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain());
  }
  
  /**
   * A null SupportedVersions means the key places no version restriction. Otherwise the running
   * version and its EAP flag decide support.
   */
  private RegistrationEntry createVersionMismatch() {
    final SupportedVersions supportedVersion = getStore().getSupportedVersions(getUrl());
    if (supportedVersion == null) {
      return null;
    }
    
    final ProductInfo productInfo = ProductInfo.getInstance();
    
    if (supportedVersion.isSupported(productInfo.getVersion(), productInfo.isEap())) {
      return null;
    }
    
    return new RegistrationEntry(
        LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH, 
        "Your %1$s registration key for repository at '%2$s' is not valid for %1$s version %4$s;\n" +
        "  supported versions are %5$s or older.\n\n" +
        "You may continue to use %1$s for evaluation purposes.\n\n" +
        "For production use, please obtain another registration key at http://www.%3$s/ " +
        "and register %1$s.\n" +
        "Registration is free for Open Source, Educational and Startup projects.",
        ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain(), productInfo.getVersion(), supportedVersion.toString());
  }

  private RegistrationEntry createUpgradeLimitInfo() {
    final Date upgradeLimit = getStore().getUpgradeUntilDate(getUrl());
    if (upgradeLimit == null) {
      return null;
    }
    
    final Date buildDate = getBuildDate();
    if (buildDate == null) {
      return null;
    }

    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(upgradeLimit);
    truncateToDay(calendar);
    final Date effectiveUpgradeDate = calendar.getTime();
    
    if (buildDate.before(effectiveUpgradeDate)) {
      return null;
    }
    
    if (isCheckEnabled(LicenseViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED)) {
      return new RegistrationEntry(
          LicenseViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED, 
          "Your %1$s registration key for repository at '%2$s' is not valid for %1$s version %4$s;\n" +
          "  the registration key does not support %1$s builds published after %5$s.\n\n" +
          "You may continue to use %1$s for evaluation purposes.\n\n" +
          "For production use, please obtain another registration key at http://www.%3$s/ " + 
          "and register %1$s.\n" +
          "Registration is free for Open Source, Educational and Startup projects.",
          ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain(), ProductInfo.getInstance().getVersion(), DATE_FORMAT.format(effectiveUpgradeDate));
    }
    
    return null;
  }
  
  /**
   * A negative limit means the key sets no repository limit. The count reaching the limit is
   * allowed: with a limit of 3, three repository ids pass and four produce a violation.
   */
  private RegistrationEntry createRepositoriesLimitInfo() {
    final int repositoriesLimit = getStore().getRepositoriesLimit(getUrl());
    if (repositoriesLimit < 0) {
      return null;
    }
    
    // Counts the repository ids held by the key entry loaded in resolveDefaults.
    final Set repositoryUrls = getRepository().getRepositoryIds();
    ErrorLogger.getInstance().log("Repositories: %s; repositories limit: %s", repositoryUrls.size(), repositoriesLimit);
    if (repositoryUrls.size() <= repositoriesLimit) {
      return null;
    }
    
    return new RegistrationEntry(
        LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED, 
        "You have exceeded repositories limit set up by your %1$s registration key\n" +
        "for repository at '%2$s':\n" +
        "    Up to %4$s repositories are allowed; %5$s repositories have been found.\n\n" +
        "You may continue to use %1$s for evaluation purposes.\n\n" +
        "For production use, please obtain another registration key at http://www.%3$s/ " + 
        "and register %1$s.\n" +
        "Registration is free for Open Source, Educational and Startup projects.",
        ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain(), repositoriesLimit, repositoryUrls.size());
  }
  
  /**
   * Scans the repository log from HEAD back to the start revision and counts distinct authors. A
   * negative limit or Integer.MAX_VALUE skips the check entirely.
   */
  private RegistrationEntry createCommittersLimitInfo() {
    final int committersLimit = getStore().getCommittersLimit(getUrl());
    if (committersLimit < 0 || committersLimit == Integer.MAX_VALUE) {
      return null;
    }
    
    final LogPathFilter command = getContext().newLogPathFilter();
    command.setLocation(getLocation());
    command.setFromRevision(SVNRevision.HEAD);
    command.setToRevision(getLogStartRevision());
    command.setLimit(MAX_LOG_REVISIONS);
    
    final AuthorCountingHandler handler = new AuthorCountingHandler(this, committersLimit);
    // A failing log scan is logged and swallowed, so the counts below reflect only the entries the
    // handler received before the failure. An empty scan yields zero authors and no violation.
    try {
      command.run(handler);
    } catch (Throwable th) {
      ErrorLogger.getInstance().log(th, "Committers check: repository log failed");
    }
    
    final int authorsCount = handler.getAuthorCount();
    final int nonFrequentAuthorCount = handler.countAuthorsBelow(NON_FREQUENT_AUTHOR_COMMITS);
    
    ErrorLogger.getInstance().log("Total authors: %s; non-frequent authors: %s; committers limit: %s",
        authorsCount, nonFrequentAuthorCount, committersLimit);
    
    // A violation needs both tests to fail. With a limit of 5, seven authors of whom two are
    // reported as non-frequent give 7 - 2 = 5, which is within the limit, so no entry is produced.
    if (authorsCount <= committersLimit) {
      return null;
    }

    if (authorsCount - nonFrequentAuthorCount <= committersLimit) {
      return null;
    }
    
    return new RegistrationEntry(
        LicenseViolationType.COMMITTERS_LIMIT_EXCEEDED, 
        "You have exceeded committers limit set up by your %1$s registration key\n" +
        "for repository at '%2$s':\n" +
        "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
        "You may continue to use %1$s for evaluation purposes.\n\n" +
        "For production use, please obtain another registration key at http://www.%3$s/ " +
        "and register %1$s.\n" +
        "Registration is free for Open Source, Educational and Startup projects.",
        ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain(), committersLimit, authorsCount);    
  }
  
  /**
   * Picks the later of two midnights: one month before today, and the day the store first started.
   * If the first start was ten days ago, that day is used; if it was forty days ago, or is
   * unknown, the month-ago day is used.
   */
  private SVNRevision getLogStartRevision() {
    final Date currentDate = new Date();
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(currentDate);
    
    calendar.add(Calendar.MONTH, -1);
    truncateToDay(calendar);
    final Date monthAgo = calendar.getTime();
    
    Date startCheckDate = getStore().getFirstStartDate();
    if (startCheckDate != null) {
      calendar.setTime(startCheckDate);
      truncateToDay(calendar);
      startCheckDate = calendar.getTime();
    }
    if (startCheckDate == null || monthAgo.after(startCheckDate)) {
      startCheckDate = monthAgo;
    }
    
    // Converts the chosen day to a date-based revision, which the log scan uses as its lower
    // bound.
    return SVNRevision.create(startCheckDate);
  }
  
  /**
   * A null supported id means the key is not tied to one repository. Otherwise the id from
   * getDefaultRepositoryId must equal it.
   */
  private RegistrationEntry createRepositoryIdMismatch() throws TranslatorException {
    final RepositoryId supportedRepositoryId = getStore().getSupportedRepositoryId(getUrl());
    if (supportedRepositoryId == null) {
      return null;
    }
    
    final RepositoryId defaultRepositoryId = getDefaultRepositoryId();
    if (defaultRepositoryId.equals(supportedRepositoryId)) {
      return null;
    }
    
    return new RegistrationEntry(
        LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH, 
        "Your %s registration key is not valid for repository at '%s'.\n\n" +
        "You may obtain another registration key at http://www.%s/ web site and " +
        "register %s.\n" +
        "Registration is free for Open Source, Educational and Startup projects.", 
        ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain(),
        ProductInfo.getInstance().getName());
  }
  
  /**
   * EAP builds skip this check because they are limited by createEapExpiredInfo instead, and keys
   * not marked as trial are never reported here.
   */
  private RegistrationEntry createTrialExpiredInfo() {
    if (ProductInfo.getInstance().isEap()) {
      return null;
    }
    
    if (!getStore().isTrial(getUrl())) {
      return null;
    }
    
    final Date trialExpiryDate = getTrialExpiryDate();
    if (isValidAt(trialExpiryDate)) {
      return null;
    }

    return new RegistrationEntry(
        LicenseViolationType.TRIAL_LICENSE_EXPIRED, 
        "Your copy of %1$s is not registered for repository at '%2$s'.\n" +
        "You may use %1$s for evaluation purposes.\n\n" +
        "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
        "Registration is free for Open Source, Educational and Startup projects.",
        ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain());
  }
  
  /**
   * The start date falls back from the key's trial start to the store's first start and then to
   * the current time, so a missing record starts the trial now. A trial starting at 15:00 on day 0
   * ends at 00:00 on day 5, so it stays valid through day 4.
   */
  Date getTrialExpiryDate() {
    Date date = null;
    final String url = getUrl();
    if (url != null) {
      date = getStore().getTrialStartDate(url);
    }
    if (date == null) {
      date = getStore().getFirstStartDate();
    }
    if (date == null) {
      date = new Date();
    }
    
    // trial period lasts five days
    final long effectiveStart = date.getTime() + 5 * MILLIS_PER_DAY;
    
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(effectiveStart);
    truncateToDay(calendar);
    
    return calendar.getTime();
  }
  
  /**
   * Runs only for EAP builds, which expire a fixed number of days after their build date
   * regardless of the key.
   */
  private RegistrationEntry createEapExpiredInfo() {
    if (!ProductInfo.getInstance().isEap()) {
      return null;
    }
    
    final Date eapExpiryDate = getEapExpiryDate();
    if (isValidAt(eapExpiryDate)) {
      return null;
    }
    
    return new RegistrationEntry(
        LicenseViolationType.EAP_BUILD_EXPIRED, 
        "Your %s %s early access (EAP) registration key for repository at '%s' has expired.\n\n" +
        "You may download new version and obtain new registration key at http://www.%s/ web site.\n" +
        "Registration is free for Open Source, Educational and Startup projects.", 
        ProductInfo.getInstance().getName(), ProductInfo.getInstance().getVersion(), getContext().getRootDir(), ProductInfo.getInstance().getDomain());
  }
  
  /**
   * Adds 90 days to the build date and truncates to midnight. A build made at 18:00 on day 0
   * therefore expires at 00:00 on day 90.
   */
  Date getEapExpiryDate() {
    final long effectiveStart = getBuildDate().getTime() + 3 * 30 * MILLIS_PER_DAY;
    
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(effectiveStart);
    truncateToDay(calendar);
    
    return calendar.getTime();
  }
  
  /**
   * Falls back from the product build date to the store's first start and then to the current
   * time, so callers always get a non-null date.
   */
  private Date getBuildDate() {
    Date date = ProductInfo.getInstance().getBuildDate();
    if (date == null) {
      date = getStore().getFirstStartDate();
    }
    if (date == null) {
      date = new Date();
    }
    return date;
  }

  /**
   * A key with no expiration date never expires. Otherwise the whole-day comparison in isValidAt
   * decides.
   */
  private RegistrationEntry createLicenseExpiredInfo() {
    final Date licenseExpiryDate = getStore().getExpirationDate(getUrl());
    if (licenseExpiryDate == null) {
      return null;
    }
    
    if (isValidAt(licenseExpiryDate)) {
      return null;
    }

    if (isCheckEnabled(LicenseViolationType.LICENSE_EXPIRED)) {
      return new RegistrationEntry(
          LicenseViolationType.LICENSE_EXPIRED, 
          "Your %1$s registration key for repository at '%2$s' has expired.\n" +
          "You may continue to use %1$s for evaluation purposes.\n\n" +
          "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
          "Registration is free for Open Source, Educational and Startup projects.",
          ProductInfo.getInstance().getName(), getContext().getRootDir(), ProductInfo.getInstance().getDomain());
    }
    
    return null;
  }
  
  /**
   * Both today and the given date are truncated to midnight, and validity requires today to fall
   * strictly before the expiry day. For an expiry on day D, day D-1 is valid, and day D itself is
   * already expired.
   */
  private boolean isValidAt(Date date) {
    final Calendar calendar = Calendar.getInstance();
    truncateToDay(calendar);
    final Date currentDate = calendar.getTime();
    
    calendar.setTime(date);
    truncateToDay(calendar);
    final Date expiryDate = calendar.getTime();
    
    return currentDate.before(expiryDate);
  }
  
  /**
   * Clears the hour, minute, second and millisecond fields but keeps the calendar's date and time
   * zone, so the result is local midnight of the same day.
   */
  private void truncateToDay(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }
}
