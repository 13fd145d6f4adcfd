/*
 * Installs the TBPointNumber database package, which keeps one counter row per group id and prefix
 * in TB_POINTNUMBER_INCREMENT. deploy drops any existing package, ignoring the object-not-exists
 * error, then creates the spec and body from the PL/SQL text held in this class, compiles the
 * package and grants execute on it to PUBLIC. The package name reaches the database in two ways:
 * through getName for DROP, compile and GRANT, and written directly into the CREATE statements.
 * The two must stay identical, or the later steps act on a different package than the one created.
 */
package veltarel.management;

import java.sql.SQLException;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;

/**
 * This class represents the TBPointNumber package as java object.
 */
public class PackageTBPointNumber extends Package {

    /**
     * Registers the name returned by getName. Package.TBPointNumber holds one shared instance of
     * this class.
     */
    public PackageTBPointNumber() {
        // This literal has to match the package name written in both CREATE OR REPLACE texts
        // below.
        super("TBPointNumber");
    }

    /**
     * Deploy this package
     *
     * @throws SQLException If any SQL exception occures
     * @see SqlExecuter#executeSql
     */
    public void deploy() throws SQLException {
        // The same name is used for the DROP here and for the GRANT at the end.
        String pName = getName();
        // ORA-04043 (object does not exist) is ignored
        SqlExecuter.executeSql("DROP PACKAGE " + pName, SqlErrorCode.OBJECT_NOT_EXISTS);
        // The spec is created before the body because the body is compiled against the spec's
        // declarations.
        SqlExecuter.executeSql(getPackageSpec());
        SqlExecuter.executeSql(getPackageBody());
        // compile, inherited from the base class, runs "alter package TBPointNumber compile" to
        // compile the package again after it is created.
        compile();         
        // The grant comes last, so it is issued only if none of the earlier calls threw.
        SqlExecuter.executeSql("GRANT EXECUTE ON " + pName + " TO PUBLIC");
    }

    /**
     * Returns the package's header
     * @return String with the package's header
     */
    private static String getPackageSpec() {
        // AUTHID CURRENT_USER runs the package with the caller's rights, so the dynamic SQL
        // resolves TB_POINTNUMBER_INCREMENT and its sequence in the calling user's schema. The
        // procedure declared here ignores any checkValue outside rangeMin..rangeMax. If no row
        // exists for the group and prefix, it inserts one with checkValue + 1. Otherwise it raises
        // the stored value to checkValue + 1 only when checkValue is at least the stored value.
        // Example: with 106 stored, checkValue 110 stores 111, while checkValue 103 leaves 106
        // unchanged.
        return  "CREATE OR REPLACE PACKAGE TBPointNumber AUTHID CURRENT_USER AS \n"
                + "/****************************************************************************** \n"
                + "NAME:       TB_PointNumber \n"
                + "PURPOSE: \t Check and incementing the point number for given group and prefix.\n"
                + " \n"
                + "REVISIONS: \n"
                + "Ver        Date        Author           Description \n"
                + "---------  ----------  ---------------  ------------------------------------ \n"
                + "1.0        01.10.2008              XYZ  Created this package. \n"
                + "******************************************************************************/ \n"
                + "FUNCTION pointNumberNextValue (groupID NUMBER,prefixPN VARCHAR2,rangeMin NUMBER,rangeMax NUMBER) RETURN NUMBER; \n"
                + "PROCEDURE pointNumberCheckIncrementValue (groupID IN NUMBER,prefixPN IN VARCHAR2,rangeMin IN NUMBER,rangeMax IN NUMBER,checkValue IN NUMBER); \n"
                + "END;";
    }

    /**
     * Returns a String with the package's body.
     * @return String with the package's body.
     */
    private static String getPackageBody() {
        // The function's NEXTVAL column holds the next number to hand out. On the first call for a
        // group and prefix with range 100..199, no row is found, so a row is inserted with id from
        // TB_POINTNUMBER_INCREMENT_S and NEXTVAL 101, and 100 is returned. The next call reads
        // 101, stores 102 and returns 101. A stored value below rangeMin is raised to rangeMin
        // before use. Once the stored value reaches 200, which is above rangeMax, error -20301 is
        // raised and no number is returned.
        return  "CREATE OR REPLACE PACKAGE BODY TBPointNumber AS \n"
                + " \n"
                + "FUNCTION pointNumberNextValue \n"
                + "(groupID  NUMBER, prefixPN VARCHAR2, rangeMin NUMBER, rangeMax NUMBER) RETURN NUMBER IS \n"
                + "/****************************************************************************** \n"
                + "NAME:      pointNumberNextValue \n"
                + "PURPOSE:   Get the next increment value for given group and prefix. \n"
                + "\t\t\tInsert automatic a new row when not exist. \n"
                + "\t\t\tThrows an exception (20301) when range is full. \n"
                + "REVISIONS: \n"
                + "Ver        Date        Author           Description \n"
                + "---------  ----------  ---------------  ------------------------------------ \n"
                + "1.0        01.10.2008              XYZ  create function \n"
                + "/******************************************************************************/ \n"
                + "\tlID number; \n"
                + "\tlNextValue number; \n"
                + "\tlSequenceNextVal number; \n"
                + "BEGIN \n"
                + " \n"
                + "\tBEGIN \n"
                + "\t\t-- Read ID and next value \n"
                + "\t\texecute immediate 'SELECT ID, NEXTVAL \n"
                + "\t\t  FROM TB_POINTNUMBER_INCREMENT \n"
                + "\t\t WHERE PNGROUP_ID = :1 \n"
                + "\t\t   AND PREFIX = :2' INTO lID, lNextValue using groupID, prefixPN; \n"
                + " \n"
                + "\tEXCEPTION WHEN NO_DATA_FOUND THEN \n"
                + "\t\t-- Row dosn't exist, insert a new row \n "
                + "\t\texecute immediate 'select TB_POINTNUMBER_INCREMENT_S.NextVal from dual' into lSequenceNextVal; \n"
                + "\t\texecute immediate 'INSERT INTO tb_pointnumber_increment (id, pngroup_id, prefix, nextval) VALUES (:1, :2, :3, :4)' "
                + "\t\t\t\t\t\t\tusing lSequenceNextVal, groupID, prefixPN, rangeMin + 1; \n"
                + "\t\tRETURN rangeMin; \n"
                + "\tEND; \n"
                + " \n"
                + "\t-- Next value must be in the range \n"
                + "\tIF lNextValue < rangeMin THEN \n"
                + "\t\tlNextValue := rangeMin; \n"
                + "\tEND IF; \n"
                + " \n"
                + "\tIF lNextValue > rangeMax THEN \n"
                + "\t\t-- Next value is over the maximum \n"
                + "\t\traise_application_error( -20301, 'Increment range is full.'); \n"
                + "\t\tRETURN NULL; \n"
                + "\tELSE \n"
                + "\t\t-- Update the row with the new increment and return the current next value \n"
                + "\t\texecute immediate 'UPDATE TB_POINTNUMBER_INCREMENT SET NEXTVAL = :1 WHERE id  = :2' using lNextValue + 1, lID; \n"
                + "\t\tRETURN lNextValue; \n"
                + "\t END IF; \n"
                + "END; \n"
                + " \n"
                + "PROCEDURE pointNumberCheckIncrementValue \n"
                + "(groupID IN NUMBER, prefixPN IN VARCHAR2, rangeMin IN NUMBER, rangeMax IN NUMBER, checkValue IN NUMBER) AS \n"
                + "/****************************************************************************** \n"
                + "NAME:      pointNumberCheckIncrementValue \n"
                + "PURPOSE:   Check and update the current increment value for given group and prefix. \n"
                + "\t\t\tInsert automatic a new row when not exist. \n"
                + "REVISIONS: \n"
                + "Ver        Date        Author           Description \n"
                + "---------  ----------  ---------------  ------------------------------------ \n"
                + "1.0        01.10.2008              XYZ  create procedure \n"
                + "/******************************************************************************/ \n"
                + "\tlID number; \n"
                + "\tlNextValue number; \n"
                + "\tlSequenceNextVal number; \n"
                + "BEGIN \n"
                + "\t-- Check value must be in the range \n"
                + "\tIF checkValue < rangeMin THEN \n"
                + "\t\tRETURN; \n"
                + "\tEND IF; \n"
                + "\tIF checkValue > rangeMax THEN \n"
                + "\t\tRETURN; \n"
                + "\tEND IF; \n"
                + " \n"
                + "\tBEGIN \n"
                + "\t\t-- Read ID and current next value \n"
                + "\t\texecute immediate 'SELECT ID, NEXTVAL \n"
                + "\t\t  FROM TB_POINTNUMBER_INCREMENT \n"
                + "\t\t WHERE PNGROUP_ID = :1 \n"
                + "\t\t   AND PREFIX = :2' INTO lID, lNextValue using groupID, prefixPN; \n"
                + "\tEXCEPTION WHEN NO_DATA_FOUND THEN \n"
                + "\t\t-- Row dosn't exist, insert a new row \n "
                + "\t\texecute immediate 'select TB_POINTNUMBER_INCREMENT_S.NextVal from dual' into lSequenceNextVal; \n"
                + "\t\texecute immediate 'INSERT INTO tb_pointnumber_increment (id, pngroup_id, prefix, nextval) VALUES (:1, :2, :3, :4)' "
                + "\t\t\t\t\t\t\tusing lSequenceNextVal, groupID, prefixPN, checkValue + 1; \n"
                + "\t\tRETURN; \n"
                + "\tEND; \n"
                + " \n"
                + "\t-- When check value is greater than next value update increment row \n"
                + "\tIF checkValue >= lNextValue THEN \n"
                + "\t\texecute immediate 'UPDATE TB_POINTNUMBER_INCREMENT SET NEXTVAL = :1 WHERE id  = :2' using checkValue + 1, lID; \n"
                + "\tEND IF; \n"
                + "END pointNumberCheckIncrementValue; \n"
                + " \n"
                + "END;";
    }
}
