// Stand-in for the host platform: runs an entity operation ("save" or "delete") and reports its result.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.EntityQuery;

/**
 * 操作服务：save 保存对象（成功时结果带其主键），delete 删除对象或主键对应的数据。失败时结果带错误信息。
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        if ("save".equals(operationKey)) {
            OperationResult result = run(() -> SaveServiceHelper.save(objects));
            for (int i = 0; result.isSuccess() && i < objects.length; i++) {
                result.getSuccessPkIds().add(objects[i].getPkValue());
            }
            return result;
        }
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = objects[i].getPkValue();
        }
        return executeOperate(operationKey, entityName, pks, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        // Only delete is handled here, and save only through the object overload. Any other key,
        // such as submit or audit, fails with an error message. The platform instead runs whatever
        // operation the entity's metadata defines for that key.
        if (!"delete".equals(operationKey)) {
            return fail("unsupported operation " + operationKey + " on " + entityName);
        }
        return run(() -> EntityQuery.delete(EntityMetadataCache.getDataEntityType(entityName), pks, null));
    }

    private static OperationResult run(Runnable operation) {
        try {
            operation.run();
        } catch (RuntimeException e) {
            return fail(e.getMessage());
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private static OperationResult fail(String message) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(message);
        result.getAllErrorInfo().add(errorInfo);
        return result;
    }
}
