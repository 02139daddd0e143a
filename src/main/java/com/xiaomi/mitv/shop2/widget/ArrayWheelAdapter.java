/*
 * Feeds the elements of an array to a wheel widget as strings through WheelAdapter. getItem can
 * shorten long strings for display. getMaximumLength reports the length passed at construction, or
 * DEFAULT_LENGTH (-1) when none was given.
 */
package com.xiaomi.mitv.shop2.widget;

import android.text.TextUtils;

public class ArrayWheelAdapter implements WheelAdapter {

    public static final int DEFAULT_LENGTH = -1;

    private Object[] items;

    private int length;

    /**
	 * 如果大于5个字符,就省略
	 */
    private boolean mTruncate = true;

    public ArrayWheelAdapter(Object[] items) {
        this(items, DEFAULT_LENGTH);
    }

    /**
     * Chaining to the int constructor leaves mTruncate at its default true, and this line then
     * overrides it; the int constructor itself always keeps truncation on.
     */
    public ArrayWheelAdapter(Object[] items, boolean truncate) {
        this(items, DEFAULT_LENGTH);
        mTruncate = truncate;
    }

    public ArrayWheelAdapter(Object[] items, int length) {
        this.items = items;
        this.length = length;
    }

    /**
     * An index outside the array yields null instead of throwing.
     */
    private String getValue(int index) {
        if (index >= 0 && index < items.length) {
            return items[index].toString();
        }
        return null;
    }

    @Override
    public String getItem(int index) {
        String item = getValue(index);
        // A string of six or more characters keeps its first five plus "...", so "Shanghai"
        // becomes "Shang..."; a five-character string is returned unchanged.
        if (mTruncate && !TextUtils.isEmpty(item) && item.length() >= 6)
            item = item.substring(0, 5) + "...";
        return item;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}
