/*
 * Stand-in shop API, product detail and choices (detail, variants, comments, bundles, insurance, agreements).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class DetailApi {
    private DetailApi() {
    }

    static void register(ShopServer s) {
    }
}
