/*
 * Tests bulk saving of positions: UserPositionSaveServiceImpl writes each Position in its list as
 * a t_org_position row and returns an OperationResult, failing with a message when the list is
 * empty.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.Position;

class UserPositionSaveServiceImplTest {

    @AfterEach
    void clean() {
        DB.execute(DBRoute.base, "delete from t_org_org");
        DB.execute(DBRoute.base, "delete from t_org_position");
    }

    @Test
    void savesNewPositionsAndLinksThoseBeforeTheirLaterSuperior() {
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (101, 'D1', 'Dept 1')");
        // Positions 9001 and 9003 name 9002 as superior, though 9002 comes later in the list.
        Position first = position(9001, "P1");
        first.setDptId(101);
        first.setSuperiorPositionId(9002);
        first.setMainPosition(true);
        Position second = position(9003, "P3");
        second.setSuperiorPositionId(9002);

        // Saving with the superior last still stores both links, so list order need not follow the
        // hierarchy.
        OperationResult result = new UserPositionSaveServiceImpl(List.of(first, second, position(9002, "P2"))).save();

        assertTrue(result.isSuccess(), result.getMessage());
        List<String> rows = rows("select fid, fnumber, fname, fdptid, fsuperiorpositionid, fismainposition, fenable, fstatus"
            + " from t_org_position order by fid");
        // Fields left unset come out as 0 for department, superior and main flag, and every row is
        // enabled with status C.
        assertEquals(List.of("9001|P1|岗位P1|101|9002|1|1|C", "9002|P2|岗位P2|0|0|0|1|C", "9003|P3|岗位P3|0|9002|0|1|C"), rows);
    }

    @Test
    void emptyListFailsWithMessage() {
        // An empty list gives a failed result rather than an exception.
        OperationResult result = new UserPositionSaveServiceImpl(new ArrayList<>()).save();

        assertFalse(result.isSuccess());
        assertEquals("入参为空或者null。", result.getMessage());
    }

    /**
     * Names each position "岗位" plus its number and enables it.
     */
    private static Position position(long id, String number) {
        Position position = new Position();
        position.setId(id);
        position.setNumber(number);
        position.setName(new LocaleString("岗位" + number));
        position.setEnable(true);
        return position;
    }
}
