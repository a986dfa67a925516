package kd.bos.permission.cache.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 预置标准加密方案的多语言名称（t_perm_encryptscheme_l），已有的语言不再写入
 */
public class EncryptionSchemeStandardLangUpgradeUtil {

    private static final String[] LOCALES = {"zh_CN", "zh_TW", "en_US"};

    /**
     * 标准加密方案编码，及其按 LOCALES 顺序的名称
     */
    private static final Map<String, String[]> STANDARD_NAMES = new LinkedHashMap<>();

    static {
        STANDARD_NAMES.put("AES", new String[]{"AES标准加密方案", "AES標準加密方案", "AES standard encryption scheme"});
        STANDARD_NAMES.put("SM4", new String[]{"SM4标准加密方案", "SM4標準加密方案", "SM4 standard encryption scheme"});
    }

    /**
     * 预置各标准加密方案缺少的语言名称；缺少标准加密方案时记入 info 并返回 false，其余照常预置
     *
     * @param result 升级结果（由调用方填写）
     * @param info   处理信息
     */
    public static boolean preset(UpgradeResult result, StringBuilder info) {
        boolean ok = true;
        for (Map.Entry<String, String[]> standard : STANDARD_NAMES.entrySet()) {
            String schemeId = DB.query(DBRoute.permission, "select fid from t_perm_encryptscheme where fnumber = ?",
                    new Object[]{standard.getKey()}, rs -> rs.next() ? rs.getString(1) : null);
            if (schemeId == null) {
                info.append(String.format(ResManager.loadKDString("标准加密方案不存在：%1$s。",
                        "EncryptionSchemeStandardLangUpgradeUtil_0", "bos-mservice-permission", new Object[0]), standard.getKey()));
                ok = false;
                continue;
            }
            for (int i = 0; i < LOCALES.length; i++) {
                Object[] key = {schemeId, LOCALES[i]};
                boolean exists = DB.query(DBRoute.permission, "select 1 from t_perm_encryptscheme_l where fid = ? and flocaleid = ?",
                        key, rs -> rs.next());
                if (!exists) {
                    DB.execute(DBRoute.permission, "insert into t_perm_encryptscheme_l (fid, flocaleid, fname) values (?, ?, ?)",
                            new Object[]{schemeId, LOCALES[i], standard.getValue()[i]});
                }
            }
        }
        return ok;
    }
}
