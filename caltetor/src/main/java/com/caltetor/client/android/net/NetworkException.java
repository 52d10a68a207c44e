/*
 * Checked exception Ajax throws for any failed request or unparsable reply.
 */
package com.caltetor.client.android.net;

public class NetworkException extends Exception {

	public NetworkException(String msg){
		super(msg);
	}
	
}
