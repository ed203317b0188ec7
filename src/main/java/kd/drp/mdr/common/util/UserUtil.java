/*
 * Returns the id of the user set on the current request context.
 */
package kd.drp.mdr.common.util;

import kd.bos.context.RequestContext;

/**
 * @desc 用户工具
 */
public class UserUtil {
    /**
     * 获取当前用户Id
     *
     * @return 当前用户Id
     */
    public static long getUserID() {
        return RequestContext.get().getCurrUserId();
    }
}
