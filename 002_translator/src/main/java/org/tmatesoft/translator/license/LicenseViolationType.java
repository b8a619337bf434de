package org.tmatesoft.translator.license;

/**
 * The licence checks that LicenseValidator runs, each naming the rule that a violation breaks.
 */
public enum LicenseViolationType {
    NO_LICENSE,
    SUPPORTED_VERSIONS_MISMATCH,
    REPOSITORIES_LIMIT_EXCEEDED,
    COMMITTERS_LIMIT_EXCEEDED,
    SUPPORTED_REPOSITORY_ID_MISMATCH,
    TRIAL_LICENSE_EXPIRED,
    EAP_BUILD_EXPIRED,
    LICENSE_EXPIRED,
    UPGRADE_UNTIL_LIMIT_EXCEEDED
}
