package veltarel.sql;

/**
 This interface stores numerical definitions for Oracle SQL error codes,
 as returned by SQLException.getErrorCode().
 */
public interface SqlErrorCode
{
	/**
	Unique constraint violated.
	*/
	public static final int
			UNIQUE_CONSTRAINT_VIOLATED = 1;
	
	/**
	Feature not enabled: Fine-grained Access Control.
	*/
	public static final int
	       FEATURE_NOT_ENABLED_FINE_GRAINED_ACCESS_CONTROL = 439;

	/**
	* Invalid column name.
	*/
	public static final int
			INVALID_COLUMN_NAME = 904;

	/**
	* Missing or invalid option.
	*/
	public static final int
			MISSING_OR_INVALID_OPTION = 922;

	/**
	* Requested table or view doesn't exist.
	* <br>
	*/
	public static final int
			TABLE_OR_VIEW_NOT_EXISTS = 942;
	/**
	* Object already exists.
	* <br>
	*/
	public static final int
			NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT = 955;
	/**
	* Duplicate column names in field list.
	* <br>
	*/
	public static final int
			COLUMN_EXISTS_TWICE = 957;
	/**
	* Insufficient privileges to realize this statement.
	* <br>
	*/
	public static final int
			INSUFFICIENT_PRIVILEGES = 1031;

	/**
	* Column being indexed already has an index.
	* <br>
	*/
	public static final int
			SPECIFIED_INDEX_ON_COLUMN_EXIST = 1408;
	/**
	* Index specified does not exist.
	* <br>
	*/
	public static final int
			SPECIFIED_INDEX_DOES_NOT_EXIST = 1418;
	/**
	* Column being added already exists in table.
	* <br>
	*/
	public static final int
			COLUMN_BEING_ADDED_ALREADY_EXISTS = 1430;
	/**
	* Public synonym to be dropped does not exist.
	* <br>
	*/
	public static final int
			PUBLIC_SYNONYM_TO_DROP_NOT_EXIST = 1432;
	/**
	* Private synonym to be dropped does not exist.
	* <br>
	*/
	public static final int
			PRIVATE_SYNONYM_TO_DROP_NOT_EXIST = 1434;
	/**
	* Column to be modified to NOT NULL is already NOT NULL.
	* <br>
	*/
	public static final int
			COLUMN_ALREADY_NOT_NULL = 1442;
	/**
	* Unique index cannot be created because duplicate keys found.
	* <br>
	*/
	public static final int
			DUPLICATED_KEYS_FOUND = 1452;
	/**
	* Column to be modified to NULL is already NULL.
	* <br>
	*/
	public static final int
			COLUMN_ALREADY_NULL = 1451;
	/**
	* Unable to create initial extent.
	*/
	public static final int
	UNABLE_TO_CREATE_INITIAL_EXTENT       = 1658;	
	
	/**
	* User or role does not exist.
	*/
	public static final int
			USER_OR_ROLE_DOES_NOT_EXISTS = 1917;
	/**
	* System privilege to be revoked was not granted.
	* <br>
	*/
	public static final int
			SYSTEM_PRIVILEGE_NOT_GRANTED = 1952;

	/**
	* A table can have only one primary key.
	* <br>
	*/
	public static final int
			ONLY_ONE_PRIMARY_KEY_ON_TABLE = 2260;
	/**
	* Such unique or primary key already exists in the table.
	* <br>
	*/
	public static final int
			UNIQUE_KEY_EXISTS = 2261;
	/**
	* Constraint name has already been used by an existing constraint.
	* <br>
	*/
	public static final int
			CONSTRAINT_NAME_ALREADY_EXISTS = 2264;
	/**
	* Such a referential constraint already exists.
	* <br>
	*/
	public static final int
			CONSTRAINT_REFERENCE_STILL_EXISTS = 2275;
	/**
	* Sequence does not exist.
	*/
	public static final int
	    SEQUENCE_DOES_NOT_EXIST = 2289;
	
	/**
	* Cannot drop or replace a type with dependents.
	* <br>
	*/
	public static final int
	    CANT_DELETE_TYPE_WITH_DEPENDENTS = 2303;
	
	/**
	* Cannot disable constraint: no such constraint.
	* <br>
	*/
	public static final int
	    CONSTRAINT_NOT_DISABLE = 2431;
	
	/**
	* Cannot drop nonexistent primary key.
	* <br>
	*/
	public static final int
	    PRIMARY_KEY_NOT_EXISTS = 2441;
	
	/**
	* Cannot drop constraint: nonexistent constraint.
	* <br>
	*/
	public static final int
	    DROP_CONSTRAINT_NOT_EXISTS = 2443;

	/**
	* Deadlock detected while trying to lock an object.
	* <br>
	*/
	public static final int
		   DEADLOCK_DETECTED_WHILE_TRYING_TO_LOCK = 4020;
	/**
	* Procedure, function, package, or package body does not exist.
	* <br>
	*/
	public static final int
			PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST = 4042;
	/**
	* Object does not exist.
	* <br>
	*/
	public static final int
			OBJECT_NOT_EXISTS = 4043;
	/**
	* Self-explained, trigger does not exist.
	*/
	public static final int
			TRIGGER_NOT_EXISTS = 4080;

	/**
	 * Table is mutating, trigger/function may not see it.
	 */
	public static final int
			MUTATING_TRIGGER = 4091;
	/**
	 * Case not found while executing a CASE statement.
	 */
	public static final int
		CASE_NOT_FOUND = 6592;

	/**
	 * Constants are compared with SQLException.getErrorCode(), which gives Oracle errors as a bare
	 * number, so ORA-00942 arrives as 942.
	 */
	public static final int
		DOUBLE_ENTRY_WILL_BE_INSERT = 13223;
	
	/**
	 * JDBC driver: invalid column name.
	 */
	public static final int
		JDBC_INVALID_COLUMN_NAME = 17006;
	
	/**
	 * Values are matched, not ordered, so their order here carries no meaning, as with 1451 placed
	 * after 1452.
	 */
	public static final int
		COMPILE_ERROR_ON_TYPE = 22324;


	/**
	 * Interface fields are implicitly public static final, so the explicit modifiers change
	 * nothing.
	 */
	public static final int
		TEMP_TABLESPACE_IS_EMPTY = 25153;

	/**
	 * Policy does not exist.
	 */
	public static final int
		POLICY_DOESNT_EXISTS = 28102;

	/**
	 * Domain index is marked LOADING/FAILED/UNUSABLE.
	 */
	public static final int
		INDEX_MARKED_FAILED_UNUSABLE		 = 29861;

	/**
	 * Each value is a compile-time constant that using classes copy in when compiled, so changing
	 * one needs those classes recompiled.
	 */
	public static final int
		ODCI_INDEX_INSERT_FAILED		 = 29875;
}
