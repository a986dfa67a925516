package kd.bos.permission.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PermMigrationHelperTest {

    /** The dimension's name comes from its control type; the missing number fills the rest. */
    @Test
    void missingDimensionIsReportedWithItsControlTypeName() {
        List<String> errors = new ArrayList<>();
        PermMigrationHelper.isDimNumExist("u1", "bos_org", Set.of("ORG99"), errors);
        assertEquals(List.of("编码为 “ORG99” 的组织不存在"), errors);
    }
}
