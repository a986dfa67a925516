// Stand-in for the host platform: a business exception carrying a message for the user.
package kd.bos.exception;

/**
 * 业务异常。
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(null, new ErrorCode("bos.biz", message));
    }
}
