/*
 * Stand-in shop API, finance products.
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class FinanceApi {
    private FinanceApi() {
    }

    static void register(ShopServer s) {
    }
}
