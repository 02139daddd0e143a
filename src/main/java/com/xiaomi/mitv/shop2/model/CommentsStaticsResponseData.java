/*
 * Review counts split into total, good, general and bad ratings.
 */
package com.xiaomi.mitv.shop2.model;

public class CommentsStaticsResponseData {
    public int comments_total;
    public int comments_good;
    public int comments_general;
    public int comments_bad;
}
