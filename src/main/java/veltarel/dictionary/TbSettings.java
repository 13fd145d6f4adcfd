package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.management.ManagementException;
import veltarel.management.Structure;
import veltarel.util.DbConn;

/**
 * Klasse für die Tabellendefinition TB_SETTINGS
 *
 *
 */
 
public class TbSettings {
	
	public TbSettings(String itemKey){
		_itemKey = itemKey;
	}
	
	/**
	 * diese Methode liefert den Wert zum Key Attribut
	 * @return
	 * @throws SQLException
	 * @throws ManagementException
	 * @throws NoRowInTbInfoFoundException 
	 */
	public String getValue() throws SQLException, ManagementException, NoRowInTbInfoFoundException {
	   	// Stays empty when no row matches; a NULL itemvalue comes back as null.
	   	String retValue = "";
	   	PreparedStatement statement = null;
	   	ResultSet result = null;
	   			   	
	   	// SQL-Statement zum abfragen einer TB_SETTINGS-Zeile
	   	String tsql = "select itemvalue from " + TB_Table + " where upper(user_id) = ? and upper(itemkey) = ?"; 
	   	// The key is compared ignoring case. _bCurrentUser starts true and is never changed in
	   	// this class, so only rows for the current login are read, never the ALL rows. Only the
	   	// first matching row is used.
	   	try
	   	{
	   		// Statement mit SQL-String "parsen"
	   		statement = DbConn.getConnection().prepareStatement(tsql);
	   		// aktuellen Benutzernamen setzen
	   		statement.setString(1, this._bCurrentUser ? Structure.getLoginID() : "ALL");	   		
	   		// den gewünschten Key übergeben
	   		statement.setString(2, this._itemKey.toUpperCase());
	   		// SQL-Statement an die vorhandene Datenbankverbindung senden und 
	   		// den Rückgabawert verarbeiten
	   		result = statement.executeQuery();
	   		// das Résultat setzen
	   		if(result.next())
	   			retValue = result.getString(1);	
	   	}
	   	finally
	   	{	   		
	   		if (result != null)
	   			result.close();
	   		if (statement != null)
	   			statement.close();	   		
	   	}	   		   	
	   	return retValue;
	   }

	
	/**
	 * der Key Attribut in der Tabelle TB_Settings
	 */
	private String _itemKey = "";
	
	/**
	 * das Attribut bestimmt den aktuellen Benutzer
	 */
	private boolean _bCurrentUser=true;
	
	/**
	 * Konstante / Tabellename
	 */
	private final String TB_Table ="TB_SETTINGS";



}
