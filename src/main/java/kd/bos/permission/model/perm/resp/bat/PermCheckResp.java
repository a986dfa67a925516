/*
 * Immutable result of a batch check: an overall pass flag, the passed data keyed by row number,
 * and error messages keyed both by row number and by number code. All maps are stored by reference
 * as given.
 */
package kd.bos.permission.model.perm.resp.bat;

import java.util.List;
import java.util.Map;

/**
 * 校验结果：是否通过，通过的行，以及按行号、按编码记的失败信息
 */
public class PermCheckResp {

    private final boolean pass;

    /**
     * The value type is a wildcard, so readers get Object values and must cast them to whatever
     * type the producer stored.
     */
    private final Map<Integer, ?> passedMap;

    /**
     * Each row maps to a list because one row may collect several error messages.
     */
    private final Map<Integer, List<String>> failedErrorMap;

    private final Map<String, List<String>> numFailedErrorMap;

    public PermCheckResp(boolean pass, Map<Integer, ?> passedMap, Map<Integer, List<String>> failedErrorMap,
            Map<String, List<String>> numFailedErrorMap) {
        this.pass = pass;
        this.passedMap = passedMap;
        this.failedErrorMap = failedErrorMap;
        this.numFailedErrorMap = numFailedErrorMap;
    }

    /**
     * 是否通过
     */
    public boolean isPass() {
        return pass;
    }

    /**
     * 行号 -> 通过的数据
     */
    public Map<Integer, ?> getPassedMap() {
        return passedMap;
    }

    /**
     * 行号 -> 失败信息
     */
    public Map<Integer, List<String>> getFailedErrorMap() {
        return failedErrorMap;
    }

    /**
     * 编码 -> 失败信息
     */
    public Map<String, List<String>> getNumFailedErrorMap() {
        return numFailedErrorMap;
    }
}
