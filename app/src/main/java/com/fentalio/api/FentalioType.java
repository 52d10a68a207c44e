package com.fentalio.api;

/**
 * Types of FentalioObject-Subclasses
 * 
 */
public enum FentalioType {
    /**
     * These ids must match the "type" values sent in JSON. FentalioObject maps them by explicit
     * comparison, not by ordinal.
     */
    RegularVoucher(1), GroupMessage(2), OnlineVoucher(3), BobVoucher(4), SaleVoucher(5), Groupon(6), ThirdPartyDeal(7), UrlDeal(8);

    private int id = -1;

    private FentalioType(int id) {
        this.id = id;
    }

    /**
     * @return int --- Returns id of FentalioType
     */
    public int getId() {
        return this.id;
    }
}
