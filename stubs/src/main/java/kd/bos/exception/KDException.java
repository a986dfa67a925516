// Stand-in for the host platform: its base runtime exception.
package kd.bos.exception;

/**
 * 平台异常，消息取自错误码。
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Exception cause, ErrorCode errorCode) {
        super(errorCode.message, cause);
    }
}
