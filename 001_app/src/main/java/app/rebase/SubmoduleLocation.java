/*
 * Immutable pair of a file and a name, both fixed in the constructor.
 */
package app.rebase;

import java.io.File;

public class SubmoduleLocation {

    private final File file;
    private final String name;

    public SubmoduleLocation(File file, String name) {
        this.file = file;
        this.name = name;
    }

    public File getFile() {
        return this.file;
    }

    public String getName() {
        return this.name;
    }

}
