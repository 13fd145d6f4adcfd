/*
 * Error for a read on a table being changed, keeping the message, SQL and code.
 */
package veltarel.sql;

/**
 * 表在变化中正读取操作
 */
public class MutatingTableException extends VeltarelSqlException
{
	private static final long serialVersionUID = 7287722193604690159L;

	public MutatingTableException(String error, String sql, int errorCode)
	{
		super(error, sql, errorCode);
	}
}
