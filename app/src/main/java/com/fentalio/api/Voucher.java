package com.fentalio.api;

import android.graphics.Bitmap;

import com.fentalio.api.controller.ImageController;
import com.fentalio.api.type.ProviderType;

import java.util.Date;

/**
 * Interprets {@link FentalioObject}s as Voucher
 * 
 */
public abstract class Voucher extends FentalioObject {
    /**
     * Common data for voucher-like objects. Images are loaded lazily through ImageController,
     * which delivers them through the setters.
     */
    private static final String LOG_TAG = Voucher.class.getName();

    protected String title = null;
    protected long companyId = 0;
    protected String company = null;
    protected String infoText = null;
    protected String description = null;
    protected String legalText = null;
    protected Date validFrom = null;
    protected Date validUntil = null;
    protected double currentRating = 0;
    protected long nrRatings = 0;
    protected boolean needLogin = false;

    protected Bitmap promoTeaser = null;
    protected Bitmap thumbnail = null;
    protected Bitmap image = null;
    protected long imageId = -1;
    protected WeeklyHours redeemableHours = null;
    /**
     * Defaults that apply unless set later: unlimited redemption, and T_MOBILE as provider.
     */
    protected RedeemType redeemType = RedeemType.Unlimited;
    protected boolean needRedeemPin = false;

    /**
     * Price, value and savePercent are not set by the constructor, so they stay 0 unless assigned
     * elsewhere.
     */
    protected double price = 0.0f;
    protected double value = 0.0f;
    protected int savePercent = 0;
    protected Date rememberedTime = null;
    protected Date purchasedTime = null;

    protected ProviderType provider = ProviderType.T_MOBILE;

    /**
     * @param type_id
     *            id of the {@link FentalioType}, see {@link #getType()}
     * @param id
     *            {@link #getId()}
     * @param title
     *            {@link #getTitle()}
     * @param companyId
     *            {@link #getCompanyId()}
     * @param company
     *            {@link #getCompany()}
     * @param infoText
     *            {@link #getInfoText()}
     * @param description
     *            {@link #getDescription()}
     * @param legalText
     *            {@link #getLegalText()}
     * @param validFrom
     * @param validUntil
     * @param currentRating
     *            {@link #getRating()}
     * @param nrRatings
     *            {@link #getRatingsCount()}
     * @param needLogin
     *            {@link #needLogin()}
     * @param redeemableHours
     *            {@link #getRedeemableHours()}
     * @param redeemType
     *            {@link #getRedeemType()}
     * @param need_redeem_pin
     *            {@link #needRedeemPin()}
     */
    protected Voucher(int type_id, long id, String title, long companyId, String company, String infoText, String description,
            String legalText, Date validFrom, Date validUntil, double currentRating, long nrRatings, boolean needLogin,
            WeeklyHours redeemableHours, RedeemType redeemType, boolean need_redeem_pin) {
        super(type_id, id);

        this.title = title;
        this.companyId = companyId;
        this.company = company;
        this.infoText = infoText;
        this.description = description;
        this.legalText = legalText;

        this.validFrom = validFrom;
        this.validUntil = validUntil;

        this.currentRating = currentRating;
        this.nrRatings = nrRatings;

        this.needLogin = needLogin;

        this.redeemableHours = redeemableHours;
        this.redeemType = redeemType;
        this.needRedeemPin = need_redeem_pin;
    }

    private void loadImage(int width, int height) {
        ImageController.getInstance().getImage(this, width, height);
    }

    private void loadPromotionTeaser(int dpi) {
        ImageController.getInstance().getPromotionTeaser(this, dpi);
    }

    private void loadThumbnail() {
        ImageController.getInstance().getThumbnail(this);
    }

    /**
     * Identical in behaviour to FentalioObject.equals, since both compare ids only.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Voucher) {
            return ((Voucher) o).id == this.id;
        }
        else {
            return super.equals(o);
        }
    }

    /**
     * @return the name of the shop where this voucher can be redeemed
     */
    public String getCompany() {
        return company;
    }

    /**
     * @return the id of the shop where this voucher can be redeemed
     */
    public long getCompanyId() {
        return companyId;
    }

    /**
     * @return a long description text for this voucher
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the Voucher's image as {@link Bitmap}
     */
    public Bitmap getImage() {
        if (image == null) {
            // Passes 0,0 for width and height; what that size means is decided by ImageController.
            // Because the load starts only when the image is null, a later call with a different
            // size does not reload a cached image.
            loadImage(0, 0);
        }
        return image;
    }

    /**
     * @return the Voucher's image as {@link Bitmap}
     */
    public Bitmap getImage(int width, int height) {
        if (image == null) {
            loadImage(width, height);
        }
        return image;
    }

    /**
     * @return the Voucher's image id
     */
    public long getImageId() {
        return imageId;
    }

    /**
     * @return the info text of the voucher
     */
    public String getInfoText() {
        return infoText;
    }

    /**
     * @return the term's and condition's text of the voucher
     */
    public String getLegalText() {
        return legalText;
    }

    /**
     * @return the price - what does the customer pay for the voucher
     */
    public double getPrice() {
        return price;
    }

    /**
     * @return the {@link #promoTeaser}
     */
    public Bitmap getPromotionTeaser() {
        if (promoTeaser == null) {
            // The first requested dpi wins. Call resetPromotionTeaser to fetch the teaser again at
            // another dpi.
            loadPromotionTeaser(0);
        }
        return promoTeaser;
    }

    /**
     * @return the {@link #promoTeaser}
     */
    public Bitmap getPromotionTeaser(int dpi) {
        if (promoTeaser == null) {
            loadPromotionTeaser(dpi);
        }
        return promoTeaser;
    }

    /**
     * @return the {@link ProviderType}
     */
    public ProviderType getProvider() {
        return provider;
    }

    /**
     * @return the date when the voucher was purchased
     */
    public Date getPurchasedTime() {
        return purchasedTime;
    }

    /**
     * @return the current average rating of the voucher
     */
    public double getRating() {
        return currentRating;
    }

    /**
     * @return the number of ratings this voucher received
     */
    public long getRatingsCount() {
        return nrRatings;
    }

    /**
     * @return RedeemType {@link #redeemType}
     */
    public RedeemType getRedeemType() {
        return redeemType;
    }

    /**
     * @return {@link WeeklyHours} redeemable hours
     */
    public WeeklyHours getRedeemableHours() {
        return redeemableHours;
    }

    /**
     * @return the date when the voucher was remembered
     */
    public Date getRememberedTime() {
        return rememberedTime;
    }

    /**
     * @return the savings in percent a customer gets by buying this voucher
     */
    public int getSavePercent() {
        return savePercent;
    }

    /**
     * @return the {@link #teaser}
     */
    @Override
    public Bitmap getTeaser() {
        if (teaser == null) {
            loadTeaser();
        }
        return teaser;
    }

    /**
     * @return the {@link #thumbnail}
     */
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            loadThumbnail();
        }
        return thumbnail;
    }

    /**
     * @return title {@link #getTitle()}
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return {@link Date} when the voucher is valid from
     */
    public Date getValidFrom() {
        return validFrom;
    }

    /**
     * @return {@link Date} when the voucher is valid until
     */
    public Date getValidUntil() {
        return validUntil;
    }

    /**
     * @return the value of the voucher
     */
    public double getValue() {
        return value;
    }

    /**
     * @return true if {@link #redeemableHours} contains
     *         {@link WeeklyHours}
     */
    public boolean hasRedeemableHours() {
        // Null-safe: vouchers without redeemable hours report false.
        return redeemableHours != null && redeemableHours.hasWeeklyHours();
    }

    /**
     * @return true if {@link #image} is set
     */
    public boolean isImageLoaded() {
        if (image != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @return true if {@link #promoTeaser} is set
     */
    public boolean isPromotionTeaserLoaded() {
        if (promoTeaser != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @return true if {@link #teaser} is set
     */
    @Override
    public boolean isTeaserLoaded() {
        if (teaser != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @return true if {@link #thumbnail} is set
     */
    public boolean isThumbnailLoaded() {
        if (thumbnail != null) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void loadTeaser() {
        ImageController.getInstance().getTeaser(this);
    }

    /**
     * @return the semantic need for login
     */
    public boolean needLogin() {
        return this.needLogin;
    }

    /**
     * @return the semantic need for a redeem pin
     */
    public boolean needRedeemPin() {
        return this.needRedeemPin;
    }

    /**
     * Resets image
     */
    public void resetImage() {
        setImage(null);
    }

    /**
     * Resets promotion teaser
     */
    public void resetPromotionTeaser() {
        setPromotionTeaser(null);
    }

    /**
     * Resets teaser
     */
    @Override
    public void resetTeaser() {
        setTeaser(null);
    }

    /**
     * Resets thumbnail
     */
    public void resetThumbnail() {
        setThumbnail(null);
    }

    /**
     * @param image
     *            {@link Bitmap} image
     */
    public void setImage(Bitmap image) {
        // Every image setter fires onUpdate, including the resets to null.
        this.image = image;
        onUpdate();
    }

    /**
     * @param imageId
     *            the image id
     */
    public void setImageId(long imageId) {
        // Does not fire onUpdate, unlike the image setters.
        this.imageId = imageId;
    }

    /**
     * @param promotionTeaser
     *            {@link Bitmap} promotionTeaser
     */
    public void setPromotionTeaser(Bitmap promotionTeaser) {
        this.promoTeaser = promotionTeaser;
        onUpdate();
    }

    /**
     * @param purchasedTime
     *            {@link #getPurchasedTime()}
     */
    public void setPurchasedTime(Date purchasedTime) {
        this.purchasedTime = purchasedTime;
    }

    /**
     * @param currentRating
     *            {@link #getRating()}
     */
    public void setRating(double currentRating) {
        this.currentRating = currentRating;
    }

    /**
     * @param nrRatings
     *            {@link #getRatingsCount()}
     */
    public void setRatingsCount(long nrRatings) {
        this.nrRatings = nrRatings;
    }

    /**
     * @param rememberedTime
     *            {@link #getRememberedTime()}
     */
    public void setRememberedTime(Date rememberedTime) {
        this.rememberedTime = rememberedTime;
    }

    /**
     * @param teaser
     *            {@link #getTeaser()}
     */
    @Override
    public void setTeaser(Bitmap teaser) {
        this.teaser = teaser;
        onUpdate();
    }

    /**
     * @param thumbnail
     *            {@link Bitmap} thumbnail
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        onUpdate();
    }
}
