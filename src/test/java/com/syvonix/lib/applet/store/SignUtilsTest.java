/*
 * Checks the store's request signing. signWithConfig reads sdkSecret and cryptType from the store
 * config JSON. The params are joined with "&", and "secret=" plus the store secret is appended
 * unless a secret param is already present. The string is then hashed by the crypt type (SM
 * through EventSignerTest.sm3, MD5 here) and upper-cased. signContent hashes the body alone.
 */
package com.syvonix.lib.applet.store;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.signing.EventSignerTest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class SignUtilsTest {

    private static String md5(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as a positive number, and %032x pads it to 32 hex digits when
        // it starts with zero bytes.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void signsParamsAndSecretByTheStoreCryptType() throws Exception {
        String sm = "{\"sdkSecret\":\"s3\",\"cryptType\":\"SM\"}";
        assertEquals(EventSignerTest.sm3("appId=a1&userId=u2&secret=s3").toUpperCase(),
                SignUtils.signWithConfig(sm, "appId=a1", "userId=u2"));
        assertEquals(md5("appId=a1&secret=s3").toUpperCase(), SignUtils.signParams("s3", "MD5", "appId=a1"));
        // a secret already in the params is not added again
        assertEquals(md5("appId=a1&secret=x").toUpperCase(), SignUtils.signParams("s3", "MD5", "appId=a1", "secret=x"));
        assertEquals(EventSignerTest.sm3("body").toUpperCase(), SignUtils.signContent(sm, "body"));
    }
}
