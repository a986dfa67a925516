package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 按格式把文本转成日期
     *
     * @param text 日期文本
     * @param pattern 格式，如 yyyy-MM-dd HH:mm:ss
     * @return 日期；文本不合格式时抛出 IllegalArgumentException
     */
    public static Date toDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
