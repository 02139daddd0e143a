/*
 * Plain holder for one participation record filled by MiOneRecordList.parse; the progress counters
 * start at zero and isWin at false until something sets them.
 */
package com.xiaomi.mitv.shop2.model;

public class MiOneRecord {
    public int join_times;
    public String period_id;
    public String product_id;
    public String img;
    public String name;
    public int status;
    public int cur_join_times = 0;
    public int total_times = 0;
    public String winner_no;
    public int winner_join_times;
    public String nick_name;
    public boolean isWin = false;
}
