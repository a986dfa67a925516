import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.factory.PermServiceFactory;

/**
 * Does the host's part: starts the stand-in and obtains the module's services as the host does.
 */
public class PermExample {

    public static void main(String[] args) {
        String h2 = DB.query(DBRoute.base, "select h2version()", rs -> rs.next() ? rs.getString(1) : "");
        System.out.println("Host stand-in started on H2 " + h2);
        Object service = PermServiceFactory.getService("PermissionServiceHelper");
        System.out.println("PermServiceFactory.getService(\"PermissionServiceHelper\") -> " + service.getClass().getName());
    }
}
