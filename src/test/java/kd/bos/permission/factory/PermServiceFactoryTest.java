/*
 * Checks how the service factory resolves services. A registered name yields one shared instance,
 * which is also what lookup by the helper class returns. An unknown name fails with a message
 * naming the service and the app it was looked up in.
 */
package kd.bos.permission.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PermServiceFactoryTest {

    @Test
    void registeredNameGivesOneSingletonByNameAndByClass() {
        // assertSame compares identity, so a second lookup that built a new instance would fail.
        Object byName = PermServiceFactory.getService("PermissionServiceHelper");
        assertSame(byName, PermServiceFactory.getService("PermissionServiceHelper"));
        assertSame(byName, PermServiceFactory.getService(PermissionServiceHelper.class));
    }

    @Test
    void unregisteredNameThrowsWithNameAndAppName() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> PermServiceFactory.getService("NoSuchService"));
        assertEquals("NoSuchService对应的服务实现在bos-mservice-permission未找到", e.getMessage());
    }
}
