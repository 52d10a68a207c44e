package com.fentalio;

public class VConf {
	public static final boolean PRODUCTION = true;
	public static final boolean LOG_DEBUG = PRODUCTION ? false : true;

	public static final boolean FACEBOOK_ENABLED = true;
	public static final boolean TWITTER_ENABLED = false;

	public static final boolean REMEMBER_REDEEMED_COUPON = PRODUCTION ? true : false;

	public static final boolean SHOW_VOUCHER_TYPE_IN_CORNER = false;

	public static final boolean SHOW_FACEBOOK_TWITTER_COST_WARNING = false;

	// myFentalio
	public static final boolean SHOW_LOGIN_IN_MYVOOCH = false;
	public static final boolean SHOW_REGISTER_IN_MYVOOCH = false;
	public static final boolean SHOW_LOGOUT_IN_MYVOOCH = false;
	public static final boolean SHOW_CHANGE_PASSWORD_IN_MYVOOCH = false;
	public static final boolean SHOW_FORGOT_PASSWORD_IN_MYVOOCH = false;
	public static final boolean SHOW_DELETE_ACCOUNT_IN_MYVOOCH = false;
	public static final boolean SHOW_FAVORITE_VOUCHERS_IN_MYVOOCH = false;
	public static final boolean SHOW_GROUPS_INTERESTS_IN_MYVOOCH = false;

	public static final AddressHeaderFormat ADDRESS_HEADER_FORMAT = AddressHeaderFormat.CITY_STATE;

	public static final String VOUCHER_SHORT_DATE_FORMAT = "M/d";
	public static final String VOUCHER_LONG_DATE_FORMAT = "M/d/yyyy";

	public static enum AddressHeaderFormat {
		FULL_ADDRESS,
		CITY_STATE
	}

	// various

	/** base api url of production server */
	public static final String PROD_API_BASE_URL_TMOBILE_US = "http://api.vendor.example/";

	/** base api url of developement server */
	public static final String DEV_API_BASE_URL_TMOBILE_US = "http://api.dev.vendor.example/";

	/** base image url of production server */
	public static final String PROD_BASE_IMAGE_URL = "http://images.vendor.example/";

	/** base image url for development server */
	public static final String DEV_BASE_IMAGE_URL = "http://images.dev.vendor.example/";

	/** base api url of the current system depending on mode of operation */
	public static final String API_BASE_URL_TMOBILE_US = (VConf.PRODUCTION
			? PROD_API_BASE_URL_TMOBILE_US
			: DEV_API_BASE_URL_TMOBILE_US);

	/** the base image url of the current system */
	public static final String BASE_IMAGE_URL = (VConf.PRODUCTION ? PROD_BASE_IMAGE_URL
			: DEV_BASE_IMAGE_URL);

	/** bug trace url of the current system */
	public static final String BUGTRACE_URL = API_BASE_URL_TMOBILE_US + "android-bugtrace/";

	/** the App package of the Fentalio project for different vendors*/
	public static final String API_PACKAGE_NAME_TMOBILE_US = "tmobile";
}
