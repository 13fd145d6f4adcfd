package veltarel.management;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.management.tbsys.TbSys;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;

/**
 * This class represents the JOB3 package as java object.
 */
public class PackageJob3 extends PropertyFilePackage {

    /**
     * Creates the JOB3 package object.
     */
    public PackageJob3() {
        super("JOB3", PropertyFile.JOB3_PKS, PropertyFile.JOB3_PKB);
    }

    /**
     * Returns an array with all pieces of the package's body
     * @return Array with the package's body
     */
    public String[] getBodyAll() {
        return new String[]{_pkb.getString("createPackageBodyJOB3_1"),
                            _pkb.getString("createPackageBodyJOB3_2")};
    }
    
    public void deploy() throws SQLException {
       String pName = getName();
        // ORA-04043 (object does not exist) is ignored
        SqlExecuter.executeSql("DROP PACKAGE " + pName, SqlErrorCode.OBJECT_NOT_EXISTS);
        SqlExecuter.executeSql(getHeader());
        String[] bodyAll = getBodyAll();
        String schemaName = DbConn.getConnection().getMetaData().getUserName();
        // The current schema name is inserted between the two body pieces to form a context name;
        // for example, schema TB gives TB_CONTEXT.
        String packageBody = bodyAll[0] + schemaName + "_CONTEXT" + bodyAll[1];
        SqlExecuter.executeSql(packageBody);
        SqlExecuter.executeSql("GRANT EXECUTE ON " + pName + " TO PUBLIC");

        try {
            Structure.createSynonymsForJob3Package(TbSys.getCurrentName());
        } catch (ManagementException ex) {
            // Both exceptions are turned into SQLException because this deploy declares only that
            // type. The message is kept, but the original exception is not attached.
            throw new SQLException(ex.getLocalizedMessage());
        } catch (NoRowInTbInfoFoundException ex) {
            throw new SQLException(ex.getLocalizedMessage());
        }
        
        compile();         
    }
}
