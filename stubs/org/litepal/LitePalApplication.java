// Stand-in for LitePal's org.litepal.LitePalApplication (the ORM library's hold on the application
// context; LitePal is not served by any reachable repository). The app calls only initialize(); its
// own database (shop2.db.ShopDBManager) works over android.database.sqlite directly.
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Unlike LitePal's own class, no constructor sets the context here; only initialize() does.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    /** Keeps the application context for the library's database helpers. */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initialize(); throws when initialize() was not called. */
    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
        }
        return sContext;
    }
}
