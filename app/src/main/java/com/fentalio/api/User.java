/*
 * Holds a login identity: a user id, either a username or a phone prefix and number, a plain
 * password and a password hash. The no-argument constructor reads the id and encrypted password
 * from the FentalioPreferences singleton; the others take values directly. -1 marks an unknown id,
 * and the convenience constructors pass "" as the hash. equals compares id and hash, and hashCode
 * uses the id alone.
 */
package com.fentalio.api;

import com.fentalio.storage.FentalioPreferences;

public class User {

	private static final String LOG_TAG = User.class.getName();

	/**
	 * -1 means no id known.
	 */
	private long userId = -1;
	private String username = null;
	private int phonePrefix = -1;
	private String phoneNr = null;
	private String password = null;
	private String passwordHash = null;

	/**
	 * Needs FentalioPreferences to be usable; username, phone and plain password stay null.
	 */
	public User() {
		FentalioPreferences vPrefs = FentalioPreferences.getInstance();
		this.userId = vPrefs.getUserId();
		this.passwordHash = vPrefs.getPasswordEncrypted();
	}

	public User(int phonePrefix, String phoneNr, String password) {
		// The empty hash means hasPasswordHash reports false for such a user.
		this(-1, phonePrefix, phoneNr, password, "");
	}

	public User(long userId, int phonePrefix, String phoneNr, String password,
			String passwordEnc) {
		super();
		this.userId = userId;
		this.phonePrefix = phonePrefix;
		this.phoneNr = phoneNr;
		this.password = password;
		this.passwordHash = passwordEnc;
		this.username = "";
	}

	/**
	 * Unlike the other constructors this leaves username null, not "".
	 */
	public User(long userId, String passwordHash) {
		super();
		this.userId = userId;
		this.passwordHash = passwordHash;
	}

	public User(long userId, String username, String password,
			String passwordEnc) {
		super();
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.passwordHash = passwordEnc;
		this.phonePrefix = -1;
		this.phoneNr = null;
	}

	public User(String username, String password) {
		this(-1L, username, password, "");
	}

	/**
	 * Two Users are equal when they have the same id and the same password hash; two null hashes
	 * count as the same. hashCode follows the id to match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof User) {
			try {
				User user = (User) o;
				if (user.userId != this.userId)
					return false;

				if (user.passwordHash == null ? this.passwordHash != null : !user.passwordHash.equals(this.passwordHash))
					return false;

			} catch (NullPointerException e) {
				return false;
			}
		} else {
			// A non-User, null included, falls back to Object identity, which is false here.
			return super.equals(o);
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits; e.g. id 5 gives 5, and id -1 gives 0xFFFFFFFF ^
		// 0xFFFFFFFF, i.e. 0.
		return (int) (userId ^ (userId >>> 32));
	}

	public String getPassword() {
		return password;
	}
	
	public String getPasswordHash() {
		return passwordHash;
	}

	public String getPhoneNr() {
		return phoneNr;
	}

	public int getPhonePrefix() {
		return phonePrefix;
	}

	public long getUserId() {
		return this.userId;
	}

	public String getUsername() {
		return this.username;
	}
	/**
	 * Both null and "" count as no hash, so users built with the empty-hash constructors report
	 * false.
	 */
	public boolean hasPasswordHash() {
		if ((this.passwordHash != null) && (this.passwordHash.length() > 0))
			return true;
		else
			return false;
	}


}
