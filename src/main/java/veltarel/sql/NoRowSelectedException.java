/*
 * Thrown when a single-value read finds no row; ScalarQueryExecuter passes the SQL text as
 * message.
 */
package veltarel.sql;

import veltarel.util.VeltarelException;

/**
 * ScalarQueryExecuter中定义的所有Read方法都只读取一个值，
 * 这个异常用来在读取时没有读取到任何的值.
 */
public class NoRowSelectedException extends VeltarelException
{
	private static final long serialVersionUID = 2126622674033077259L;
	public NoRowSelectedException(String error)
	{
		super(error);
	}
}
