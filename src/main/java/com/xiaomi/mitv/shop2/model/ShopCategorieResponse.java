/*
 * One category page: its type, id, title, total count, product list and parent images.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopCategorieResponse extends ShopCategorieBaseResponse {
    public String type;
    public String id;
    public String title;
    public int total;
    public ProductInfo[] products;
    public Parent parent;

    /**
     * Valid only when there is at least one product.
     */
    public boolean isValid() {
        return products != null && products.length > 0;
    }
    }
