/*
 * Tests logging of data-rule changes: justDrPermLog takes a before and after snapshot of a rule,
 * the affected user ids and a log request. It writes one log holding both snapshots when the rule
 * numbers match, and otherwise fails without logging. User 11 is seeded so the log can list its
 * number among the affected users.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.logs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.TestSupport;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;

class DrServiceTest {

    @BeforeEach
    void setUp() {
        // The log resolves user id 11 to number u11 in its affectUserList.
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname) values (11, 'u11', 'U11')");
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.base, "delete from t_sec_user where fid = 11");
        DB.execute(DBRoute.base, "delete from t_bd_log");
    }

    @Test
    void sameSchemeBeforeAndAfterWritesOneLogWithBothSnapshots() {
        // Same rule number DR001 on both sides, only the content differs.
        PermResult result = DrService.justDrPermLog(dr("DR001", "a = 1"), dr("DR001", "a = 2"), Set.of("11"), TestSupport.logReq("perm_datarule", "common_role_assignorguser"));

        assertTrue(result.isOk());
        // A successful call returns an empty message, not null.
        assertEquals("", result.getMsg());
        List<JSONObject> logs = logs();
        assertEquals(1, logs.size());
        // App and cloud ids are compared together as one joined string.
        assertEquals("0XWTKVOQW+ML|0QLCSO6KKZC9", logs.get(0).getString("app_id") + "|" + logs.get(0).getString("cloud_id"));
        JSONObject pre = JSON.parseObject(logs.get(0).getString("pre_data"));
        JSONObject after = JSON.parseObject(logs.get(0).getString("after_data"));
        assertEquals("a = 1", pre.getJSONObject("baseInfo").getString("drContent"));
        assertEquals("a = 2", after.getJSONObject("baseInfo").getString("drContent"));
        assertEquals("u11", after.getJSONArray("affectUserList").getJSONObject(0).getString("number"));
    }

    @Test
    void differentSchemeNumbersFailAndWriteNoLog() {
        // Rule numbers DR001 and DR002 differ, so the call fails before any log is written.
        PermResult result = DrService.justDrPermLog(dr("DR001", "a = 1"), dr("DR002", "a = 1"), Set.of("11"), TestSupport.logReq("perm_userrole", "common_role_assignorguser"));

        assertFalse(result.isOk());
        // The message ends with the platform line separator, as each message is added as its own
        // line.
        assertEquals("操作前后，数据规则方案信息不一致，preDrNumber：DR001， afterDrNumber：DR002。" + System.lineSeparator(), result.getMsg());
        assertTrue(logs().isEmpty());
    }

    /**
     * Sets only the number and content, the two fields these tests compare.
     */
    private static LogDrInfo dr(String number, String content) {
        LogDrInfo info = new LogDrInfo();
        info.setDrNumber(number);
        info.setDrContent(content);
        return info;
    }
}
