/*
 * Exposes a content provider whose only registered URI, the order path also used by PROVIDE_URI,
 * answers queries with a single-row cursor that flags pending notifications and may carry an icon.
 * The static UriMatcher maps that path to code 1 when the class loads, and query switches on that
 * code. insert, delete and update accept calls but change nothing.
 */
package com.xiaomi.mitv.shop2.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.xiaomi.mitv.shop2.db.ShopDBManager;

public class MiShopProvider extends ContentProvider{

    public static final String ORDER = "order";
    
    public static final Uri PROVIDE_URI = Uri.parse("content://com.xiaomi.mitv.shop2.provider.MiShopProvider/order");

    /**
     * Starts as NO_MATCH, so any URI other than the registered order path matches as -1 and falls
     * to the default branch of query.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String TAG = MiShopProvider.class.getCanonicalName();

    static {
        // The authority here must equal the one in PROVIDE_URI, or queries made through that URI
        // won't reach case 1.
        sUriMatcher.addURI("com.xiaomi.mitv.shop2.provider.MiShopProvider", ORDER, 1);
    }
    @Override
    public boolean onCreate() {
        Log.d(TAG, "MiShopProvider create");
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.d(TAG, "MiShopProvider query");
        // Stays null for unmatched URIs, so those callers get a null cursor rather than an empty
        // one.
        MatrixCursor cursor = null;
        switch(sUriMatcher.match(uri)) {
            case 1:
                String[] tableCursor = new String[]{"unpaidcount", "iconblob"};
                cursor = new MatrixCursor(tableCursor);
                // The unpaidcount column holds only 0 or 1, not a real count: hasNotify() true
                // gives the row [1, icon bytes].
                int count = ShopDBManager.INSTANCE.hasNotify() ? 1 : 0;
                byte[] iconbyte = null;
                // Icon bytes are looked up only when the flag is set; otherwise iconblob is null.
                if (count > 0) {
                    iconbyte = getIconFromFile();
                }
                cursor.addRow(new Object[] {
                        Integer.valueOf(count), iconbyte
                });
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A caller asking for the MIME type gets an exception, not null.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    public byte[] getIconFromFile() {
        return null;
    }
}
