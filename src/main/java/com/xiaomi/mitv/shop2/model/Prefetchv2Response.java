/*
 * Parses a prefetch payload into banners, products with their introduce and introduce_new album
 * lists, and a notify object from the message field; check() then reports what is missing. parse
 * returns null after any exception and records a SYNC_ERROR count event with the exception
 * message. check() gathers every gap into one space-separated message and records a single event
 * only when that message is non-empty. All nested lists start empty and parse only appends to
 * them, so check() reads sizes without null tests.
 */
package com.xiaomi.mitv.shop2.model;

import com.xiaomi.mitv.shop2.db.model.NotifyInfoDAO;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Prefetchv2Response {
	public ArrayList<Prefetchv2Banner> banners = new ArrayList<Prefetchv2Banner>();
	public ArrayList<Prefetchv2Product> products = new ArrayList<Prefetchv2Product>();
	public NotifyInfoDAO dao;
	
	/**
	 * Each empty top-level list adds one phrase, each product with neither intro list adds one,
	 * and every intro entry with an empty album adds another. Example: with banners present, a
	 * product with id 7 whose only intro is one introduce_new entry without an album gives the
	 * message introduce_new album is null 7.
	 */
	public void check() {
		StringBuilder builder = new StringBuilder();
        if (banners.size() == 0) {
        	builder.append("banner is null").append(" ");
        }
        if (products.size() == 0) {
        	builder.append("products is null").append(" ");
        }
        
        for (Prefetchv2Product product : products) {
        	if (product.introduce.size() == 0 && product.introduce_new.size() == 0) {
        		builder.append("introduce is null ").append(product.id).append(" ");
        	}
        	
        	if (product.introduce.size() > 0) {
	        	for (Prefetchv2IntroduceNew intro : product.introduce) {
	        		if(intro.album.size() == 0) {
	        			builder.append("introduce album is null ").append(product.id).append(" ");
	        		}
	        	}
        	}
        	
        	if (product.introduce_new.size() > 0) {
	        	for (Prefetchv2IntroduceNew intro : product.introduce_new) {
	        		if(intro.album.size() == 0) {
	        			builder.append("introduce_new album is null ").append(product.id).append(" ");
	        		}
	        	}
        	}
        }
        
        String msg = builder.toString();
        if (msg.length() > 0) {
        	HashMap<String, String> params = new HashMap<String, String>();
        	params.put("message", msg);
            MyMiStatInterface.recordCountEvent("ERROR_STAT", "SYNC_ERROR", params);
        }
	}
	
	public static class Prefetchv2Album {
		public String poster;
		public String poster_md5;
	}
	
	public static class Prefetchv2IntroduceNew {
		public ArrayList<Prefetchv2Album> album = new ArrayList<Prefetchv2Album>();
	}
	
	/**
	 * Both intro lists start empty, so a product missing either key still works with the size
	 * checks in check().
	 */
	public static class Prefetchv2Product {
		public ArrayList<Prefetchv2IntroduceNew> introduce_new = new ArrayList<Prefetchv2IntroduceNew>();
		public ArrayList<Prefetchv2IntroduceNew> introduce= new ArrayList<Prefetchv2IntroduceNew>();
		public String id;	
	}
	
	public static class Prefetchv2Banner {
		public String product;
		public String url;
	}
	
	/**
	 * Any exception is caught, such as malformed JSON or a non-object array element whose fields
	 * are then read. It is reported as SYNC_ERROR and makes the result null, discarding anything
	 * already parsed.
	 */
	public static Prefetchv2Response parse(String jsonString) {
		Prefetchv2Response response = new Prefetchv2Response(); 
        try {
            JSONObject json = new JSONObject(jsonString);

            //banner
            JSONArray bannerList = json.optJSONArray("banners");
            if (bannerList != null) {
            	for (int i = 0, len = bannerList.length(); i < len; ++i) {
            		JSONObject bannerJson = bannerList.optJSONObject(i);
            		Prefetchv2Banner banner = new Prefetchv2Banner();
            		// Adding the banner before reading its fields is harmless, because any failure
            		// below discards the whole response.
            		response.banners.add(banner);
            		// optString yields an empty string for a missing product or url, never null.
            		banner.product = bannerJson.optString("product");
            		banner.url = bannerJson.optString("url");
            	}
            }
            
            //products
            //introduce introduce_new
            JSONArray productList = json.optJSONArray("products");
            if (productList != null) {
            	for (int i = 0, len = productList.length(); i < len; ++i) {
            		JSONObject jsonProduct = productList.optJSONObject(i);
            		Prefetchv2Product product = new Prefetchv2Product();
            		response.products.add(product);
            		
            		product.id = jsonProduct.optString("id");
                    
            		parseAlbum(jsonProduct, "introduce", product.introduce);
            		parseAlbum(jsonProduct, "introduce_new", product.introduce_new);
            	}
            }
            
            
            // optJSONObject yields null when message is absent or is not an object, and that null
            // is passed to NotifyInfoDAO.parse as is.
            JSONObject jsonObject = json.optJSONObject("message");
            response.dao = NotifyInfoDAO.parse(jsonObject);
            
            return response;
        } catch (Exception e) {
        	//record event, json.
        	HashMap<String, String> params = new HashMap<String, String>();
        	params.put("message", e.getMessage());
            MyMiStatInterface.recordCountEvent("ERROR_STAT", "SYNC_ERROR", params);
            
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Appends one entry per element of the named array even when the element has no album key, so
	 * check() can flag it as an empty album; an absent array appends nothing.
	 */
	private static void parseAlbum(JSONObject jsonProduct, String name, ArrayList<Prefetchv2IntroduceNew> list) {
		JSONArray introduce = jsonProduct.optJSONArray(name);
		if (introduce != null) {
			for (int j = 0; j < introduce.length(); j++) {
				JSONObject jsonIntro = introduce.optJSONObject(j);
				Prefetchv2IntroduceNew tmpIntro = new Prefetchv2IntroduceNew();
				list.add(tmpIntro);
				
				JSONArray album = jsonIntro.optJSONArray("album");
				if (album != null) {
					for (int tmpIndex = 0; tmpIndex < album.length(); tmpIndex++) {
						JSONObject jsonAlbum = album.optJSONObject(tmpIndex);
						Prefetchv2Album tmpAlbum = new Prefetchv2Album();
						tmpIntro.album.add(tmpAlbum);
						
						tmpAlbum.poster = jsonAlbum.optString("poster");
						tmpAlbum.poster_md5 = jsonAlbum.optString("poster_md5");
					}
				}
			}
		}
	}
}
