/*
 * Extends ProductInfo with an array of Color entries and three helpers that fill it with fixed
 * palettes of two, five or seven colors. Each helper replaces colors with a new array, discarding
 * the old one. It sets only color_int and color_url, both to the same hex string, so color_name
 * and commodity_id stay null.
 */
package com.xiaomi.mitv.shop2.model;

public class ProductInfoEx extends ProductInfo {

	public static class Color {
		public String color_name;
		public String color_int;
		public String color_url; // 颜色图片链接
		public String commodity_id;
	}

	/**
	 * Starts null; in this class only the add methods assign it.
	 */
	public Color[] colors;
	
	public void add2Color() {
	    colors = new Color[2];
	    colors[0] = new Color();
	    colors[0].color_int = "#000000";
	    colors[0].color_url = "#000000";
	    
        colors[1] = new Color();
        colors[1].color_int = "#ffffff";
        colors[1].color_url = "#ffffff";
	    
	}
	
	/**
	 * Its first two entries match those of add2Color.
	 */
	public void add5Color() {
        colors = new Color[5];
        colors[0] = new Color();
        colors[0].color_int = "#000000";
        colors[0].color_url = "#000000";
        
        colors[1] = new Color();
        colors[1].color_int = "#ffffff";
        colors[1].color_url = "#ffffff";
        
        colors[2] = new Color();
        colors[2].color_int = "#ffb6c1";
        colors[2].color_url = "#ffb6c1";
        
        colors[3] = new Color();
        colors[3].color_int = "#8a2be2";
        colors[3].color_url = "#8a2be2";
        
        colors[4] = new Color();
        colors[4].color_int = "#ffffe0";
        colors[4].color_url = "#ffffe0";
        
    }
	
    /**
     * Its first five entries match those of add5Color, followed by two more.
     */
    public void add7Color() {
        colors = new Color[7];
        colors[0] = new Color();
        colors[0].color_int = "#000000";
        colors[0].color_url = "#000000";
        
        colors[1] = new Color();
        colors[1].color_int = "#ffffff";
        colors[1].color_url = "#ffffff";
        
        colors[2] = new Color();
        colors[2].color_int = "#ffb6c1";
        colors[2].color_url = "#ffb6c1";
        
        colors[3] = new Color();
        colors[3].color_int = "#8a2be2";
        colors[3].color_url = "#8a2be2";
        
        colors[4] = new Color();
        colors[4].color_int = "#ffffe0";
        colors[4].color_url = "#ffffe0";
        
        colors[5] = new Color();
        colors[5].color_int = "#0000ff";
        colors[5].color_url = "#0000ff";
        
        colors[6] = new Color();
        colors[6].color_int = "#adff2f";
        colors[6].color_url = "#adff2f";
    }
	
}
