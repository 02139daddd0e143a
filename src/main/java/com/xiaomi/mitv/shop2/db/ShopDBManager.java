package com.xiaomi.mitv.shop2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.db.model.JDLocalAddressDAO;
import com.xiaomi.mitv.shop2.db.model.NotifyInfoDAO;
import com.xiaomi.mitv.shop2.db.model.OrderDAO;
import com.xiaomi.mitv.shop2.model.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's local database (SQLite, file "shop.db" of the application context): stored replies by
 * key and kind ("home", "address_list", "product_info"), the orders placed on this device,
 * addresses of anonymous purchases, JD replacement addresses and notices. Opened on first use.
 */
public enum ShopDBManager {
    INSTANCE;

    private static final String DB_NAME = "shop.db";
    private static final int DB_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    private synchronized SQLiteDatabase db() {
        if (mHelper == null) {
            mHelper = new Helper(App.getInstance().getApplicationContext());
        }
        return mHelper.getWritableDatabase();
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE kv (key TEXT NOT NULL, kind TEXT NOT NULL, value TEXT, PRIMARY KEY (key, kind))");
            db.execSQL("CREATE TABLE orders (order_id TEXT PRIMARY KEY, name TEXT, amount TEXT, status TEXT, "
                    + "status_id TEXT, timestamp TEXT, type INTEGER, jd_order TEXT)");
            db.execSQL("CREATE TABLE address (id INTEGER PRIMARY KEY AUTOINCREMENT, address_id TEXT UNIQUE, "
                    + "content TEXT, last_used INTEGER)");
            db.execSQL("CREATE TABLE jd_address (key TEXT PRIMARY KEY, province TEXT, city TEXT, district TEXT, area TEXT)");
            db.execSQL("CREATE TABLE notify (key TEXT PRIMARY KEY, content TEXT, valid INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---------------------------------------------------------------- stored replies

    /**
     * The value stored under key and kind, or null.
     */
    public String getValue(String key, String kind) {
        Cursor c = db().rawQuery("SELECT value FROM kv WHERE key = ? AND kind = ?", new String[]{key, kind});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores (or replaces) the value under key and kind. The last argument is not used; every
     * caller passes null.
     */
    public void setValue(String key, String value, String kind, Object unused) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("kind", kind);
        cv.put("value", value);
        db().insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteValue(String key, String kind) {
        db().delete("kv", "key = ? AND kind = ?", new String[]{key, kind});
    }

    // ---------------------------------------------------------------- orders

    public void addOrder(String orderId, String name, String amount, int type) {
        ContentValues cv = new ContentValues();
        cv.put("order_id", orderId);
        cv.put("name", name);
        cv.put("amount", amount);
        cv.put("status", "");
        cv.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        cv.put("type", type);
        db().insertWithOnConflict("orders", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteOrder(String orderId) {
        db().delete("orders", "order_id = ?", new String[]{orderId});
    }

    /**
     * A JD order of its own (type 1), keyed by the shop order id.
     */
    public void addJDOrder(String miOrderId, String jdOrderId, String amount, String name) {
        addOrder(miOrderId, name, amount, 1);
        updateJDOrder(miOrderId, jdOrderId, amount, name);
    }

    /**
     * Turns the stored shop order into a JD order (type 1); adds it when it is not stored.
     */
    public void updateJDOrder(String miOrderId, String jdOrderId, String amount, String name) {
        ContentValues cv = new ContentValues();
        cv.put("jd_order", jdOrderId);
        cv.put("amount", amount);
        cv.put("name", name);
        cv.put("type", 1);
        if (db().update("orders", cv, "order_id = ?", new String[]{miOrderId}) == 0) {
            addJDOrder(miOrderId, jdOrderId, amount, name);
        }
    }

    /**
     * All stored orders, newest first.
     */
    public List<OrderDAO> getAllOrders() {
        List<OrderDAO> orders = new ArrayList<OrderDAO>();
        Cursor c = db().rawQuery("SELECT order_id, name, amount, status, status_id, timestamp, type, jd_order "
                + "FROM orders ORDER BY CAST(timestamp AS INTEGER) DESC", null);
        try {
            while (c.moveToNext()) {
                OrderDAO o = new OrderDAO();
                o.setOrderId(c.getString(0));
                o.setName(c.getString(1));
                o.setAmount(c.getString(2));
                o.setStatus(c.getString(3));
                o.setStatusId(c.getString(4));
                o.setTimestamp(c.getString(5));
                o.setType(c.getInt(6));
                o.setJdOrder(c.getString(7));
                orders.add(o);
            }
        } finally {
            c.close();
        }
        return orders;
    }

    // ---------------------------------------------------------------- addresses of anonymous purchases

    /**
     * Stores an address entered on this device, serving the given type. An address without an
     * id gets the local row id as its address_id.
     */
    public void addAddress(Address address, String type) {
        if (!address.types.contains(type)) {
            address.types.add(type);
        }
        ContentValues cv = new ContentValues();
        cv.put("last_used", System.currentTimeMillis());
        if (TextUtils.isEmpty(address.address_id)) {
            long id = db().insert("address", null, cv);
            address.address_id = String.valueOf(id);
            cv.put("address_id", address.address_id);
            cv.put("content", address.toString());
            db().update("address", cv, "id = ?", new String[]{address.address_id});
        } else {
            cv.put("address_id", address.address_id);
            cv.put("content", address.toString());
            db().insertWithOnConflict("address", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Marks the address as just used.
     */
    public void updateAddress(String addressId) {
        ContentValues cv = new ContentValues();
        cv.put("last_used", System.currentTimeMillis());
        db().update("address", cv, "address_id = ?", new String[]{addressId});
    }

    /**
     * Replaces the types a stored address serves by the comma-separated list the server matched.
     */
    public void updateAddressType(String addressId, String matching) {
        Cursor c = db().rawQuery("SELECT content FROM address WHERE address_id = ?", new String[]{addressId});
        String content;
        try {
            content = c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
        if (content == null || matching == null) {
            return;
        }
        Address address = Address.parse(content);
        address.types.clear();
        address.types.addAll(Arrays.asList(matching.split(",")));
        ContentValues cv = new ContentValues();
        cv.put("content", address.toString());
        db().update("address", cv, "address_id = ?", new String[]{addressId});
    }

    // ---------------------------------------------------------------- JD replacement addresses

    public void addJdLocalAddress(String key, String province, String city, String district, String area) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("province", province);
        cv.put("city", city);
        cv.put("district", district);
        cv.put("area", area);
        db().insertWithOnConflict("jd_address", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public JDLocalAddressDAO findJDLocalAddress(String key) {
        Cursor c = db().rawQuery("SELECT province, city, district, area FROM jd_address WHERE key = ?",
                new String[]{key});
        try {
            return c.moveToFirst() ? new JDLocalAddressDAO(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3)) : null;
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- notices

    /**
     * Stores a notice not seen before as pending; a known key keeps its state. Null is ignored.
     */
    public void addNotifyInfo(NotifyInfoDAO dao) {
        if (dao == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", dao.getKey());
        cv.put("content", dao.getContent());
        cv.put("valid", 1);
        db().insertWithOnConflict("notify", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Whether any notice is still pending.
     */
    public boolean hasNotify() {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM notify WHERE valid = ?", new String[]{"1"});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Marks every notice as seen.
     */
    public void invalidAllNotifyInfo() {
        ContentValues cv = new ContentValues();
        cv.put("valid", 0);
        db().update("notify", cv, null, null);
    }
}
