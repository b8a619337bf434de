/*
 * Lists three letter-case styles a name can take; the constants carry no data or behavior.
 */
package org.tmatesoft.translator.sync;

enum NameCase {
    LOWER_CASE,
    UPPER_CASE,
    FIRST_LETTER_UPPER_CASE
}
