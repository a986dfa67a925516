/*
 * Covers the migration entry points in cases that stop before any dimension does work: export with
 * no ids, an unknown dimension, import with no path, an empty file, and files whose names carry
 * dimensions that have no implementation. Files for import are either stored in the temp-file
 * cache, which gives a URL, or written to a JUnit temp directory as a plain path.
 */
package kd.bos.permission.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;

class PermMigrationTest {

    /**
     * The message for a dimension with no implementation, expected from both export and import.
     */
    private static final String NO_DIM = "未找到对应的迁移维度实现。";

    @Test
    void exportWithoutIdsAnswersEmptyAndUnknownDimensionThrows() {
        // An empty id set returns an empty string instead of a file location, before the dimension
        // is looked up.
        assertEquals("", PermMigration.exportData("perm_role", Collections.emptySet(), ""));
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> PermMigration.exportData("perm_unknown", Collections.singleton(1L), ""));
        assertEquals(NO_DIM, e.getMessage());
    }

    @Test
    void importWithoutPathOrContentFails() throws Exception {
        ImportResult noPath = PermMigration.importData("");
        assertFalse(noPath.isAllSuccess());
        assertEquals("文件路径为空，导入失败", noPath.getErrorMes().toString());

        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl("exportData_perm_role_20261217 101010.json", new ByteArrayInputStream(new byte[0]), 5000);
        ImportResult empty = PermMigration.importData(url);
        assertFalse(empty.isAllSuccess());
        assertEquals("文件内容为空，导入失败", empty.getErrorMes().toString());
    }

    /** A temp-file URL and a local file both open; the dimension comes from the file name. */
    @Test
    void importReadsDimensionFromTempFileUrlAndLocalFile(@TempDir Path dir) throws Exception {
        // Import takes the dimension from the file name, so perm_usrgrprole here and
        // perm_usrgrpbusirole below reach the dimension lookup and fail there. Reaching that
        // message shows that both the URL and the local path were opened and named.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
            "exportData_perm_usrgrprole_20261217 101010.json", new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8)), 5000);
        assertEquals(NO_DIM, assertThrows(RuntimeException.class, () -> PermMigration.importData(url)).getMessage());

        Path file = Files.writeString(dir.resolve("exportData_perm_usrgrpbusirole_20261217 101010.json"), "[]");
        assertEquals(NO_DIM, assertThrows(RuntimeException.class, () -> PermMigration.importData(file.toString())).getMessage());
    }
}
