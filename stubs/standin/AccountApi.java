/*
 * Stand-in shop API, sign-in (the login service's QR login and the passport's service login).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class AccountApi {
    private AccountApi() {
    }

    static void register(ShopServer s) {
    }
}
