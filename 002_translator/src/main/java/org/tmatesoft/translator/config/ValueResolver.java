package org.tmatesoft.translator.config;

/**
 * The resolver a section definition carries. No member of it is called; its original text is not
 * recovered.
 */
public interface ValueResolver {
}
