/*
 * Null-safe test for a missing or zero-length string.
 */
package me.seven.support_utils.format;

public class ObjectUtil {

    /*null或空字符串*/
    public static boolean isEmpty(String str) {
        return null == str || str.isEmpty();
    }
}
