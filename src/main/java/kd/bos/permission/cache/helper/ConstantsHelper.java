/*
 * Returns localized button texts through ResManager.loadKDString, each with its own key in
 * bos-mservice-permission and the Chinese text as the first argument.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 常用的界面文字
 */
public class ConstantsHelper {

    /**
     * 按钮"删除"
     */
    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_0", "bos-mservice-permission", new Object[0]);
    }

    /**
     * 按钮"保存"
     */
    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_1", "bos-mservice-permission", new Object[0]);
    }
}
