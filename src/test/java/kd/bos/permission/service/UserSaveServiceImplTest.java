/*
 * Tests the batch user save in UserSaveServiceImpl against a database seeded before each test with
 * departments 101 (D1) and 102 (D2) and the existing user 501, all of which are deleted again
 * afterwards. Each UserParam handed to the constructor carries its own id and data map. After
 * save() each one reports its own success flag and message, so a batch can mix adds, updates and
 * failures. The first test checks the defaults and job entries written for a new user. The second
 * checks that bad items fail alone while the rest still save.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.UserParam;

class UserSaveServiceImplTest {

    @BeforeEach
    void setUp() {
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (101, 'D1', 'Dept 1'), (102, 'D2', 'Dept 2')");
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname, fusertype) values (501, 'u0', 'Old', '1')");
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.base, "delete from t_org_org");
        DB.execute(DBRoute.base, "delete from t_sec_user");
        DB.execute(DBRoute.base, "delete from t_sec_userposition");
        // save writes job entries and user types into these two tables as well, so they are
        // cleared here too.
        DB.execute(DBRoute.base, "delete from t_sec_usertypes");
    }

    @Test
    void savesNewUserWithJobEntriesAndUpdatesExistingUserInOneCall() {
        Map<String, Object> main = new HashMap<>();
        // The main job names its department by number, which the expected position row later shows
        // resolving to id 101.
        main.put("dpt", Map.of("number", "D1"));
        Map<String, Object> partTime = new HashMap<>();
        // The part-time job gives the department as a raw id instead, so both forms of department
        // reference are covered.
        partTime.put("dpt", 102L);
        partTime.put("ispartjob", true);
        Map<String, Object> newData = new HashMap<>();
        newData.put("number", "u1");
        newData.put("name", "User 1");
        newData.put("birthday", "1990-05-01");
        newData.put("entryentity", List.of(main, partTime));
        // Id 0 marks a new user, while the next line's 501 matches the seeded row and so is an
        // update.
        UserParam added = param(0, newData);
        UserParam updated = param(501, new HashMap<>(Map.of("name", "Renamed")));

        new UserSaveServiceImpl(List.of(added, updated)).save();

        assertTrue(added.isSuccess());
        assertTrue(updated.isSuccess());
        // The fields not supplied come back as enable 1, status C, sort number 1000000, user type
        // 1, start today and end 2999-12-31. The birthday string is stored as a date, and one
        // user-type entry with value 1 is written.
        assertEquals(List.of("u1|User 1|1|C|1000000|1|" + LocalDate.now() + "|2999-12-31|1990-05-01|1"),
            rows("select u.fnumber, u.fname, u.fenable, u.fstatus, u.fsortnumber, u.fusertype, cast(u.fstartdate as date),"
                + " cast(u.fenddate as date), cast(u.fbirthday as date), t.fbasedataid"
                + " from t_sec_user u join t_sec_usertypes t on t.fid = u.fid where u.fnumber = 'u1'"));
        // Entries are numbered 1 and 2 in list order; ispartjob true is stored as 1 and an absent
        // flag as 0.
        assertEquals(List.of("1|101|0", "2|102|1"),
            rows("select e.fseq, e.fdptid, e.fispartjob from t_sec_userposition e join t_sec_user u on u.fid = e.fid"
                + " where u.fnumber = 'u1' order by e.fseq"));
        // The update changes only the name and also sets the modifier id to 1.
        assertEquals(List.of("Renamed|1"), rows("select fname, fmodifierid from t_sec_user where fid = 501"));
    }

    @Test
    void reportsEmptyDataAndUnknownIdWhileOthersStillSave() {
        UserParam empty = param(0, new HashMap<>());
        UserParam unknown = param(999, new HashMap<>(Map.of("name", "Ghost")));
        UserParam good = param(0, new HashMap<>(Map.of("number", "u2", "name", "User 2")));

        new UserSaveServiceImpl(List.of(empty, unknown, good)).save();

        assertFalse(empty.isSuccess());
        // An empty data map fails with this message instead of being saved.
        assertEquals("人员信息不能为空", empty.getMsg());
        assertFalse(unknown.isSuccess());
        // A nonzero id with no matching row fails with a message ending in that id.
        assertEquals("人员信息已不存在，ID：999", unknown.getMsg());
        assertTrue(good.isSuccess());
        // Only u2 is added beside the seeded u0, so neither failed item wrote a row.
        assertEquals(List.of("u0", "u2"), rows("select fnumber from t_sec_user order by fnumber"));
    }

    private static UserParam param(long id, Map<String, Object> dataMap) {
        UserParam param = new UserParam();
        param.setId(id);
        param.setDataMap(dataMap);
        return param;
    }
}
