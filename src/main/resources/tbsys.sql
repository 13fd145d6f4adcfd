-- TBSYS schema: base tables that the code reads and that no Java code creates, with the version
-- row. Run once as the TBSYS user on an empty schema, before schema.sql and before
-- Structure.createTBSYSStructure(); the same text runs on Oracle and on H2's Oracle mode (H2 takes
-- it into a schema TBSYS).

CREATE TABLE VERSION (
	VERSION_NUMBER VARCHAR2(30) NOT NULL
);

INSERT INTO VERSION (VERSION_NUMBER) VALUES ('7.00.41');

CREATE TABLE TB_SETTINGS (
	ID NUMBER(10) NOT NULL,
	USER_ID VARCHAR2(36),
	ITEMKEY VARCHAR2(255),
	ITEMVALUE VARCHAR2(4000),
	ITEMTHEMA VARCHAR2(255),
	MACHINE_ID VARCHAR2(255),
	CONSTRAINT TB_SETTINGS_P PRIMARY KEY (ID)
);

-- read unqualified by the data schemas through their synonym TB_SETTINGS (schema.sql): the
-- logon trigger and DataCheck
GRANT SELECT ON TB_SETTINGS TO PUBLIC;

COMMIT;
