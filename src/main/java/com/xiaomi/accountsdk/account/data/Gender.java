/*
 * Maps the one-letter server codes of the profile to enum values and back.
 */
package com.xiaomi.accountsdk.account.data;

/**
 * A user's gender in the account profile, with its code on the server ("m" or "f").
 */
public enum Gender {
    MALE("m"),
    FEMALE("f");

    private final String type;

    Gender(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The gender of a server code, or null for an unknown code. */
    public static Gender getGenderByType(String type) {
        for (Gender g : values()) {
            // The match is case-sensitive, so "M" or a null code matches nothing and the method
            // returns null.
            if (g.type.equals(type)) {
                return g;
            }
        }
        return null;
    }
}
