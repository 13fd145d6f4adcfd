package veltarel.dictionary;

import veltarel.util.VeltarelException;

public class NoRowInTbInfoFoundException extends VeltarelException {

	/**
	 * Creates a new NoRowInTbInfoFoundException
	 * @param colName String with the name of the column.
	 */
  public NoRowInTbInfoFoundException(String colName)
  {
    // The column name passed in becomes the whole exception message text.
    super(colName);
  }

	private static final long serialVersionUID = 2768707129656234557L;

}
