/*
 * Storage hooks for the account SDK's CA handling: load and save a CA token, keep a server public
 * key index, and open that key's data as a stream.
 */
package com.xiaomi.accountsdk.account;

import com.xiaomi.account.data.PassportCAToken;

import java.io.IOException;
import java.io.InputStream;

public interface PassportCAExternal {
    PassportCAToken loadCAToken();
    void saveCAToken(PassportCAToken token);
    void saveServerPublicKeyIndex(int index);
    int loadServerPublicKeyIndex(int defaultIndex);
    InputStream openServerPublicKeyInputStream(int index) throws IOException;
}
