/*
 * Two hook kinds, SVN_HOOK and GIT_HOOK, with no further data.
 */
package org.tmatesoft.translator.sync;

enum HookType {
  SVN_HOOK, GIT_HOOK;
}
