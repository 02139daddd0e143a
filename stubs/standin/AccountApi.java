/*
 * Stand-in shop API, sign-in (the login service's QR login and the passport's service login).
 * Part of the stand-in server (ShopServer). A plain stand-in: it signs in the account that the
 * data file names ("login": {"account", "confirm", "poll_seconds"}, data/account.json), which must
 * be one of the catalogue's "accounts".
 *
 * QR login: GET /longPolling/loginUrl answers {loginUrl, lp}: loginUrl is what the QR code shows
 * (the phone opens it: GET /longPolling/scan?id= confirms the login), lp the long-polling URL.
 * GET /longPolling/poll?id= holds until the login is confirmed, then answers {code:0, userId,
 * passToken}; if it is not confirmed within poll_seconds it answers an error status (the app then
 * asks for a new QR code). With "confirm": "poll" the stand-in confirms the login at the first
 * poll, as if the code had been scanned at once; with "scan" only the scan confirms it.
 *
 * Passport: GET /pass/serviceLogin?sid= with the cookies userId and passToken answers
 * {code:0, userId, serviceToken, ssecurity} when the pass token is the one issued to that account,
 * else {code:70016, desc}.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountApi {
    private AccountApi() {
    }

    static void register(ShopServer s) {
        // Pending QR logins of this server by id: the uid once confirmed, "" while waiting.
        Map<String, String> logins = new ConcurrentHashMap<>();
        s.route("/longPolling/loginUrl", r -> loginUrl(s, logins));
        s.route("/longPolling/scan", r -> scan(s, logins, r.param("id")));
        s.route("/longPolling/poll", r -> poll(s, logins, r.param("id")));
        s.route("/pass/serviceLogin", r -> serviceLogin(s, r));
    }

    /** The pass token the stand-in issues to the account (the same on every login). */
    public static String passToken(ShopServer s, String uid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    ("pass:" + uid + ":" + s.getPort()).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject login(ShopServer s) {
        return s.data.optJSONObject("login");
    }

    /** GET /longPolling/loginUrl: a new QR login. */
    private static String loginUrl(ShopServer s, Map<String, String> logins) throws JSONException {
        String id = s.newId();
        logins.put(id, "");
        return new JSONObject()
                .put("loginUrl", s.getBaseUrl() + "/longPolling/scan?id=" + id)
                .put("lp", s.getBaseUrl() + "/longPolling/poll?id=" + id)
                .toString();
    }

    /** GET /longPolling/scan?id=: the phone opened the QR code's URL; the account signs in. */
    private static String scan(ShopServer s, Map<String, String> logins, String id)
            throws JSONException {
        if (!logins.containsKey(String.valueOf(id))) {
            return new JSONObject().put("code", 70017).put("desc", "unknown login").toString();
        }
        confirm(s, logins, id);
        return new JSONObject().put("code", 0).put("desc", "ok").toString();
    }

    private static void confirm(ShopServer s, Map<String, String> logins, String id) {
        synchronized (logins) {
            logins.put(id, login(s).optString("account"));
            logins.notifyAll();
        }
    }

    /** GET /longPolling/poll?id=: waits for the login to be confirmed. */
    private static String poll(ShopServer s, Map<String, String> logins, String id)
            throws JSONException {
        if (!logins.containsKey(String.valueOf(id))) {
            throw new IllegalStateException("unknown login " + id);
        }
        if ("poll".equals(login(s).optString("confirm"))) {
            confirm(s, logins, id);
        }
        long end = System.currentTimeMillis() + login(s).optInt("poll_seconds", 20) * 1000L;
        String uid;
        synchronized (logins) {
            while ((uid = logins.get(id)).isEmpty() && System.currentTimeMillis() < end) {
                try {
                    logins.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (uid.isEmpty()) {
            throw new IllegalStateException("waiting: login " + id + " not confirmed");
        }
        logins.remove(id);
        return new JSONObject().put("code", 0).put("userId", uid)
                .put("passToken", passToken(s, uid)).toString();
    }

    /** GET /pass/serviceLogin?sid=, cookies userId and passToken: a service token. */
    private static String serviceLogin(ShopServer s, ShopServer.Request r) throws JSONException {
        Map<String, String> cookies = new HashMap<>();
        String header = r.headers.getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";\\s*")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String uid = cookies.get("userId");
        JSONObject accounts = s.data.optJSONObject("accounts");
        if (uid == null || accounts == null || !accounts.has(uid)
                || !passToken(s, uid).equals(cookies.get("passToken"))) {
            return new JSONObject().put("code", 70016).put("desc", "invalid pass token").toString();
        }
        String token = "st-" + r.param("sid") + "-" + s.newId();
        return new JSONObject().put("code", 0).put("userId", uid).put("serviceToken", token)
                .put("ssecurity", passToken(s, token).substring(0, 24)).toString();
    }
}
