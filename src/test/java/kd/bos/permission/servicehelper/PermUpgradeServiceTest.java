/*
 * Feeds PermUpgradeService.upgradePreProcess XML files built by file, then checks both the grants
 * they write and the record in t_perm_upgradedetail. In the first test, a file is applied once and
 * a repeat is skipped because of that record. The other two tests each give a file that is refused
 * with a KDBizException: one has an unrecognised number, the other a modifyVersion of zero. In
 * both cases neither table gets a row.
 */
package kd.bos.permission.servicehelper;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;

class PermUpgradeServiceTest {

    /**
     * Renders a detail row as "id|number|version|file|creator".
     */
    private static final String DETAILS = "select fid || '|' || fnumber || '|' || fmodifyversion || '|' || ffilename || '|' "
        + "|| fcreatorid from t_perm_upgradedetail";

    @AfterEach
    void clean() {
        DB.execute(DBRoute.permission, "delete from t_perm_adminscheme_perm");
        // The detail record lives on the basedata route, and the grants live on the permission
        // route.
        DB.execute(DBRoute.basedata, "delete from t_perm_upgradedetail");
    }

    @Test
    void appliesAFileOnceAndSkipsItTheSecondTime() {
        List<PermUpgradePreProcessFile> files = List.of(file("permUpgradePreProcess", 20240101));

        assertTrue(PermUpgradeService.upgradePreProcess(files).isOk());
        // The one APPENDPERMITEM_BYADMIN step grants the listed item to entries 301, 302 and 303,
        // and the empty second list adds no row.
        assertEquals(List.of("301|0XWTKVOQW+ML|perm_admingroup|47156aff000000ac", "302|0XWTKVOQW+ML|perm_admingroup|47156aff000000ac",
            "303|0XWTKVOQW+ML|perm_admingroup|47156aff000000ac"), rows(AppendPermUpgradeServicesTest.GRANTS));
        assertEquals(List.of("1|permUpgradePreProcess|20240101|a.xml|1"), rows(DETAILS));

        // Grants are removed but the detail record is kept, so the empty result below shows the
        // skip comes from that record.
        DB.execute(DBRoute.permission, "delete from t_perm_adminscheme_perm");
        assertTrue(PermUpgradeService.upgradePreProcess(files).isOk());
        assertEquals(List.of(), rows(AppendPermUpgradeServicesTest.GRANTS));
        assertEquals(1, rows(DETAILS).size());
    }

    @Test
    void refusesAFileOfAnotherNumber() {
        refuses(file("x", 20240101), "未识别的文件内容");
    }

    @Test
    void refusesAFileWithModifyVersionZero() {
        refuses(file("permUpgradePreProcess", 0), "非法的id或modifyVersion");
    }

    private static void refuses(PermUpgradePreProcessFile file, String message) {
        KDBizException e = assertThrows(KDBizException.class, () -> PermUpgradeService.upgradePreProcess(List.of(file)));
        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(e.getMessage().contains(message), e.getMessage());
        assertEquals(List.of(), rows(AppendPermUpgradeServicesTest.GRANTS));
        assertEquals(List.of(), rows(DETAILS));
    }

    private static PermUpgradePreProcessFile file(String number, long modifyVersion) {
        // Id is always 1 and the file is always a.xml; only the number and modifyVersion vary
        // between tests.
        return new PermUpgradePreProcessFile("a.xml", "<permUpgradeMeta><id>1</id><number>" + number + "</number>"
            + "<modifyVersion>" + modifyVersion + "</modifyVersion><data><![CDATA[[{\"type\":\"APPENDPERMITEM_BYADMIN\","
            + "\"paramMap\":{\"needAppendPermList\":[[\"0XWTKVOQW+ML\",\"perm_admingroup\",\"47156aff000000ac\"],[]],"
            + "\"justPreSet3Power\":false}}]]]></data></permUpgradeMeta>");
    }
}
