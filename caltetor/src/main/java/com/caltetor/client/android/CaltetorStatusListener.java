package com.caltetor.client.android;

/**
 * CaltetorStatusListener interface is designed to get notified about ad fetching
 * status from the Caltetor server.
 * 
 */
public interface CaltetorStatusListener {
	/**
	 * Reason codes for the first argument of onNoFill, numbered 1 to 5. No code is zero, so a zero
	 * reason matches none of them.
	 */
	public static final int STATUS_APP_DEACTIVATED = 1;
	public static final int STATUS_NETWORK_PROBLEM = 2;
	public static final int STATUS_OTHER_PROBLEM = 3;
	public static final int STATUS_SDK_OUTDATED = 4;
	public static final int STATUS_NO_AD_AVAILABLE = 5;

	/**
	 * This method is called when a question is available to be shown.
	 */
	public void onQuestionAvailable();
	
	/**
	 * This method is called when an Ad has been received.
	 */
	public void onNewAdReceived();

	/**
	 * This method is called in case of any issue while fetching an Ad.
	 * onNoFill has two parameters.
	 * 
	 * @param reason
	 *            Integer type variable and assumes one of the static constants
	 *            to decide the reason.
	 * @param status
	 *            Textual description of the error.
	 */
	public void onNoFill(int reason, String status);
	
}
