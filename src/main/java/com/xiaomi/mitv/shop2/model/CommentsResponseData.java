/*
 * Pagination counts plus the array of comments for one page.
 */
package com.xiaomi.mitv.shop2.model;

public class CommentsResponseData {

    public int total_count;
    public int page_current;
    public int page_total;
    public Comment[] comments;

}
