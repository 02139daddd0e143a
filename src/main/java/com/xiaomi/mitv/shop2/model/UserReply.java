/*
 * Plain fields for one reply to a comment: its ids, the replying user, and the reply's time and
 * text.
 */
package com.xiaomi.mitv.shop2.model;

public class UserReply {
	public String reply_id;
	public String comment_id;
	public String user_id;
	public String user_name;
	public String user_avatar;
	public String reply_time;
	public String reply_content;
}
