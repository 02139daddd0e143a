/*
 * Plain holder for one product review's fields under their server names, including images, labels
 * and nested user replies. Every value except the arrays is a string, so counts such as up_num
 * must be parsed before use.
 */
package com.xiaomi.mitv.shop2.model;

public class Comment {

    public String comment_id;
    public String user_id;
    public String user_name;
    public String user_avatar;
    public String site_id;
    public String total_grade;
    public String comment_grade;
    public String spec_value;
    public String add_time;
    public String is_top;
    public String comment_title;
    public String comment_content;
    public String[] comment_images;
    public String[] comment_labels;
    public String user_reply_num;
    public UserReply[] user_replys;

    public String reply_content;
    public String reply_time;
    public String up_num;
    public String down_num;
    public String reply_up_num;
    public String average_grade;
    public String up_rate;
}
