// Stand-in for the host platform: one message of an operation's result.
package kd.bos.entity.operate.result;

/**
 * 操作信息。
 */
public interface IOperateInfo {

    String getMessage();
}
