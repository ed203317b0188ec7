/*
 * Joins column names with commas and no spaces into one select string; the array overload wraps
 * the array and delegates, and an empty list gives an empty string.
 */
package kd.drp.mdr.common.f7;

import java.util.Arrays;
import java.util.List;

/**
 * @desc F7与查询字段工具
 */
public class F7Utils {
    /**
     * 拼接查询字段
     *
     * @param cols 字段名
     * @return 以逗号分隔的查询字段
     */
    public static String getSelectCols(String[] cols) {
        return getSelectCols(Arrays.asList(cols));
    }

    public static String getSelectCols(List<String> cols) {
        return String.join(",", cols);
    }
}
