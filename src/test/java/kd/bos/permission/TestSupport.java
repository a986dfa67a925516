package kd.bos.permission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;

/**
 * What the tests share: reading the test database and the permission logs, and the requests the host's forms hand in.
 */
public final class TestSupport {

    /** Each row of the query as its columns joined by "|"; a null column reads "null". */
    public static List<String> rows(String sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> rows = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    /** The permission logs written, oldest first. */
    public static List<JSONObject> logs() {
        List<JSONObject> logs = new ArrayList<>();
        rows("select fcontent from t_bd_log where flogtype = 'perm' order by fid").forEach(content -> logs.add(JSON.parseObject(content)));
        return logs;
    }

    /** The state before an operation, as the host's form hands it over. */
    public static String compress(Object preData) throws JsonProcessingException {
        return StrUtil.compress(new ObjectMapper().writeValueAsString(preData));
    }

    /** A permission log's diff_content, uncompressed. */
    public static JSONObject diff(JSONObject log) {
        return JSON.parseObject(StrUtil.uncompress(log.getString("diff_content")));
    }

    /** How many logs of the business type were written. */
    public static int logCount(String busiType) {
        return DB.query(DBRoute.base, "select count(*) from t_bd_log where fcontent like ?", new Object[]{"%\"busi_type\":\"" + busiType + "\"%"}, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    /** The log request of a permission form's save, with the log signed. */
    public static PermLogReq logReq(String formIdentity, String busiType) {
        PermLogReq req = new PermLogReq();
        req.setSignPermLog(true);
        req.setFormIdentity(formIdentity);
        req.setBusiType(busiType);
        req.setOp("save");
        req.setOperTime(new Date());
        return req;
    }

    /** The check request of an import of new lines. */
    public static PermBeforeSaveCheckReq checkReq(List<?> beans, Map<String, Object> params) {
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setNeedCheckBeanList(beans);
        req.setCheckNeedParamMap(params);
        req.setEnumsImportType(EnumsImportType.NEW);
        return req;
    }

    /** The operation request of a form's save of one row. */
    public static PermOperationReq saveReq(String formNum, DynamicObject row) {
        PermOperationReq req = new PermOperationReq();
        req.setOperationKey("save");
        req.setCurFormNum(formNum);
        req.setDataEntities(new DynamicObject[]{row});
        return req;
    }

    /** The operation request of a form's delete of one row. */
    public static PermOperationReq delReq(String formNum, String id) {
        PermOperationReq req = new PermOperationReq();
        req.setOperationKey("delete");
        req.setCurFormNum(formNum);
        req.setMainIdSet(Set.of(id));
        return req;
    }

    /** Checks a migration import's result, its error message first. */
    public static void assertResult(ImportResult result, boolean allSuccess, int successCount, int errorCount, String errorMes) {
        assertEquals(errorMes, result.getErrorMes().toString());
        assertEquals(allSuccess, result.isAllSuccess());
        assertEquals(successCount, result.getSuccessCount());
        assertEquals(errorCount, result.getErrorCount());
    }
}
