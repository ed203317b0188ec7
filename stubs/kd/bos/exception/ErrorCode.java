/*
 * Stand-in for the business platform (kd.bos), which no registry serves: an error's code and message.
 */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        // The code is dropped, unlike the platform class, which keeps it.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
