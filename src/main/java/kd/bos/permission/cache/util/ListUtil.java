package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtil {

    /**
     * 把列表按顺序平均分成 n 份，前面的份多分余数；n 不大于 0 时整个列表为一份
     *
     * @param source 列表
     * @param n 份数
     * @return n 个子列表
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(Math.max(n, 1));
        if (n <= 0) {
            result.add(new ArrayList<>(source));
            return result;
        }
        int size = source.size() / n;
        int remainder = source.size() % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + size + (i < remainder ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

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
