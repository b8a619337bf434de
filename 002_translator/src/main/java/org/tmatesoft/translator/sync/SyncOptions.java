/*
 * Holds seven independent boolean sync switches in a mutable object, set through the constructor
 * or the setters, with no checks between them.
 */
package org.tmatesoft.translator.sync;

public class SyncOptions {
	
	/**
	 * Shared instance with content, properties, copies, ignoreExternals and strict mode on, and
	 * keepLocks and ignoreMerges off.
	 */
	public static final SyncOptions DEFAULT = new SyncOptions(
			true, true, true, true, true, false, false
	);
	
	private boolean includeContent;
	private boolean includeProps;	
	private boolean includeCopies;
	private boolean ignoreExternals;
	private boolean strictMode;
	private boolean keepLocks;
	private boolean ignoreMerges;
	
	/**
	 * Arguments follow field order. All seven are boolean, so swapped arguments still compile, and
	 * callers must keep the order.
	 */
	public SyncOptions(boolean includeContent, boolean includeProps, 
			boolean includeCopies, boolean ignoreExternals,
			boolean strictMode, boolean keepLocks, boolean ignoreMerges) 
	{
		this.includeContent = includeContent;
		this.includeProps = includeProps;
		this.includeCopies = includeCopies;
		this.ignoreExternals = ignoreExternals;	
		this.strictMode = strictMode;
		this.keepLocks = keepLocks;
		this.ignoreMerges = ignoreMerges;
	}
	
	public SyncOptions() {
		resetDefaults();
	}
	
	/**
	 * Overwrites every flag: ignoreExternals, content, copies and strict mode on, and properties,
	 * keepLocks and ignoreMerges off. The no-argument constructor starts from these values.
	 */
	public void resetDefaults() {
		setIgnoreExternals(true);
		setIncludeContent(true);
		setIncludeProps(false);
		setIncludeCopies(true);
		setKeepLocks(false);
		setStrictMode(true);
		setIgnoreMerges(false);
	}
	
	public boolean getIncludeContent() {
		return includeContent;
	}

	public void setIncludeContent(boolean includeContent) {
		this.includeContent = includeContent;
	}

	public boolean getIncludeProps() {
		return includeProps;
	}

	public void setIncludeProps(boolean includeProps) {
		this.includeProps = includeProps;
	}

	public boolean getIncludeCopies() {
		return includeCopies;
	}

	public void setIncludeCopies(boolean includeCopies) {
		this.includeCopies = includeCopies;
	}

	public boolean getIgnoreExternals() {
		return ignoreExternals;
	}

	public void setIgnoreExternals(boolean ignoreExternals) {
		this.ignoreExternals = ignoreExternals;
	}

	public boolean getStrictMode() {
		return strictMode;
	}

	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}
	
	public boolean getKeepLocks() {
		return keepLocks;
	}
	
	public void setKeepLocks(boolean keepLocks) {
		this.keepLocks = keepLocks;
	}
	
	public boolean getIgnoreMerges() {
		return ignoreMerges;
	}
	
	public void setIgnoreMerges(boolean ignoreMerges) {
		this.ignoreMerges = ignoreMerges;
	}
	
	
}
