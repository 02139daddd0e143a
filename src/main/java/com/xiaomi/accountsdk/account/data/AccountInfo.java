/*
 * Immutable holder of one sign-in's result, built by XMPassport.loginByPassToken; the constructor
 * stores its five strings as given, with no checks, so any of them may be null.
 */
package com.xiaomi.accountsdk.account.data;

/**
 * The result of a sign-in to a service: the user, the service token and its security key.
 */
public class AccountInfo {
    private final String userId;
    private final String serviceId;
    /**
     * This is the pass token the sign-in was made with, not a new one from the server.
     */
    private final String passToken;
    private final String serviceToken;
    private final String security;

    public AccountInfo(String userId, String serviceId, String passToken, String serviceToken,
            String security) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.passToken = passToken;
        this.serviceToken = serviceToken;
        this.security = security;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getPassToken() {
        return passToken;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getSecurity() {
        return security;
    }
}
