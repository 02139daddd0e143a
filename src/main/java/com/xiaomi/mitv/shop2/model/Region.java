/*
 * Describes one administrative region (id, name, zipcode, warehouse), which may hold child regions
 * and an index.
 */
package com.xiaomi.mitv.shop2.model;

public class Region {
    public String region_id = "";
    public String region_name = "";
    public String zipcode = "";
    public String warehouse = "";

    public Region[] child;

    public int index = 0;

    /**
     * Returns only the name, so string conversion shows the region's name.
     */
    public String toString() {
        return region_name;
    }

    /**
     * Two regions are equal when their region_id strings match; name, zipcode and children are not
     * compared.
     */
    public boolean equals(Object o) {
        boolean equal = false;
        if (o == this) {
            equal = true;
        } else if (o == null || !(o instanceof Region)) {
            equal = false;
        } else {
            equal = region_id.equals(((Region) o).region_id);
        }
        return equal;
    }
}
