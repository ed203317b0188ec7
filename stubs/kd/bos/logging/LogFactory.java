/*
 * Stand-in for the business platform (kd.bos), which no registry serves: gives a class its log.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
