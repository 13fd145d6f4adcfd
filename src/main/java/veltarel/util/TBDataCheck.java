/*
 * Builds the Oracle DDL for a PL/SQL data-check package and runs the two-part "repeat" form of a
 * check from Java. The generated package returns IDs for a check statement and mails the results
 * of scheduled check sets. A single query is bulk-collected directly. Text of the form "repeat
 * select ... for select ..." is split into a check part and a data part, which go to a
 * schema-qualified executerepeatstmt routine. executeRepeatStmt here takes such a pair, runs the
 * check once per data row and returns every ID as a number array typed for the current system
 * schema.
 */
package veltarel.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.management.tbsys.TbSys;

/**
 * <p>Description: generates DB package DataCheck and some helper methods</p>
 */
public class TBDataCheck {
   /**
    * Runs dataStmt once and turns each $COLUMN reference in checkStmt into a JDBC bind marker. For
    * every data row it prepares and runs the rewritten check with that row's values, adding the
    * first column of each result row. IDs keep data-row order, then check-row order, and
    * duplicates are kept. Any SQLException becomes a VeltarelException holding the first line of
    * the driver message plus the SQL that failed.
    */
   public static ARRAY executeRepeatStmt(String checkStmt, String dataStmt) 
   throws SQLException, VeltarelException {
      PreparedStatement pstmt = null; 	
      // Replaced for every data row and closed in the inner finally, while pstmt and its result
      // set live for the whole method.
      PreparedStatement stmt = null;
      ResultSet srsDataStmt = null, rsResultSet = null;
      ResultSetMetaData rsmd;  
      
      try {
         // store the fids found for the current check
         ArrayList<Long> items = new ArrayList<Long>();
         
         String checkSql;
         // The data query has to run before the check text is rewritten, because the names that
         // may follow a $ come from its result columns.
         pstmt = DbConn.getConnection().prepareStatement(dataStmt);
         srsDataStmt = pstmt.executeQuery();
         rsmd = srsDataStmt.getMetaData();
         int countcolumn = rsmd.getColumnCount();
         
         // collect the column names, longer names are matched first
         ArrayList<String> columnNames = new ArrayList<String>();
         HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
         for (int i = 1; i <= countcolumn; i++) {
            String name = rsmd.getColumnName(i);
            String key = name.toUpperCase();
            // Names are keyed upper-case so references match in any case; if two columns share a
            // name ignoring case, the first (lowest index) wins and the later one cannot be
            // referenced.
            if (!columnIndexes.containsKey(key)) {
               columnIndexes.put(key, i);
               columnNames.add(name);
            }
         }
         // Longest names go first because regex alternation takes the first alternative that
         // matches: with columns ID and IDX in that order, "$IDX" would match ID and leave a stray
         // X. Collections.sort is stable, so names of equal length keep their column order.
         Collections.sort(columnNames, new Comparator<String>() {
            public int compare(String a, String b) {
               return b.length() - a.length();
            }
         });
         
         // replaces the columnnames with bind variables
         // variablename is $COLUMNNAME
         ArrayList<Integer> bindColumns = new ArrayList<Integer>();
         ArrayList<Boolean> bindQuoted = new ArrayList<Boolean>();
         checkSql = checkStmt;
         // With no result columns there is nothing to bind, so checkSql stays exactly as given.
         if (!columnNames.isEmpty()) {
            StringBuilder alternatives = new StringBuilder();
            for (String name : columnNames) {
               if (alternatives.length() > 0) {
                  alternatives.append('|');
               }
               // Pattern.quote makes any regex metacharacters in a column name match literally.
               alternatives.append(Pattern.quote(name));
            }
            // The first alternative matches a reference wrapped in single quotes, quotes included,
            // into group 1; the second matches a bare reference into group 2. Taking the quotes
            // along means "b = '$NAME'" becomes "b = ?" and not "b = '?'", which would be a string
            // literal and no marker at all.
            Matcher m = Pattern.compile("'\\$(" + alternatives + ")'|\\$(" + alternatives + ")",
                                        Pattern.CASE_INSENSITIVE).matcher(checkStmt);
            StringBuffer sql = new StringBuffer();
            while (m.find()) {
               boolean quoted = m.group(1) != null;
               String name = quoted ? m.group(1) : m.group(2);
               // Both lists follow marker order, so the j-th ? in checkSql takes the column at
               // bindColumns.get(j). A column referenced twice gets two entries.
               bindColumns.add(columnIndexes.get(name.toUpperCase()));
               bindQuoted.add(quoted);
               // The replacement contains no $ or backslash, so appendReplacement inserts it
               // literally.
               m.appendReplacement(sql, "?");
            }
            m.appendTail(sql);
            // Example: with data columns FID, NAME and checkStmt "select id from t where ref =
            // $fid and label = '$NAME'", checkSql becomes "select id from t where ref = ? and
            // label = ?", bindColumns is [1, 2] and bindQuoted is [false, true].
            checkSql = sql.toString();
         }
         
         // go trough all rows
         while (srsDataStmt.next()) {
            // executes the check statement and collects the fids found for the current row 
            try {
               // A fresh statement is prepared for each data row and closed in the finally below.
               stmt = DbConn.getConnection().prepareStatement(checkSql);
               // go trough all referenced columns and bind their values
               for (int j = 0; j < bindColumns.size(); j++) {
                  Object value = srsDataStmt.getObject(bindColumns.get(j));
                  // A quoted reference is bound as text through toString, matching the string the
                  // quotes implied; a null value stays SQL NULL.
                  if (bindQuoted.get(j)) {
                     stmt.setString(j + 1, value == null ? null : value.toString());
                  }
                  else {
                     // A bare reference passes the driver's own object type from getObject.
                     stmt.setObject(j + 1, value);
                  }
               }
               rsResultSet = stmt.executeQuery();
               
               while (rsResultSet.next()) {
                  // Only column 1 is read; getLong yields 0 for SQL NULL, so a null ID adds a 0.
                  items.add(new Long(rsResultSet.getLong(1)));
               }
            }
            catch (SQLException e) {               
               // This reports the rewritten checkSql, so the message shows ? markers where the
               // original had $ names.
               String msg = e.getMessage();
               // keep only the first line of the message
               int i = msg.indexOf("\n");
               if (i != -1) {
                  msg = msg.substring(0, i);
               }  
               // VeltarelException is not a SQLException, so the outer catch does not wrap it
               // again; the outer finally still closes the data query.
               throw new VeltarelException(msg + ": " + checkSql);
            }
            finally {
               // Runs after every row, whether or not the check succeeded, so statements do not
               // pile up across rows.
               if (stmt != null) stmt.close();
               if (rsResultSet != null) rsResultSet.close();
            }
         }

         // create a new Oracle Array ....
         ArrayDescriptor arrayDescriptor = 
            new ArrayDescriptor(TbSys.getCurrentName().toUpperCase() + ".NUMARRAY", 
            DbConn.getConnection());
   
         // The ARRAY is built from a primitive long[], so the boxed IDs are copied out. No data
         // rows, or no check results, gives a zero-length array.
         long[] tmpFIDs = new long[items.size()];
         for (int i = 0; i < items.size(); i++) {
            tmpFIDs[i] = items.get(i);
         }

         // ... and returns it
         return new ARRAY(arrayDescriptor, DbConn.getConnection(), tmpFIDs);
      }
      catch (SQLException e) {         
         // Covers the data query, reading its metadata and creating the array descriptor, so the
         // message names dataStmt.
         String msg = e.getMessage();
         // keep only the first line of the message
         int i = msg.indexOf("\n");
         if (i != -1) {
            msg = msg.substring(0, i);
         }  
         throw new VeltarelException(msg + ": " + dataStmt);
      }
      finally {
         // These closes can throw SQLException themselves; such an exception leaves the method as
         // is, because the catch above does not cover the finally.
         if (pstmt != null) pstmt.close();
         if (srsDataStmt != null) srsDataStmt.close();
      }
   }
   
   /**
    * Returns the package specification for four members. The numarray return type is qualified
    * with the current system name upper-cased, the same way the body and executeRepeatStmt name
    * it, so all of them refer to one type.
    */
   public static String getPackageSpec() throws ManagementException, 
   NoRowInTbInfoFoundException, SQLException {
      return    "CREATE OR REPLACE PACKAGE datacheck " + "AS \n"
              + "/****************************************************************************** \n"
              + "NAME:       DataCheck \n"
              + "PURPOSE: \n \n"
              + "REVISIONS: \n"
              + "Ver        Date        Author           Description \n"
              + "---------  ----------  ---------------  ------------------------------------ \n"
              + "1.0        23.01.2008              XYZ  Created this package. \n"
              + "******************************************************************************/ \n"
              + "FUNCTION evaluatedatacheckstmt (stmt IN VARCHAR2, checksyntax IN NUMBER) "
              + "RETURN " + TbSys.getCurrentName().toUpperCase() + ".numarray; \n"
              + "PROCEDURE scheduleddatacheck (taskname IN VARCHAR2); \n"
              + "FUNCTION isrepeatstmt (stmt IN VARCHAR2, checkstmt OUT VARCHAR2, "
              + "datastmt OUT VARCHAR2) RETURN BOOLEAN; \n"
              + "function preparesyntaxcheck (stmt VARCHAR2) return varchar2; \n"
              + "END datacheck;";
   }

   /**
    * In the generated body, evaluatedatacheckstmt returns an empty array for blank input.
    * isrepeatstmt finds the first case-insensitive "repeat select" and gets the end position from
    * REGEXP_INSTR. It subtracts the six letters of "select" to get where the check starts, as in
    * "repeat select ...": end 14, 14 - 6 = 8. The check ends before the next "for select", and the
    * data part is the tail after "for". Other statements run by EXECUTE IMMEDIATE with BULK
    * COLLECT. With checksyntax = 1, statements pass through preparesyntaxcheck, which appends "
    * where rownum = 1" when no whitespace-led "where" or any "group" occurs.
    */
   public static String getPackageBody() throws ManagementException, 
      NoRowInTbInfoFoundException, SQLException {
      // scheduleddatacheck loads seven tb_settings values whose user_id equals the task name and
      // splices TASK_CHECKS into an IN list. It opens SMTP and logs in with AUTH LOGIN only when
      // user and password are both set, then writes a header. For each check it may switch to the
      // maintenance job around the evaluation and restore the old job after. A failing check
      // writes SQLERRM into the mail and the loop goes on. Each replaceAll doubles single quotes
      // so localized texts fit inside PL/SQL literals: "don't" becomes "don''t".
      return
      "CREATE OR REPLACE PACKAGE BODY datacheck " +
      "AS \n" +
      "FUNCTION evaluatedatacheckstmt (stmt IN VARCHAR2, checksyntax IN NUMBER) RETURN " + TbSys.getCurrentName().toUpperCase() + ".numarray " +
      "IS \n" +
        "\tcheckstmt   VARCHAR2 (4000); \n" +
        "\tdatastmt    VARCHAR2 (4000); \n" +
        "\ttmpstmt     VARCHAR2 (4000); \n" +
        "\tfids        " + TbSys.getCurrentName().toUpperCase() + ".numarray := " + TbSys.getCurrentName().toUpperCase() + ".numarray (); \n" +
        "\t/****************************************************************************** \n" +
        "\tNAME:       Evaluatedatacheckstmt \n" +
        "\tPURPOSE:    analyzes the input statement, to filter out the data statement and the check statement. \n" +
        "\tREVISIONS: \n" +
        "\tVer        Date        Author           Description \n" +
        "\t---------  ----------  ---------------  ------------------------------------ \n" +
        "\t1.0        03/08/2007         QRS/XYZ  create procedure \n" +
        "\t1.1        01/23/2008             XYZ  add the possibility to check only the syntax of the statements \n" +
        "\t******************************************************************************/ \n" +
        "BEGIN \n" +
        "\tIF (LENGTH (TRIM (stmt)) IS NULL) THEN \n" +
        "\t\tRETURN fids; \n" +
        "\tEND IF; \n" +
        " \n" +
        "\tIF (isrepeatstmt (stmt, checkstmt, datastmt)) THEN \n" +
        "\t\tIF (checksyntax = 1) THEN \n" +
        "\t\t\t-- test the syntax of a statement \n" +
        "\t\t\tcheckstmt := preparesyntaxcheck (checkstmt); \n" +
        "\t\t\t-- test the syntax of a statement \n" +
        "\t\t\tdatastmt := preparesyntaxcheck (datastmt); \n" +
        "\t\tend if; \n" +
        "\t\tfids := " + TbSys.getCurrentName().toUpperCase() + ".tbutility.executerepeatstmt (checkstmt, datastmt); \n" +
        " \n" +
        "\tELSE \n" +
        "\t\ttmpstmt := stmt; \n" +
        "\t\tIF (checksyntax = 1) THEN \n" +
        "\t\t\t-- test the syntax of a statement \n" +
        "\t\t\ttmpstmt := preparesyntaxcheck (stmt); \n" +
        "\t\tend if; \n" +
        "\t\tEXECUTE IMMEDIATE tmpstmt BULK COLLECT INTO fids; \n" +
        "\tEND IF; \n" +
        " \n" +
        "\tRETURN fids; \n" +
        "\tEND evaluatedatacheckstmt; \n" +
        " \n" +
        "\tFUNCTION isrepeatstmt (stmt IN VARCHAR2,checkstmt OUT VARCHAR2,datastmt OUT VARCHAR2) \n" +
        "\t\tRETURN BOOLEAN IS \n" +
        "\t\tstartposcheckstmt   NUMBER; \n" +
        "\t\tendposcheckstmt     NUMBER; \n" +
        "\tBEGIN \n" +
        "\t\t/* \n" +
        "\t\tsearch for first occurency, from start of text, of 'repeat select' with 1 or more spaces and new lines \n" +
        "\t\t[[:space:]]+ => 1 or more spaces and new lines \n" +
        "\t\t'i' => case-insensitiv \n" +
        "\t\treturn the end position \n" +
        "\t\t*/ \n" +
        "\t\tstartposcheckstmt := REGEXP_INSTR (stmt, 'repeat[[:space:]]+select', 1, 1, 1, 'i'); \n" +
        " \n" +
        "\t\tIF (startposcheckstmt = 0) THEN \n" +
        "\t\t\tRETURN FALSE; \n" +
        "\t\tEND IF; \n" +
        " \n" +
        "\t\t/* \n" +
        "\t\tfirst startPosCheckStmt points to the end of 'select' \n" +
        "\t\tbut we want the beginning position of the 'select' \n" +
        "\t\t*/ \n" +
        "\t\tstartposcheckstmt := startposcheckstmt - 6; \n" +
        "\t\tendposcheckstmt := REGEXP_INSTR (stmt,'for[[:space:]]+select',startposcheckstmt, 1, 0,'i'); \n" +
        "\t\tcheckstmt := SUBSTR (stmt, startposcheckstmt, endposcheckstmt - startposcheckstmt); \n" +
        "\t\t/* \n" +
        "\t\tendPosCheckStmt gets the beginning of 'for' but we want after the end of 'for' \n" +
        "\t\t*/ \n" +
        "\t\tendposcheckstmt := endposcheckstmt + 3; \n" +
        "\t\t/* \n" +
        "\t\tstarts from the end of the statement, if position is negativ \n" +
        "\t\t*/ \n" +
        "\t\tdatastmt := SUBSTR (stmt, - (LENGTH (stmt) - endposcheckstmt)); \n" +
        "\t\tRETURN TRUE; \n" +
        "\tEND isrepeatstmt; \n" +
        " \n" +
        "   PROCEDURE scheduleddatacheck (taskname IN VARCHAR2) \n" +
        "   IS \n" +
        "      idchecks             VARCHAR2 (2000); \n" +
        "      -- ID of the data checks from TB_DATACHECK \n" +
        "      smtphost             VARCHAR2 (50); \n" +
        "      reportadress         VARCHAR2 (100); \n" +
        "      originatoradress     VARCHAR2 (100); \n" +
        "      smtpuser             VARCHAR2 (50); \n" +
        "      smtppassword         VARCHAR2 (50); \n" +
        "      smtpport             NUMBER; \n" +
        " \n" +
        "      TYPE tablecheckstmts IS TABLE OF VARCHAR2 (4000); \n" +
        " \n" +
        "      -- table for all check statements \n" +
        "      TYPE tablechecknames IS TABLE OF VARCHAR2 (4000); \n" +
        " \n" +
        "      -- table for all check names \n" +
        "      TYPE tableusemaintenances IS TABLE OF NUMBER; -- table for all check names \n" +
        " \n" +
        "      checkstmts           tablecheckstmts; \t\t-- instance of all check statements \n" +
        "      checknames           tablechecknames;    \t-- instance of all check names \n" +
        "      usemaintenance       tableusemaintenances; \n" +
        "      -- instance of all flags to use maintenance job \n" +
        "      rawchar              RAW (100);         -- ASCII bytes of the user name \n" +
        "      charusernamebase64   VARCHAR2 (50); \n" +
        "      -- BASE64 varchar of the ASCII user name \n" +
        "      fids                 " + TbSys.getCurrentName().toUpperCase() + ".numarray; \n" +
        "      c                    UTL_SMTP.connection; \n" +
        "      oldjobid             NUMBER; \n" +
        "\t-- current job id of the running system, will be saved if the datacheck uses the maintenance job \n" +
        "\t/****************************************************************************** \n" +
        "\tNAME:       ScheduledDataCheck \n" +
        "\tPURPOSE:    performs a set of data checks and will be called from DBMS_SCHEDULER \n" +
        "\t\t\t\tconfiguration is in tb_settings and data checks are defined in tb_datacheck \n" +
        "\t\t\t\tsend an e-email with the log \n" +
        "\tREVISIONS: \n" +
        "\tVer        Date        Author           Description \n" +
        "\t---------  ----------  ---------------  ------------------------------------ \n" +
        "\t1.0        03/08/2007         QRS/XYZ  create procedure \n" +
        "\t1.1        05/15/2007         QRS/XYZ  add e-mail part \n" +
        "\t1.2        08/06/2007         QRS/XYZ  add usage of maintenance job for each check statement \n" +
        "\t1.3        04/10/2008             XYZ  add e-mail originator as variable parameter of TB_Settings \n" +
        "\t******************************************************************************/ \n" +
        "   BEGIN \n" +
        "\t\tEXECUTE IMMEDIATE    'SELECT DISTINCT s1.itemvalue, s2.itemvalue, s3.ITEMVALUE, s4.ITEMVALUE, s5.ITEMVALUE, s6.ITEMVALUE, s7.ITEMVALUE ' \n" +
        "                        || 'FROM tb_settings s1, tb_settings s2, tb_settings s3, tb_settings s4, tb_settings s5, tb_settings s6, tb_settings s7 ' \n" +
        "                        || 'WHERE s2.itemkey = ''REPORT_ADDRESS'' ' \n" +
        "                        || 'AND s1.itemkey = ''TASK_CHECKS'' ' \n" +
        "                        || 'and s3.ITEMKEY = ''SMTP_HOST'' ' \n" +
        "                        || 'and s4.ITEMKEY = ''SMTP_USERNAME'' ' \n" +
        "                        || 'and s5.ITEMKEY = ''SMTP_PASSWORD'' ' \n" +
        "                        || 'and s6.ITEMKEY = ''SMTP_PORT'' ' \n" +
        "\t\t\t\t\t\t || 'and s7.ITEMKEY = ''ORIGINATOR_ADDRESS'' ' \n" +
        "                        || 'and s1.USER_ID = s2.USER_ID ' \n" +
        "                        || 'and s1.USER_ID = s3.USER_ID ' \n" +
        "                        || 'and s1.USER_ID = s4.USER_ID ' \n" +
        "                        || 'and s1.USER_ID = s5.USER_ID ' \n" +
        "                        || 'and s1.USER_ID = s6.USER_ID ' \n" +
        "\t\t\t\t\t\t || 'and s1.USER_ID = s7.USER_ID ' \n" +
        "                        || 'AND s1.user_id = :1' \n" +
        "                   INTO idchecks, reportadress, smtphost, smtpuser, \n" +
        "                        smtppassword, smtpport, originatoradress \n" +
        "                  USING taskname; \n" +
        " \n" +
        "      \tEXECUTE IMMEDIATE    'select check_stmt, name, WITHOUT_RLS from tb_datacheck where id in (' \n" +
        "       \t                 || idchecks \n" +
        "           \t             || ')' \n" +
        "      \tBULK COLLECT INTO checkstmts, checknames, usemaintenance; \n" +
        " \n" +
        "      \tc := UTL_SMTP.open_connection (smtphost, smtpport); \n" +
        "      \tUTL_SMTP.ehlo (c, 'Veltarel'); \n" +
        " \n" +
        "      \tIF (smtpuser IS NOT NULL AND smtppassword IS NOT NULL) THEN \n" +
        "         \tUTL_SMTP.command (c, 'AUTH LOGIN'); \n" +
        "         \t-- user name has to be Base64 encoded \n" +
        "         \t-- 1. obtain ASCII bytes from varchar \n" +
        "         \t-- 2. encode ASCII bytes to BASE64 \n" +
        "         \t-- 3. converts BASE64 bytes to varchar \n" +
        "         \trawchar := UTL_RAW.cast_to_raw (smtpuser); \n" +
        "         \tcharusernamebase64 := UTL_RAW.cast_to_varchar2 (UTL_ENCODE.base64_encode (rawchar)); \n" +
        "         \tUTL_SMTP.command (c, charusernamebase64); \n" +
        "         \t-- password is already stored BASE64 encoded in the DB \n" + 
        "\t\t\tUTL_SMTP.command (c, smtppassword); \n" +
        "      \tEND IF; \n" +
        " \n" +
        "      \tUTL_SMTP.mail (c, originatoradress); \n" +
        "      \tUTL_SMTP.rcpt (c, reportadress); \n" +
        "      \tUTL_SMTP.open_data (c); \n" +
        "      \tUTL_SMTP.WRITE_DATA(c, 'Subject: " + PropertyFile.MESSAGES.getString("DatacheckEMailSubject").replaceAll("'","''") + " '|| taskname || UTL_TCP.CRLF ||'To: '||reportAdress || UTL_TCP.CRLF); \n" +
        "\t\tUTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF || '**************************************************************'); \n" +
        "\t\tUTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF || '" + PropertyFile.MESSAGES.getString("DatacheckTaskname").replaceAll("'","''") + " '|| taskname); \n" +
        "\t\tUTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF || '" + PropertyFile.MESSAGES.getString("DatacheckDate").replaceAll("'","''") + "' || to_char(SYSDATE,'DD-MON-YYYY HH24:MI:SS')); \n" +
        "\t\tUTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF || '**************************************************************'); \n" +
        "\t\tUTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF ); \n" +
        "\t\tUTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF || '" + PropertyFile.MESSAGES.getString("DatacheckProject").replaceAll("'","''") + "' || user); \n" +
        " \n" +
        "      FOR indx IN 1 .. checkstmts.LAST() LOOP \n" +
        "         IF (usemaintenance (indx) = 1) THEN \n" +
        "            UTL_SMTP.write_data (c, UTL_TCP.crlf || '" + PropertyFile.MESSAGES.getString("DatacheckName").replaceAll("'","''") + "' || checknames (indx) || '" + PropertyFile.MESSAGES.getString("DatacheckRLS").replaceAll("'","''") + "'); \n" +
        "         ELSE \n" +
        "            UTL_SMTP.WRITE_DATA(c, UTL_TCP.CRLF || '" + PropertyFile.MESSAGES.getString("DatacheckName").replaceAll("'","''") + "' || checkNames(indx)); \n" +
        "         END IF; \n" +
        " \n" +
        "         UTL_SMTP.write_data (c, UTL_TCP.crlf); \n" +
        " \n" +
        "         BEGIN \n" +
        "            oldjobid := job3.getjob (); \n" +
        " \n" +
        "            IF (usemaintenance (indx) = 1) THEN \n" +
        "               " + TbSys.getCurrentName().toUpperCase() + ".jobex.setmaintenancejob (); \n" +
        "            END IF; \n" +
        " \n" +
        "            fids := evaluatedatacheckstmt (checkstmts (indx), 0); \n" +
        " \n" +
        "            IF (usemaintenance (indx) = 1) THEN \n" +
        "               job3.setjob (oldjobid); \n" +
        "            END IF; \n" +
        " \n" +
        "            IF (fids.COUNT = 0) THEN \n" +
        "               UTL_SMTP.WRITE_DATA(c,'" + PropertyFile.MESSAGES.getString("DatacheckResultNoErrors").replaceAll("'","''") + "'); \n" +
        "               UTL_SMTP.write_data (c, UTL_TCP.crlf); \n" +
        "            ELSE \n" +
        "               UTL_SMTP.write_data (c, 'FID'); \n" +
        " \n" +
        "               FOR i IN fids.FIRST .. fids.LAST LOOP \n" +
        "                  UTL_SMTP.write_data (c, UTL_TCP.crlf || fids (i)); \n" +
        "               END LOOP; \n" +
        " \n" +
        "               UTL_SMTP.write_data (c, UTL_TCP.crlf); \n" +
        "               UTL_SMTP.WRITE_DATA(c,UTL_TCP.CRLF || FIDs.COUNT || ' " + PropertyFile.MESSAGES.getString("DatacheckResultErros").replaceAll("'","''") + "'); \n" +
        "               UTL_SMTP.write_data (c, UTL_TCP.crlf); \n" +
        "            END IF; \n" +
        "         EXCEPTION \n" +
        "            WHEN OTHERS \n" +
        "            THEN \n" +
        "               IF (usemaintenance (indx) = 1) THEN \n" +
        "                  job3.setjob (oldjobid); \n" +
        "               END IF; \n" +
        " \n" +
        "               UTL_SMTP.WRITE_DATA(c,'" + PropertyFile.MESSAGES.getString("DatacheckResultErrorStatement").replaceAll("'","''") + "' || SQLERRM || UTL_TCP.CRLF); \n" +
        "         END; \n" +
        "      END LOOP; \n" +
        " \n" +
        "      UTL_SMTP.close_data (c); \n" +
        "      UTL_SMTP.quit (c); \n" +
        "   EXCEPTION \n" +
        "      WHEN OTHERS \n" +
        "      THEN \n" +
        "         IF (oldjobid != 0) \n" +
        "         THEN \n" +
        "            job3.setjob (oldjobid); \n" +
        "         END IF; \n" +
        " \n" +
        "         BEGIN \n" +
        "            UTL_SMTP.quit (c); \n" +
        "         EXCEPTION \n" +
        "            WHEN UTL_SMTP.transient_error OR UTL_SMTP.permanent_error \n" +
        "            THEN \n" +
        "               NULL; \n" +
        "         END; \n" +
        " \n" +
        "         RAISE; \n" +
        "   END scheduleddatacheck; \n" +
        " \n" +
        "   function preparesyntaxcheck (stmt VARCHAR2) return varchar2 \n" +
        "   IS \n" +
        "      tmpstmt   VARCHAR2 (4000); \n" +
        "\t/****************************************************************************** \n" +
        "\t\tNAME:       simpleSyntaxCheck \n" +
        "\t\tPURPOSE:    Check the syntax of a statement \n" +
        "\t\t\t\t\ttest if the statements contains a 'where' or 'group by' \n" +
        "\t\t\t\t\tif they don't have this, add a 'where rownum = 1' to the statement to reduce the execute time \n" +
        " \n" +
        "\t\tREVISIONS: \n" +
        "\t\tVer        Date        Author           Description \n" +
        "\t\t---------  ----------  ---------------  ------------------------------------ \n" +
        "\t\t1.0        23.01.2008              XYZ  Created this procedure. \n" +
        "\t\t******************************************************************************/ \n" +
        "   BEGIN \n" +
        "      tmpstmt := stmt; \n" +
        " \n" +
        "      IF (REGEXP_INSTR (stmt,'[[:space:]]+where|group[[:space:]]+', 1,1, 0,'i') = 0 ) THEN \n" +
        "         tmpstmt := tmpstmt || ' where rownum = 1'; \n" +
        "      END IF; \n" +
        "      return tmpstmt; \n" +
        "   EXCEPTION \n" +
        "      WHEN OTHERS \n" +
        "      THEN \n" +
        "         -- Consider logging the error and then re-raise \n" +
        "         RAISE; \n" +
        "   END; \n" +
        "END datacheck;";
   }   
}
