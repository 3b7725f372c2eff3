/*
 * Stand-in for the Openfire server's settings: here every setting is a Java system property
 * (-Dname=value).
 */
package org.jivesoftware.util;

public class JiveGlobals {

	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public static boolean getBooleanProperty(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getProperty(name, String.valueOf(defaultValue)));
	}
}
