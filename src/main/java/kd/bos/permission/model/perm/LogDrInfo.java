/*
 * Holds a data rule scheme snapshot for a permission log as an id, number, name and rule content.
 * A caller can run check to reject a snapshot that has no number before using it.
 */
package kd.bos.permission.model.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 数据规则方案在某一时刻的信息（权限日志的操作前或操作后快照）
 */
public class LogDrInfo {

    private Long drId;

    private String drNumber;

    private String drName;

    private String drContent;

    /**
     * 快照须有方案编码
     *
     * @param tag 快照的称呼（如 pre、after），用于提示
     * @throws KDBizException 缺少方案编码时
     */
    public void check(String tag) {
        // StringUtils.isEmpty rejects both a null and an empty number. The tag fills %1$s in the
        // localized message, so check("pre") names the pre snapshot in the error. Only the number
        // is checked; id, name and content may still be null.
        if (StringUtils.isEmpty(drNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据规则方案信息（%1$s）缺少编码。",
                    "LogDrInfo_0", "bos-mservice-permission", new Object[0]), tag));
        }
    }

    /**
     * 方案id
     */
    public Long getDrId() {
        return drId;
    }

    public void setDrId(Long drId) {
        this.drId = drId;
    }

    /**
     * 方案编码
     */
    public String getDrNumber() {
        return drNumber;
    }

    public void setDrNumber(String drNumber) {
        this.drNumber = drNumber;
    }

    /**
     * 方案名称
     */
    public String getDrName() {
        return drName;
    }

    public void setDrName(String drName) {
        this.drName = drName;
    }

    /**
     * 方案的规则内容
     */
    public String getDrContent() {
        return drContent;
    }

    public void setDrContent(String drContent) {
        this.drContent = drContent;
    }
}
