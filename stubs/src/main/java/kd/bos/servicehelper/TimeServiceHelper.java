// Stand-in for the host platform: the server's time.
package kd.bos.servicehelper;

import java.util.Date;

/**
 * 服务器时间。
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
