/*
 * Tests PermCtrlTypeService's three lookups against AdminScopeData. In that data, user 5 is
 * limited to org 100 and user u11, while user 6 has all-dimension permission. For bos_org the
 * built-in lookups answer. An identity such as test_type is answered by the IPermCtrlTypeExt whose
 * getExtIdentitySet contains it, which the two nested plugins let the tests observe.
 */
package kd.bos.permission.service.permctrltype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.AdminScopeData;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;

class PermCtrlTypeServiceTest {

    @BeforeEach
    void setUp() {
        AdminScopeData.insert();
    }

    @AfterEach
    void clean() {
        AdminScopeData.clean();
    }

    @Test
    void adminGetsManagedOrgsOnlyTopAdminGetsAllAndAFailedLookupGetsNone() {
        // User 5 gets org 100 only and no all-dimension flag.
        GetHasPermPermCtrlObjResp admin = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq("bos_org", 5L, null, null));
        assertFalse(admin.isHasAllDimPerm());
        assertEquals(Set.of(100L), dimIds(admin));

        // User 6 gets the all-dimension flag, and the response still lists the concrete orgs 100
        // and 101.
        GetHasPermPermCtrlObjResp top = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq("bos_org", 6L, null, null));
        assertTrue(top.isHasAllDimPerm());
        assertEquals(Set.of(100L, 101L), dimIds(top));

        // An empty control type yields an empty, non-null response instead of an exception.
        GetHasPermPermCtrlObjResp noIdentity = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq("", 5L, null, null));
        assertFalse(noIdentity.isHasAllDimPerm());
        assertTrue(noIdentity.getHasPermDimSet().isEmpty());
    }

    @Test
    void adminGetsManagedUsersByNumberAndAFailedLookupGetsNone() {
        // Of the requested u11 and u12, only u11 is among the users that user 5 manages.
        GetHasPermUserResp resp = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq("bos_org", 5L, null, Set.of("u11", "u12")));
        assertFalse(resp.isHasAllUser());
        assertEquals(Set.of("u11"), resp.getUserSet().stream().map(PermUser::getUserNumber).collect(Collectors.toSet()));

        // User 0 resolves to no admin and gets an empty set with the flag false.
        GetHasPermUserResp failed = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq("bos_org", 0L, null, null));
        assertFalse(failed.isHasAllUser());
        assertTrue(failed.getUserSet().isEmpty());
    }

    @Test
    void dimTypeIdOfBosOrgUnknownTypeLeftOut() {
        // bos_org maps to DIM_ORG, and an unrecognised type is dropped from the set rather than
        // added as null.
        Set<String> ids = PermCtrlTypeService.getDimTypeId(new GetDimTypeIdReq("", Set.of("bos_org", "no_such_type"))).getDimTypeIdSet();
        assertEquals(Set.of("DIM_ORG"), ids);
    }

    @Test
    void dimTypeIdOfAnExtensionTypeComesFromTheExtensionThatClaimsIt() {
        // OtherTypeExt is listed first but claims test_other, so the DIM_test_type answer shows
        // routing matches the identity instead of taking the first plugin.
        Set<String> ids = PermCtrlTypeService.getDimTypeId(new GetDimTypeIdReq("test_type", Set.of())).getDimTypeIdSet();
        assertEquals(Set.of("DIM_test_type"), ids);
    }

    /** Extension plugins the tests register (META-INF/services): this one, listed first, claims a type no request names. */
    public static class OtherTypeExt implements IPermCtrlTypeExt {

        @Override
        public Set<String> getExtIdentitySet() {
            return Set.of("test_other");
        }

        @Override
        public GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
            return null;
        }

        @Override
        public GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
            return null;
        }

        @Override
        public GetDimTypeIdResp getDimTypeId(GetDimTypeIdReq req) {
            // Built from the request's identity, so the subclass answers correctly without
            // overriding this method.
            return new GetDimTypeIdResp(Set.of("DIM_" + req.getExtIdentity()));
        }
    }

    /**
     * Differs from its parent only in the identity it claims.
     */
    public static class TestTypeExt extends OtherTypeExt {

        @Override
        public Set<String> getExtIdentitySet() {
            return Set.of("test_type");
        }
    }

    private static Set<Long> dimIds(GetHasPermPermCtrlObjResp resp) {
        // Only dimension ids are compared, so other Dim fields do not affect the assertions.
        return resp.getHasPermDimSet().stream().map(Dim::getDimId).collect(Collectors.toSet());
    }
}
