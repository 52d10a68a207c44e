/*
 * Maps the redemption counts 0, 1 and 2 to constants; forValue rejects any other number with
 * IllegalArgumentException.
 */
package com.fentalio.api;

public enum RedeemType {
	Unlimited(0),
	Once(1),
	OnceADay(2);
	
	public static RedeemType forValue(int value) throws IllegalArgumentException {
		switch (value) {
			case 0:
				return Unlimited;
			case 1:
				return Once;
			case 2:
				return OnceADay;
			default:
				throw new IllegalArgumentException("Unknown value (" + value + ") for RedeemType!");
		}
	}
	
	private int value = -1;
	
	
	private RedeemType(int value) {
		this.value = value;
	}
	
	
	public int getValue() {
		return value;
	}
}
