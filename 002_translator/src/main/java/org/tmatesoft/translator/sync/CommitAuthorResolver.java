/*
 * Turns a Subversion author name into a JGit PersonIdent stamped in UTC, with an email built from
 * the name and the configured domain. Without a domain, every email is empty.
 */
package org.tmatesoft.translator.sync;

import java.util.Date;
import java.util.TimeZone;

import lib.core.base.engine.model.authors.AuthorResolver;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitAuthorResolver implements AuthorResolver {
	
	private final String domain;

	public CommitAuthorResolver() {
		this(null);
	}
	
	public CommitAuthorResolver(String domain) {
		this.domain = domain;
	}

	private String getDomain() {
		return domain;
	}

	public String getAuthorName(PersonIdent personIdent) {
		return personIdent.getName();
	}

	public PersonIdent createIdent(String svnAuthor, String branchName, Date timestamp) {		
		String emailAddress = buildEmail(svnAuthor);
		return new PersonIdent(svnAuthor, emailAddress, timestamp, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Returns empty for a null or blank name, or for a null or blank domain. Otherwise it trims
	 * the name, turns each run of whitespace into one dot and lowercases it, so "Svn  User" with
	 * domain d gives "svn.user@d". The domain is appended exactly as given.
	 */
	private String buildEmail(String name) {
		if (name == null || "".equals(name.trim())) {
			return "";
		} else if (getDomain() == null || "".equals(getDomain().trim())) {
			return "";
		}
		final StringBuffer sb = new StringBuffer();
		sb.append(name.trim().replaceAll("\\s+", "\\.").toLowerCase());
		sb.append("@");
		sb.append(getDomain());
		return sb.toString();
	}	
	
}
