/*
 * Stand-in shop API, the one-yuan lottery.
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class MiOneApi {
    private MiOneApi() {
    }

    static void register(ShopServer s) {
    }
}
