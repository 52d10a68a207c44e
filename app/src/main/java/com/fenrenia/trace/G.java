package com.fenrenia.trace;

/**
 * Holds process-wide settings as mutable statics; FILES_PATH stays null and the others read
 * "unknown" until something assigns them.
 */
public class G {

	/**
	 * path to save stacktraces to
	 */
	public static String FILES_PATH = null;	

	/**
	 * Application Version - versionCode
	 */
	public static String APP_VERSION = "unknown";
	
	/**
	 * Application package name
	 */
	public static String APP_PACKAGE = "unknown";

	/**
	 * Phone Model 
	 */
	public static String PHONE_MODEL = "unknown";
	
	/**
	 *  Phone Android Version
	 */
	public static String ANDROID_VERSION = "unknown";

	/**
	 * URL to post to
	 */
	public static String URL = "http://trace.fenrenia.com/collect/";
	
	/**
	 * the Trace version
	 */
	public static String TraceVersion = "0.3.0";
	
}
