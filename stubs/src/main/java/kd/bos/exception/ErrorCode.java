// Stand-in for the host platform: an error code with its message.
package kd.bos.exception;

/**
 * 错误码。
 */
public class ErrorCode {

    final String code;

    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
