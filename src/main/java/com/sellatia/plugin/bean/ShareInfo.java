/*
 * A plain holder filled through its setters; as ShareActivityTest shows, the promo text is built
 * from itemtitle, tkl, itemprice and itemendprice, and each itempic entry fills one picture slot
 * on the share screen.
 */
package com.sellatia.plugin.bean;

import java.util.List;

/**
 * The "data" of a share-details reply: title, promo password (tkl), prices, the link for the QR code
 * and the item's pictures.
 */
public class ShareInfo {
    private String itemtitle;
    private String tkl;
    /**
     * Shown as the 在售价 in the promo text and as 天猫价 on the poster; itemendprice is the 券后价 shown
     * in tv_price (59.00 and 49.00 in the tests).
     */
    private String itemprice;
    private String itemendprice;
    private String qrcode;
    /**
     * One picture slot per entry: with three entries slots 1 to 3 show and 4 and 5 stay gone.
     */
    private List<String> itempic;

    public String getItemtitle() {
        return itemtitle;
    }

    public void setItemtitle(String itemtitle) {
        this.itemtitle = itemtitle;
    }

    public String getTkl() {
        return tkl;
    }

    public void setTkl(String tkl) {
        this.tkl = tkl;
    }

    public String getItemprice() {
        return itemprice;
    }

    public void setItemprice(String itemprice) {
        this.itemprice = itemprice;
    }

    public String getItemendprice() {
        return itemendprice;
    }

    public void setItemendprice(String itemendprice) {
        this.itemendprice = itemendprice;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public List<String> getItempic() {
        return itempic;
    }

    public void setItempic(List<String> itempic) {
        this.itempic = itempic;
    }
}
