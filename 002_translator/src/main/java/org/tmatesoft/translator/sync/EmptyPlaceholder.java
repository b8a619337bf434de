/*
 * Declares a package-private class that has no members.
 */
package org.tmatesoft.translator.sync;

class EmptyPlaceholder {
}
