package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.util.ProductInfo;

/**
 * Told when the version of the program installed in a repository changes.
 */
public interface RevisionNotifier {

    void notifyChange(ProductInfo version);

    void notifyMerge(ProductInfo oldVersion, ProductInfo newVersion);
}
