/*
 * Plain container for a subject page: a title with a thumbnail and a height, plus topics that each
 * place their products at an x, y position with a column value.
 */
package com.xiaomi.mitv.shop2.model;

public class SubjectResponse {
    public String title;
    public String title_thumb;
    public int title_height;
    public Topics[] topics;

    public static class Topics {
        public int x;
        public int y;
        public int col;
        public ProductInfo[] products;
        public String title;
        public String title_thumb;
        public String body;
    }

}
