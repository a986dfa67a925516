// Stand-in for the host platform: id generation from the database's id sequence.
package kd.bos.orm;

import kd.bos.db.DB;

/**
 * ORM：生成主键。
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.nextId();
        }
        return ids;
    }
}
