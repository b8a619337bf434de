package lib.core.base.engine.model.filter;

/**
 * The paths of a remote section that a translation keeps.
 */
public interface DirectoryFilter {

    /** Keeps every path. */
    DirectoryFilter DEFAULT = new DirectoryFilter() {
        public boolean accept(String path) {
            return true;
        }
    };

    /** Whether the path, relative to the section, is kept. */
    boolean accept(String path);
}
