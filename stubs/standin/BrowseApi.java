/*
 * Stand-in shop API, browsing (search, menu and categories, topics and help, welfare and break-eggs, video carousel).
 * Part of the stand-in server (ShopServer).
 */
package standin;

final class BrowseApi {
    private BrowseApi() {
    }

    static void register(ShopServer s) {
    }
}
