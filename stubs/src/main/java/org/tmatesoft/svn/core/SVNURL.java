/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

import java.io.File;
import java.util.Locale;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * A repository URL: protocol://[user@]host[:port]/path, the path kept URI-encoded and without a
 * trailing '/'.
 */
public final class SVNURL {

    private final String protocol;
    private final String userInfo;
    private final String host;
    private final int port;
    private final String encodedPath;

    private SVNURL(String protocol, String userInfo, String host, int port, String encodedPath) {
        this.protocol = protocol;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.encodedPath = encodedPath;
    }

    public static SVNURL parseURIEncoded(String url) throws SVNException {
        int colon = url == null ? -1 : url.indexOf("://");
        // Any protocol before "://" is accepted here, whereas SVNKit rejects a URL whose protocol
        // it does not support.
        if (colon <= 0) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(170000), "Malformed URL '" + url + "'"));
        }
        String protocol = url.substring(0, colon).toLowerCase(Locale.ROOT);
        String rest = url.substring(colon + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        // A URL without a port keeps -1 here, while SVNKit fills in the protocol's default port,
        // such as 80 for http.
        int port = -1;
        int portColon = authority.lastIndexOf(':');
        if (portColon >= 0 && authority.indexOf(']') < portColon) {
            try {
                port = Integer.parseInt(authority.substring(portColon + 1));
            } catch (NumberFormatException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(170000), "Malformed URL '" + url + "'"));
            }
            authority = authority.substring(0, portColon);
        }
        path = SVNEncodingUtil.uriEncode(SVNEncodingUtil.uriDecode(path));
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new SVNURL(protocol, userInfo, authority.toLowerCase(Locale.ROOT), port, "/".equals(path) ? "" : path);
    }

    /** The file:// URL of a local directory. */
    public static SVNURL fromFile(File file) {
        String path = file.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
        path = SVNEncodingUtil.uriEncode(path.startsWith("/") ? path : "/" + path);
        return new SVNURL("file", null, "", -1, "/".equals(path) ? "" : path);
    }

    /** A URL below this one; path is a relative path, encoded when uriEncoded is true. */
    public SVNURL appendPath(String path, boolean uriEncoded) {
        String segment = uriEncoded ? path : SVNEncodingUtil.uriEncode(path);
        while (segment.startsWith("/")) {
            segment = segment.substring(1);
        }
        while (segment.endsWith("/")) {
            segment = segment.substring(0, segment.length() - 1);
        }
        return segment.isEmpty() ? this : new SVNURL(protocol, userInfo, host, port, encodedPath + "/" + segment);
    }

    public String getProtocol() {
        return protocol;
    }

    /** "" for a file:// URL without a host. */
    public String getHost() {
        return host;
    }

    /** The decoded path, "" for a root URL. */
    public String getPath() {
        return SVNEncodingUtil.uriDecode(encodedPath);
    }

    public String getURIEncodedPath() {
        return encodedPath;
    }

    public String toDecodedString() {
        return prefix() + getPath();
    }

    public String toString() {
        return prefix() + encodedPath;
    }

    private String prefix() {
        return protocol + "://" + (userInfo == null ? "" : userInfo + "@") + host + (port < 0 ? "" : ":" + port);
    }

    public boolean equals(Object o) {
        return o instanceof SVNURL && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
