/*
 * Adds an active-time window to vouchers: activeTime comes from the constructor and activeTimeLeft
 * from setActivetimeLeft. A voucher counts as active only while the time left is positive. Setting
 * the time left always fires onUpdate, and a value of zero or below first clears the inherited
 * image and asks ImageController to drop it.
 */
package com.fentalio.api;

import com.fentalio.api.controller.ImageController;

import java.util.Date;

public abstract class RedeemableVoucher extends Voucher {
	// # CLASS ###################################################################
	
	// # INSTANCE
	protected int activeTime = 0;
	protected int activeTimeLeft = 0;
	
	
	protected RedeemableVoucher( int type,
								long id, String title, long companyId, String companyName,
								String infoText, String description, String legalText, Date validFrom,
								Date validUntil, double rating, long ratingCount,
								boolean needLogin, int activeTime, WeeklyHours hours, RedeemType redeemCount, boolean needRedeemPin) {
		
		super(type, id, title, companyId, companyName, infoText, description, legalText, validFrom,
			validUntil, rating, ratingCount, needLogin, hours, redeemCount, needRedeemPin);
		this.activeTime = activeTime;
	}
	
	public int getActivetime() {
		return activeTime;
	}
	
	public int getActivetimeLeft() {
		return activeTimeLeft;
	}
	
	public boolean isActive() {
		if (activeTimeLeft > 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Skips the controller call when ImageController.getInstance returns null, so the local reset
	 * still happens.
	 */
	protected void resetImageIntern() {
		imageId = -1;
		image = null;
		ImageController controller = ImageController.getInstance();
		if (controller != null) {
			controller.removeImage(this);
		}
	}
	
	public void setActivetimeLeft(int activetimeLeft) {
		this.activeTimeLeft = activetimeLeft;
		if (!isActive()) {
			// voucher is no longer active, so no image should be shown!
			resetImageIntern();
		}
		onUpdate();
	}
}
