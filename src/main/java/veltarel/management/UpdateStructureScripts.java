/*
 * Holds schema upgrade steps as PL/SQL anonymous blocks in public static strings, and each string
 * must be sent to the database whole, as one statement, because its DECLARE ... END spans the
 * entire text. The blocks touch separate tables and share no state, and each one commits its own
 * work instead of leaving that to the caller. Both are written to be run again on a database that
 * was already upgraded: the topology block swallows the Oracle errors that show a step already
 * ran, and the plot block looks up each code before inserting it.
 */
package veltarel.management;

/**
 * Contains the sqls for structure updates.
 */
public class UpdateStructureScripts {
  /**
   * Each step catches the Oracle error that shows it already ran, so the script can be run again.
   * These are -955 (name used), -1430 (column exists), -904 (column missing on drop) and -942
   * (table missing). If tb_topology_fc_split already exists, its whole block is skipped, including
   * the matrix rewrite, so the matrix is converted only once. Any other error rolls back, drops the
   * new table and re-raises, so a rerun starts that block again. Split ids are numbered per
   * topology type: non-utility rows get 1..n by ROWNUM, and utility rows continue from the current
   * maximum. The matrix rewrite saves maxId first and inserts the new split-to-split rows above it.
   * It then deletes the old rows (id <= maxId) and shifts the new ones down. For example, with
   * maxId 10 and new rows 11..25, the result is ids 1..15. split_attr_name is filled only in the
   * run that adds the column, because a column_exists error skips the UPDATE as well.
   */
  public static String STRUCTURE_UPDATE_TOPOLOGY_FILTERING = 
	  "DECLARE \n" +
	  "  name_already_used EXCEPTION; \n" +
	  "  PRAGMA EXCEPTION_INIT(name_already_used, -955); \n" +
	  "  column_exists EXCEPTION; \n" +
	  "  PRAGMA EXCEPTION_INIT(column_exists, -1430); \n" +
	  "  invalid_identifier EXCEPTION;  \n" +
	  "  PRAGMA EXCEPTION_INIT(invalid_identifier, -904); \n" +
	  "  table_does_not_exist EXCEPTION; \n" +
	  "  PRAGMA EXCEPTION_INIT(table_does_not_exist, -942); \n" +
	  "  maxId NUMBER; \n" +
	  "BEGIN \n" +
	  "  ------------ tb_topology_split ------------ \n" +
	  "  BEGIN \n" +
	  "    -- create the table (will throw exception when it is already existing) \n" +
	  "    EXECUTE IMMEDIATE ' \n" +
	  "      CREATE TABLE tb_topology_fc_split ( \n" +
	  "        id                   NUMBER(10,0)   NOT NULL, \n" +
	  "        topology_def_id      NUMBER(10,0)   NOT NULL, \n" +
	  "        caption              VARCHAR2(255)  NOT NULL, \n" +
	  "        attr_value           VARCHAR2(255)  NULL, \n" +
	  "        CONSTRAINT tb_topology_fc_split_p PRIMARY KEY (id), \n" +
	  "        CONSTRAINT tb_topology_fc_split_fk FOREIGN KEY (topology_def_id) \n" +
	  "          REFERENCES tb_topology_def (id) \n" +
	  "    )'; \n" +
	  "    -- create entries for non-utility topology \n" +
	  "    EXECUTE IMMEDIATE '\n" + 
	  "      INSERT INTO tb_topology_fc_split (id, topology_def_id, caption, attr_value) \n" +
	  "      SELECT * FROM ( \n" +
	  "        SELECT ROWNUM, t.id, d.caption, null \n" +
	  "          FROM tb_topology_def t \n" +
	  "          INNER JOIN tb_dictionary d USING (f_class_id) \n" +
	  "          WHERE t.def_type = ''F'' \n" +
	  "            AND t.topology_id IN ( \n" +
	  "              SELECT id FROM tb_topology \n" +
	  "                WHERE TYPE = ''L'' \n" +
	  "                AND NOT id IN (SELECT TOPOLOGY_ID FROM TB_UTIL)))'; \n" +
	  "    -- create entries for utility topology \n" +
	  "    EXECUTE IMMEDIATE '\n" +
	  "      INSERT INTO tb_topology_fc_split (id, topology_def_id, caption, attr_value) \n" +
	  "        SELECT * FROM ( \n" +
	  "          SELECT Nvl((SELECT MAX(id) FROM TB_TOPOLOGY_FC_SPLIT), 0) + ROWNUM, t.ID, \n" +
	  "            (SELECT caption FROM tb_dictionary WHERE f_class_id = ud.f_class_id_attr), ud.f_class_id_attr \n" +
	  "          FROM tb_topology_def t \n" +
	  "          INNER JOIN tb_dictionary d USING (f_class_id) \n" +
	  "          INNER JOIN tb_util u USING (topology_id) \n" +
	  "          INNER JOIN tb_util_dictionary ud ON (u.id = ud.util_id) \n" +
	  "          WHERE def_type = ''F'' \n" +
	  "            AND d.f_class_type = ud.geometry_type)'; \n" +
	  "    -- update tb_topology_matrix  \n" +
	  "    SELECT Nvl((SELECT Max(id) FROM tb_topology_matrix),0) INTO maxId FROM dual; \n" +
	  "    FOR mEntry IN (SELECT id, topology_id, from_f_class_id, to_f_class_id FROM tb_topology_matrix) \n" +
	  "    LOOP \n" +
	  "      EXECUTE IMMEDIATE '\n" +
	  "        INSERT INTO tb_topology_matrix (id, topology_id, from_f_class_id, to_f_class_id) \n"+
	  "          SELECT Nvl((SELECT Max(id) FROM tb_topology_matrix),0) + ROWNUM, \n" +
	  "            :topologyId, splitOne.id, splitTwo.id \n" +
	  "          FROM tb_topology_fc_split splitOne, \n" +
	  "               tb_topology_fc_split splitTwo \n" +
	  "          WHERE splitOne.topology_def_id = ( \n" +
	  "            SELECT id FROM tb_topology_def \n" +
	  "              WHERE topology_id = :topologyId AND f_class_id = :from_f_class_id) \n" +
	  "            AND splitTwo.topology_def_id = ( \n" +
	  "              SELECT id FROM tb_topology_def \n" +
	  "                WHERE topology_id = :topologyId AND f_class_id =:to_f_class_id)' \n" +
	  "      USING mEntry.topology_id, mEntry.topology_id, mEntry.from_f_class_id, \n"+
	  "        mEntry.topology_id, mEntry.to_f_class_id; \n" +
	  "    END LOOP; \n" +
	  "    DELETE FROM tb_topology_matrix WHERE id <= maxId; \n" +
	  "    UPDATE tb_topology_matrix SET id = (id - maxId); \n" +
	  "    COMMIT; \n" +
	  "  EXCEPTION \n" +
	  "    WHEN name_already_used THEN \n" +
	  "      NULL; \n" +
	  "    WHEN OTHERS THEN \n" +
	  "      ROLLBACK; \n" +
	  "      EXECUTE IMMEDIATE 'DROP TABLE tb_topology_fc_split'; \n" +
	  "      RAISE; \n" +
	  "  END; \n" +
	  " \n" + 
	  "  ------------ tb_topology_def ----------- \n"+
	  "  BEGIN \n" +
	  "    -- create column split_attr_name \n" +
	  "    EXECUTE IMMEDIATE '\n" +
	  "      ALTER TABLE tb_topology_def ADD split_attr_name VARCHAR2(30) NULL'; \n" +
	  "    -- set value for utility topologies \n" +
	  "    EXECUTE IMMEDIATE ' \n" +
	  "      UPDATE tb_topology_def \n" +
	  "        SET split_attr_name = ''F_CLASS_ID_ATTR'' \n" +
	  "        WHERE topology_id IN ( \n" +
	  "          SELECT topology_id FROM tb_util) \n" +
	  "        AND f_class_id IN ( \n" +
	  "          SELECT DISTINCT f_class_id_point FROM tb_util \n" +
	  "          UNION \n" +
	  "          SELECT DISTINCT f_class_id_line FROM tb_util)'; \n" +
	  "    COMMIT; \n" +
	  "  EXCEPTION WHEN column_exists THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "  BEGIN \n" +
	  "    -- create column 'flow_statement' \n" +
	  "    EXECUTE IMMEDIATE '\n" +
	  "      ALTER TABLE tb_topology_def ADD flow_statement VARCHAR2(2000) NULL'; \n" +
	  "  EXCEPTION WHEN column_exists THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "  -- drop columns: resistance_statement, add_fields, grp_id, from_attribute, to_attribute \n" +
	  "  BEGIN \n" +
	  "    EXECUTE IMMEDIATE 'ALTER TABLE tb_topology_def DROP COLUMN resistance_statement'; \n" +
	  "  EXCEPTION WHEN invalid_identifier THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "  BEGIN \n" +
	  "    EXECUTE IMMEDIATE 'ALTER TABLE tb_topology_def DROP COLUMN add_fields'; \n" +
	  "  EXCEPTION WHEN invalid_identifier THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "  BEGIN \n" +
	  "    EXECUTE IMMEDIATE 'ALTER TABLE tb_topology_def DROP COLUMN grp_id'; \n" +
	  "  EXCEPTION WHEN invalid_identifier THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "  BEGIN \n" +
	  "    EXECUTE IMMEDIATE 'ALTER TABLE tb_topology_def DROP COLUMN from_attribute'; \n" +
	  "  EXCEPTION WHEN invalid_identifier THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "  BEGIN \n" +
	  "    EXECUTE IMMEDIATE 'ALTER TABLE tb_topology_def DROP COLUMN to_attribute'; \n" +
	  "  EXCEPTION WHEN invalid_identifier THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  " \n" + 
	  "  ----------- drop unused global temporary table ------------ \n" +
	  "  BEGIN \n" +
	  "    EXECUTE IMMEDIATE 'DROP TABLE tb_topo_spool'; \n" +
	  "  EXCEPTION WHEN table_does_not_exist THEN \n" +
	  "    NULL; \n" +
	  "  END; \n" +
	  "END; \n";
  
  /**
   * Adds two data model codes, each with a matching tb_version row, only where the code is
   * missing. For each code the Nvl over SELECT 1 yields 1 if a tb_datamodelcode row holds it and 0
   * if none does, and only on 0 are both rows inserted. New ids are the table's MAX(id)+1, or 1 on
   * an empty table, so with max id 7 and both codes missing they get ids 8 and 9. A single COMMIT
   * follows the whole loop, and any error rolls back every insert of the run and re-raises, so a
   * failed run adds nothing.
   */
  public static String STRUCTURE_UPDATE_PLOT_EXT =
	  "DECLARE \n" +
	  "\ttype dmCodesArray is varray(2) of varchar2(6) not null; \n" +
	  "\tdm_codes dmCodesArray := dmCodesArray('2.14.0', '2.15.0'); \n" +
	  "\tdm_exists NUMBER; \n" +
	  "BEGIN \n" +
	  "\tFOR i IN 1..dm_codes.count LOOP \n" +
	  "\t\tSELECT Nvl((SELECT 1 FROM tb_datamodelcode WHERE data_model_code = dm_codes(i)), 0) INTO dm_exists FROM dual; \n" +
	  "\t\tIF dm_exists = 0 THEN \n" +
	  "\t\t\tINSERT INTO tb_datamodelcode (id, data_model_code) \n" +
	  "\t\t\t\tVALUES ((SELECT Nvl(Max(id)+1, 1) FROM tb_datamodelcode), dm_codes(i)); \n" +
	  "\t\t\tINSERT INTO tb_version (id, version_number, version_date, data_model_code) \n" +
	  "\t\t\t\tVALUES ((SELECT Nvl(Max(id)+1, 1) FROM tb_version), '0.00.00', CURRENT_DATE, dm_codes(i)); \n" +
	  "\t\tEND IF; \n" +
	  "\tEND LOOP; \n" +
	  "\tCOMMIT; \n" +
	  "EXCEPTION WHEN OTHERS THEN \n" +
	  "\tROLLBACK; \n" +
	  "\tRAISE; \n" +
	  "END;";
}
