// Stand-in for the account app's com.xiaomi.account.data.PassportCAToken (a token pair the passport
// CA service issues), the type PassportCAExternal loads and saves.
package com.xiaomi.account.data;

public class PassportCAToken {
    public final String token;
    public final String security;

    public PassportCAToken(String token, String security) {
        this.token = token;
        this.security = security;
    }
}
