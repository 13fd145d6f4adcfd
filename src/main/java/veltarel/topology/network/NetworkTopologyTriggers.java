/*
 * Installs database triggers that keep one network topology in step with edits to a feature table.
 * createOnFeature first recreates a PL/SQL package whose procedures call static Java methods, then
 * builds a staging table and two triggers for the feature table. A row-level trigger copies the
 * fid and geometry of each changed row into the staging table. A statement-level trigger then
 * walks that table, calls the fill or unfill procedure for each row, and empties it.
 * deleteOnFeature drops the same objects, and it finds them only because it derives their names by
 * the same rule.
 */
package veltarel.topology.network;

import java.sql.SQLException;

import veltarel.feature.AbstractFeatureClass;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.topology.TopologyException;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public class NetworkTopologyTriggers
{
    /**
     * Topology name given to the constructor; it becomes part of every object name and is embedded
     * as a quoted literal in the generated trigger body.
     */
    private String _csNetworkTopologyName;

    /**
     * The same package name is used to create the package and to qualify the procedure calls
     * inside the statement trigger, so both must agree.
     */
    private final static String PLSQL_PACKAGE_NAME = "NetworkTopologyTrigger";
    private final static String PLSQL_FILLCIRCUITCONNECT_PROCEDURE_NAME = "FillCircuitConnect";
    private final static String PLSQL_UNFILLCIRCUITCONNECT_PROCEDURE_NAME = "UnFillCircuitConnect";
    private final static String PLSQL_FILLCONNECTEDPOINT_PROCEDURE_NAME = "FillConnectedPoint";
    private final static String PLSQL_UNFILLCONNECTEDPOINT_PROCEDURE_NAME = "UnFillConnectedPoint";

    public NetworkTopologyTriggers(String csNetworkTopologyName)
    {
        _csNetworkTopologyName = csNetworkTopologyName;
    }

    public void createOnFeature(String csFeatureTypeName, char flag) throws SQLException, VeltarelException
    {
        // The package is recreated on every call so that the statement trigger created below
        // compiles against procedures that exist.
        createProcedures();
        // The class id is resolved once here and written into the trigger body as a literal
        // number.
        int nFeatureClassId = AbstractFeatureClass.forName(csFeatureTypeName).getId();

        String csFunctionName = "";
        String csUnfillFunctionName = "";
        // 'P' selects the connected-point procedures and 'L' the circuit-connect ones; any other
        // flag throws before any table or trigger is created.
        if (flag=='P')
        {
            csFunctionName = PLSQL_FILLCONNECTEDPOINT_PROCEDURE_NAME;
            csUnfillFunctionName = PLSQL_UNFILLCONNECTEDPOINT_PROCEDURE_NAME;
        }
        else if (flag=='L')
        {
            csFunctionName = PLSQL_FILLCIRCUITCONNECT_PROCEDURE_NAME;
            csUnfillFunctionName = PLSQL_UNFILLCIRCUITCONNECT_PROCEDURE_NAME;
        }
        else
            throw new TopologyException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_FEATURE_CLASS_TYPE, String.valueOf(flag)));
        // trigger names cannot be longer than 30 chars
        String csTriggerName = csFeatureTypeName+_csNetworkTopologyName;
        // Truncating to 24 characters and appending "_TT" gives at most 27, and the "r" or "s"
        // trigger suffix makes 28. A combined name of 30 characters is cut to its first 24, so two
        // pairs whose names share those 24 characters get the same objects.
        if (csTriggerName.length()>24) csTriggerName = csTriggerName.substring(0,24);
        csTriggerName += "_TT";

        // The drop tolerates a missing table, so a rerun starts from an empty staging table.
        String csTempQuery = "drop table "+csTriggerName;
        SqlExecuter.executeSql(csTempQuery, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        csTempQuery = "CREATE TABLE "+csTriggerName+" (FID NUMBER(10), GEOM MDSYS.SDO_GEOMETRY)";
        SqlExecuter.executeSql(csTempQuery);

        // Row trigger: inserts and geometry updates buffer the new fid and geometry, and deletes
        // buffer the old ones. Updates that do not touch geom do not fire it.
        csTempQuery = "CREATE OR REPLACE TRIGGER "+csTriggerName+"r AFTER INSERT OR DELETE OR UPDATE " +
                "OF geom " +
                " ON "+csFeatureTypeName+" FOR EACH ROW " +
                " DECLARE  BEGIN  IF INSERTING OR UPDATING THEN " +
                " INSERT INTO "+csTriggerName+" VALUES (:new.fid, :new.geom); \t" +
                "ELSIF DELETING THEN  INSERT INTO "+csTriggerName+" VALUES (:old.fid, :old.geom);  END IF;  END; ";
        SqlExecuter.executeSql(csTempQuery);
        // Statement trigger: it fires once after the whole statement and reads every buffered row.
        // It passes fid and geometry to the fill procedure on insert or update, and only the fid
        // to the unfill procedure on delete. It then clears the table, so the next statement sees
        // only its own rows.
        csTempQuery = "CREATE OR REPLACE TRIGGER "+
                csTriggerName+"s AFTER INSERT OR DELETE OR UPDATE " +
                "OF geom " +
                " ON "+csFeatureTypeName+
                " DECLARE  nFid NUMBER;  " +
                "geom MDSYS.SDO_GEOMETRY;  " +
                "CURSOR c IS SELECT FID, GEOM FROM "+csTriggerName+";  BEGIN  OPEN c;  LOOP  FETCH c INTO nFid, geom;  " +
                "EXIT WHEN c%NOTFOUND OR c%NOTFOUND IS NULL;  IF INSERTING OR UPDATING THEN "+
                PLSQL_PACKAGE_NAME+"."+csFunctionName+"('"+_csNetworkTopologyName+"', "+Integer.toString(nFeatureClassId)+", nFid, geom);  " +
                "ELSIF DELETING THEN "+PLSQL_PACKAGE_NAME+"."+csUnfillFunctionName+"('"+_csNetworkTopologyName+"', "+Integer.toString(nFeatureClassId)+", nFid);  END IF;  " +
                "END LOOP;  CLOSE c;  DELETE FROM "+csTriggerName+";  END; ";
        SqlExecuter.executeSql(csTempQuery);
    }

    public void deleteOnFeature(String csFeatureTypeName, int nFeatureClassId) throws SQLException, VeltarelException
    {
        String csTriggerBaseName = csFeatureTypeName+_csNetworkTopologyName;
        // The name must be built exactly as in createOnFeature; otherwise the drops below miss the
        // objects that method created.
        if (csTriggerBaseName.length()>24) csTriggerBaseName = csTriggerBaseName.substring(0,24);
        String csTriggerName = csTriggerBaseName+"_TT";

        // Each drop ignores its not-exists error, so cleanup also works when createOnFeature never
        // ran or stopped partway.
        String csTempQuery = "DROP TABLE "+csTriggerName;
        SqlExecuter.executeSql(csTempQuery, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        csTempQuery = "DROP TRIGGER "+csTriggerName+"r";
        SqlExecuter.executeSql(csTempQuery, SqlErrorCode.TRIGGER_NOT_EXISTS);
        csTempQuery = "DROP TRIGGER "+csTriggerName+"s";
        SqlExecuter.executeSql(csTempQuery, SqlErrorCode.TRIGGER_NOT_EXISTS);
    }

    public void createProcedures() throws SQLException
    {
        String csTempSql;

        // CREATE OR REPLACE makes repeated calls harmless, and AUTHID CURRENT_USER runs the
        // package with the caller's rights. Each procedure maps to a static method of
        // veltarel.topology.NetworkTopology: NUMBER arguments arrive as int and SDO_GEOMETRY as
        // oracle.sql.STRUCT.
        csTempSql = "CREATE OR REPLACE PACKAGE "+PLSQL_PACKAGE_NAME+" AUTHID CURRENT_USER AS " +
                " PROCEDURE "+PLSQL_FILLCIRCUITCONNECT_PROCEDURE_NAME+" (networkTopologyName IN VARCHAR2, fClassId NUMBER, fid NUMBER, geometry IN MDSYS.SDO_GEOMETRY) " +
                " AS LANGUAGE JAVA NAME " +
                "'veltarel.topology.NetworkTopology.fillCircuitConnect(java.lang.String, int, int, oracle.sql.STRUCT)';  " +
                "PROCEDURE "+PLSQL_UNFILLCIRCUITCONNECT_PROCEDURE_NAME+" (networkTopologyName IN VARCHAR2, fClassId NUMBER, fid NUMBER)  " +
                "AS LANGUAGE JAVA NAME " +
                "'veltarel.topology.NetworkTopology.unFillCircuitConnect(java.lang.String, int, int)';  " +
                "PROCEDURE "+PLSQL_FILLCONNECTEDPOINT_PROCEDURE_NAME+" (networkTopologyName IN VARCHAR2, fClassId NUMBER, fid NUMBER, geometry IN MDSYS.SDO_GEOMETRY)  " +
                "AS LANGUAGE JAVA " +
                "NAME 'veltarel.topology.NetworkTopology.fillConnectedPoint(java.lang.String, int, int, oracle.sql.STRUCT)';  " +
                "PROCEDURE "+PLSQL_UNFILLCONNECTEDPOINT_PROCEDURE_NAME+" (networkTopologyName IN VARCHAR2, fClassId NUMBER, fid NUMBER)  " +
                "AS LANGUAGE JAVA NAME 'veltarel.topology.NetworkTopology.unFillConnectedPoint(java.lang.String, int, int)';  END " +
                PLSQL_PACKAGE_NAME+"; ";
        SqlExecuter.executeSql(csTempSql);
    }
}
