package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * Lets through the refs that the layout gives a Subversion directory.
 */
public class LayoutFilter {

    private final TranslationLayout layout;

    public LayoutFilter(TranslationLayout layout) {
        this.layout = layout;
    }

    public boolean accepts(GitRefMapping mapping) {
        return layout.findRefBinding(mapping.getName(), mapping.getType()) != null;
    }
}
