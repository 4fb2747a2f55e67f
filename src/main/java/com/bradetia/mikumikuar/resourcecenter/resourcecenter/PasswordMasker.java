/*
 * Appends MIX_STRING to a password, hashes the result with MD5 over its UTF-8 bytes and returns
 * the lowercase hex digest; main prints that digest for one input.
 */
package com.bradetia.mikumikuar.resourcecenter.resourcecenter;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

public class PasswordMasker {

    private static final String MIX_STRING = "MIX_STRING_PLACEHOLDER";

    public static String maskPassword(String password) {
        return Hashing.md5().hashString(password + MIX_STRING, Charsets.UTF_8).toString();
    }

    public static void main(String[] args) {
        System.out.println("masked password: " + maskPassword("PASSWORD_PLACEHOLDER"));
    }
}
