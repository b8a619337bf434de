/*
 * Prints registration results to the console. beginReport prints the version header.
 * printRegistration lists the fields that are present on the registration info, then the
 * repository allowance, then a success banner. reportFailure prints a red failure banner, and
 * endReport does nothing.
 */
package org.tmatesoft.translator.commands;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.registration.RegistrationException;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.util.ProductInfo;

public class RegistrationPrinter implements RegistrationReport {

    /**
     * The pattern gives the full month name, a two-digit day and a four-digit year. The formatter
     * instance is shared by all printers.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

    private final ConsoleReporter console;

    public RegistrationPrinter(ConsoleReporter console) {
        this.console = console;
    }

    public void beginReport() {
        console.printVersion();
    }

    public void printRegistration(RegistrationInfo info, int committersLimit,
            int repositoryLimit, int repositoriesUsed) {
        console.printEmptyLine();
        console.printFormatted("Registration information:");
        console.printEmptyLine();

        final String registeredFor = info.getRegisteredFor();
        if (registeredFor != null) {
            console.printFormatted("    Registered for:       %s", registeredFor);
        }
        final String purchaseId = info.getPurchaseId();
        if (purchaseId != null) {
            console.printFormatted("    Purchase ID:          %s", purchaseId);
        }
        // A negative committers limit suppresses this line entirely.
        if (committersLimit >= 0) {
            console.printFormatted("    Committers Limit:     %s", committersLimit);
        }

        // Each of the date and scope lookups sits in its own try block. A RegistrationException in
        // one is only logged, and the remaining fields still print.
        try {
            final Date expirationDate = info.getExpirationDate();
            if (expirationDate != null) {
                console.printFormatted("    Expiration date:      %s",
                        dateFormat.format(expirationDate));
            }
        } catch (RegistrationException e) {
            ErrorLogger.getInstance().log(e);
        }

        try {
            final Date upgradesDate = info.getFreeUpgradesDate();
            if (upgradesDate != null) {
                console.printFormatted("    Free upgrades until:  %s",
                        dateFormat.format(upgradesDate));
            }
        } catch (RegistrationException e) {
            ErrorLogger.getInstance().log(e);
        }

        try {
            if (info.getScope().isEap()) {
                console.printFormatted("    Registration scope:   %s EAP builds.",
                        ProductInfo.getInstance().getName());
            }
        } catch (RegistrationException e) {
            ErrorLogger.getInstance().log(e);
        }

        // A negative repository limit skips the whole allowance block.
        if (repositoryLimit >= 0) {
            // The remaining count is clamped at zero. With a limit of 5 and 3 used, 2 remain and
            // the "may use this key" line prints. With a limit of 5 and 7 used, max(-2, 0) gives 0
            // and the "no longer be used" line prints.
            final int repositoriesLeft = Math.max(repositoryLimit - repositoriesUsed, 0);

            console.printEmptyLine();
            if (repositoriesLeft == 0) {
                // In this branch the plural word follows the limit, not the remaining count, so a
                // limit of 1 prints "repository".
                console.printFormatted("    This key has been used to register %s %s; it may no longer be used.",
                        repositoryLimit, repositoryLimit > 1 ? "repositories" : "repository");
            } else {
                console.printFormatted("    You may use this key to register %s more %s (out of %s).", repositoriesLeft,
                        repositoriesLeft > 1 ? "repositories" : "repository",
                        repositoryLimit);
            }
        }

        // The success banner prints regardless of which fields above were shown or failed.
        console.printEmptyLine();
        console.printFormatted("REGISTRATION SUCCESSFUL");
        console.printEmptyLine();
        console.printFormatted("Thank you for registering %s!", ProductInfo.getInstance().getName());
        console.printFormatted("Visit http://www.%s/ in case you have any questions and for more information on %s.",
                ProductInfo.getInstance().getDomain(),
                ProductInfo.getInstance().getName());
    }

    public void endReport() {
    }

    public void reportFailure() {
        console.printEmptyLine();
        console.printRed("REGISTRATION FAILED");
        console.printEmptyLine();
    }
}
