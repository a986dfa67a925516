package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtil {

    /**
     * 每个内层列表转为一个数组，顺序不变；内层为 null 时为空数组
     */
    public static List<Object[]> listListObj2ListObjArr(List<List<Object>> listList) {
        List<Object[]> list = new ArrayList<>(listList.size());
        for (List<Object> one : listList) {
            list.add(one == null ? new Object[0] : one.toArray());
        }
        return list;
    }
}
