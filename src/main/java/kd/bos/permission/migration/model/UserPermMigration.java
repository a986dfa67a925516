/*
 * Exports and imports users' direct permissions as JSON, keyed by user number. generateJson runs
 * seven queries in parallel on a shared pool. Each query returns a map from user number to
 * records, and the maps are merged into user number → section key → records. importData parses
 * that JSON and checks each user through validate. It then writes function, denied-function,
 * field-scheme, field, row-rule, property-rule and user-group rows in one transaction per user,
 * skipping rows that already exist. Afterwards it refreshes caches and license groups and, if
 * logging is on, hands the additions to the direct-permission service. The section keys written by
 * generateJson ("funcperm", "fieldscheme", "fieldperm", "dr", "drpr", "disperm", "usrgrpinfo")
 * must match the keys that validate and importData read.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.user.UserDrDim;
import kd.bos.permission.model.perm.user.UserDrPrDim;
import kd.bos.permission.model.perm.user.UserFieldPermDim;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.model.perm.usrgrpuser.UsrGrpUser;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户权限迁移
 */
public class UserPermMigration implements PermMigratedBean{
	
	/**
	 * Shared by every instance and call, with seven threads, one for each query that generateJson
	 * submits. When generateJson runs concurrently, the extra tasks wait in the pool's queue.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserPermMigration_CachedThreadPool", 7);//直接权限 = 7
    
    /**
     * Collects every direct permission of the given users and returns it as pretty-printed JSON
     * shaped as user number → section key → list of records. All seven queries are submitted first
     * and only then awaited, so they run in parallel.
     */
    @Override
    public String generateJson(Set<Object> exportDataIds) {

        // Each id is turned into text and then parsed, so both Long and String ids are accepted;
        // text that is not a number throws NumberFormatException.
        List<Long> userIds = exportDataIds.stream().map(k -> Long.parseLong(k + "")).collect(Collectors.toList());

        // Source tables disagree on what their dimension-type column holds. Where it holds a
        // control-type number, this map turns it into the dimension entity used for lookups
        // (direct function perms, field perm details). The map on the next line goes the other
        // way, for tables that store the entity number.
        Map<String, String> dimTypeEntMap = IsoDimHelper.permCtrlTypeMap();

        // 维度类型 -> 控制类型 映射读取
        Map<String, String> dimEntTypeMap = IsoDimHelper.permCtrlTypeBigMap();

        // Builds the SQL IN list that the three raw-SQL queries concatenate. For ids 10 and 20 the
        // loop gives "(10,20," and the next two steps turn it into "(10,20)".
        StringBuilder userIdStr = new StringBuilder("(");
        for (Long userId : userIds) {
            userIdStr.append(userId).append(',');
        }
        userIdStr.deleteCharAt(userIdStr.length() - 1);
        userIdStr.append(')');

        // Maps each app id (fid) to its number (appnum). Each SQL task joins against its own copy,
        // so the three joins never share one DataSet. The original is closed only after
        // combineData has awaited every future inside this block.
        try (DataSet bizAppDs = DB.queryDataSet("UserPermMigration.queryApp", DBRoute.meta,
                "select fid,fnumber appnum from t_meta_bizapp");) {
            //用户直接功能权限
            Future<Map<String, List<Object>>> funcPermFuture = queryUserDirectFuncPerm(userIds, dimTypeEntMap);
            //用户字段权限方案
            Future<Map<String, List<Object>>> fieldSchemeFuture = queryUserFieldScheme(userIdStr, bizAppDs.copy(), dimEntTypeMap);
            //用户字段权限
            Future<Map<String, List<Object>>> fpdFuture = queryUserFieldPermDetail(userIdStr, bizAppDs.copy(), dimTypeEntMap);
            //用户行权限
            Future<Map<String, List<Object>>> drFuture = queryUserDrPerm(userIds, dimEntTypeMap);
            //用户数据权限
            Future<Map<String, List<Object>>> drPrFuture = queryUserDrPrPerm(userIdStr, bizAppDs.copy(), dimEntTypeMap);
            //用户拒绝功能权限
            Future<Map<String, List<Object>>> disPermFuture = queryUserDisFuncPerm(userIds, dimEntTypeMap);
            //用户所属用户组
            Future<Map<String, List<Object>>> usrGrpFuture = queryUserUsrGrpInfo(userIds);
            // Each get() blocks until its task finishes, so the JSON is built only after all seven
            // queries are done. The call order only fixes which section is filled first; each
            // section goes under its own key.
            try {
                //合并数据
                Map<String, Map<String, List<Object>>> result = new HashMap<>(10);
                combineData("funcperm",funcPermFuture,result);
                combineData("fieldscheme",fieldSchemeFuture,result);
                combineData("fieldperm",fpdFuture,result);
                combineData("dr",drFuture,result);
                combineData("drpr",drPrFuture,result);
                combineData("disperm",disPermFuture,result);
                combineData("usrgrpinfo",usrGrpFuture,result);
                // A failure in any task reaches here as an ExecutionException. Its message is
                // logged and rethrown as a business exception, so no partial JSON is returned.
                return JSON.toJSONString(result, SerializerFeature.PrettyFormat);
            } catch (Exception e) {
                String errorMes = e.getMessage();
                logger.info(errorMes);
                throw new KDBizException(errorMes);
            }
        }
    }

    /**
     * Waits for one section and moves it under mapKey for each user. Example: a funcperm section
     * {"U1":[a,b]} adds result["U1"]["funcperm"] = [a,b]. A user with no rows in a section gets no
     * key for it, and a user with no rows anywhere is absent from the JSON.
     */
    private static void combineData(String mapKey,Future<Map<String, List<Object>>> sectionFuture,Map<String, Map<String, List<Object>>> result) throws InterruptedException, ExecutionException {
        Map<String, List<Object>> sectionMap = sectionFuture.get();
        for(Entry<String, List<Object>> entry: sectionMap.entrySet()) {
            result.computeIfAbsent(entry.getKey(), k -> new HashMap<>(10))
                    .computeIfAbsent(mapKey, key -> new ArrayList<>(10))
                    .addAll(entry.getValue());
           
        }
    }

    /**
     * 查询用户所属用户组
     *
     * @param userIds 用户ID
     */
    private static Future<Map<String, List<Object>>> queryUserUsrGrpInfo(List<Long> userIds) {
        // Reads the user's group memberships. It then reloads each group, and each group's
        // standard, one object at a time to get fields that the first load did not select.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            // Filters on user id but keeps the user reference, so the result can be keyed by
            // number. importData later maps numbers back to ids in the target system.
            DynamicObject[] userUsrGrpArr = BusinessDataServiceHelper.load("bos_usergroupstaff",
                    "usergroup,user,from_type",
                    new QFilter[]{new QFilter("user", "in", userIds)});
            for (DynamicObject userUsrGrpObj : userUsrGrpArr) {
                DynamicObject usrGrp = userUsrGrpObj.getDynamicObject("usergroup");
                if (usrGrp != null) {
                    Long usrGrpId = usrGrp.getLong("id");
                    // The first load selected only usergroup, user and from_type, so the group is
                    // loaded in full to read its description and usrgrpstd.
                    usrGrp = BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usergroup");
                    String userGrpDesc = usrGrp.getString("description");
                    DynamicObject usrGrpStd = usrGrp.getDynamicObject("usrgrpstd");
                    // Defaults for a group without a standard. On import, a standard numbered
                    // "DEFAULT" is looked up by number and created, with these blank name and
                    // description values, if it is missing.
                    String usrGrpStdNum = "DEFAULT";
                    //用户组名称默认空
                    String usrGrpStdName = " ";
                    String usrGrpStdDesc = " ";
                    if (usrGrpStd != null) {
                        usrGrpStdNum = usrGrpStd.getString("number");
                        usrGrpStdName = usrGrpStd.getString("name");
                        Long usrGrpStdId = usrGrpStd.getLong("id");
                        // Loaded again because only the description missing from the reference is
                        // needed here. Number and name were taken from the reference above.
                        usrGrpStd = BusinessDataServiceHelper.loadSingle(usrGrpStdId, "perm_usergroupstandard");
                        usrGrpStdDesc = usrGrpStd.getString("description");
                    }

                    String fromType = userUsrGrpObj.getString("from_type");
                    DynamicObject user = userUsrGrpObj.getDynamicObject("user");
                    if (user != null) {
                        UsrGrpUser usrGrpUser = new UsrGrpUser();
                        usrGrpUser.setFromType(fromType);
                        usrGrpUser.setUserGroupNum(usrGrp.getString("number"));
                        usrGrpUser.setUserGroupName(usrGrp.getString("name"));
                        usrGrpUser.setUserGroupDesc(userGrpDesc);
                        usrGrpUser.setUsrGrpStdNum(usrGrpStdNum);
                        usrGrpUser.setUsrGrpStdName(usrGrpStdName);
                        usrGrpUser.setUsrGrpStdDesc(usrGrpStdDesc);
                        // Records are grouped per user number. A membership whose user reference
                        // is null is dropped even though its group was already loaded.
                        result.computeIfAbsent(user.getString("number"), k -> new ArrayList<>(10))
                                .add(usrGrpUser);
                    }
                }
            }
            return result;
        };

        return pool.submit(callable);
    }

    /**
     * 查询用户拒绝功能权限
     *
     * @param userIds       用户ID
     * @param dimEntTypeMap 控制类型集合 
     */
    private static Future<Map<String, List<Object>>> queryUserDisFuncPerm(List<Long> userIds, Map<String, String> dimEntTypeMap) {
        // Reads denied function permissions. In this table dimtype holds the dimension entity
        // number, so it is used directly as the entity for the dimension lookup and mapped to a
        // control type through dimEntTypeMap.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            // 用户拒绝的功能权限信息
            DynamicObject[] userDisPermArr = BusinessDataServiceHelper.load("perm_disfunperm_multype",
                    "entitytype,permitem,user.number,bizapp,dimtype,includesuborg,dimtypeid",
                    new QFilter[]{new QFilter("user", "in", userIds)});
            for (DynamicObject userDisPermObj : userDisPermArr) {
                String userNum = userDisPermObj.getString("user.number");
                if (!StringUtils.isEmpty(userNum)) {
                    boolean includeSub = userDisPermObj.getBoolean("includesuborg");
                    String dimEntNum = userDisPermObj.getString("dimtype");
                    long dimId = userDisPermObj.getLong("dimtypeid");

                    // One query per row to turn the stored dimension id into its number. A list of
                    // N denials therefore costs N extra queries.
                    DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "number", new QFilter[]{new QFilter("id", "=", dimId)});
                    // Rows whose dimension, app, entity or permission item no longer resolves are
                    // left out of the export without any message.
                    if (dimObj == null) {
                        continue;
                    }

                    DynamicObject appObj = userDisPermObj.getDynamicObject("bizapp");
                    if (appObj == null) {
                        continue;
                    }

                    DynamicObject entObj = userDisPermObj.getDynamicObject("entitytype");
                    if (entObj == null) {
                        continue;
                    }

                    DynamicObject permItemObj = userDisPermObj.getDynamicObject("permitem");
                    if (permItemObj == null) {
                        continue;
                    }

                    UserFuncDim userDisFuncDim = new UserFuncDim();
                    userDisFuncDim.setIncludeSub(includeSub);
                    // If dimEntNum is not a key of the map, the record keeps a null dim type
                    // rather than being skipped. This differs from the row-rule and property-rule
                    // queries, which skip such rows.
                    userDisFuncDim.setDimType(dimEntTypeMap.get(dimEntNum));
                    userDisFuncDim.setDimNumber(dimObj.getString("number"));
                    userDisFuncDim.setAppNumber(appObj.getString("number"));
                    userDisFuncDim.setEntityNumber(entObj.getString("number"));
                    userDisFuncDim.setPermItemNumber(permItemObj.getString("number"));

                    result.computeIfAbsent(userNum, k -> new ArrayList<>(10))
                            .add(userDisFuncDim);
                }
            }

            return result;
        };

        return pool.submit(callable);
    }

    /**
     * 查询用户数据权限信息
     *
     * @param userIdStr     用户ID列表
     * @param bizAppDs      应用
     * @param dimEntTypeMap 维度实体类型全部信息
     */
    private static Future<Map<String, List<Object>>> queryUserDrPrPerm(StringBuilder userIdStr, DataSet bizAppDs,
                                                                       Map<String, String> dimEntTypeMap) {
        // Reads property-level data rules. The join keeps only rules with fisdetail = '1' and
        // fenable = '1', and the join with t_sec_user supplies the user number.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            StringBuilder sql = new StringBuilder("select ")
                    .append("u.fnumber as usernum,udp.fdimid as dimid,udp.fdimtype dimtype,udp.fisincludesub as isincludesub,")
                    .append("udp.fappid as appid,udp.fentitynum as entNum,udp.fpropkey as propkey,udp.fpropentnum propentnum,dr.fnumber as drNum ")
                    .append("from t_perm_userdatarule_prop udp ")
                    .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("join t_sec_user u on (udp.fuserid = u.fid) ")
                    .append("where udp.fuserid in ").append(userIdStr);
            // The join with the app DataSet turns fappid into the app number, and the select keeps
            // just the columns read below.
            try (DataSet userDrPrPermDs = DB.queryDataSet("UserPermMigration.queryUserDrPrPerm", DBRoute.permission, sql.toString());
                 DataSet userDrPrPermDs2 = userDrPrPermDs.join(bizAppDs).on("appid", "fid")
                         .select(new String[]{"usernum", "dimid", "dimtype", "isincludesub", "appnum", "entNum", "propkey", "propentnum", "drNum"}).finish()) {
                // A row missing user, app, entity, property key, property entity or rule number is
                // skipped, because each of these is a lookup key on import.
                for (Row row : userDrPrPermDs2) {
                    String userNum = row.getString("usernum");
                    if (StringUtils.isEmpty(userNum)) {
                        continue;
                    }

                    String appNum = row.getString("appnum");
                    if (StringUtils.isEmpty(appNum)) {
                        continue;
                    }

                    String entNum = row.getString("entNum");
                    if (StringUtils.isEmpty(entNum)) {
                        continue;
                    }

                    String propkey = row.getString("propkey");
                    if (StringUtils.isEmpty(propkey)) {
                        continue;
                    }

                    String propEntNum = row.getString("propentnum");
                    if (StringUtils.isEmpty(propEntNum)) {
                        continue;
                    }

                    String drNum = row.getString("drNum");
                    if (StringUtils.isEmpty(drNum)) {
                        continue;
                    }

                    // Kept as the raw column text. Import compares it to "1" and also passes it
                    // unchanged as a query parameter.
                    String isIncludeSub = row.getString("isincludesub");

                    String dimEntNum = row.getString("dimtype");
                    String dimTypeNum = dimEntTypeMap.get(dimEntNum);

                    long dimId = row.getLong("dimid");
                    // The dimension lookup runs before the mapping check below, so it happens even
                    // for rows that check then skips.
                    DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "number", new QFilter[]{new QFilter("id", "=", dimId)});

                    // A dimension that no longer exists, or an entity number with no control-type
                    // mapping, drops the row.
                    if (dimObj == null || !StringUtils.isNotEmpty(dimTypeNum)) {
                        continue;
                    }

                    DimNewDrPrPerm dimNewDrPrPerm = new DimNewDrPrPerm();
                    dimNewDrPrPerm.setAppNumber(appNum);
                    dimNewDrPrPerm.setEntityNumber(entNum);
                    dimNewDrPrPerm.setPropKey(propkey);
                    dimNewDrPrPerm.setPropEntNum(propEntNum);
                    dimNewDrPrPerm.setDataRuleName(drNum);
                    dimNewDrPrPerm.setIncludesuborg(isIncludeSub);
                    dimNewDrPrPerm.setDimType(dimTypeNum);
                    dimNewDrPrPerm.setDimNumber(dimObj.getString("number"));
                    result.computeIfAbsent(userNum, k -> new ArrayList<>(10))
                            .add(dimNewDrPrPerm);
                }
            }

            return result;
        };

        return pool.submit(callable);
    }

    /**
     * 查询用户行权限信息
     *
     * @param userIds       用户ID
     * @param dimEntTypeMap 维度实体类型全部信息
     */
    private static Future<Map<String, List<Object>>> queryUserDrPerm(List<Long> userIds, Map<String, String> dimEntTypeMap) {
        // Reads row-level data rules through the ORM. dimobj is a reference here, so its number
        // comes straight from the loaded object and needs no extra query.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            // 用户行权限信息
            DynamicObject[] userDrArr = BusinessDataServiceHelper.load("perm_userdatarule",
                    "user,app,entity,permitem,datarule,dimobj,dimtype,isincludesub",
                    new QFilter[]{new QFilter("user", "in", userIds)});
            for (DynamicObject userDr : userDrArr) {

                DynamicObject userObj = userDr.getDynamicObject("user");
                if (userObj == null) {
                    continue;
                }

                String userNum = userObj.getString("number");
                if (StringUtils.isEmpty(userNum)) {
                    continue;
                }

                DynamicObject appObj = userDr.getDynamicObject("app");
                if (appObj == null) {
                    continue;
                }

                DynamicObject entityObj = userDr.getDynamicObject("entity");
                if (entityObj == null) {
                    continue;
                }

                DynamicObject permItemObj = userDr.getDynamicObject("permitem");
                if (permItemObj == null) {
                    continue;
                }

                DynamicObject drObj = userDr.getDynamicObject("datarule");
                if (drObj == null) {
                    continue;
                }

                DynamicObject dimObj = userDr.getDynamicObject("dimobj");
                if (dimObj == null) {
                    continue;
                }

                // Stored as a boolean in this table but exported as "1"/"0" text. This matches the
                // property-rule section, and importData turns it back with equals("1").
                boolean isIncludeSub = userDr.getBoolean("isincludesub");

                String dimEntNum = userDr.getString("dimtype");
                String dimTypeNum = dimEntTypeMap.get(dimEntNum);

                // dimtype here is an entity number. Rows whose entity has no control-type mapping
                // are skipped.
                if (!StringUtils.isNotEmpty(dimTypeNum)) {
                    continue;
                }

                DimNewDrPerm dimNewDrPerm = new DimNewDrPerm();
                dimNewDrPerm.setAppNumber(appObj.getString("number"));
                dimNewDrPerm.setEntityNumber(entityObj.getString("number"));
                dimNewDrPerm.setPermItemNumber(permItemObj.getString("number"));
                dimNewDrPerm.setDataRuleName(drObj.getString("number"));
                dimNewDrPerm.setIncludesuborg(isIncludeSub ? "1" : "0");
                dimNewDrPerm.setDimType(dimTypeNum);
                dimNewDrPerm.setDimNumber(dimObj.getString("number"));
                result.computeIfAbsent(userNum, k -> new ArrayList<>(10))
                        .add(dimNewDrPerm);
            }

            return result;
        };

        return pool.submit(callable);
    }

    /**
     * 查询字段权限信息
     *
     * @param userIdStr     用户ID列表
     * @param bizAppDs      应用
     * @param dimTypeEntMap 维度实体类型全部信息
     */
    private static Future<Map<String, List<Object>>> queryUserFieldPermDetail(
            StringBuilder userIdStr, DataSet bizAppDs, Map<String, String> dimTypeEntMap) {
        // Reads field permission details by joining the user-to-field-perm link (a) with the rule
        // entries (b). Here fdimtype holds the control-type number and forgid holds the dimension
        // id.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            StringBuilder sql = new StringBuilder();
            //用户编码， 组织， 维度类型， 包含下级，应用标识，实体标识，字段
            sql.append("select c.fnumber usernum, a.forgid, a.fdimtype, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                    .append(" from t_perm_userfieldperm a ")
                    .append(" join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid")
                    .append(" join t_sec_user c on a.fuserid = c.fid ")
                    .append(" where a.fuserid in ").append(userIdStr);
            try (DataSet userFieldPermDetailDs = DB.queryDataSet(
                    "UserPermMigration.queryUserFieldPermDetail", DBRoute.permission, sql.toString());
                 DataSet userFieldPermDetailDs2 = userFieldPermDetailDs.join(bizAppDs).on("fbizappid", "fid")
                         .select(new String[]{"usernum", "forgid", "fdimtype", "fisincludesuborg", "appnum", "fentitytypeid", "ffieldname", "fcontrolmode"}).finish()) {
                for (Row row : userFieldPermDetailDs2) {
                    String userNum = row.getString("usernum");
                    if (StringUtils.isEmpty(userNum)) {
                        continue;
                    }
                    
                    //用户编码， 组织， 维度类型， 包含下级，应用标识，实体标识，字段
                    String dimTypeNum = row.getString("fdimtype");
                    UserDimFieldPerm userFieldPermDetail = new UserDimFieldPerm();
                    userFieldPermDetail.setDimType(dimTypeNum);
                    // Maps the control type back to the dimension entity only to look up the
                    // dimension number. The record keeps the control-type number set above.
                    String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                    DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "number", new QFilter[]{
                            new QFilter("id", "=", row.get("forgid"))});
                    if (dimObj == null) {
                        continue;
                    }
                    userFieldPermDetail.setDimNumber(dimObj.getString("number"));
                    // True only when the column reads exactly "1".
                    userFieldPermDetail.setIncludeSub(row.getString("fisincludesuborg").equals("1"));
                    userFieldPermDetail.setAppNumber(row.getString("appnum"));
                    // The entity column is exported as read, with no lookup. Import writes it back
                    // into the same kind of column and compares against it the same way.
                    userFieldPermDetail.setEntityNumber(row.getString("fentitytypeid"));
                    userFieldPermDetail.setFieldName(row.getString("ffieldname"));
                    // Exported as control mode. On import it is written to the rowcondition field
                    // of the new fieldrule entry.
                    userFieldPermDetail.setControlMode(row.getString("fcontrolmode"));
                    result.computeIfAbsent(userNum, k -> new ArrayList<>(10)).add(userFieldPermDetail);
                }
            }
            return result;
        };

        return pool.submit(callable);
    }

    /**
     * 查询字段权限方案信息
     *
     * @param userIdStr     用户ID列表
     * @param bizAppDs      应用
     * @param dimEntTypeMap 维度实体类型全部信息
     */
    private static Future<Map<String, List<Object>>> queryUserFieldScheme(
            StringBuilder userIdStr, DataSet bizAppDs, Map<String, String> dimEntTypeMap) {
        // Reads field permission schemes assigned to users. Only schemes with fenable = '1' and
        // ffieldfrom = '1' are exported, and fdimtype holds the dimension entity number.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            StringBuilder sql = new StringBuilder();
            sql.append("select u.fnumber as usernum,fs.fnumber as fpsnum,ufs.fappid,ufs.fentnum,ufs.fdimtype,")
                    .append("ufs.fdimid,ufs.fincludesub ")
                    .append("from t_perm_userfieldscheme ufs ")
                    .append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ")
                    .append(" join t_sec_user u on ufs.fuserid = u.fid ")
                    .append("where fs.fenable = '1' and fs.ffieldfrom = '1' and ufs.fuserid in ").append(userIdStr);
            try (DataSet userFieldSchemeDs = DB.queryDataSet(
                    "UserPermMigration.queryUserFieldScheme", DBRoute.permission, sql.toString());
                 DataSet userFieldSchemeDs2 = userFieldSchemeDs.join(bizAppDs).on("fappid", "fid")
                         .select(new String[]{"usernum", "fpsnum", "appnum", "fentnum", "fdimtype", "fdimid", "fincludesub"}).finish()) {
                for (Row row : userFieldSchemeDs2) {
                    String userNum = row.getString("usernum");
                    if (StringUtils.isEmpty(userNum)) {
                        continue;
                    }

                    String includeSub = row.getString("fincludesub");

                    String dimEntNum = row.getString("fdimtype");
                    long dimId = row.getLong("fdimid");
                    // An entity with no control-type mapping is skipped before any lookup, which
                    // saves the dimension query for rows that would be dropped anyway.
                    String dimTypeNum = dimEntTypeMap.get(dimEntNum);
                    if (StringUtils.isEmpty(dimTypeNum)) {
                        continue;
                    }

                    DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "number", new QFilter[]{new QFilter("id", "=", dimId)});
                    if (dimObj == null) {
                        continue;
                    }
                    String dimNum = dimObj.getString("number");
                    String appNum = row.getString("appnum");

                    if (StringUtils.isEmpty(appNum)) {
                        continue;
                    }

                    String entNum = row.getString("fentnum");
                    if (StringUtils.isEmpty(entNum)) {
                        continue;
                    }

                    String fpsNum = row.getString("fpsnum");
                    // Skips rows without a scheme number, because import finds the scheme in
                    // perm_fieldscheme by that number.
                    if (!StringUtils.isNotEmpty(fpsNum)) {
                        continue;
                    }

                    UserFieldPermScheme userFieldPermScheme = new UserFieldPermScheme();
                    userFieldPermScheme.setNumber(fpsNum);
                    userFieldPermScheme.setAppNumber(appNum);
                    userFieldPermScheme.setEntityNumber(entNum);
                    userFieldPermScheme.setDimType(dimTypeNum);
                    userFieldPermScheme.setDimNumber(dimNum);
                    userFieldPermScheme.setIncludeSub(includeSub);
                    result.computeIfAbsent(userNum, k -> new ArrayList<>(10))
                            .add(userFieldPermScheme);
                }
            }

            return result;
        };

        return pool.submit(callable);
    }

    /**
     * 查询用户的直接功能权限信息
     *
     * @param userIds       用户ID
     * @param dimTypeEntMap 控制类型集合
     */
    private static Future<Map<String, List<Object>>> queryUserDirectFuncPerm(List<Long> userIds, Map<String, String> dimTypeEntMap) {
        // Reads direct function permissions. Each header row holds one user, dimension and
        // include-sub flag, and its entryentity rows hold app, entity and permission item. Every
        // valid entry becomes its own UserFuncDim record.
        Callable<Map<String, List<Object>>> callable = () -> {
            Map<String, List<Object>> result = new HashMap<>(10);

            // 用户功能权限信息
            DynamicObject[] userPermArr = BusinessDataServiceHelper.load("perm_userperm_multype",
                    "user.number,includesuborg,dimtype,dimtypeid,entryentity,bizapp,entitytype,permitem",
                    new QFilter[]{new QFilter("user", "in", userIds)});
            for (DynamicObject userPermObj : userPermArr) {
                // Entries of one header are gathered first and then added at once. A header whose
                // entries are all skipped still creates the user's key, with an empty list.
                List<UserFuncDim> userFuncDims = new ArrayList<>(10);

                String userNum = userPermObj.getString("user.number");
                if (!StringUtils.isEmpty(userNum)) {
                    boolean includeSub = userPermObj.getBoolean("includesuborg");
                    String dimTypeNum = userPermObj.getString("dimtype");
                    long dimId = userPermObj.getLong("dimtypeid");
                    // In this table dimtype holds the control-type number, so it is mapped to the
                    // entity needed for the dimension lookup. A type without a mapping skips the
                    // whole header.
                    String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                    if (StringUtils.isEmpty(dimEntNum)) {
                        continue;
                    }

                    DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "number", new QFilter[]{new QFilter("id", "=", dimId)});
                    if (dimObj == null) {
                        continue;
                    }

                    String dimNum = dimObj.getString("number");
                    DynamicObjectCollection userPermDetailCol = userPermObj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject userPermDetail : userPermDetailCol) {

                        DynamicObject appObj = userPermDetail.getDynamicObject("bizapp");
                        if (appObj == null) {
                            continue;
                        }

                        DynamicObject entObj = userPermDetail.getDynamicObject("entitytype");
                        if (entObj == null) {
                            continue;
                        }

                        DynamicObject permItemObj = userPermDetail.getDynamicObject("permitem");
                        if (permItemObj == null) {
                            continue;
                        }

                        UserFuncDim userFuncDim = new UserFuncDim();
                        userFuncDim.setIncludeSub(includeSub);
                        userFuncDim.setDimType(dimTypeNum);
                        userFuncDim.setDimNumber(dimNum);
                        userFuncDim.setAppNumber(appObj.getString("number"));
                        userFuncDim.setEntityNumber(entObj.getString("number"));
                        userFuncDim.setPermItemNumber(permItemObj.getString("number"));
                        userFuncDims.add(userFuncDim);
                    }

                    result.computeIfAbsent(userNum, k -> new ArrayList<>(10)).addAll(userFuncDims);
                }
            }

            return result;
        };

        return pool.submit(callable);
    }

    /**
     * Checks one user entry before import and returns false when anything is missing. It covers
     * the user, each section's dimensions, apps, entities, permission items, field schemes and
     * data rules. All problems for the user are gathered and written to mes as one line.
     */
    @Override
    public boolean validate(Object data, StringBuilder mes) {

        // 记录错误信息
        List<String> errorList = new ArrayList<>(10);

        // importData passes each entry of its parsed map here. Any other object fails this cast
        // with ClassCastException.
        Map.Entry<String, Map<String, List<Object>>> entry = (Map.Entry<String, Map<String, List<Object>>>) data;
        // A null mes is replaced by a local builder. The caller then gets only the boolean,
        // without the message text.
        if (mes == null) {
            mes = new StringBuilder();
        }
        String userNum = entry.getKey();

        // A missing user does not stop checking, so one line reports every problem for that user.
        if (!QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("number", "=", userNum)})) {
            errorList.add(String.format(ResManager.loadKDString("工号为 “%1$s” 的用户不存在",
                    "PermDataMigrationValidator_13", "bos-mservice-permission"), userNum));
        }

        //该用户的全部权限数据
        Map<String, List<Object>> permDataMap = entry.getValue();
        // 维度类型 -> 维度实体类型 映射读取
        Map<String, String> dimTypeEntMap = IsoDimHelper.permCtrlTypeMap();

        // Numbers are gathered into sets so that each distinct number is checked once in the batch
        // calls at the end.
        Set<String> appNums = new HashSet<>(10);
        Set<String> entNums = new HashSet<>(10);
        Set<String> permItemNums = new HashSet<>(10);

        //校验功能权限
        List<Object> funcPerms = permDataMap.get("funcperm");
        if (CollectionUtils.isNotEmpty(funcPerms)) {
            for (Object funcPerm : funcPerms) {
                UserFuncDim userFuncDim = (UserFuncDim) funcPerm;
                String dimTypeNum = userFuncDim.getDimType();
                // validateDimInfo records dimension errors but always returns true, so the numbers
                // are collected even when the dimension is bad.
                if (validateDimInfo(dimTypeNum, dimTypeEntMap.get(dimTypeNum), userFuncDim.getDimNumber(), userNum, errorList)) {
                    appNums.add(userFuncDim.getAppNumber());
                    entNums.add(userFuncDim.getEntityNumber());
                    permItemNums.add(userFuncDim.getPermItemNumber());
                }
            }
        }

        //校验用户直接拒绝功能权限
        List<Object> disPerms = permDataMap.get("disperm");
        if (CollectionUtils.isNotEmpty(disPerms)) {
            for (Object disPerm : disPerms) {
                UserFuncDim userDisPerm = (UserFuncDim) disPerm;
                String dimTypeNum = userDisPerm.getDimType();
                if (validateDimInfo(dimTypeNum, dimTypeEntMap.get(dimTypeNum), userDisPerm.getDimNumber(), userNum, errorList)) {
                    appNums.add(userDisPerm.getAppNumber());
                    entNums.add(userDisPerm.getEntityNumber());
                    permItemNums.add(userDisPerm.getPermItemNumber());
                }
            }
        }

        //校验用户字段权限方案
        List<Object> fieldSchemes = permDataMap.get("fieldscheme");
        if (CollectionUtils.isNotEmpty(fieldSchemes)) {
            // Maps scheme number to entity number. If the same scheme number appears twice, the
            // entity from the later record is the one checked.
            Map<String, String> fieldSchemeNumEntNumMap = new HashMap<>(10);

            for (Object fieldScheme : fieldSchemes) {
                UserFieldPermScheme userFieldPermScheme = (UserFieldPermScheme) fieldScheme;
                String dimTypeNum = userFieldPermScheme.getDimType();
                if (validateDimInfo(dimTypeNum, dimTypeEntMap.get(dimTypeNum), userFieldPermScheme.getDimNumber(), userNum, errorList)) {
                    String entityNum = userFieldPermScheme.getEntityNumber();
                    fieldSchemeNumEntNumMap.put(userFieldPermScheme.getNumber(), entityNum);
                    appNums.add(userFieldPermScheme.getAppNumber());
                    entNums.add(entityNum);
                }
            }
            PermMigrationHelper.isFieldSchemeNumEntNumExist(userNum, fieldSchemeNumEntNumMap, errorList);
        }

        //校验用户字段权限
        List<Object> fieldPerms = permDataMap.get("fieldperm");
        if (CollectionUtils.isNotEmpty(fieldPerms)) {
            for (Object fieldPerm : fieldPerms) {
                UserDimFieldPerm userFieldPermDetail = (UserDimFieldPerm) fieldPerm;
                String dimTypeNum = userFieldPermDetail.getDimType();
                if (validateDimInfo(dimTypeNum, dimTypeEntMap.get(dimTypeNum), userFieldPermDetail.getDimNumber(), userNum, errorList)) {
                    appNums.add(userFieldPermDetail.getAppNumber());
                    entNums.add(userFieldPermDetail.getEntityNumber());
                }
            }
        }

        //用户行权限， 数据权限
        Map<String, String> newDrPermNumEntNumMap = new HashMap<>(10);
        List<Object> dataRules = permDataMap.get("dr");
        if (CollectionUtils.isNotEmpty(dataRules)) {
            for (Object dataRule : dataRules) {
                DimNewDrPerm dimNewDrPerm = (DimNewDrPerm) dataRule;
                String dimTypeNum = dimNewDrPerm.getDimType();
                if (validateDimInfo(dimTypeNum, dimTypeEntMap.get(dimTypeNum), dimNewDrPerm.getDimNumber(), userNum, errorList)) {

                    String entityNum = dimNewDrPerm.getEntityNumber();
                    newDrPermNumEntNumMap.put(dimNewDrPerm.getDataRuleName(), entityNum);
                    appNums.add(dimNewDrPerm.getAppNumber());
                    entNums.add(entityNum);
                    // Only row rules carry a permission item; property rules add app and entity
                    // numbers only.
                    permItemNums.add(dimNewDrPerm.getPermItemNumber());
                }
            }
        }
        List<Object> dataPropRules = permDataMap.get("drpr");
        if (CollectionUtils.isNotEmpty(dataPropRules)) {
            for (Object dataPropRule : dataPropRules) {
                DimNewDrPrPerm dimNewDrPrPerm = (DimNewDrPrPerm) dataPropRule;
                String dimTypeNum = dimNewDrPrPerm.getDimType();
                if (validateDimInfo(dimTypeNum, dimTypeEntMap.get(dimTypeNum), dimNewDrPrPerm.getDimNumber(), userNum, errorList)) {

                    String entityNum = dimNewDrPrPerm.getEntityNumber();
                    newDrPermNumEntNumMap.put(dimNewDrPrPerm.getDataRuleName(), dimNewDrPrPerm.getPropEntNum());
                    appNums.add(dimNewDrPrPerm.getAppNumber());
                    entNums.add(entityNum);
                }
            }
        }

        //校验数据
        PermMigrationHelper.isAppNumExist(userNum, appNums, errorList);
        PermMigrationHelper.isEntityNumExist(userNum, entNums, errorList);
        PermMigrationHelper.isPermItemNumExist(userNum, permItemNums, errorList);
        PermMigrationHelper.isNewDrNumEntNumExist(userNum, newDrPermNumEntNumMap, errorList);

        // The errors are joined through appenSb into the second placeholder, giving one message
        // line per failed user that ends in CRLF.
        if (errorList.size() > 0) {
            StringBuilder sb = appenSb(errorList);
            mes.append(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n",
                    "PermDataMigrationValidator_0", "bos-mservice-permission"), userNum, sb.toString()));
            return false;
        }

        return true;
    }

    /**
     * 校验维度数据的有效性
     */
    private static ParserConfig importParserConfig() {
        // Turns fastjson auto-type off and accepts only the six record classes below. Type names
        // in the imported JSON that are not on this list are not instantiated by this parser.
        ParserConfig config = new ParserConfig();
        config.setAutoTypeSupport(false);
        config.addAccept(UserFuncDim.class.getName());
        config.addAccept(UserFieldPermScheme.class.getName());
        config.addAccept(UserDimFieldPerm.class.getName());
        config.addAccept(DimNewDrPerm.class.getName());
        config.addAccept(DimNewDrPrPerm.class.getName());
        config.addAccept(UsrGrpUser.class.getName());
        return config;
    }

    /**
     * Returns true in every case. A missing control type or dimension only adds a message to
     * errorList (a missing type skips the dimension check, which needs its entity), so callers
     * always go on to collect app, entity and item numbers for the batch checks.
     */
    private static boolean validateDimInfo(String dimTypeNum, String dimEntNum, String dimNum, String userNum, List<String> errorList) {
        // An empty or missing entity means the exported control type is unknown here. The message
        // names the type number, and the dimension check is skipped because it needs the entity.
        if (StringUtils.isEmpty(dimEntNum)) {
            errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的权限控制类型不存在",
                    "PermDataMigrationValidator_5", "bos-mservice-permission"), dimTypeNum));
            return true;
        }

        // The batch existence helper takes a set, so the single number is wrapped in one.
        PermMigrationHelper.isDimNumExist(userNum, dimEntNum, Sets.newHashSet(dimNum), errorList);
        return true;
    }

    /**
     * Writes each user's exported permissions into this system and returns success and error
     * counts. Each user is validated first and then imported in its own transaction, so one user's
     * failure leaves the others untouched. Additions are logged only after all users are
     * processed.
     */
    @Override
    public ImportResult importData(String json, StringBuilder mes) {

        // The later steps cast list elements to the record classes, so the JSON must deserialize
        // into those types under this parser configuration.
        Map<String, Map<String, List<Object>>> userPerm = (Map<String, Map<String, List<Object>>>) JSON.parse(json, importParserConfig());

        // 维度类型 -> 控制类型 映射读取
        Map<String, String> dimTypeEntMap = IsoDimHelper.permCtrlTypeMap();

        // 应用信息
        Map<String, String> appNumIdMap = DB.query(DBRoute.meta, "select fnumber,fid from t_meta_bizapp", resultSet -> {
            Map<String, String> idMap = new HashMap<>(10);
            while (resultSet.next()) {
                idMap.put(resultSet.getString("fnumber"), resultSet.getString("fid"));
            }
            return idMap;
        });

        // Loads every permission item once, number → id, for function, denied and row-rule
        // records.
        Map<String, String> permItemNumIdMap = DB.query(DBRoute.permission, "select fnumber,fid from t_perm_permitem", resultSet -> {
            Map<String, String> idMap = new HashMap<>(10);
            while (resultSet.next()) {
                idMap.put(resultSet.getString("fnumber"), resultSet.getString("fid"));
            }
            return idMap;
        });

        Set<String> userNums = userPerm.keySet();
        // 用户信息
        DynamicObject[] userObjArr = BusinessDataServiceHelper.load("bos_user", "number,id", new QFilter[]{new QFilter("number", "in", userNums)});
        Map<String, Long> userNumIdMap = new HashMap<>(10);
        for (DynamicObject userObj : userObjArr) {
            userNumIdMap.put(userObj.getString("number"), userObj.getLong("id"));
        }

        // 导入结果
        ImportResult importResult = new ImportResult();
        int successCount = 0;
        int errorCount = 0;
        importResult.setErrorMes(mes);
        // When none of the exported users exists here, the method returns at once. Nothing is
        // validated, no counts are set and mes is unchanged.
        if (userNumIdMap.isEmpty()) {
            return importResult;
        }
        
        // User id → app id → entity numbers. It collects new function grants and the apps and
        // entities of newly joined groups, and is used for license assignment.
        Map<Long, Map<String, Set<String>>> appEntityMap = new HashMap<>(10);
        // 直接功能权限
        UserFuncDim addUserUFD = null;
        // These per-user maps hold the new records across the whole loop and are passed to the log
        // service after it.
        Map<Long, Set<UserFuncDim>> addUserUFDMap = new HashMap<>(8);
        // 拒绝功能权限
        UserFuncDim addUserDisUFD = null;
        Map<Long, Set<UserFuncDim>> addUserDisUFDMap = new HashMap<>(8);
        // 字段权限
        UserFieldPermDim addUFPD = null;
        Map<Long, Set<UserFieldPermDim>> addUFPDMap = new HashMap<>(8);
        // 字段权限方案
        UserFieldPermScheme addUFPS = null;
        Map<Long, Set<UserFieldPermScheme>> addUFPSMap = new HashMap<>(8);
        // 行权限
        UserDrDim addUDR = null;
        Map<Long, Set<UserDrDim>> addUDRMap = new HashMap<>(8);
        // 数据权限
        UserDrPrDim addUDRPR = null;
        Map<Long, Set<UserDrPrDim>> addUDRPRMap = new HashMap<>(8);
        // 用户所属用户组
        UsrGrpUser addUGU = null;
        Map<Long, Set<UsrGrpUser>> addUGUMap = new HashMap<>(8);
        // 获取用户
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        // Source label stored on every addition record and on the log request.
        String busiFrom = ResManager.loadKDString("权限移库：用户权限", "PermDataMigrationNewUtils_10",
                "bos-mservice-permission", new Object[0]);


        for (Entry<String, Map<String, List<Object>>> entry : userPerm.entrySet()) {

            // validate appends its message to the same mes, so validation and import errors
            // collect in one buffer.
            if (!validate(entry, mes)) {
                // 校验失败，当前用户导入失败
                errorCount++;
                importResult.setAllSuccess(false);
                continue;
            }

            String userNum = entry.getKey();
            Long userId = userNumIdMap.get(userNum);

            //该用户的全部权限数据
            Map<String, List<Object>> permDataMap = entry.getValue();

            // 开启事务
            try (TXHandle h = TX.required()) {
                // Everything written for this user shares the transaction opened above. Any
                // exception below rolls back all of this user's sections together.
                try {
                    //处理功能权限
                    List<Object> funcPerms = permDataMap.get("funcperm");
                    if (CollectionUtils.isNotEmpty(funcPerms)) {
                        for (Object funcPerm : funcPerms) {
                            UserFuncDim userFuncDim = (UserFuncDim) funcPerm;
                            Boolean includeSub = userFuncDim.getIncludeSub();
                            String appId = appNumIdMap.get(userFuncDim.getAppNumber());
                            String entityNum = userFuncDim.getEntityNumber();
                            String permItemId = permItemNumIdMap.get(userFuncDim.getPermItemNumber());
                            String dimTypeNum = userFuncDim.getDimType();
                            String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                            // validate has already checked that this dimension number exists, so
                            // the id lookup is expected to find it.
                            DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "id",
                                    new QFilter[]{new QFilter("number", "=", userFuncDim.getDimNumber())});

                            Long dimId = dimObj.getLong("id");

                            // Skips a grant already present in the detail table, so importing the
                            // same JSON twice adds nothing new. Here fdimtype is compared with the
                            // entity number.
                            Boolean dataExist = DB.query(DBRoute.permission, "select fid from t_perm_userpermdetail" +
                                            " where fuserid = ? and fdimtype = ? and fdimid = ? and fisincludesub = ? and fbizappid = ? " +
                                            "and fentitytypeid = ? and fpermitemid = ? ",
                                    new Object[]{userId, dimEntNum, dimId, includeSub, appId,entityNum, permItemId},
                                    ResultSet::next);
                            if (dataExist) {
                                continue;
                            }
                            // Only grants that are really new add their app and entity to the
                            // license map.
                            appEntityMap.computeIfAbsent(userId, k -> new HashMap<>(8)).
                            computeIfAbsent(appId, k -> new HashSet<>(8)).add(entityNum);
                            
                            // Reuses the header for the same user, include-sub flag, control type
                            // and dimension, and appends a new entry to it. A new header is
                            // created only when none exists.
                            DynamicObject userPermObj = BusinessDataServiceHelper.loadSingle("perm_userperm_multype",
                                    "user,includesuborg,dimtype,dimtypeid,entryentity,bizapp,entitytype,permitem",
                                    new QFilter[]{new QFilter("user", "=", userId).and("includesuborg", "=", includeSub)
                                            .and("dimtype", "=", dimTypeNum).and("dimtypeid", "=", dimId)});
                            if (userPermObj == null) {
                                userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm_multype");
                                userPermObj.set("user", userId);
                                userPermObj.set("includesuborg", includeSub);
                                userPermObj.set("dimtype", dimTypeNum);
                                userPermObj.set("dimtypeid", dimId);
                            }
                            DynamicObjectCollection userPermDetailCol = userPermObj.getDynamicObjectCollection("entryentity");
                            DynamicObjectType entryType = userPermDetailCol.getDynamicObjectType();
                            DynamicObject entryObj = new DynamicObject(entryType);
                            entryObj.set("bizapp", appId);
                            entryObj.set("entitytype", entityNum);
                            entryObj.set("permitem", permItemId);
                            userPermDetailCol.add(entryObj);
                            // Saved per item, not batched. The next item with the same dimension
                            // then loads this header and appends to it instead of creating a
                            // second one.
                            SaveServiceHelper.save(new DynamicObject[]{userPermObj});
                            
                            addUserUFD = new UserFuncDim(userId, appId, entityNum, permItemId, dimTypeNum, dimId,
                            		includeSub, busiFrom);
                            addUserUFDMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUserUFD);
                        }
                    }

                    //处理直接拒绝功能权限
                    List<Object> disPerms = permDataMap.get("disperm");
                    if (CollectionUtils.isNotEmpty(disPerms)) {
                        // Denied rows are batched into one save. The existence check reads only
                        // the database, so rows still waiting in saveList are not seen by it.
                        List<DynamicObject> saveList = new ArrayList<>(10);
                        for (Object disPerm : disPerms) {
                            UserFuncDim userDisPerm = (UserFuncDim) disPerm;
                            Boolean includeSub = userDisPerm.getIncludeSub();
                            String appId = appNumIdMap.get(userDisPerm.getAppNumber());
                            String entityNum = userDisPerm.getEntityNumber();
                            String permItemId = permItemNumIdMap.get(userDisPerm.getPermItemNumber());
                            String dimTypeNum = userDisPerm.getDimType();
                            String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                            DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "id",
                                    new QFilter[]{new QFilter("number", "=", userDisPerm.getDimNumber())});

                            Long dimId = dimObj.getLong("id");

                            Boolean dataExist = DB.query(DBRoute.permission, "select fid from t_perm_disfunperm" +
                                            " where fuserid = ? and fdimtype = ? and forgid = ? and fisincludesuborg = ? " +
                                            "and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ",
                                    new Object[]{userId, dimEntNum, dimId, includeSub, appId,entityNum, permItemId},
                                    ResultSet::next);
                            if (dataExist) {
                                continue;
                            }
                            
                            DynamicObject userDisPermObj = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm_multype");
                            userDisPermObj.set("user", userId);
                            userDisPermObj.set("includesuborg", includeSub);
                            // In this table dimtype takes the entity number, the same form that
                            // the export reads back with dimEntTypeMap.
                            userDisPermObj.set("dimtype", dimEntNum);
                            userDisPermObj.set("dimtypeid",dimId);
                            userDisPermObj.set("bizapp", appId);
                            userDisPermObj.set("entitytype", entityNum);
                            userDisPermObj.set("permitem", permItemId);
                            saveList.add(userDisPermObj);
                            
                            addUserDisUFD = new UserFuncDim(userId, appId, entityNum, permItemId, dimTypeNum,
                                    dimId, includeSub, busiFrom);
                            addUserDisUFDMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUserDisUFD);
                        }
                        if (!saveList.isEmpty()) {
                            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                        }
                    }

                    //处理字段权限方案
                    List<Object> fieldSchemes = permDataMap.get("fieldscheme");
                    if (CollectionUtils.isNotEmpty(fieldSchemes)) {
                        List<DynamicObject> saveList = new ArrayList<>(10);
                        for (Object fieldScheme : fieldSchemes) {
                            UserFieldPermScheme userFieldPermScheme = (UserFieldPermScheme) fieldScheme;
                            String fieldSchemeNum = userFieldPermScheme.getNumber();
                            String appId = appNumIdMap.get(userFieldPermScheme.getAppNumber());
                            String entityNum = userFieldPermScheme.getEntityNumber();
                            String dimTypeNum = userFieldPermScheme.getDimType();
                            String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                            DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "id",
                                    new QFilter[]{new QFilter("number", "=", userFieldPermScheme.getDimNumber())});

                            Long dimId = dimObj.getLong("id");
                            // Kept as "1"/"0" text. It is passed as is to the existence query and
                            // turned into a boolean for the new record.
                            String includeSub = userFieldPermScheme.getIncludeSub();
                            // The scheme is found by number, and validate has already checked that
                            // it exists with this entity.
                            DynamicObject fpsObj = BusinessDataServiceHelper.loadSingle("perm_fieldscheme", "id",
                                    new QFilter[]{new QFilter("number", "=", fieldSchemeNum)});
                            Long fpsId = fpsObj.getLong("id");
                            
                            Boolean dataExist = DB.query(DBRoute.permission, "select fid from t_perm_userfieldscheme" +
                                            " where fuserid = ? and fdimtype = ? and fdimid = ? and fincludesub = ? " +
                                            "and fappid = ? and fentnum = ? and ffieldpermschemeid = ? ",
                                    new Object[]{userId, dimEntNum, dimId, includeSub, appId,entityNum, fpsId},
                                    ResultSet::next);
                            if (dataExist) {
                                continue;
                            }
                            
                            DynamicObject userFieldSchemeObj = BusinessDataServiceHelper.newDynamicObject("perm_userfieldscheme");
                            userFieldSchemeObj.set("user", userId);
                            userFieldSchemeObj.set("includesub", includeSub.equals("1"));
                            userFieldSchemeObj.set("dimtype", dimEntNum);
                            userFieldSchemeObj.set("dimid",dimId);
                            userFieldSchemeObj.set("app",appId);
                            userFieldSchemeObj.set("ent",entityNum);
                            userFieldSchemeObj.set("fps",fpsId);
                            saveList.add(userFieldSchemeObj);
                            
                            addUFPS = new UserFieldPermScheme(appId, entityNum, fpsId, userId, dimEntNum, dimId,
                            		includeSub, busiFrom);
                            addUFPSMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUFPS);
                        }
                        if (!saveList.isEmpty()) {
                            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                        }
                    }

                    //处理字段权限
                    List<Object> fieldPerms = permDataMap.get("fieldperm");
                    if (CollectionUtils.isNotEmpty(fieldPerms)) {
                        for (Object fieldPerm : fieldPerms) {
                            UserDimFieldPerm userFieldPermDetail = (UserDimFieldPerm) fieldPerm;
                            String dimTypeNum = userFieldPermDetail.getDimType();
                            String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                            DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "id",
                                    new QFilter[]{new QFilter("number", "=", userFieldPermDetail.getDimNumber())});

                            long dimId = dimObj.getLong("id");

                            // Field permissions use two records: a user link (perm_userfieldperm)
                            // keyed by user, include-sub, control type and dimension, and a
                            // perm_fieldperm holding fieldrule entries.
                            Boolean includeSub = userFieldPermDetail.getIncludeSub();
                            String appId = appNumIdMap.get(userFieldPermDetail.getAppNumber());
                            String entityNum = userFieldPermDetail.getEntityNumber();
                            String fieldKey = userFieldPermDetail.getFieldName();
                            String controlMode = userFieldPermDetail.getControlMode();

                            StringBuilder sql = new StringBuilder();
                            //检查该用户的字段权限明细是否已存在
                            sql.append("select c.fnumber usernum, a.forgid, a.fdimtype, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                                    .append(" from t_perm_userfieldperm a ")
                                    .append(" join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid")
                                    .append(" join t_sec_user c on a.fuserid = c.fid ")
                                    .append(" where a.fuserid = ? and a.forgid = ? and a.fdimtype = ? and a.fisincludesuborg = ? " +
                                            "and b.fbizappid = ? and b.fentitytypeid = ? and b.ffieldname = ? and b.fcontrolmode = ? ");

                            // Uses the control-type number and "1"/"0" text for the columns, the
                            // same forms the export query read from these tables.
                            Boolean dataExist = DB.query(DBRoute.permission, sql.toString(),
                                    new Object[]{userId, dimId, dimTypeNum, includeSub ? "1" : "0", appId, entityNum, fieldKey,controlMode},
                                    ResultSet::next);
                            if (dataExist) {
                                continue;
                            }
                            
                            String fieldpermid = "";
                            DynamicObject userFieldpermDyn = BusinessDataServiceHelper.loadSingle("perm_userfieldperm",
                                    "fieldperm",
                                    new QFilter[]{new QFilter("user", "=", userId)
                                            .and("includesuborg", "=", includeSub)
                                            .and("dimtype", "=", dimTypeNum)
                                            .and("org", "=", dimId)});

                            // With no link yet for this user and dimension, a new field-perm id is
                            // generated. It is set on the link and used below to create the
                            // perm_fieldperm with that id.
                            if (userFieldpermDyn == null) {
                                userFieldpermDyn = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
                                fieldpermid = DB.genStringId("t_perm_fieldperm");
                                userFieldpermDyn.set("fieldperm", fieldpermid);
                            } else {
                                fieldpermid = userFieldpermDyn.getString("fieldperm");
                            }

                            userFieldpermDyn.set("user", userId);
                            userFieldpermDyn.set("includesuborg", includeSub);
                            userFieldpermDyn.set("dimtype", dimTypeNum);
                            userFieldpermDyn.set("org", dimId);

                            // Loads the shared field perm by id, or creates it with the id chosen
                            // above, then appends one fieldrule entry for this field.
                            DynamicObject fieldpermDyn = BusinessDataServiceHelper.loadSingle("perm_fieldperm",
                                    "id, number, name, fieldrule.bizapp, fieldrule.entitytype, fieldrule.fieldname, fieldrule.rowcondition",
                                    new QFilter[]{new QFilter("id", "=", fieldpermid)});
                            if (null == fieldpermDyn) {
                                fieldpermDyn = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
                                fieldpermDyn.set("id", fieldpermid);
                            }
                            DynamicObjectCollection fieldpermDetailDoc = fieldpermDyn.getDynamicObjectCollection("fieldrule");
                            DynamicObjectType entryType = fieldpermDetailDoc.getDynamicObjectType();
                            DynamicObject entryObj = new DynamicObject(entryType);
                            entryObj.set("bizapp", appId);
                            entryObj.set("entitytype", entityNum);
                            entryObj.set("fieldname", fieldKey);
                            entryObj.set("rowcondition", controlMode);
                            fieldpermDetailDoc.add(entryObj);
                            // The field perm is saved before its link, and both are saved at once.
                            // The next record for the same dimension then finds the link and
                            // appends to the same field perm.
                            SaveServiceHelper.save(new DynamicObject[]{fieldpermDyn});
                            SaveServiceHelper.save(new DynamicObject[]{userFieldpermDyn});
                            
                            addUFPD = new UserFieldPermDim(userId, appId, entityNum, fieldKey, controlMode, dimTypeNum,
                                    dimId, includeSub, busiFrom);
                            addUFPDMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUFPD);
                        }
                    }

                    //处理行权限
                    List<Object> dataRules = permDataMap.get("dr");
                    if (CollectionUtils.isNotEmpty(dataRules)) {
                        // Row rules are batched into one save. Each rule, dimension and item is
                        // resolved from its number to its id first.
                        List<DynamicObject> saveList = new ArrayList<>(10);
                        for (Object dataRule : dataRules) {
                            DimNewDrPerm dimNewDrPerm = (DimNewDrPerm) dataRule;
                            String appId = appNumIdMap.get(dimNewDrPerm.getAppNumber());
                            String entityNum = dimNewDrPerm.getEntityNumber();
                            String permItemId = permItemNumIdMap.get(dimNewDrPerm.getPermItemNumber());

                            String dataRuleNum = dimNewDrPerm.getDataRuleName();
                            // Finds the rule by number. validate has already checked that this
                            // rule number exists with its entity.
                            DynamicObject drObj = QueryServiceHelper.queryOne("perm_datarule", "id",
                                    new QFilter[]{new QFilter("number", "in", dataRuleNum)});
                            Long drId = drObj.getLong("id");
                            String includeSub = dimNewDrPerm.getIncludesuborg();
                            String dimTypeNum = dimNewDrPerm.getDimType();
                            String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                            DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "id",
                                    new QFilter[]{new QFilter("number", "=", dimNewDrPerm.getDimNumber())});

                            Long dimId = dimObj.getLong("id");
                            StringBuilder sql = new StringBuilder();
                            sql.append("select fid from t_perm_userdatarule where fuserid = ? and fappid = ? and fentitynum = ? " +
                                            "and fpermitemid = ? and fdataruleid = ? and fdimtype = ? and fdimid = ? and fisincludesub = ? ")
                                    ;
                            // The existence check compares isincludesub with the exported "1"/"0"
                            // text, while the new record gets a boolean.
                            Boolean dataExist = DB.query(DBRoute.permission, sql.toString(),
                                    new Object[]{userId, appId, entityNum, permItemId, drId,dimEntNum, dimId, includeSub}, ResultSet::next);
                            if (dataExist) {
                                continue;
                            }
                            DynamicObject userDrObj = BusinessDataServiceHelper.newDynamicObject("perm_userdatarule");
                            userDrObj.set("user", userId);
                            userDrObj.set("app", appId);
                            userDrObj.set("entity",entityNum);
                            userDrObj.set("permitem", permItemId);
                            userDrObj.set("datarule",drId);
                            userDrObj.set("dimtype",dimEntNum);
                            userDrObj.set("dimobj",dimId);
                            userDrObj.set("isincludesub",includeSub.equals("1"));
                            userDrObj.set("creator", currUserId);
                            userDrObj.set("createtime", curTime);
                            userDrObj.set("modifier", currUserId);
                            userDrObj.set("modifytime", curTime);
                            saveList.add(userDrObj);
                            
                            addUDR = new UserDrDim(appId, entityNum, permItemId, drId, dimId, includeSub,
                            		dimEntNum, userId, busiFrom);
                            addUDRMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUDR);
                        }
                        if (!saveList.isEmpty()) {
                            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                        }
                    }

                    //处理数据权限
                    List<Object> dataPropRules = permDataMap.get("drpr");
                    // Property rules follow the same steps as row rules, with property key and
                    // property entity taking the place of the permission item.
                    if (CollectionUtils.isNotEmpty(dataPropRules)) {
                        List<DynamicObject> saveList = new ArrayList<>(10);
                        for (Object dataPropRule : dataPropRules) {
                            DimNewDrPrPerm dimNewDrPrPerm = (DimNewDrPrPerm) dataPropRule;
                            String appId = appNumIdMap.get(dimNewDrPrPerm.getAppNumber());
                            String entityNum = dimNewDrPrPerm.getEntityNumber();
                            String propKey = dimNewDrPrPerm.getPropKey();
                            String propEntNum = dimNewDrPrPerm.getPropEntNum();

                            String dataRuleNum = dimNewDrPrPerm.getDataRuleName();
                            DynamicObject drObj = QueryServiceHelper.queryOne("perm_datarule", "id",
                                    new QFilter[]{new QFilter("number", "in", dataRuleNum)});
                            Long drId = drObj.getLong("id");
                            String includeSub = dimNewDrPrPerm.getIncludesuborg();
                            String dimTypeNum = dimNewDrPrPerm.getDimType();
                            String dimEntNum = dimTypeEntMap.get(dimTypeNum);
                            DynamicObject dimObj = QueryServiceHelper.queryOne(dimEntNum, "id",
                                    new QFilter[]{new QFilter("number", "=", dimNewDrPrPerm.getDimNumber())});

                            Long dimId = dimObj.getLong("id");
                            StringBuilder sql = new StringBuilder();
                            sql.append("select fid from t_perm_userdatarule_prop where fuserid = ? and fappid = ? and fentitynum = ? " +
                                            "and fpropkey = ? and fpropentnum = ? and fdataruleid = ? and fdimtype = ? and fdimid = ? and fisincludesub = ? ")
                                  ;
                            Boolean dataExist = DB.query(DBRoute.permission, sql.toString(),
                                    new Object[]{userId, appId, entityNum,propKey,propEntNum, drId,dimEntNum, dimId, includeSub}, ResultSet::next);
                            if (dataExist) {
                                continue;
                            }
                            
                            DynamicObject userDrPrObj = BusinessDataServiceHelper.newDynamicObject("perm_userdatarule_prop");
                            userDrPrObj.set("user", userId);
                            userDrPrObj.set("app", appId);
                            userDrPrObj.set("entity",entityNum);
                            userDrPrObj.set("propkey", propKey);
                            userDrPrObj.set("propentity",propEntNum);
                            userDrPrObj.set("datarule",drId);
                            userDrPrObj.set("dimtype",dimEntNum);
                            userDrPrObj.set("dimobj",dimId);
                            userDrPrObj.set("isincludesub",includeSub.equals("1"));
                            userDrPrObj.set("creator", currUserId);
                            userDrPrObj.set("createtime", curTime);
                            userDrPrObj.set("modifier", currUserId);
                            userDrPrObj.set("modifytime", curTime);
                            saveList.add(userDrPrObj);
                            
                            addUDRPR = new UserDrPrDim(appId, entityNum, propKey, propEntNum, drId, dimId,
                            		includeSub, dimEntNum, userId, busiFrom);
                            addUDRPRMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUDRPR);
                        }
                        if (!saveList.isEmpty()) {
                            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                        }
                    }

                    //处理用户所在用户组
                    List<Object> usrGrpInfos = permDataMap.get("usrgrpinfo");
                    // User id → ids of groups newly joined in this run. Used below to pull in the
                    // apps and entities those groups grant.
                    Map<Long, Set<Long>> addUserIdGrpIdSetMap = new HashMap<>(8);
                    if (CollectionUtils.isNotEmpty(usrGrpInfos)) {
                        List<DynamicObject> saveList = new ArrayList<>(10);
                        for (Object usrGrpInfo : usrGrpInfos) {
                            UsrGrpUser usrGrpUser = (UsrGrpUser) usrGrpInfo;
                            String fromType = usrGrpUser.getFromType();
                            String userGroupNum = usrGrpUser.getUserGroupNum();
                            String usrGrpName = usrGrpUser.getUserGroupName();
                            String usrGrpDesc = usrGrpUser.getUserGroupDesc();
                            String usrGrpStdNum = usrGrpUser.getUsrGrpStdNum();
                            String usrGrpStdName = usrGrpUser.getUsrGrpStdName();
                            String usrGrpStdDesc = usrGrpUser.getUsrGrpStdDesc();

                            // The group standard is matched by number and created from the
                            // exported name and description when it is missing. For groups
                            // exported without a standard, that number is "DEFAULT".
                            DynamicObject usrGrpStdObj = QueryServiceHelper.queryOne(
                                    "perm_usergroupstandard", "id,number,name",
                                    new QFilter[]{new QFilter("number", "=", usrGrpStdNum)});
                            if (null == usrGrpStdObj) {
                                usrGrpStdObj = BusinessDataServiceHelper.newDynamicObject("perm_usergroupstandard");
                                usrGrpStdObj.set("number", usrGrpStdNum);
                                usrGrpStdObj.set("name", usrGrpStdName);
                                usrGrpStdObj.set("description", usrGrpStdDesc);
                                // Saved at once because the group lookup and any new group below
                                // need the standard's id.
                                SaveServiceHelper.save(new DynamicObject[]{usrGrpStdObj});
                            }
                            Long usrGrpStdId = usrGrpStdObj.getLong("id");
                            // A group is matched by number within its standard. The same number
                            // under another standard leads to a new group being created.
                            DynamicObject usrGrpObj = QueryServiceHelper.queryOne(
                                    "bos_usergroup", "id,number,name",
                                    new QFilter[]{new QFilter("number", "=", userGroupNum)
                                            , new QFilter("usrgrpstd", "=", usrGrpStdId)});
                            if (null == usrGrpObj) {
                                usrGrpObj = BusinessDataServiceHelper.newDynamicObject("bos_usergroup");
                                usrGrpObj.set("number", userGroupNum);
                                usrGrpObj.set("name", usrGrpName);
                                usrGrpObj.set("description", usrGrpDesc);
                                usrGrpObj.set("usrgrpstd", usrGrpStdId);
                                // A created group is enabled and placed at the top level, with
                                // parent 0 and level 0.
                                usrGrpObj.set("enable", "1");
                                usrGrpObj.set("parent", 0L);
                                usrGrpObj.set("level", 0);
                                SaveServiceHelper.save(new DynamicObject[]{usrGrpObj});
                            }
                            Long usrGrpId = usrGrpObj.getLong("id");
                            StringBuilder sql = new StringBuilder();
                            sql.append("select fid from t_sec_usergroupstaff where fuserid = ? and fusergroupid = ? ");

                            // Existing memberships are skipped, so only new ones are saved and
                            // counted for licensing.
                            Boolean dataExist = DB.query(DBRoute.permission, sql.toString(),
                                    new Object[]{userId, usrGrpId}, ResultSet::next);
                            if (dataExist) {
                                continue;
                            }

                            DynamicObject usrGrpRelateObj = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
                            usrGrpRelateObj.set("usergroup", usrGrpId);
                            usrGrpRelateObj.set("user", userId);
                            usrGrpRelateObj.set("from_type", fromType);
                            saveList.add(usrGrpRelateObj);
                            addUserIdGrpIdSetMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(usrGrpId);
                            
                            addUGU = new UsrGrpUser(usrGrpId, usrGrpStdId, userId, fromType, busiFrom);

                            addUGUMap.computeIfAbsent(userId, k -> new HashSet<>(8)).add(addUGU);
                        }
                        if (!saveList.isEmpty()) {
                            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                        }
                    }

                    // Takes every user found for this import, not only the current one. Menu
                    // rights and login organisations are cleared for all of them on each user's
                    // pass.
                    Collection<Long> changedUserIds = userNumIdMap.values();
                    List<Long> userIds = new ArrayList<>(changedUserIds);
                    // 清理用户可登陆菜单
                    FormConfigFactory.cancelShowFormRights(userIds);
                    // 移除用户可登陆组织
                    UserHasPermOrgCache.clearUserLoginOrgs(changedUserIds);
                    // 汇总新加入用户组所授权的应用与实体
                    for (Entry<Long, Set<Long>> addUserIdGrpIdSet: addUserIdGrpIdSetMap.entrySet()) {
                    	Long key = addUserIdGrpIdSet.getKey();
                    	Set<Long> value = addUserIdGrpIdSet.getValue();
                    	if (null == key || Objects.equals(0L, key)
                    			|| null == value || value.isEmpty()) {
                    		continue;
                    	}
                    	// Finds the apps and entities granted to the newly joined groups and
                    	// merges them into appEntityMap under the user. Ids that are 0 or null and
                    	// empty sets are skipped.
                    	Map<Long, Map<String, Set<String>>> usrGrpIdAppEntSetMap = UserGroupHelper.getUsrGrpIdAppEntSetMap(value);
                    	if (null == usrGrpIdAppEntSetMap || usrGrpIdAppEntSetMap.isEmpty()) {
                    		continue;
                    	}
                    	 for (Entry<Long, Map<String, Set<String>>> usrGrpIdAppEntSet: usrGrpIdAppEntSetMap.entrySet()) {
                    		 Long usrGrpId = usrGrpIdAppEntSet.getKey();
                    		 Map<String, Set<String>> appEntSet = usrGrpIdAppEntSet.getValue();
                    		 if (null == usrGrpId || Objects.equals(0L, usrGrpId)
                    				 || null == appEntSet || appEntSet.isEmpty()) {
                         		continue;
                         	}
                    		 
                    		 for (Entry<String, Set<String>> appEnt: appEntSet.entrySet()) {
                    			 if (StringUtils.isEmpty(appEnt.getKey()) || CollectionUtils.isEmpty(appEnt.getValue())) {
                        			 continue;
                        		 }
                    			 // Merges entity sets. If a group and a direct grant name the same
                    			 // app, the entities are joined into one set.
                    			 appEntityMap.computeIfAbsent(key, k -> new HashMap<>(8))
                    			 			 .computeIfAbsent(appEnt.getKey(), k -> new HashSet<>(8))
                    			 			 .addAll(appEnt.getValue());
                    		 }
                    	 }
                    }
                    
                    // 新增正常授权的License限制, 对用户增加实体所在的套餐
                    Map<String, List<String>> bizAppAndObjInfo = null;
                  //用户分配入参
					for (Entry<Long, Map<String, Set<String>>> appEntity: appEntityMap.entrySet()) {
						// appEntityMap is not cleared between users, so each pass sends every user
						// collected so far. Users with id 0 or no apps are skipped.
						Long key = appEntity.getKey();
						Map<String, Set<String>> value = appEntity.getValue();
						if (null == key || Objects.equals(0L, key)
								|| null == value || value.isEmpty()) {
							continue;
						}

						// Turns the sets into lists for the license call. Example: {app1:{e1,e2}}
						// becomes {app1:[e1,e2]}, sent for one user at a time.
						bizAppAndObjInfo = new HashMap<>(8);
						for (Entry<String, Set<String>> one : value.entrySet()) {
							bizAppAndObjInfo.computeIfAbsent(one.getKey(), k -> new ArrayList<>(10)).addAll(one.getValue());
						}
						LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(Lists.newArrayList(key), bizAppAndObjInfo);
					} 
                    // Counted only when every section, cache step and license call for this user
                    // finished without an exception.
                    successCount++;

                } catch (Exception e) {
                    // Any exception is reported with the user number, and counting goes on with
                    // the next user.
                    String errorMes = String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n",
                            "PermDataMigrationValidator_0", "bos-mservice-permission"), userNum, e.getMessage());
                    mes.append(errorMes);
                    logger.info(errorMes);
                    // Marks the user's transaction so that it rolls back when the handle closes,
                    // undoing all saves made for this user.
                    h.markRollback();
                    errorCount++;
                    importResult.setAllSuccess(false);
                    // The rolled-back additions stay out of the permission log.
                    addUserUFDMap.remove(userId);
                    addUFPDMap.remove(userId);
                    addUFPSMap.remove(userId);
                    addUDRMap.remove(userId);
                    addUDRPRMap.remove(userId);
                }
            }

        }
        //保存权限操作日志
        if (PermCommonUtil.isEnablePermLog()) {
        	// Parameters for the permission log request, describing a save made from the
        	// data-migration form.
        	Map<String, String> paramMap = new HashMap<>(10);
        	paramMap.put("ENTSAVE_PERMLOG", "1");
        	paramMap.put("permlog_op", "save");
        	paramMap.put("permlog_opbtn",
        			ResManager.loadKDString("权限导入", "PermDataMigrationNewUtils_4", "bos-mservice-permission", new Object[0]));
        	paramMap.put("permlog_interfacemethod", "kd.bos.permission.migration.model.UserPermMigration.importData");
            paramMap.put("permlog_busitype", "userdirect_save");
            paramMap.put("permlog_formnum", "perm_datamigration");
            // The same fixed value is passed as the current app number of the after-save request
            // below.
            paramMap.put("currbizappid", "0XWTKVOQW+ML");
            
            // Only the parameter map is supplied; the other inputs are null.
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(paramMap, null, null, null, null, null);
            permLogReq.setBusiFrom(busiFrom);
            // Bundles the log request with the five addition maps, from which failed users were
            // removed in the catch block.
            UserDirectPermAfterSaveReq afterSaveReq =
            		PermBuilder.of(UserDirectPermAfterSaveReq::new)
			    		.with(PermOperationReq::setCurAppNum, "0XWTKVOQW+ML")
			    		.with(PermOperationReq::setPermLogReq, permLogReq)
			    		.with(UserDirectPermAfterSaveReq::setAddUserUFDMap, addUserUFDMap)
			    		.with(UserDirectPermAfterSaveReq::setAddUFPDMap, addUFPDMap)
			    		.with(UserDirectPermAfterSaveReq::setAddUFPSMap, addUFPSMap)
			    		.with(UserDirectPermAfterSaveReq::setAddUDRMap, addUDRMap)
			    		.with(UserDirectPermAfterSaveReq::setAddUDRPRMap, addUDRPRMap)
			    		.build();
            UserDirectPermService userDirectPermService =
            		(UserDirectPermService) PermServiceFactory.getService("UserDirectPermService");
            // Runs the direct-permission after-save processing once for all successfully imported
            // users, after every transaction has finished.
            userDirectPermService.afterMainEntitySave(afterSaveReq);
        }

        // successCount plus errorCount equals the number of users processed in the loop. Users
        // rejected by validate count as errors.
        importResult.setSuccessCount(successCount);
        importResult.setErrorCount(errorCount);

        return importResult;
    }
}
