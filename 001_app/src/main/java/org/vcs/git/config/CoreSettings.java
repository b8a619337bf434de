package org.vcs.git.config;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.CoreConfig;

/** The line-ending settings of the [core] section: core.autocrlf and core.eol. */
public class CoreSettings {

	public static final Config.SectionParser<CoreSettings> KEY = new Config.SectionParser<CoreSettings>() {
		public CoreSettings parse(final Config cfg) {
			return new CoreSettings(cfg);
		}
	};

	private final CoreConfig.AutoCRLF autoCrlf;

	private final String eol;

	private CoreSettings(final Config config) {
		autoCrlf = config.getEnum("core", null, "autocrlf", CoreConfig.AutoCRLF.FALSE);
		eol = config.getString("core", null, "eol");
	}

	public CoreConfig.AutoCRLF getAutoCrlf() {
		return autoCrlf;
	}

	/** The core.eol value, null when it is not set. */
	public String getEol() {
		return eol;
	}

}
