/*
 * Stand-in shop API, payment (pay requests, order status, alipay bind, billing and cashier trades; all answer unpaid).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class PayApi {
    private PayApi() {
    }

    static void register(ShopServer s) {
    }
}
