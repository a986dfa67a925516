package kd.bos.permission.model.perm.user;

import java.util.Arrays;
import java.util.List;

/**
 * 用户在某维度上新增的一条属性数据权限，以 id 表示，用于权限日志。
 */
public class UserDrPrDim {

    private final String appId;

    private final String entityNumber;

    private final String propKey;

    private final String propEntNum;

    private final Long dataRuleId;

    private final Long dimId;

    private final String includeSub;

    private final String dimType;

    private final Long userId;

    private final String busiFrom;

    /**
     * @param appId      应用id
     * @param entity     业务对象编码
     * @param propKey    属性标识
     * @param propEntNum 属性的业务对象编码
     * @param drId       数据规则id
     * @param dimId      维度对象id
     * @param includeSub 是否包含下级（"1"/"0"）
     * @param dimEntity  维度业务对象编码
     * @param userId     用户id
     * @param busiFrom   业务来源
     */
    public UserDrPrDim(String appId, String entity, String propKey, String propEntNum, Long drId, Long dimId,
                       String includeSub, String dimEntity, Long userId, String busiFrom) {
        this.appId = appId;
        this.entityNumber = entity;
        this.propKey = propKey;
        this.propEntNum = propEntNum;
        this.dataRuleId = drId;
        this.dimId = dimId;
        this.includeSub = includeSub;
        this.dimType = dimEntity;
        this.userId = userId;
        this.busiFrom = busiFrom;
    }

    private List<Object> values() {
        return Arrays.asList(appId, entityNumber, propKey, propEntNum, dataRuleId, dimId, includeSub, dimType, userId,
            busiFrom);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserDrPrDim && values().equals(((UserDrPrDim) o).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
