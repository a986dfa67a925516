/*
 * Rebuilds the t_sec_usertypes table from the comma-separated usertype field of every bos_user
 * record. afterExecuteSqlWithResult calls upgrade, which asks getAllUserTypes for one (user id,
 * user type id) pair per valid entry. It then draws a fresh primary key for each pair from ORM
 * and, inside one transaction, deletes the whole table and batch-inserts the pairs. Failures are
 * logged and rethrown as KDBizException.
 */
package kd.bos.permission.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserTypeUpgradeServiceImpl implements IUpgradeService{

    private static Log logger= LogFactory.getLog(UserTypeUpgradeServiceImpl.class);

    /**
     * No filter, so each run replaces the table contents entirely instead of merging with existing
     * rows.
     */
    private static final String DELETE_SQL = "delete from t_sec_usertypes";

    /**
     * Parameter order matches the arrays built in upgrade: generated pk, user id, user type id.
     */
    private static final String INSERT_SQL = "insert into t_sec_usertypes (fpkid,fid,fbasedataid) values(?,?,?)";

    private static final String DELETE_HISTORY_SQL = "delete from t_sec_usertypes_h";

    private static final String INSERT_HISTORY_SQL = "insert into t_sec_usertypes_h (fpkid,fid,fbasedataid) values(?,?,?)";

    /**
     * 执行脚本后更新执行结果
     *
     * @param ver         版本
     * @param iteration   调整次数
     * @param dbKey       调整数据库
     * @param sqlFileName 执行的sql脚本文件名
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(final String ver, final String iteration,
                                                   final String dbKey, final String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行人员类型数据升级...", "UserTypeUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));
            // Only "bos_user" is passed, so upgrade writes t_sec_usertypes; the arguments of this
            // method are not read.
            upgrade("bos_user");
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("执行人员类型数据升级已完成。", "UserTypeUpgradeServiceImpl_1", "bos-mservice-permission", new Object[0]));
        } catch (Exception e) {
            String errorInfo = String.format(ResManager.loadKDString("人员类型数据升级异常：%1$s。", "UserTypeUpgradeServiceImpl_2", "bos-mservice-permission", new Object[0]), e.getMessage());
            result.setErrorInfo(errorInfo);
            result.setSuccess(false);
            logger.error(errorInfo, e);
            // The exception is rethrown after being recorded, so the caller gets a KDBizException
            // with the formatted message rather than the failed result.
            throw new KDBizException(errorInfo);
        }
        return result;
    }

    private void upgrade(final String entityName){
        List<Map<String, Object>> userTypeList = getAllUserTypes(entityName);
        int count = userTypeList.size();
        // With no valid pairs the method returns before any transaction, so the existing table
        // rows stay untouched.
        if (count == 0) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<Object[]>(count);
        ORM idGen = ORM.create();
        // One id is requested per pair and pks is walked in step with userTypeList, so pair i gets
        // pks[i].
        long[] pks = idGen.genLongIds(entityName,count);
        int pkIndex = 0;
        for(Map<String, Object> userTypeMap : userTypeList){
            Long pk = pks[pkIndex++];
            paramsList.add(new Object[]{pk,userTypeMap.get("id"),userTypeMap.get("usertype")});
        }
        // Delete and insert run in the transaction opened by TX.requiresNew; on error the handle
        // is marked for rollback before the exception leaves the try-with-resources block that
        // closes it.
        try(TXHandle tx = TX.requiresNew()){
            try {
                if ("bos_user".equals(entityName)) {
                    DB.execute(DBRoute.base, DELETE_SQL);
                    DB.executeBatch(DBRoute.base, INSERT_SQL, paramsList);
                } else {
                    DB.execute(DBRoute.base, DELETE_HISTORY_SQL);
                    DB.executeBatch(DBRoute.base, INSERT_HISTORY_SQL, paramsList);
                }
            } catch (Exception e){
                tx.markRollback();
                String errorInfo = String.format(ResManager.loadKDString("人员类型数据升级异常：%1$s。", "UserTypeUpgradeServiceImpl_2", "bos-mservice-permission", new Object[0]), e.getMessage());
                logger.error(errorInfo, e);
                throw new KDBizException(errorInfo);
            }
        }
    }

    private List<Map<String, Object>> getAllUserTypes(String entityName) {
        DynamicObjectCollection userCol =
                QueryServiceHelper.query(entityName,"id,usertype",null);
        // A null or empty query result gives an empty list, which makes upgrade return early.
        if(userCol == null){
            return new ArrayList<>();
        }
        int count = userCol.size();
        if(count == 0){
            return new ArrayList<>();
        }
        List<Map<String, Object>> userTypeList = new ArrayList<>(count);
        for(DynamicObject userObj : userCol){
            String userType = userObj.getString("usertype");
            if(StringUtils.isBlank(userType)){
                continue;
            }
            long userId = userObj.getLong("id");
            // Example: user 100 with usertype "1, 2,,x" yields pairs (100,1) and (100,2). The
            // empty piece is skipped, " 2" is trimmed before parsing, and "x" fails
            // Long.parseLong, so it is logged and skipped without stopping the other entries.
            String[] userTypeArr = userType.split(",");
            for(String userTypeId : userTypeArr) {
                if (!StringUtils.isBlank(userTypeId)){
                    Map<String, Object> userTypeMap = new HashMap<>(2);
                    userTypeMap.put("id", userId);
                    try {
                        userTypeMap.put("usertype", Long.parseLong(userTypeId.trim()));
                    } catch (Exception e) {
                        logger.error(userId + "：人员升级出现异常人员类型ID：" + userTypeId);
                        continue;
                    }
                    userTypeList.add(userTypeMap);
                }
            }
        }
        return userTypeList;
    }
}
