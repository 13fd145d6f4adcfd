package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import veltarel.feature.AbstractFeatureClass;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;
import veltarel.util.TbSequence;
import veltarel.util.VeltarelException;

/**
 * This class manages the feature class attributes
 */
public class TbAttribute
{
    public static final String TABLE_NAME = "TB_ATTRIBUTE";

    private AbstractFeatureClass _featureClass;

    private String _columnName;

    private String _columnCaption;

    private String _columnDefinition;

    private String _columnDescription; // general description of the feature class attribute

    private long _idAttribute;

    private long _unitID; // id of the unit

    private boolean _isSystem;

    /**
     * Constructs a new TbAttribute class.
     * Use this constructor to create a class and insert values into the database.
     * 
     * @param featureClassName the name of the feature class
     * @param columnName the name of the column
     * @param columnDefinition the definition of the column
     * @param idAttribute the ID of the attribute; a new one is taken from the sequence if not positive
     * @param columnCaption the caption
     * @param columnDescription a short description
     * @param unitID the ID of the unit
     * @param isSystem true, if it's a system attribute
     * @throws SQLException is thrown if the database queries failed
     */
    public TbAttribute(String featureClassName, String columnName, String columnDefinition, long idAttribute,
            String columnCaption, String columnDescription, long unitID, boolean isSystem) throws SQLException,
            VeltarelException
    {
        // The feature class is resolved by name once; later inserts and deletes use its id.
        _featureClass = AbstractFeatureClass.forName(featureClassName);
        _columnName = columnName;
        _columnCaption = columnCaption;
        _columnDescription = columnDescription;
        _columnDefinition = columnDefinition;
        _unitID = unitID;
        // Any id of zero or less is replaced by the next value of the TB_ATTRIBUTE sequence.
        if (idAttribute > 0)
        {
            _idAttribute = idAttribute;
        }
        else
        {
            TbTable tableDesc = new TbTable(TABLE_NAME, null);
            TbSequence sequence = new TbSequence(tableDesc.get_sequenceName());
            _idAttribute = sequence.getSequenceNextValue();
        }
        _isSystem = isSystem;
    }

    /**
     * Returns the column definition
     * 
     * @return the column definition
     */
    public String getColumnDefinition()
    {
        return _columnDefinition;
    }

    /**
     * Determinates whether the column has a default value
     * 
     * @return true, if the column has a default value
     */
    public boolean hasDefaultValue()
    {
        // The keyword search runs on an uppercased copy, so "default" and "DEFAULT" both match.
        return this.indexOfDefaultValue() > 0;
    }

    /**
     * Determines whether the column has a not null constraint
     * 
     * @return true, if column has a not null constraint
     */
    public boolean hasNotNullInlineConstraint()
    {
        return this.indexOfNotNullInlineConstraint() > 0;
    }

    /**
     * Returns the column datatype
     * 
     * @return the column datatype
     */
    public String getColumnDatatype()
    {
        // DEFAULT is checked first, so a definition is assumed to list DEFAULT before NOT NULL.
        // Example: "NUMBER(5) DEFAULT 0 NOT NULL" gives "NUMBER(5) " with the trailing space kept.
        if (hasDefaultValue())
        {
            return _columnDefinition.substring(0, indexOfDefaultValue());
        }
        else if (hasNotNullInlineConstraint())
        {
            return _columnDefinition.substring(0, indexOfNotNullInlineConstraint());
        }

        return _columnDefinition;
    }

    /**
     * Returns a String which contains the defaultValue and the inline constraint
     * 
     * @return the default value and the inline constraint
     */
    public String getDefaultValueAndInlineConstraint()
    {
        // Without a DEFAULT part this returns "", even when a NOT NULL constraint is present.
        if (!hasDefaultValue())
        {
            return "";
        }

        // Example: "NUMBER(5) DEFAULT 0 NOT NULL" gives "DEFAULT 0 NOT NULL".
        return _columnDefinition.substring(indexOfDefaultValue());
    }

    /**
     * Returns the default value without the "DEFAULT " keyword; a trailing
     * not null inline constraint is cut off.
     * 
     * @return the default value
     */
    public String getDefaultValue()
    {
        String defaultValue = null;
        String temp = null;

        if (!hasDefaultValue())
        {
            return "";
        }

        // Cutting at NOT NULL first keeps the constraint out of the value. Example: "NUMBER(5)
        // DEFAULT 0 NOT NULL" gives "DEFAULT 0 " here.
        if (hasNotNullInlineConstraint())
        {
            temp = _columnDefinition.substring(0, indexOfNotNullInlineConstraint());
            defaultValue = temp.substring(indexOfDefaultValue());
        }
        else
        {
            defaultValue = _columnDefinition.substring(indexOfDefaultValue());
        }

        // Skips the 8 characters of "DEFAULT " (keyword plus one space); "DEFAULT 0 " becomes "0
        // ".
        defaultValue = defaultValue.substring(8, defaultValue.length());

        return defaultValue;
    }

    public String getColumnName()
    {
        return _columnName;
    }

    /**
     * Adds attributes to the database table (not the feature class table!)
     * 
     * @throws SQLException is thrown if the database queries failed
     */
    public void addValues() throws SQLException
    {
        // Only the name, caption and description are bound; the ids and the system flag (1 or 0)
        // are written into the statement text.
        String sqlStmt = "Insert into TB_ATTRIBUTE (id, f_class_id, name, caption, description, unit_id, is_system) "
                + "values " + "(" + _idAttribute + "," + _featureClass.getId() + "," + "?" + "," + "?" + "," + "?"
                + ", null," + (_isSystem ? 1 : 0) + ")";

        // The column name is stored uppercased, which matches the case-insensitive delete below.
        SqlExecuter.executeSqlBind(sqlStmt, new String[] { _columnName.toUpperCase(), _columnCaption,
                _columnDescription });

        // unit_id is inserted as null and set in a second statement only for a positive unit id.
        if (_unitID > 0)
        {
            PreparedStatement stmt = DbConn.getConnection().prepareStatement(
                    "update " + TABLE_NAME + " set unit_id = ? where id = ?");

            try
            {
                stmt.setLong(1, _unitID);
                stmt.setLong(2, _idAttribute);

                stmt.execute();
            }
            finally
            {
                stmt.close();
            }
        }
    }

    /**
     * Deletes the attribute(s)
     * 
     * @throws SQLException is thrown if the database queries failed
     */
    public void deleteValue() throws SQLException
    {
        // Removes every row of this feature class whose name matches without regard to case.
        PreparedStatement stmt = DbConn.getConnection().prepareStatement(
                "delete from " + TABLE_NAME + " where f_class_id = ? " + "and upper(" + "name" + ") = upper(?)");

        try
        {
            stmt.setInt(1, _featureClass.getId());
            stmt.setString(2, _columnName.toUpperCase());

            stmt.execute();
        }
        finally
        {
            stmt.close();
        }
    }

    private int indexOfDefaultValue()
    {
        // Returns -1 when the keyword is absent; the has... methods rely on this.
        return _columnDefinition.toUpperCase().indexOf("DEFAULT");
    }

    private int indexOfNotNullInlineConstraint()
    {
        return _columnDefinition.toUpperCase().indexOf("NOT NULL");
    }

    /**
     * Remove all attributes, which are associated with the specified feature
     * class, from the TB_ATTRIBUTE table (not feature class table!).
     * 
     * @param afc The feature class, which should be removed from TB_ATTRIBUTE.
     */
    public static void deleteByFC(AbstractFeatureClass afc) throws SQLException
    {
        // Removes all attribute rows of the class in one statement, whatever their names.
        PreparedStatement st = DbConn.getConnection().prepareStatement(
                "delete from " + TABLE_NAME + " where f_class_id = ?");

        try
        {
            st.setInt(1, afc.getId());
            st.execute();
        }
        finally
        {
            st.close();
        }
    }
}
