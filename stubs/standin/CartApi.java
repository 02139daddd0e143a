/*
 * Stand-in shop API, cart and checkout (cart, checkout, addresses, coupons, delivery, invoice, order submit).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class CartApi {
    private CartApi() {
    }

    static void register(ShopServer s) {
    }
}
