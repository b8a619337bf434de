/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.auth;

/** A user name and password handed to the svn tools. */
public class BasicAuthenticationManager {

    private final String userName;
    private final String password;

    public BasicAuthenticationManager(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
