package veltarel.management;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.TBDataCheck;

/**
 * This class represents the DataCheck package as java object.
 */
public class PackageDataCheck extends Package {

    /**
     * Creates the DataCheck package object.
     */
    public PackageDataCheck() {
        super("DataCheck");
    }

     /**
     * Deploy this package
     * @throws SQLException If any SQL exception occures
     */
    public void deploy() throws SQLException, ManagementException, NoRowInTbInfoFoundException {
        String pName = getName();
        // ORA-04043 (object does not exist) is ignored
        SqlExecuter.executeSql("DROP PACKAGE " + pName, SqlErrorCode.OBJECT_NOT_EXISTS);
        // The spec must exist before the body, because the body compiles against it. The drop
        // above removes any earlier body, and compile revalidates the result.
        SqlExecuter.executeSql(TBDataCheck.getPackageSpec());
        SqlExecuter.executeSql(TBDataCheck.getPackageBody());
        compile();
    }
}
