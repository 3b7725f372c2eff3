/*
 * Tells whether the WeiSou full-text search service is enabled: the setting weisou.enable, off by
 * default.
 */
package com.weaver.util;

import org.jivesoftware.util.JiveGlobals;

public class WeiSouPropertiesUtil {

	private final static WeiSouPropertiesUtil instance = new WeiSouPropertiesUtil();

	public static WeiSouPropertiesUtil getInstance() {
		return instance;
	}

	public boolean isWeiSouEnable() {
		return JiveGlobals.getBooleanProperty("weisou.enable", false);
	}
}
