package com.vallenix.merchant.utils;

import java.security.MessageDigest;

public class HashUtils {
    /**
     * Returns the MD5 digest bytes decoded as a String. On any exception the input is returned
     * unchanged.
     */
    public static String hash(String key){
        try{
            byte[] bytesOfMessage = key.getBytes("UTF-8");

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashed = md.digest(bytesOfMessage);

            key = new String(hashed);
        } catch (Exception e) {
        }

        return key;
    }

    /**
     * Equal digests give 0. Otherwise the result follows the first pinyin letter, and the digests
     * when the letters match, so it is never 0 and swapping the arguments flips its sign.
     */
    public static int hashCompare(String source, String target){
        String sh = hash(source);
        String th = hash(target);

        if(sh.equals(th)) return 0;

        else {

            char sp = StringUtils.getFirstLetterOfPinyin(source);
            char dp = StringUtils.getFirstLetterOfPinyin(target);

            return sp != dp ? (sp > dp ? 1 : -1) : sh.compareTo(th);
        }
    }
}
