/*
 * Holds one product's detail data, filled from JSON by JsonSerializer in parse and written back to
 * JSON by toString; both swallow every exception. Its methods query the sale options in
 * goods_status: whether any can be bought, which price to show, and a buyable-first order. It also
 * tests completeness in check() and searches the props_tree node tree depth first. The
 * goods_status queries iterate the array directly and so need it non-null, which check() verifies
 * only when product_stat is 1.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ProductDetail {
	private static final String TAG = ProductDetail.class.getCanonicalName();
    /**
     * Candidate values for type. In this class TYPE_COMMON is the default, and only TYPE_TV and
     * TYPE_JD_4 are tested, both ignoring case.
     */
    public final static String TYPE_COMMON = "common";
    public final static String TYPE_BALANCE = "blance";  // mispell wrongly
    public final static String TYPE_TV70 = "tv70";  // tv70
    public final static String TYPE_AIR = "air";  // air
    public final static String TYPE_JD = "jd";
    public final static String TYPE_JD_3 = "jd_3";
    public final static String TYPE_JD_4 = "jd_4";  // 4 level address
    public final static String TYPE_TV = "tv";  // 电视

	public static class Props {
		public TagOptionsListValue[] tag_options_list;
		public TagOptions[] tag_options;		
	}
	
	public static class TagOptionsListValue {
		public String gid;
		public String tid;
	}
	
	public static class TagOptions {
        public TagOptionsValue[] value;
        public String name;
        public int selection = -1;
	}
	
	public static class TagOptionsValue {
        public String id;
        public String name;
        public String image;
        public String big_image;
        public String big_image_thumb;
        public boolean is_enable = false;
	}
	
	
	public static class CrowdFunding {
		public int progress;
		public long start;
		public long end;
        public int status;
        public String summary;
        public String gid;
        public int target_fee;
        public int saled_fee;
        public int target_count;
        public int saled_count;
        public int insurance; // 1: need insurance
        
        /**
         * Only status 0 counts as in progress; every other value gives false.
         */
        public boolean inProgress() {
        	return (0 == status);
        }
	}
	
	public Props props;
	
	
	
	public String title;
    public String type = TYPE_COMMON;
    
	public int category = 0; // 0: normal TV, 1: mi phone
	public int codever = 0;  // code version
	/**
	 * Defaults to -10, and only the value 1 makes check() require price and goods_status.
	 */
	public int product_stat = -10;
    public String name;
    
	public String character;
    public int status;
    public String poster;
    public String id;
    public String desc;
    public String link_desc;
    public int link_option;
    public Node[] props_tree;
    public Prop[] props_def;
    public String[] images;
    public Price price;
    public GoodStatus[] goods_status;
    public CheckoutResponse.Invoice[] invoice;
    public Intro[] introduce_new;
    public Intro[] introduce;
    
    public PlainViewType[] m_view;
    public String m_view_url;
    public String comment_id;
    public String out_of_stock;
    
    public CrowdFunding crowdfunding; // 众筹信息
    public String pay; // 支付类型：crowdfunding 众筹，mihome 小站
    
    /**
     * Logs the full input at debug level. It then returns null for null or empty input and for any
     * deserialization failure, so callers must test the result.
     */
    public static ProductDetail parse(String jsonString) {
        Log.d(TAG, "ProductDetail parse input: " + jsonString);
        ProductDetail pd = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
            	pd = JsonSerializer.getInstance().deserialize(jsonString, ProductDetail.class);
            } catch (Exception e) { }
        }
        return pd;
    }
    
	@Override
	public String toString() {
		String result = "";
		try {
			result = JsonSerializer.getInstance().serialize(this);
		} catch (Exception e) { }
		return result;
	}

	public boolean isPhone() {
		return (category == 1);
	}

	public boolean isTV() {
	    return TYPE_TV.equalsIgnoreCase(type);
	}

	/**
	 * Returns the first entry whose id equals the argument, or null. Each entry's id must be
	 * non-null because equals is called on it.
	 */
	public GoodStatus getGoodStatus(String id) {
		for (GoodStatus status : goods_status) {
			if (status.id.equals(id)) {
				return status;
			}
		}
		return null;
	}

	public static class GoodStatus {
        public static final int TYPE_SALE = 1;
        public static final int TYPE_PRESALES = 2;
        public static final int TYPE_MIAOSHA = 3;
	    public int status; //1: sale, 2: presales 3: miaosha
	    public String poster;
	    public String id; //售卖条码
	    public String name; // 选项名字（电视48，55寸）...
	    public String summary; // 左边显示（颜色，尺寸，版本）如（颜色...）
	    public String display; // 显示的商品名字
	    public String price; // 价格
	    public String suite; // 套装标签
	    public boolean is_tap; //点击事件选中有图样式
		public boolean is_storage;
		public String jd_price;
		public int jd_status; // 1: jd sale,  0: not jd sale
		public String mi_pid_url;
		
	    public boolean canBuy() {
			return canXMBuy() || canJDBuy();
		}

		public boolean canJDBuy() {
			return (jd_status == 1);
		}
		
		public boolean canXMBuy() {
			// Only the sale types 1, 2 and 3 count; status 0 or any other value does not.
			return (status == TYPE_SALE) || (status == TYPE_PRESALES) || (status == TYPE_MIAOSHA);
		}

		public boolean onlyJDBuy() {
		    return (!canXMBuy()) && canJDBuy();
		}
		
		/**
		 * jd_price is shown only when canXMBuy fails and jd_status is 1. For example, status 0
		 * with jd_status 1 shows jd_price, while status 1 with jd_status 1 shows price.
		 */
		public String getDisplayPrice() {
		    return onlyJDBuy() ? jd_price : price;
		}
	}
	
    /**
     * False for an empty goods_status; the loop stops at the first buyable entry.
     */
    public boolean isAvailable() {
        boolean ret = false;
        for (GoodStatus g : goods_status) {
            if (g.canBuy()) {
                ret = true;
                break;
            }
        }

        return ret;
    }
    
    /**
     * Stable partition: buyable entries come first, then the rest, each group keeping its original
     * order. Example: A not buyable, B buyable, C not, D buyable gives B, D, A, C.
     */
    public List<GoodStatus> getGoodStatusInOrder() {
		List<GoodStatus> available = new ArrayList<ProductDetail.GoodStatus>();
		List<GoodStatus> notAvailable = new ArrayList<ProductDetail.GoodStatus>();
		for (GoodStatus g : goods_status) {
			if (g.canBuy()) {
				available.add(g);
			} else {
				notAvailable.add(g);
			}
		}
		available.addAll(notAvailable);
		return available;
	}
	
	public boolean isTap() {
		boolean ret = false;
		for (GoodStatus g : goods_status) {
			if (g.is_tap) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public static class Album {
		public String desc;
        public String poster;
		public String poster_md5;
		public String video;
		public String bgcolor;
		public String fontcolor;
		public String poster_thumb;
        public int posx;
        public int posy;
	}
	
	public static class Intro {
		public String name;
		public Album[] album;
	}
	
	public static class Node {
	    public String icon;
	    public String gid;
	    public int id;
	    public boolean valid;
        public Node[] child;
	}

	public static class Option {
	    public int id;
	    public String name;
	    
	}
	
	public static class Prop {
		public int level;
	    public String name;
		public Option[] options;
	}
	
	public static class Price {
	    public String min;
	    public String max;
	}
	
	
	/**
	 * With product_stat other than 1, only the intro lists are checked. introduce_new is tried
	 * first and introduce only as a fallback, so one passing list is enough. For example,
	 * introduce_new null and introduce holding one entry whose album is an empty array passes.
	 */
	public boolean check() {
		Log.d(TAG, "check product_stat:" + product_stat);
		if (1 == product_stat) {
	        if (price ==  null) {
	            Log.i(TAG, "price is null");
	            return false;
	        }
	        
	        if (goods_status == null || goods_status.length == 0) {
	            Log.i(TAG, "goods_status is null");
	            return false;
	        }
		}

        if (!checkIntroduce(introduce_new)) {
            if (!checkIntroduce(introduce)) {
                return false;
            }
        }
        
        return true;
	}

    public static boolean isFourLevelAddress(String type) {
        // Four-level when Util.getAddressLevel reports 4 for this type, or when the type equals
        // TYPE_JD_4 ignoring case.
        return (Util.getAddressLevel(type) == 4) || TYPE_JD_4.equalsIgnoreCase(type);
    }
	/**
	 * Fails on a null or empty array, on any null entry or on a null album; an empty album array
	 * still passes.
	 */
	private boolean checkIntroduce(Intro[] introduceAll) {
		if (introduceAll == null || introduceAll.length == 0) {
		    Log.i(TAG, "introduce is null");
		    return false;
		}
		
		for (Intro introduceList : introduceAll) {
			if (introduceList == null || introduceList.album == null) {
			    Log.i(TAG, "intro or intro.album is null");
			    return false;
			}
		}
		
		return true;
	}
	
	
	public boolean isCrowdfunding() {
		return "crowdfunding".equalsIgnoreCase(pay);
	}

	public boolean isMiHome() {
		return "mihome".equalsIgnoreCase(pay);
	}
	
    public Node findNodeById(int id) {
        return findNodeById(props_tree, id);
    }

    /**
     * Depth-first preorder search. A node matching at the level being scanned is returned whatever
     * its valid flag. A match found deeper is passed up only when it is valid; otherwise the scan
     * goes on with the next sibling. Example: top nodes 1 (child 5, invalid) and 2 (child 5,
     * valid) return the valid 5 under node 2.
     */
    private static Node findNodeById(Node[] children, int id) {
        if (children == null) {
            return null;
        }

        for (Node n : children) {
            if (n.id == id) {
            	return n;
        	}

        	Node ret = findNodeById(n.child, id);
        	if (ret != null && ret.valid) {
        		return ret;
        	}
        }

        return null;
    }
	
    /**
     * Searches only the descendants of n, never n itself; a null n or a null child array gives
     * null.
     */
    public static Node findNodeById(Node n, int id) {
        if (n == null || n.child == null) {
            return null;
        }

        return findNodeById(n.child, id);
    }
    
    /**
     * False when crowdfunding is absent; only insurance equal to 1 gives true.
     */
    public boolean isCFNeedInsurance() {
        return (crowdfunding != null && crowdfunding.insurance == 1);
    }
}
