package veltarel.management;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.sql.SqlExecuter;

/**
* Abstract base class for all management tasks.<br/>
*/
abstract public class AbstractPackageObject {

    /**
     * Returns the name of this package
     */
    abstract public String getName();

    /**
     * Compiles this package
     *
     * @throws SQLException If any SQL exception occures
     */
    public void compile() throws SQLException {
        // The package name goes into the statement text unchanged, so getName() must return an
        // identifier the database accepts.
        SqlExecuter.executeSql("alter package " + getName() + " compile");
    }

    /**
     * Deploys this object
     *
     * @throws ManagementException If any error occures
     */
    abstract public void deploy() throws SQLException, ManagementException, NoRowInTbInfoFoundException;
}
