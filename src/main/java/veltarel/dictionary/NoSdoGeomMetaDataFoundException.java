package veltarel.dictionary;

import veltarel.util.VeltarelException;

/**
 * This exception says that sdo_geom_metadata for a table has not been found.
 */

public class NoSdoGeomMetaDataFoundException extends VeltarelException {

	/**
	 * Creates a new NoSdoGeomMetaDataFoundException 
	 * @param tablename String with the table name.
	 */
  public NoSdoGeomMetaDataFoundException(String tablename)
  {
    // The table name passed in becomes the whole exception message text.
    super(tablename);
  }

	private static final long serialVersionUID = 7369151216793693056L;


}
