/*
 * Mutable set of one request's URL, form parameters, headers, cookies, URL query parameters and
 * read-body flag, all in public fields; every map starts empty rather than null.
 */
package com.xiaomi.accountsdk.request;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of a passport request, so a request can be repeated with another URL.
 */
public class PassportRequestArguments {
    public String url;
    public Map<String, String> params = new HashMap<String, String>();
    public Map<String, String> headers = new HashMap<String, String>();
    public Map<String, String> cookies = new HashMap<String, String>();
    public Map<String, String> urlParams = new HashMap<String, String>();
    public boolean readBody;

    public PassportRequestArguments() {
    }

    /** Copies every part into other; the maps are copied, so other can change its own. */
    public void copyTo(PassportRequestArguments other) {
        // The URL string is shared with other; strings are immutable, so sharing it is enough.
        other.url = url;
        other.params = params == null ? null : new HashMap<String, String>(params);
        // Unlike the other maps, a null headers map becomes an empty map in the copy, so
        // other.headers is never null afterwards.
        other.headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
        other.cookies = cookies == null ? null : new HashMap<String, String>(cookies);
        other.urlParams = urlParams == null ? null : new HashMap<String, String>(urlParams);
        other.readBody = readBody;
    }
}
