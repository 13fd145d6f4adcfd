/*
 * Wraps a driver SQLException into one whose message names the failed statement and its bind
 * values. Each constructor calls the no-argument superclass constructor and stores its own text
 * and error code in private fields. getMessage and getErrorCode are overridden to return those
 * fields, so callers see them instead of the superclass state. Keeping the vendor error code lets
 * the error-code overloads of SqlExecuter swallow chosen failures.
 */
package veltarel.sql;

import java.sql.SQLException;

/**
 * Fuer Sql Execute Exception Klasse welche die 
 * error message schon mit sql statement etc liefert.
 */
public class VeltarelSqlException extends SQLException
{
	private static final long serialVersionUID = -8716803786384044944L;
	
	/**
	 * Stays 0 until a constructor sets it; the superclass code is never set because super()
	 * receives no arguments.
	 */
	private int _errorCode = 0;
	private String _message="";

	
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, int intErrorCode)
	{		
		super();

		// For example, "table missing" with "drop table t" gives: table missing 'drop table t'.
		_message = 	strExcMessage + " '" + strSqlStatement + "'";		
		_errorCode = intErrorCode;
	}	
	
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, int intBindVar, int intErrorCode)
	{		
		super();

		// Appends the bind value after the quoted statement, so with 5 the text ends in "
		// intBindVar=5".
		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " intBindVar=" + intBindVar;		
		_errorCode = intErrorCode;
	}		

	public VeltarelSqlException(String strExcMessage, String strSqlStatement, long lngBindVar, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " intBindVar=" + lngBindVar;		
		_errorCode = intErrorCode;
	}		

	public VeltarelSqlException(String strExcMessage, String strSqlStatement, long lngBindVar1, String strBindVar2, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " longBindVar1=" + lngBindVar1 + " intBindVar2='" + strBindVar2 +"'";		
		_errorCode = intErrorCode;
	}		
	
	/**
	 * Bind values are joined in parameter order, and a null string shows as "null" through string
	 * concatenation.
	 */
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, long lngBindVar1, String strBindVar2, String strBindVar3, int intBindVar4, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " longBindVar1=" + lngBindVar1 + "' intBindVar2='" + strBindVar2 +"' intBindVar3='" + strBindVar3 + " intBindVar4='" + intBindVar4 + "'";		
		_errorCode = intErrorCode;
	}
	
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, long lngBindVar1, String strBindVar2, int intBindVar3, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " longBindVar1=" + lngBindVar1 + " intBindVar2='" + strBindVar2 +"' intBindVar3='" + intBindVar3 + "'";		
		_errorCode = intErrorCode;
	}
	
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, int intBindVar1, String strBindVar2, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " intBindVar1=" + intBindVar1 + " intBindVar2='" + strBindVar2 +"'";		
		_errorCode = intErrorCode;
	}	
	
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, String strBindVar1, int intBindVar2, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " intBindVar1=" + strBindVar1 + " intBindVar2='" + intBindVar2 +"'";		
		_errorCode = intErrorCode;
	}	

	public VeltarelSqlException(String strExcMessage, String strSqlStatement, int intBindVar1, int intBindVar2, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " intBindVar1=" + intBindVar1 + " intBindVar2=" + intBindVar2;		
		_errorCode = intErrorCode;
	}	

	// fuer Stringparameter
	public VeltarelSqlException(String strExcMessage, String strSqlStatement, String stringBindVar1, String strBindVar2, int intBindVar3, int intErrorCode)
	{		
		super();

		_message = 	strExcMessage + " '" + strSqlStatement + "'" + " StringBindVar1=" + stringBindVar1 + " StringBindVar2='" + strBindVar2 + " intBindVar3='" + intBindVar3 + "'";		
		_errorCode = intErrorCode;
	}	
	
	/**
	 * Returns the composed text instead of the superclass message, which is null because no
	 * message is passed to super().
	 */
	@Override
	public String getMessage()
	{
		return _message;
	}
	
	/**
	 * Returns the vendor code taken from the wrapped exception, which the error-code overloads
	 * compare against.
	 */
	@Override
	public int getErrorCode()
	{
		return _errorCode;
	}	

}
