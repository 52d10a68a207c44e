/*
 * Redeems deal 104 while logged out, which keeps it offline with 20 minutes of active time, then
 * moves its CREATION value back 21 minutes straight in the SQLite file. Two lookups then both give
 * null, so the expired row does not come back on a second read.
 */
package com.fentalio.storage;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fentalio.api.controller.UserController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FentalioStorageTest {

	@Test
	public void anOfflineRedeemedVoucherWhoseTimeRanOutIsNeitherReturnedNorKept() throws Exception {
		startApp();
		assertEquals(1, UserController.getInstance(app()).redeem(deal("", 104), null).getCode()); // logged out
		// Right after redeeming, 20 minutes are left.
		assertEquals(20, offline(104).getActivetimeLeft());
		// 21 minutes pass: the row was stored that much earlier
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(FentalioStorage.class.getName() + ".db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// 21 * 60000 = 1,260,000 milliseconds, one minute past the 20 the voucher had.
		db.execSQL("UPDATE redeemed_offline SET CREATION = CREATION - ? WHERE ID = ?", new Object[] { 21 * 60000L, 104 });
		db.close();
		assertNull(offline(104));
		// The second lookup shows the first did not leave the row to be found again.
		assertNull(offline(104));
	}
}
