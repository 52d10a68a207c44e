/*
 * Orders FentalioObject items by distance, by date or by rating. The constructor picks the rule
 * once from CompareCriteria, and every compare call is passed on to that rule. Each rule reads its
 * key only from certain subtypes and treats objects without the key as larger, so they sort after
 * all objects that have it. Two objects that both lack the key compare equal.
 */
package com.fentalio.util;

import com.fentalio.api.BobVoucher;
import com.fentalio.api.Groupon;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.ThirdPartyDeal;
import com.fentalio.api.UrlDeal;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;

import java.util.Comparator;
import java.util.Date;

public class FentalioObjectComparator implements Comparator<FentalioObject> {

	/**
	 * This is the rule that compare passes calls to. It stays null in the nested rule classes,
	 * which override compare instead.
	 */
	private FentalioObjectComparator comparator = null;

	@SuppressWarnings("unused")
	private FentalioObjectComparator() {
		comparator = null;
	}

	public FentalioObjectComparator(CompareCriteria criteria) {
		// Each CompareCriteria value maps to one rule here, so a new value needs its own case.
		switch(criteria) {
		case Distance:
			comparator = new DistanceComparator();
			break;
		case Newest:
			comparator = new NewestComparator();
			break;
		case BestRated:
			comparator = new RatingComparator();
			break;
		}
	}

	public int compare(FentalioObject a, FentalioObject b) {
		return comparator.compare(a, b);
	}

	private final class DistanceComparator extends FentalioObjectComparator {
		/**
		 * Checks each subtype in turn and keeps the last match. The value -1 marks an object that
		 * none of these subtypes covers.
		 */
		private double getDistance(FentalioObject v) {
			double distance = -1;
			if(v instanceof RegularVoucher) {
				distance = ((RegularVoucher)v).getDistance();
			}
			if(v instanceof BobVoucher) {
				distance = ((BobVoucher)v).getDistance();
			}
			if(v instanceof SaleVoucher) {
				distance = ((SaleVoucher)v).getDistance();
			}
			if(v instanceof ThirdPartyDeal) {
				distance = ((ThirdPartyDeal)v).getDistance();
			}
			if(v instanceof Groupon) {
				distance = ((Groupon)v).getDistance();
			}
			if(v instanceof UrlDeal) {
				distance = ((UrlDeal)v).getDistance();
			}
			return distance;
		}

		@Override
		public int compare(FentalioObject a, FentalioObject b) {
			double diff = 0.0d;
			double distA = getDistance(a);
			double distB = getDistance(b);
			// Both objects have a distance, so the order is ascending. Example: distances 2.5 and
			// 0.8 give Double.compare 1, so the nearer second object sorts first.
			if(distA > -1 && distB > -1) {
				diff = Double.compare(distA, distB);
			} else {
				// An object without a distance comes after every object with one.
				diff = Boolean.compare(distA <= -1, distB <= -1);
			}
			// The value already comes from Double.compare or Boolean.compare, which return whole
			// numbers, so the cast to int loses nothing.
			return (int)diff;
		}
	}

	private final class NewestComparator extends FentalioObjectComparator {
		private Date getDate(FentalioObject v) {
			Date date = null;
			// Only Voucher objects have a date; everything else gets null and comes last.
			if(v instanceof Voucher) {
				date = ((Voucher)v).getValidFrom();
			}
			return date;
		}

		@Override
		public int compare(FentalioObject a, FentalioObject b) {
			int ret = 0;
			Date dateA = getDate(a);
			Date dateB = getDate(b);
			if(dateA != null && dateB != null) {
				// The arguments are swapped so that a later validFrom date sorts first.
				ret = dateB.compareTo(dateA);
			} else {
				// An object without a date comes after every object with one.
				ret = Boolean.compare(dateA == null, dateB == null);
			}
			return ret;
		}
	}

	private final class RatingComparator extends FentalioObjectComparator {
		private double getRating(FentalioObject v) {
			double rating = -1;
			if(v instanceof Voucher) {
				rating = ((Voucher)v).getRating();
			}
			return rating;
		}

		@Override
		public int compare(FentalioObject a, FentalioObject b) {
			double diff = 0.0d;
			double ratingA = getRating(a);
			double ratingB = getRating(b);
			if(ratingA > -1 && ratingB > -1) {
				// Reversed for descending order, so the highest rating comes first.
				diff = Double.compare(ratingB, ratingA);
			} else {
				// An object without a rating (-1) comes after every object with one.
				diff = Boolean.compare(ratingA <= -1, ratingB <= -1);
			}
			return (int)diff;
		}
	}

	/**
	 * Distance sorts nearest first, Newest sorts by latest validFrom, and BestRated sorts by
	 * highest rating.
	 */
	public enum CompareCriteria {
		Distance, Newest, BestRated
	}
}
