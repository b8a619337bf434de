/*
 * Names the two starting points a log path filter's scope can take.
 */
package org.tmatesoft.translator.sync;

public enum LogScope {

    FROM_TRANSLATION_ROOT,

    FROM_BRANCHES_BINDING
}
