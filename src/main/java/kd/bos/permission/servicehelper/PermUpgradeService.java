/*
 * Runs permission upgrade preprocessing from XML upgrade files and records each finished file so
 * it is not applied twice. Each file's content is parsed into a DOM with DOCTYPE declarations
 * rejected, then unmarshalled by JAXB into PermUpgradeMetaXml. The result must carry number
 * "permUpgradePreProcess", a non-null id and a nonzero modifyVersion, neither of which may already
 * be in t_perm_upgradedetail. The file's JSON data becomes a list of requests, each naming an
 * EnumsPermUpgradeType whose handler singleton must be the expected util class before that type's
 * static upgrade runs. Once every request succeeds, a detail row is inserted; any failure is
 * logged and rethrown as KDBizException, stopping the remaining files.
 */
package kd.bos.permission.servicehelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.AppendPermByAdminUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.UpgradeRoleDataRuleNewModelUtil;
import kd.bos.permission.enums.EnumsPermUpgradeType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessReq;
import kd.bos.permission.model.perm.req.upgrade.xml.PermUpgradeMetaXml;
import kd.bos.permission.servicehelper.upgrade.AdminPswStrategyUpgradeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Apart from the logger it holds no state, and every entry point except printMyStatckTrace is
 * static, so calls share data only through the database tables and RequestContext.
 */
public class PermUpgradeService {

    private final static Log logger = LogFactory.getLog(PermUpgradeService.class);


    /**
     * 权限的升级预处理
     *
     * @param fileList
     * @return
     */
    public static PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
        // A null or empty list returns null rather than a PermResult, so callers must check for
        // null before reading the result.
        if (CollectionUtils.isEmpty(fileList)) {
            return null;
        }
        // Files run in list order. An exception from one file ends the loop, and files already
        // handled keep their detail rows.
        for (PermUpgradePreProcessFile preProcessFile : fileList) {
            upgradePreProcessForSingleFile(preProcessFile);
        }
        return PermResult.ok();
    }

    /**
     * 单个文件的权限的升级预处理
     *
     * @param preProcessFile
     */
    private static void upgradePreProcessForSingleFile(PermUpgradePreProcessFile preProcessFile) {
        String fileName = preProcessFile.getFileName();
        String content = preProcessFile.getContent();
        // This check sits outside the try block, so its KDBizException reaches the caller as is
        // and is not logged by the catch below.
        if (StringUtils.isBlank(content)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("权限的升级预处理，文件内容为空，fileName=%1$s。",
                            "PermUpgradeService_0",
                            "bos-mservice-permission", new Object[0]), fileName));
        }

        try {
            // A new JAXB context is built for every file.
            JAXBContext cont = JAXBContext.newInstance(PermUpgradeMetaXml.class);
            Unmarshaller unmarshaller = cont.createUnmarshaller();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With this feature on, any content that contains a DOCTYPE makes parse throw, which
            // ends in the catch block as a KDBizException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new StringReader(content)));

            // Unmarshalling the parsed DOM, not the raw string, means the DOCTYPE restriction set
            // on the builder factory applies to the JAXB input too.
            Object baseXml = unmarshaller.unmarshal(document);
            if (!(baseXml instanceof PermUpgradeMetaXml)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，未识别的文件内容，fileName=%1$s。",
                                "PermUpgradeService_1",
                                "bos-mservice-permission", new Object[0]), fileName));
            }

            PermUpgradeMetaXml permUpgradeMetaXml = (PermUpgradeMetaXml) baseXml;
            String number = permUpgradeMetaXml.getNumber();
            // The number must match exactly and is case-sensitive. Any other value is treated as
            // unrecognised content.
            if (!Objects.equals("permUpgradePreProcess", number)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，未识别的文件内容，fileName=%1$s。",
                                "PermUpgradeService_1",
                                "bos-mservice-permission", new Object[0]), fileName));
            }

            // A false result means the id or modifyVersion is already recorded. The file is then
            // skipped without error, and only a log entry shows it.
            if (!checkModifyVersion(fileName, permUpgradeMetaXml)) {
                return;
            }

            String data = permUpgradeMetaXml.getData();
            // Empty data returns before the insert below, so no detail row is written and the same
            // file will be processed again on the next run.
            if (StringUtils.isEmpty(data)) {
                logger.debug("PermUpgradeService.upgradePreProcessForSingleFile, data is empty, number:{}, fileName:{}", number, fileName);
                return;
            }

            List<PermUpgradePreProcessReq> reqList = SerializationUtils.fromJsonStringToList(data, PermUpgradePreProcessReq.class);
            // An empty request list also returns without recording the file.
            if (null == reqList || reqList.isEmpty()) {
                logger.debug("PermUpgradeService.upgradePreProcessForSingleFile, reqList is empty, number:{}, fileName:{}", number, fileName);
                return;
            }

            // Requests run in order and the first failure throws. No detail row is written then,
            // but any effects of earlier requests stay in place, since this method opens no
            // transaction of its own.
            for (PermUpgradePreProcessReq req : reqList) {
                upgradePreProcessForSingleReq(req, number, fileName);
            }


            // The id and modifyVersion are checked again after the requests. If a matching row
            // appeared while they ran, the method returns without attempting a duplicate insert.
            Long paramId = permUpgradeMetaXml.getId();
            if (idExists(fileName, paramId)) {
                return;
            }

            long paramModifyVersion = permUpgradeMetaXml.getModifyVersion();
            if (modifyVersionExists(fileName, paramModifyVersion)) {
                return;
            }

            // The row holds the file id, its number, its modifyVersion, the file name, the current
            // user id and the current time. Later runs look up this row by fid or fmodifyversion.
            String sql = "insert into t_perm_upgradedetail(fid, fnumber, fmodifyversion, ffilename, fcreatorid, fcreatetime) values(?, ?, ?, ?, ?, ?)";
            DB.execute(DBRoute.basedata, sql, new Object[]{permUpgradeMetaXml.getId(), number,
                    permUpgradeMetaXml.getModifyVersion(), fileName, RequestContext.get().getCurrUserId(), new Date()});


        } catch (Exception e) {
            // Every exception, including KDBizException thrown above, is replaced by a new
            // KDBizException that keeps only the message. The original stack trace survives only
            // in this log entry.
            logger.error("PermUpgradeService.upgradePreProcessForSingleFile.", e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 处理前的校验
     *
     * @param fileName
     * @param permUpgradeMetaXml
     * @return
     */
    private static boolean checkModifyVersion(String fileName, PermUpgradeMetaXml permUpgradeMetaXml) {
        // A missing id or a zero modifyVersion is rejected outright with an exception. A duplicate
        // of either only makes the method return false.
        Long paramId = permUpgradeMetaXml.getId();
        long paramModifyVersion = permUpgradeMetaXml.getModifyVersion();

        // Both sides are boxed to Long, so the test is true only when modifyVersion is exactly 0.
        if (null == paramId || Objects.equals(0L, paramModifyVersion)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("权限的升级预处理，非法的id或modifyVersion，fileName=%1$s，id=%2$s，modifyVersion=%3$s。",
                            "PermUpgradeService_7",
                            "bos-mservice-permission", new Object[0]),
                            fileName, paramId, paramModifyVersion));
        }

        // The id is checked first. When both the id and the modifyVersion exist, only the id
        // message is logged.
        if (idExists(fileName, paramId)) {
            return false;
        }

        if (modifyVersionExists(fileName, paramModifyVersion)) {
            return false;
        }

        return true;
    }

    /**
     * modifyVersion是否存在
     *
     * @param fileName
     * @param paramModifyVersion
     * @return
     */
    private static boolean modifyVersionExists(String fileName, long paramModifyVersion) {
        // The lookup covers every row whatever its number or file name. A second file reusing a
        // modifyVersion is therefore skipped even if its id is new.
        final String select_sql = "select fid from t_perm_upgradedetail where fmodifyversion = ?";
        final DataSet ds = DB.queryDataSet("PermUpgradeService.modifyVersionExists", DBRoute.basedata, select_sql, new Object[]{paramModifyVersion});
        try {
            // One matching row is enough; further rows are not read.
            if (!ds.hasNext()) {
                return false;
            }

            logger.error(
                    String.format(ResManager.loadKDString("权限的升级预处理，modifyVersion已存在，fileName=%1$s，modifyVersion=%2$s。",
                            "PermUpgradeService_6",
                            "bos-mservice-permission", new Object[0]), fileName, paramModifyVersion));
            return true;
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
    }

    /**
     * 此本次处理所用文件是否已经被处理过
     *
     * @param fileName
     * @param paramId
     * @return
     */
    private static boolean idExists(String fileName, Long paramId) {
        // Looks up the detail table by the file id. upgradePreProcessForSingleFile calls this once
        // in checkModifyVersion and again after the requests run.
        final String select_sql = "select fid from t_perm_upgradedetail where fid = ?";
        final DataSet ds = DB.queryDataSet("PermUpgradeService.idExists", DBRoute.basedata, select_sql, new Object[]{paramId});
        try {
            if (!ds.hasNext()) {
                return false;
            }

            logger.error(
                    String.format(ResManager.loadKDString("权限的升级预处理，id已存在，fileName=%1$s，id=%2$s。",
                            "PermUpgradeService_5",
                            "bos-mservice-permission", new Object[0]), fileName, paramId));
            return true;
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
    }

    /**
     * 处理单个请求
     *
     * @param req
     * @param number
     * @param fileName
     */
    private static void upgradePreProcessForSingleReq(PermUpgradePreProcessReq req, String number, String fileName) throws Exception {
        // Each request carries its own upgrade type and parameter map. number and fileName are
        // passed only for error messages.
        EnumsPermUpgradeType enumsPermUpgradeType = req.getEnumsPermUpgradeType();
        if (enumsPermUpgradeType.illegal()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("权限的升级预处理，非法的权限升级类型枚举，number=%1$s， fileName=%2$s。",
                            "PermUpgradeService_2",
                            "bos-mservice-permission", new Object[0]), number, fileName));
        }

        final String type = enumsPermUpgradeType.getType();
        final String handler = enumsPermUpgradeType.getHandler();
        // The handler name from the enum resolves to a registered singleton. That instance is used
        // only for the instanceof checks, because the upgrade calls themselves are static.
        Object obj = TypesContainer.getOrRegisterSingletonInstance(handler);



        Map<String, Object> paramMap = req.getParamMap();



        // appendPermItem runs first for every type and does nothing unless the type is one of its
        // five append types. The two branches below then cover the role data rule and admin
        // password scheme upgrades, and other types do nothing more.
        appendPermItem(number, fileName, enumsPermUpgradeType, obj, paramMap);


        if (EnumsPermUpgradeType.COMROLE_DATARULE_MODEL_UPGRADE == enumsPermUpgradeType) {
            if (!(obj instanceof UpgradeRoleDataRuleNewModelUtil)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                                "PermUpgradeService_4",
                                "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
            }
            PermResult upgradeResult = UpgradeRoleDataRuleNewModelUtil.upgrade(1);
            // A result that is not ok becomes a KDBizException carrying its message, which aborts
            // the file before it is recorded.
            if (!upgradeResult.isOk()) {
                throw new KDBizException(upgradeResult.getMsg());
            }

        } else if (EnumsPermUpgradeType.ADMINPWDSCHEME_UPPER == enumsPermUpgradeType) {
            if (!(obj instanceof AdminPswStrategyUpgradeService)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                                "PermUpgradeService_4",
                                "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
            }
            AdminPswStrategyUpgradeService.upgrade();
        }

    }

    /**
     * 按升级类型补齐功能权限
     *
     * @param number
     * @param fileName
     * @param enumsPermUpgradeType
     * @param obj
     * @param paramMap
     */
    private static void appendPermItem(String number, String fileName, EnumsPermUpgradeType enumsPermUpgradeType, Object obj, Map<String, Object> paramMap) {
        // Four of the five types follow one pattern: check the handler class, read
        // needAppendPermList, convert each row to an Object[], then call the util's static upgrade
        // with a null second argument. The admin type has its own method.
        final String type = enumsPermUpgradeType.getType();
        final String handler = enumsPermUpgradeType.getHandler();


        if (EnumsPermUpgradeType.APPENDPERMITEM_ENTPERMITEM2ENTPERMITEM == enumsPermUpgradeType) {
            if (!(obj instanceof AppendPermItemAuthUpgradeUtil)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                                "PermUpgradeService_4",
                                "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
            }

            // The handler is checked before the parameter map, so a mismatched handler is reported
            // even when the map is also incomplete. A null result means the key holds null or an
            // empty list, and the type is then a no-op.
            List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type, paramMap);
            if (null == needAppendPermList) {
                return;
            }

            List<Object[]> list =  ListUtil.listListObj2ListObjArr(needAppendPermList);
            AppendPermItemAuthUpgradeUtil.upgrade(list, null);
        } else if (EnumsPermUpgradeType.APPENDPERMITEM_APP2ORIAPP == enumsPermUpgradeType) {
            if (!(obj instanceof AppendPermItemAuthByAppUpgradeUtil)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                                "PermUpgradeService_4",
                                "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
            }

            List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type, paramMap);
            if (null == needAppendPermList) {
                return;
            }

            List<Object[]> list =  ListUtil.listListObj2ListObjArr(needAppendPermList);
            AppendPermItemAuthByAppUpgradeUtil.upgrade(list, null);
        } else if (EnumsPermUpgradeType.APPENDPERMITEM_APPENT2APPENT == enumsPermUpgradeType) {
            if (!(obj instanceof AppendPermByAppEntNumMapAuthorizeUtil)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                                "PermUpgradeService_4",
                                "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
            }

            List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type, paramMap);
            if (null == needAppendPermList) {
                return;
            }

            List<Object[]> list =  ListUtil.listListObj2ListObjArr(needAppendPermList);
            AppendPermByAppEntNumMapAuthorizeUtil.upgrade(list, null);
        } else if (EnumsPermUpgradeType.APPENDPERMITEM_BYADMIN == enumsPermUpgradeType) {
            appendpermitem_byadmin(number, fileName, type, handler, obj, paramMap);
        } else if (EnumsPermUpgradeType.APPENDPERMITEM_SUREAPPENTPERMITEM == enumsPermUpgradeType) {
            if (!(obj instanceof AppendPermBySureAppEntPermItemUtil)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                                "PermUpgradeService_4",
                                "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
            }

            List<List<Object>> needAppendPermList = appendPermItemSomeCheck(number, fileName, type, paramMap);
            if (null == needAppendPermList) {
                return;
            }

            List<Object[]> list =  ListUtil.listListObj2ListObjArr(needAppendPermList);
            AppendPermBySureAppEntPermItemUtil.upgrade(list, null);
        }

    }

    /**
     * 取出待补齐的权限列表，为空时返回null
     *
     * @param number
     * @param fileName
     * @param type
     * @param paramMap
     * @return
     */
    private static List<List<Object>> appendPermItemSomeCheck(String number, String fileName, String type, Map<String, Object> paramMap) {
        // A missing key is an error, while a key with a null or empty value is an empty case that
        // returns null. Callers depend on this difference.
        if (!paramMap.containsKey("needAppendPermList")) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("权限的升级预处理，未识别的文件内容，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s。",
                            "PermUpgradeService_3",
                            "bos-mservice-permission", new Object[0]), number, fileName, type));
        }

        // The cast is unchecked, so the element types come from whatever the JSON deserialiser
        // produced and are not verified here.
        List<List<Object>> needAppendPermList = (List<List<Object>>) paramMap.get("needAppendPermList");
        if (null == needAppendPermList || needAppendPermList.isEmpty()) {
            return null;
        }

        return needAppendPermList;
    }

    /**
     * 按管理员维度处理
     *
     * @param number
     * @param fileName
     * @param type
     * @param handler
     * @param obj
     * @param paramMap
     */
    private static void appendpermitem_byadmin(String number, String fileName, String type, String handler, Object obj, Map<String, Object> paramMap) {

        // Both keys must be present, and this is checked before the handler class, unlike the
        // other append types.
        if (!paramMap.containsKey("needAppendPermList") || !paramMap.containsKey("justPreSet3Power")) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("权限的升级预处理，未识别的文件内容，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s。",
                            "PermUpgradeService_3",
                            "bos-mservice-permission", new Object[0]), number, fileName, type));
        }

        if (!(obj instanceof AppendPermByAdminUpgradeUtil)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("权限的升级预处理，handler匹配失败，number=%1$s， fileName=%2$s， enumsPermUpgradeType=%3$s，handler=%4$s。",
                            "PermUpgradeService_4",
                            "bos-mservice-permission", new Object[0]), number, fileName, type, handler));
        }

        List<List<Object>> needAppendPermList = (List<List<Object>>) paramMap.get("needAppendPermList");
        // An empty or null list ends the method before justPreSet3Power is read.
        if (null == needAppendPermList || needAppendPermList.isEmpty()) {
            return;
        }
        // The cast unboxes, so the map value must be a Boolean. Any other type or null throws, and
        // the file-level catch turns that into KDBizException.
        boolean justPreSet3Power = (boolean) paramMap.get("justPreSet3Power");
        // When true, the rows are passed through unchanged, as for the other append types.
        if (justPreSet3Power) {
            List<Object[]> list =  ListUtil.listListObj2ListObjArr(needAppendPermList);
            AppendPermByAdminUpgradeUtil.upgrade(list, null);
            return;
        }

        // Otherwise each row is widened with the set of admin scheme entry ids. If no such entries
        // exist, nothing is upgraded.
        Set<Long> fentryIdSet = AdminSchemeHelper.getNotOneBigSchemeEntryIdSet();
        if (null == fentryIdSet || fentryIdSet.isEmpty()) {
            return;
        }

        Long[] threeStrategyEntryIdArr = fentryIdSet.toArray(new Long[fentryIdSet.size()]);
        // The capacity of 10 is only an initial size; the list grows with the rows.
        List<Object[]> list = new ArrayList<>(10);
        for (List<Object> row : needAppendPermList) {
            // Only rows with exactly three values are used, and others are dropped without a log
            // entry. For example, with entry ids {e1, e2}, row [a, b, c] becomes [a, b, c, [e1,
            // e2]], while row [a, b] is skipped.
            if (null == row || row.size() != 3) {
                continue;
            }
            list.add(new Object[]{row.get(0), row.get(1), row.get(2), threeStrategyEntryIdArr});
        }
        AppendPermByAdminUpgradeUtil.upgrade(list, null);
    }


    /**
     * 添加操作记录。
     *
     * @param procInfo
     * @param opName
     */
    public static void addOperLog(String procInfo, String opName) {
        // Fills a log record from the current RequestContext: user, org, client type and login IP,
        // with the time from TimeServiceHelper. opName and procInfo are the operation name and its
        // description.
        AppLogInfo appLogInfo = new AppLogInfo();
        // The context user id is converted with Long.valueOf before it is set on the log record.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

    protected String printMyStatckTrace(Exception e) {
        StackTraceElement[] stackElements = e.getStackTrace();
        // The buffer starts with the exception message, or with an empty string when the message
        // is null.
        StringBuilder sb = new StringBuilder(Objects.toString(e.getMessage(), ""));
        if (null != stackElements) {
            // Each frame is appended as class.method(file:line) followed by a newline. The message
            // is not separated from the first frame, so message "boom" with one frame gives
            // "boomcom.X.run(X.java:10)\n".
            for (int i = 0; i < stackElements.length; i++) {
                sb.append(stackElements[i].getClassName());
                sb.append('.').append(stackElements[i].getMethodName());
                sb.append("(").append(stackElements[i].getFileName()).append(':');
                sb.append(stackElements[i].getLineNumber());
                sb.append(")\n");
            }
        }
        return sb.toString();
    }
}
