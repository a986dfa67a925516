/*
 * Tests the shared service behind the permission APIs: the admin permission check, dispatch of
 * check and save/delete steps to extension plugins chosen by identity, and bean validation of
 * request objects. The current user id comes from a system property, which clean clears together
 * with the admin scope rows.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.AdminScopeData;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CommonReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.servicehelper.appendperm.AppendAdminMenuUpgradeService;

class CommonServiceTest {

    private final CommonService service = new CommonService();

    @AfterEach
    void clean() {
        // System properties live for the whole JVM, so the user id must not leak into later tests.
        System.clearProperty("ctx.user.id");
        AdminScopeData.clean();
    }

    @Test
    void checkPermPassesForAnAdminWhoseTypeTheAdminMenuUpgradeGranted() {
        AdminScopeData.insert();
        // Gives admin group 900 type 301; before the upgrade runs this admin still lacks the menu
        // permission.
        DB.execute(DBRoute.permission, "update t_perm_admingroup set fadmintype = 301 where fid = 900");
        System.setProperty("ctx.user.id", "5");
        CommonReq req = new CommonReq();
        req.setCheckPermAppId("0XWTKVOQW+ML");

        // Before the upgrade the check throws, with a message ending in the no-permission suffix
        // and a trailing semicolon.
        String msg = assertThrows(RuntimeException.class, () -> service.checkPerm("perm_admingroup", "47156aff000000ac", req)).getMessage();
        assertTrue(msg.endsWith("权限，请联系管理员。;"), msg);

        // Runs the admin menu upgrade hook; the same check with the same request then passes, so
        // the grant is the only change.
        assertTrue(new AppendAdminMenuUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql").isSuccess());
        assertDoesNotThrow(() -> service.checkPerm("perm_admingroup", "47156aff000000ac", req));
    }

    @Test
    void extensionStepsPassWithoutIdentityAndChecksFailForAnIdentityNoPluginClaims() {
        // With no extension identity set, both checks pass.
        assertTrue(service.beforeSaveCheckExt(new PermBeforeSaveCheckReq()).isPass());
        assertTrue(service.beforeDelCheckExt(new PermCheckReq()).isPass());

        // For an identity no registered plugin claims, both checks fail while the save and
        // after-delete steps still report ok.
        PermBeforeSaveCheckReq saveCheck = new PermBeforeSaveCheckReq();
        saveCheck.setExtIdentity("no_such_ext");
        PermCheckReq delCheck = new PermCheckReq();
        delCheck.setExtIdentity("no_such_ext");
        PermOperationReq op = new PermOperationReq();
        op.setExtIdentity("no_such_ext");
        assertFalse(service.beforeSaveCheckExt(saveCheck).isPass());
        assertFalse(service.beforeDelCheckExt(delCheck).isPass());
        assertTrue(service.saveExt(op).isOk());
        assertTrue(service.afterDelExt(op).isOk());
    }

    @Test
    void extensionThatThrowsFailsItsChecksAndItsSteps() {
        // Matches the identity of FailingExt below, so every call reaches its throwing methods.
        PermBeforeSaveCheckReq saveCheck = new PermBeforeSaveCheckReq();
        saveCheck.setExtIdentity("failing_ext");
        PermCheckReq delCheck = new PermCheckReq();
        delCheck.setExtIdentity("failing_ext");
        PermOperationReq op = new PermOperationReq();
        op.setExtIdentity("failing_ext");
        assertFalse(service.beforeSaveCheckExt(saveCheck).isPass());
        assertFalse(service.beforeDelCheckExt(delCheck).isPass());
        // The thrown exception's message is carried into the result instead of escaping the call.
        assertEquals("failing_ext failed", service.saveExt(op).getMsg());
        // A second call runs the plugin again and fails the same way.
        assertFalse(service.saveExt(op).isOk());
        assertFalse(service.afterMainEntitySaveExt(op).isOk());
        assertFalse(service.delExt(op).isOk());
        assertFalse(service.afterDelExt(op).isOk());
    }

    /** An extension plugin the tests register (META-INF/services) whose every step throws. */
    public static class FailingExt implements IPermExt {

        @Override
        public String getExtIdentity() {
            // Must equal the identity string the tests set on their requests.
            return "failing_ext";
        }

        @Override
        public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
            throw new IllegalStateException("failing_ext failed");
        }

        @Override
        public PermResult save(PermOperationReq req) {
            throw new IllegalStateException("failing_ext failed");
        }

        @Override
        public PermResult afterMainEntitySave(PermOperationReq req) {
            throw new IllegalStateException("failing_ext failed");
        }

        @Override
        public PermCheckResp beforeDelCheck(PermCheckReq req) {
            throw new IllegalStateException("failing_ext failed");
        }

        @Override
        public PermResult del(PermOperationReq req) {
            throw new IllegalStateException("failing_ext failed");
        }

        @Override
        public PermResult afterDel(PermOperationReq req) {
            throw new IllegalStateException("failing_ext failed");
        }
    }

    @Test
    void commonValidateListsEachViolatedConstraint() {
        // Both constraints fail: name is null and ids is empty; the message begins with the
        // calling method's name "save.", lists each field path, separates entries with ";" and
        // ends with "。".
        String msg = assertThrows(RuntimeException.class, () -> save(new Req(null, List.of()))).getMessage();
        assertTrue(msg.startsWith("save.") && msg.endsWith("。"), msg);
        assertTrue(msg.contains("name.") && msg.contains("ids.") && msg.contains(";"), msg);

        // A request meeting both constraints passes without an exception.
        assertDoesNotThrow(() -> save(new Req("n", List.of(1L))));
    }

    /** An API method of the host that validates its request. */
    private void save(Req req) {
        // Called from inside save, so the reported violation paths begin with that method's name.
        service.commonValidate(req);
    }

    static class Req {

        @NotNull
        private final String name;

        @NotEmpty
        private final List<Long> ids;

        Req(String name, List<Long> ids) {
            this.name = name;
            this.ids = ids;
        }
    }
}
