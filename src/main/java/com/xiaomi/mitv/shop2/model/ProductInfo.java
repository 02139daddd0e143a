/*
 * Carries one product entry's display, pricing and layout fields with no logic of its own;
 * ProductInfoEx extends it with colors.
 */
package com.xiaomi.mitv.shop2.model;

public class ProductInfo{

	public String name;//		mi_3
	public String desc;//		小米电视3
	public String id; //     3
    public String product; //   3
    public String product_id; //   2
    public String image_url; // http://1.jpg
    public String url; // http://1.jpg
	public String poster; //   1.jpg
    public String poster_url; //   1.jpg
    public String bgcolor;
    public String fontcolor;
    public String commodity_id;
    public Movie[] movies;
	
    //Phone小米手机的
    public Integer[] adapt;//适用的市场
    public String character;//折折音效，卡卡画质，爷要的wifi
    public String category;//产品分类
    public long expire;// 有效时间
	public String market_price;
	
	public String sale_price;
	public String activity;// 活动
	public String sale_solution;// 购物方案图片链接
	public String sale_sloution_url;// 购物方案图片链接
	public String media_info;// 自定义影片信息
	/**
	 * has_child starts at 0, as it does in Movie.
	 */
	public int has_child = 0;
	// 是否包含产品
	public int has_props;
	/**
	 * A nested Price separate from ProductDetail.Price, though both hold min and max as strings.
	 */
	public Price price;
	
    //block中用
   
    public int posx = -1;
    /**
     * posx just above, posy and highlight default to -1, and highlightlen defaults to 0.
     */
    public int posy = -1;
    public int highlight = -1;
    public int highlightlen = 0;

	/**
	 * Unlike the outer class, Movie keeps posx and posy as strings.
	 */
	public static class Movie {
        public String product; // 1
        public String product_name; // mi_3
        public String poster;
        public String poster_md5;
        public String video;
        public String poster_thumb;
        public String bgcolor;
        public String fontcolor;
        public String desc;
        public int has_child = 0;
        public String posx;
        public String posy;
        public String character;
        public String activity;// 活动
        public String media_info;// 自定义影片信息
    }

    public static class Price {
    	public String min;
    	public String max;
    }
}
