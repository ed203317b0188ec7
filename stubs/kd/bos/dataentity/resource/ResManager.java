/*
 * Stand-in for the business platform (kd.bos), which no registry serves: texts are given as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
