/*
 * Base thread type holding the response_code and response_type values that both workers compare
 * replies against.
 */
package com.caltetor.client.android.net;

public abstract class NetworkWorker extends Thread{
	public static final int RESPONSE_OK = 1;
	public static final int RESPONSE_ERROR = 2;
	
	public static final int RESPONSE_TYPE_AD_IMPRESSION = 1;
	/**
	 * Reply type that carries the result of a posted answer.
	 */
	public static final int RESPONSE_TYPE_AD_INTERACTION = 2;
	public static final int RESPONSE_TYPE_AD_NONE_AVAILABLE = 3;
	public static final int RESPONSE_TYPE_AD_APPLICATION_DISABLED = 4;
	public static final int RESPONSE_TYPE_ERROR_MSG = 5;
}
