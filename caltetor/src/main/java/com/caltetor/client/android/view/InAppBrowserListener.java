package com.caltetor.client.android.view;

/**
 * Implement this listener to react on the Caltetor Browser window.<br />
 * Currently there is only close event which is called when the user closes the Caltetor InAppBrowser.<br />  
 * Create an implementation of this interface and register it with {@link InAppBrowser#setListener}
 * to get events when the Caltetor InAppBrowser closes.
 */
public interface InAppBrowserListener {
	/**
	 * This is the only event of this interface and it is called when the Caltetor InAppBrowser closes.
	 */
	public void inAppBrowserClosed();
}
