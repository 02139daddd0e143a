/*
 * Plain data holder with text fields, an array of ProductDetail.Album pictures and an isHtml flag
 * that isHtml() exposes.
 */
package com.xiaomi.mitv.shop2.model;

public class AgreementResponse {

    public String caption;
    public String variety;
    public String desc;
    public ProductDetail.Album[] pics;

    public boolean isHtml;

    public String content;
    public String title;
    public String poster;

    public boolean isHtml() {
        return isHtml;
    }

}
