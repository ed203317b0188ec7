/*
 * Gives the start of today in the JVM's default time zone by clearing hour, minute, second and
 * millisecond on a fresh Calendar.
 */
package kd.drp.mdr.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * @desc 日期工具
 */
public class DateUtil {
    /**
     * 获取当天日期（0点0分0秒）
     *
     * @return 当天日期
     */
    public static Date getNowDate() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }
}
