/*
 * Stand-in shop API, JD fulfilment, crowd funding and flash sales.
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class SalesApi {
    private SalesApi() {
    }

    static void register(ShopServer s) {
    }
}
