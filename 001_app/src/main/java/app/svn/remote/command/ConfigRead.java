package app.svn.remote.command;

import java.io.File;

/** git config --get section.key; a key that is not set gives empty output. */
public class ConfigRead extends GitCommand<ConfigRead> {

    private String section;

    ConfigRead(String git, File gitDir) {
        super(git, gitDir, "config", "--get");
    }

    public ConfigRead section(String name) {
        section = name;
        return this;
    }

    public ConfigRead key(String name) {
        operands.add(section + "." + name);
        return this;
    }

    @Override
    public ConfigRead execute() {
        run(0, 1);
        return this;
    }
}
