/*
 * Parent-level reply holding the parent's images and its product groups as categories.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopParentResponse extends ShopCategorieBaseResponse {
    public Parent parent;
    public ShopGroup[] categories;
}
