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
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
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
    void adminGetsManagedOrgsOnlyTopAdminAndEmptyIdentityGetAll() {
        GetHasPermPermCtrlObjResp admin = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq("bos_org", 5L, null, null));
        assertFalse(admin.isHasAllDimPerm());
        assertEquals(Set.of(100L), dimIds(admin));

        GetHasPermPermCtrlObjResp top = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq("bos_org", 6L, null, null));
        assertTrue(top.isHasAllDimPerm());
        assertEquals(Set.of(100L, 101L), dimIds(top));

        GetHasPermPermCtrlObjResp noIdentity = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq("", 5L, null, null));
        assertTrue(noIdentity.isHasAllDimPerm());
        assertTrue(noIdentity.getHasPermDimSet().isEmpty());
    }

    @Test
    void adminGetsManagedUsersByNumber() {
        GetHasPermUserResp resp = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq("bos_org", 5L, null, Set.of("u11", "u12")));
        assertFalse(resp.isHasAllUser());
        assertEquals(Set.of("u11"), resp.getUserSet().stream().map(PermUser::getUserNumber).collect(Collectors.toSet()));
    }

    @Test
    void dimTypeIdOfBosOrgUnknownTypeLeftOut() {
        Set<String> ids = PermCtrlTypeService.getDimTypeId(new GetDimTypeIdReq("", Set.of("bos_org", "no_such_type"))).getDimTypeIdSet();
        assertEquals(Set.of("DIM_ORG"), ids);
    }

    private static Set<Long> dimIds(GetHasPermPermCtrlObjResp resp) {
        return resp.getHasPermDimSet().stream().map(Dim::getDimId).collect(Collectors.toSet());
    }
}
