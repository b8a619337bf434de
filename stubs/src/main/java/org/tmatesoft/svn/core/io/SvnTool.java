/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs Subversion's command-line tools (svn, svnmucc, svnadmin, svnlook) and turns their
 * "E123456" messages into SVNException with that code.
 */
final class SvnTool {

    private static final Pattern CODE = Pattern.compile("^\\S+: (?:warning: )?[EW](\\d{6}): ", Pattern.MULTILINE);

    /** What a finished tool printed. */
    static final class Result {
        final int exitCode;
        final byte[] out;
        final String err;

        Result(int exitCode, byte[] out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        boolean hasCode(int... codes) {
            for (int code : codes(err)) {
                for (int wanted : codes) {
                    if (code == wanted) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private SvnTool() {
    }

    /** Runs the tool and fails with its error unless it exits with 0. */
    static byte[] run(BasicAuthenticationManager auth, InputStream in, OutputStream out, String... command) throws SVNException {
        Result result = exec(auth, in, out, command);
        if (result.exitCode != 0) {
            throw error(result.err);
        }
        return result.out;
    }

    /**
     * Unlike SVNKit, which talks to repositories in pure Java, this stub starts Subversion's
     * command-line tools as child processes, so those tools must be on the PATH; a tool that
     * cannot be started ends in the IOException branch below instead of any SVNKit connection
     * error.
     */
    static Result exec(BasicAuthenticationManager auth, InputStream in, OutputStream out, String... command) throws SVNException {
        List<String> args = new ArrayList<String>(Arrays.asList(command));
        byte[] input = null;
        if ("svn".equals(command[0]) || "svnmucc".equals(command[0])) {
            args.add(1, "--non-interactive");
            if (auth != null && auth.getUserName() != null) {
                args.addAll(1, Arrays.asList("--no-auth-cache", "--username", auth.getUserName()));
                if (auth.getPassword() != null && !auth.getPassword().isEmpty()) {
                    args.add(1, "--password-from-stdin");
                    input = (auth.getPassword() + "\n").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.environment().put("LC_ALL", "C.UTF-8");
        try {
            final Process process = builder.start();
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            try (OutputStream stdin = process.getOutputStream()) {
                if (input != null) {
                    stdin.write(input);
                } else if (in != null) {
                    in.transferTo(stdin);
                }
            } catch (IOException e) {
                // the tool stopped reading; its exit code tells why
            }
            ByteArrayOutputStream buffer = out == null ? new ByteArrayOutputStream() : null;
            process.getInputStream().transferTo(out == null ? buffer : out);
            int exitCode = process.waitFor();
            errReader.join();
            return new Result(exitCode, buffer == null ? new byte[0] : buffer.toByteArray(), err.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(720000), "Can't run " + command[0] + ": " + e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, command[0] + " interrupted"));
        }
    }

    /** The first code that callers test, else the first code printed. */
    static SVNException error(String text) {
        int chosen = SVNErrorCode.UNKNOWN.getCode();
        for (int code : codes(text)) {
            if (chosen == SVNErrorCode.UNKNOWN.getCode() || SVNErrorCode.isKnown(code) && !SVNErrorCode.isKnown(chosen)) {
                chosen = code;
            }
        }
        SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.getErrorCode(chosen), text.trim().replaceFirst("^\\S+: (warning: )?[EW]\\d{6}: ", ""));
        boolean auth = chosen == 170001 || chosen / 1000 == 215;
        return auth ? new SVNAuthenticationException(message) : new SVNException(message);
    }

    static List<Integer> codes(String text) {
        List<Integer> codes = new ArrayList<Integer>();
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            codes.add(Integer.parseInt(matcher.group(1)));
        }
        return codes;
    }

    static Element xml(byte[] data) throws SVNException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.XML_MALFORMED, "Malformed XML output: " + e.getMessage()));
        }
    }

    /** The child elements of parent with the tag, in document order. */
    static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** The text of the first element with the tag below parent, or null. */
    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            // the process ended
        }
    }
}
