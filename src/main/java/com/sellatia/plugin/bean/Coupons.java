/*
 * A plain holder filled through its setters; every value, the amounts included, stays a String, so
 * whoever reads it parses the numbers and copes with null or an empty value itself.
 */
package com.sellatia.plugin.bean;

/**
 * The "data" of a coupon look-up reply: the share profit, the coupon amount and the coupon link.
 */
public class Coupons {
    private String forecast_earnings;
    private String couponmoney;
    private String couponurl;

    public String getForecast_earnings() {
        return forecast_earnings;
    }

    public void setForecast_earnings(String forecast_earnings) {
        this.forecast_earnings = forecast_earnings;
    }

    public String getCouponmoney() {
        return couponmoney;
    }

    public void setCouponmoney(String couponmoney) {
        this.couponmoney = couponmoney;
    }

    public String getCouponurl() {
        return couponurl;
    }

    public void setCouponurl(String couponurl) {
        this.couponurl = couponurl;
    }
}
