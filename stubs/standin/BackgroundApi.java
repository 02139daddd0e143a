/*
 * Stand-in shop API, background work (prefetch, upgrade, push-related calls).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class BackgroundApi {
    private BackgroundApi() {
    }

    static void register(ShopServer s) {
    }
}
