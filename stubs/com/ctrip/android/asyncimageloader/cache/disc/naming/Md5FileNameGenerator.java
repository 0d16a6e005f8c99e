/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): names a cached file by the MD5 of its URL. */
package com.ctrip.android.asyncimageloader.cache.disc.naming;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5FileNameGenerator {

    public String generate(String imageUri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(imageUri.getBytes("UTF-8"));
            return new BigInteger(1, digest).toString(36);
        } catch (Exception e) {
            return String.valueOf(imageUri.hashCode());
        }
    }
}
