/*
 * Reports the library version from the package manifest, with a fixed snapshot label as fallback,
 * together with a project address.
 */
package com.ellevik.newplayer.mp3agic;

public class Version {

	private static final String VERSION;
	static {
		// This value is null when the manifest does not declare an implementation version.
		String implementationVersion = Version.class.getPackage().getImplementationVersion();
		if (implementationVersion == null) {
			implementationVersion = "UNKNOWN-SNAPSHOT";
		}
		VERSION = implementationVersion;
	}

	private static final String URL = "http://github.com/mpatric/mp3agic";

	public static String asString() {
		return getVersion() + " - " + getUrl();
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getUrl() {
		return URL;
	}

}
