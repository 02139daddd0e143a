/*
 * Value holder whose equals compares category name and pid ignoring case and the category position
 * exactly.
 */
package com.xiaomi.mitv.shop2.model;

public class O2OData {
    public String mCategoryName;
    public int mCategoryPos;
    public String mPid;

    @Override
    public boolean equals(final Object obj) {
        boolean ret = false;
        if (obj != null && obj instanceof O2OData) {
            final O2OData o2OData = (O2OData) obj;
            // The other object's mCategoryName and mPid are dereferenced, so they must be
            // non-null; e.g. "Tv" and "TV" with the same position and pid compare equal.
            ret = o2OData.mCategoryName.equalsIgnoreCase(this.mCategoryName)
                    && o2OData.mPid.equalsIgnoreCase(this.mPid) && o2OData.mCategoryPos == this.mCategoryPos;
        }

        return ret;
    }
}
