package veltarel.dictionary;

import java.sql.SQLException;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.SqlHelper;
import veltarel.util.TbSequence;

/**
 * Klasse zur allgemeinen Behandlung der DB-Tabellen
 *
 */
public class TbTable
{

	public TbTable (String tableName, String keyColumn)
	{
		//- Parameter setzen
		_tableName = tableName;
		// A null key column keeps the default ID.
		if ( keyColumn != null )
			_keyColumn = keyColumn;
		// The default sequence name is the table name plus _S, e.g. TB_JOB gives TB_JOB_S;
		// setSequenceName overrides it.
		_sequenceName = _tableName + TB_SEQUENCE_EXTENSION;
	}
	
	/**
	 * Setzt den Namen der Sequenz
	 * @param sequenceName
	 */
	public void setSequenceName(String sequenceName)
	{
		_sequenceName = sequenceName;
	}
	
	
	public String get_sequenceName()
	{
		return _sequenceName;
	}

	/**
	 * Loescht eine Spalte aus einer Tabelle
	 * @param columnName
	 * @throws SQLException
	 */
	public void dropColumnFromTable(String columnName) throws SQLException
	{
		// The column is dropped first, then its TbGnControl entry.
		dropColumn(columnName); // runter mit der Spalte
		dropControl(columnName); //Runter mit dem Kontrollobjekt wenn ueberhaupt
	}
	
	/**
	 * Setzt den Wert der Sequenz, wenn sie nicht mit dem MaxWert d. Spalte korespondiert
	 * @param defaultValue
	 * @throws SQLException
	 */
	public void resetSequence( long defaultValue ) throws SQLException
	{
		try
		{
			//- holen des aktuellen MaxID Wertes (der Schluesselspalte)
			long keycolumnMax = SqlHelper.getMaxFID(_keyColumn, _tableName);
			//- holen der Sequence
			TbSequence seq = new TbSequence(_sequenceName);
			// A maximum of 0 is treated as an empty table, so the sequence is dropped and
			// recreated at defaultValue.
			if ( keycolumnMax == 0 )
			{
				//- Wenn Max nicht existiert, Sequence neu anlegen zum Default-Wert
				seq.drop();
				seq.create(defaultValue);
			}
			else
			{
				//- Wenn Max existiert, Differenz errechnen
				long incrMax = keycolumnMax - seq.getSequenceNextValue();
				if ( incrMax != 0 )
				{
					//- Sequence auf MaxWert setzen
					seq.incrementBy(incrMax);
					//- einmal holen
					long sequence_next = seq.getSequenceNextValue();
					//- und neu setzen, weil sich der Wert schon veraendert hat
					seq.incrementBy(1);
				}
			}
		}
		catch (SQLException e)
		{
			// 942 is the Oracle error code for a missing table or view; in that case the method
			// returns quietly.
			if (e.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS)	
				throw e;
			else {
				return;
			}				
		}
	}
	
	/**
	 * Loescht die Spalte aus der Tabelle (!)
	 * @param columnName
	 * @throws SQLException
	 */
	private void dropColumn(String columnName) throws SQLException
	{
		SqlExecuter.executeSql("alter table " + _tableName + " drop column " + columnName);
	}

	/**
	 * Loescht ein Kontrollobjeckt (!)
	 * @param columnName
	 */
	private void dropControl(String columnName) throws SQLException
	{
		TbGnControl.deleteFor (_tableName, columnName);
	}

    public static final String 
        TB_DICTIONARY = "TB_DICTIONARY",
        TB_RULE_BASE = "TB_RULE_BASE",
        TB_LABEL_DEF = "TB_LABEL_DEF",
        TB_RULE_PARAM = "TB_RULE_PARAM",
        TB_ATTRIBUTE = "TB_ATTRIBUTE",
        TB_NET_SCOND_DEF = "TB_NET_SCOND_DEF",
        TB_JOB_VERSION = "TB_JOB_VERSION",
        TB_JOB_FCLASS = "TB_JOB_FCLASS",
        TB_JOB = "TB_JOB",
        TB_JOB_PERIMETER = "TB_JOB_PERIMETER",                
        TB_JOB_TOPIC = "TB_JOB_TOPIC",
        TB_JOB_TOPIC_STATE = "TB_JOB_TOPIC_STATE",
        TB_JOB_TYPE_DEF = "TB_JOB_TYPE_DEF",
        TB_JOB_TYPE = "TB_JOB_TYPE",
        TB_JOB_DICTIONARY = "TB_JOB_DICTIONARY",
        TB_SECURITY_LOG = "TB_SECURITY_LOG",
        TB_SETTINGS = "TB_SETTINGS",
        TB_DATACHECK = "TB_DATACHECK",
        TB_SEQUENCE_EXTENSION = "_S";	// Standard - Sequenzname-Extension
    
	private String _sequenceName =	 "";
	private String _tableName = 	 "";
	private String _keyColumn = 	 "ID";
}
