/*
 * Reads the order row from the MiShopProvider content provider and shows its icon blob as a
 * bitmap. onCreate sets the layout and finds the image view before querying, because the query
 * result is written straight into that view. Only the first row of the cursor is read, and its
 * icon column is decoded with BitmapFactory.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

public class Test4Activity extends Activity {
    private static final String TAG = Test4Activity.class.getCanonicalName();
    private static final Uri MITVSHOP_URI = Uri.parse("content://com.xiaomi.mitv.shop2.provider.MiShopProvider/order");
    public final static String UNPAID = "unpaidcount";
    public final static String ICON = "iconblob";
    private ImageView mImageView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.test_4_activity);
        mImageView = (ImageView)findViewById(R.id.test_image);
        getIconFromDataProvider();
    }

    private void getIconFromDataProvider(){
        Cursor c = getContentResolver().query(MITVSHOP_URI, null, null, null, null);
        // Nothing is shown when the query returns null or no rows. getColumnIndexOrThrow throws if
        // either column is missing from the cursor.
        if(c != null && c.moveToFirst()){
            c.getInt(c.getColumnIndexOrThrow(UNPAID));
            byte[] mb = c.getBlob(c.getColumnIndexOrThrow(ICON));
            if(mb != null){
                Bitmap bitmap = Bytes2Bimap(mb);
                mImageView.setImageBitmap(bitmap);
            }

        }
    }
    /**
     * Returns null for null or empty input. Otherwise it decodes the whole array, and
     * BitmapFactory itself returns null when the bytes are not a decodable image.
     */
    public Bitmap Bytes2Bimap(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
