-- For H2 only, run before src/main/resources/tbsys.sql and schema.sql: stands in for what Oracle has built in
-- and the base script names. The jobs that run on H2 read none of Oracle's USER_* views, so none
-- is here. Nothing here runs PL/SQL, MDSYS or call specs.

-- MDSYS.SDO_GEOMETRY as an opaque column type, so that the GEOM columns of TB_PERIMETER,
-- TB_JOB_PERIMETER and TB_TMP_PERIMETER exist; no job that reads or writes them runs on H2.
CREATE DOMAIN IF NOT EXISTS SDO_GEOMETRY AS VARBINARY;

-- The TBSYS user's schema, which tbsys.sql goes into and schema.sql's synonym points at.
CREATE SCHEMA IF NOT EXISTS TBSYS;
