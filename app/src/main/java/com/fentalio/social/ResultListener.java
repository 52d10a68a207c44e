package com.fentalio.social;

/**
 * Told whether a social network action (login, tweet, wall post) succeeded.
 */
public interface ResultListener {
	void onSuccess();

	void onError(String message);
}
