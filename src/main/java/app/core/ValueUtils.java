/*
 * Small static checks for strings and int arrays, and a parser that splits a digit string into
 * single-digit ints.
 */
package app.core;

public class ValueUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean contains(int[] values, int value) {
        for (int i : values) {
            if (value == i) {
                return true;
            }
        }
        return false;
    }

    //字符串 “1234” 转换成数组 [1,2,3,4]
    public static int[] parseIntArray(String val){
        // For example, " 1 2 3" is trimmed and stripped to "123", which gives [1,2,3]. A blank
        // string becomes an empty array, null or "" returns null, and a non-digit character throws
        // NumberFormatException.
        if(isNotEmpty(val)){
            val = val.trim();
            val = val.replace(" ", "");
            int[] values = new int[val.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(val.substring(i, i+1));
            }
            return values;
        } else {
            return null;
        }
    }
}
