/*
 * Empty package-private class with no fields, methods or behavior.
 */
package org.tmatesoft.translator.sync;

class LayoutPlaceholder {
}
