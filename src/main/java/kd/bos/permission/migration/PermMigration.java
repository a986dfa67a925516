/*
 * Exports and imports permission data for one migratory dimension at a time, keyed by entity names
 * such as perm_role. A static registry maps each dimension to the class name of a PermMigratedBean
 * implementation, and a fresh instance is created by reflection for each call. exportData asks
 * that implementation for JSON covering the given ids and stores it either in the temp file cache,
 * returning a URL, or as a local file, returning its path; the file name embeds the dimension and
 * a timestamp. importData reads a file through the attachment file service, recovers the dimension
 * from that file name, delegates the import, and then clears all permission caches.
 */
package kd.bos.permission.migration;

import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.migration.model.PermMigratedBean;
import kd.bos.util.StringUtils;

/**
 * 权限数据迁移工厂。
 * 在migratoryDimMap中注册迁移维度对应的迁移实现。
 */
public class PermMigration {

    private static Log logger = LogFactory.getLog("PermMigrationFactory");

    private static final String FIELDSCHEME = "perm_fieldscheme";
    private static final String DATARULE = "perm_datarule";
    private static final String COMROLE = "perm_role";
    private static final String USERROLE = "perm_userrole_multype";
    private static final String BUSIROLE = "perm_busirole";
    private static final String USERBIZROLE = "perm_userbizrole";
    private static final String USERPERM = "bos_user";
    private static final String USRGRPROLE = "perm_usrgrprole";
    private static final String USRGRPBUSIROLE = "perm_usrgrpbusirole";
    /**
     * 获取业务维度迁移实现类的map
     * key-维度名称
     * value-维度实现类
     */
    static Map<String, String> migratoryDimMap = new HashMap<>(10);
    //业务维度增加迁移实现，需要在下面注册。
    static {
        migratoryDimMap.put(FIELDSCHEME, "kd.bos.permission.migration.model.FieldSchemeMigration");
        migratoryDimMap.put(DATARULE, "kd.bos.permission.migration.model.DataRuleMigration");
        migratoryDimMap.put(COMROLE, "kd.bos.permission.migration.model.ComRoleMigration");
        migratoryDimMap.put(USERROLE, "kd.bos.permission.migration.model.UserRoleMigration");
        migratoryDimMap.put(BUSIROLE, "kd.bos.permission.migration.model.BusiRoleMigration");
        migratoryDimMap.put(USERBIZROLE, "kd.bos.permission.migration.model.UserBizRoleMigration");
        migratoryDimMap.put(USERPERM, "kd.bos.permission.migration.model.UserPermMigration");
        // These two dimensions are registered with an empty class name, so getPermMigratedBean
        // rejects them with the same "not found" error as an unregistered dimension.
        migratoryDimMap.put(USRGRPROLE, "");
        migratoryDimMap.put(USRGRPBUSIROLE, "");
        
    }
    
    /**
     * 根据维度名称，获取对应的业务维度迁移实现类
     */
    private static PermMigratedBean getPermMigratedBean(String migratoryDim) {
    	//根据key去实例化value对应的全路径类
        String className = migratoryDimMap.get(migratoryDim);
        // The check covers both an unregistered dimension and one registered with an empty class
        // name.
        if (StringUtils.isEmpty(className)) {
            throw new RuntimeException(ResManager.loadKDString("未找到对应的迁移维度实现。", "PermMigration_0", "bos-mservice-permission", new Object[0]));
        }
        //生成对象
        try {
            @SuppressWarnings("unchecked")
            Class<PermMigratedBean> clazz = (Class<PermMigratedBean>)Class.forName(className);
            // A new instance is created on every call through the no-arg constructor, so nothing
            // is shared between calls through this factory.
            return clazz.newInstance();
        } catch (Exception e) {
            logger.warn("PermMigrationFactory.getMigration error.", e.getMessage());
            throw new KDBizException(String.format(ResManager.loadKDString("迁移维度实现类实例化失败：%1$s", "PermMigration_1", "bos-mservice-permission", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 导出数据
     * @param migratoryDim 迁移维度
     * @param exportDataIds 待迁移数据主键
     * @param exportPath 导出文件路径  传入空则返回url
     * @return String 导出文件路径 或文件url
     */
    public static String exportData(String migratoryDim, Set<Object> exportDataIds, String exportPath) {
        // Null or empty ids return "" before the dimension is resolved, so an unknown dimension
        // with no ids does not throw.
        if (exportDataIds == null || exportDataIds.isEmpty()) {
            logger.debug("PermMigration.export: exportDataIds == null || exportDataIds.isEmpty()");
            return "";
        }
        String exportDataJson = getPermMigratedBean(migratoryDim).generateJson(exportDataIds);
        // An empty result from the implementation also yields "", so "" means that nothing was
        // written.
        if (StringUtils.isEmpty(exportDataJson)) {
            logger.debug("PermMigration.exportData: exportDataJson is empty ");
            return "";
        }
        StringBuilder sb = new StringBuilder(48);
        // The name has the form exportData_<dimension>_<yyyyMMdd HHmmss>.json, for example
        // exportData_perm_userrole_multype_ followed by the timestamp. importData parses this
        // exact shape, so the prefix and separators must stay in step with it.
        String fileName = sb.append("exportData_").append(migratoryDim).append("_")
            .append(new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date())).append(".json").toString();
        if (StringUtils.isEmpty(exportPath)) {
            try(InputStream ins = new ByteArrayInputStream(exportDataJson.getBytes(StandardCharsets.UTF_8));) {
                // The JSON is stored in the temp file cache and the URL it returns is passed back;
                // an IOException turns into "".
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, ins, 5000);
            } catch (IOException e) {
                logger.debug("PermMigration.exportData IO error.", e);
                return "";
            }
        } 
        // 返回文件路径，并创建本地文件
        if (!exportPath.endsWith(File.separator)) {
            exportPath = exportPath + File.separator;
        }
        fileName = exportPath + fileName;
        File file = new File(fileName);
        try(FileOutputStream fos = new FileOutputStream(file);) {
            fos.write(exportDataJson.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.debug("PermMigration.exportData IO error.", e);
            // deleteOnExit only marks a partly written file for removal when the JVM exits; the
            // caller gets "" straight away.
            file.deleteOnExit();
            return "";
        }
        return fileName;
        
    }
    
    /**
     * 导入数据
     * @param url 导入文件的url
     * @return ImportResult 导入结果
     * @throws Exception 文件不存在等异常
     */
    public static ImportResult importData(String url) throws Exception {

        StringBuilder errorMes = new StringBuilder();
        ImportResult importResult = new ImportResult();
        importResult.setErrorMes(errorMes);
        ImportResult dimImportResult;
        // A missing URL is reported through the result's message and flag rather than by an
        // exception.
        if(StringUtils.isEmpty(url)) {
            errorMes.append(ResManager.loadKDString("文件路径为空，导入失败", "PermMigration_2", "bos-mservice-permission", new Object[0]));
            importResult.setAllSuccess(false);
            return importResult;
        }
        String importDataJson;
        FileService fileService= FileServiceFactory.getAttachmentFileService();
        // Try-with-resources closes the stream on every path, including the early return for empty
        // content.
        try(InputStream inputStream = fileService.getInputStream(url);) {
            importDataJson = CharStreams.toString(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            if(StringUtils.isEmpty(importDataJson)) {
                errorMes.append(ResManager.loadKDString("文件内容为空，导入失败", "PermMigration_3", "bos-mservice-permission", new Object[0]));
                importResult.setAllSuccess(false);
                return importResult;
            }
            // 迁移维度取自导出文件名：exportData_维度_日期
            String[] tempSplit = url.split("exportData_");
            String migratoryDim = tempSplit[1].split("_20")[0];
            // On this path the implementation's own ImportResult is returned, and errorMes is
            // passed in so that the implementation can append its errors to it.
            dimImportResult = getPermMigratedBean(migratoryDim).importData(importDataJson, errorMes);
            //清空缓存
            CacheMrg.clearAllCache();
            return dimImportResult;
        } catch (Exception e) {
            // Every exception is logged together with the URL and rethrown unchanged, so callers
            // see the original exception type.
            logger.warn("PermMigration.importData: wrong file:{}", url, e.getMessage());
            throw e;
        }
    }

}
