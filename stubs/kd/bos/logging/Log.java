/*
 * Stand-in for the business platform (kd.bos), which no registry serves: a log written to standard
 * error.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Throwable throwable) {
        System.err.println("ERROR " + name + " " + message + " " + throwable);
    }
}
