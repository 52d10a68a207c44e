/*
 * Each run has the timer task refresh its activated vouchers, then re-posts this same runnable on
 * that task's handler after UPDATE_RATE, giving a repeating loop.
 */
package com.fentalio.api.controller;

class ActivatedVoucherUpdateRunnable implements Runnable {
	final UserController.ActivatedVoucherTimerTask timerTask;
	
	ActivatedVoucherUpdateRunnable(UserController.ActivatedVoucherTimerTask timer) {
		timerTask = timer;
	}
	
	// Refreshes the activated vouchers and reschedules itself every minute.
	@Override
	public void run() {
		timerTask.updateActivatedVouchers();
		timerTask.updateHandler.postDelayed(this, UserController.ActivatedVoucherTimerTask.UPDATE_RATE);
	}
}
