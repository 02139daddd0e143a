/*
 * Stand-in shop API, orders (order lists and detail, cancel, shipment, refund, after-sales).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class OrderApi {
    private OrderApi() {
    }

    static void register(ShopServer s) {
    }
}
