/*
 * A feature class of surface or line type (getType 'S' or 'I') that owns a slave line class named
 * with the _L suffix, with TB_COMPOUND linking the two ids. deployInVeltarel creates the slave
 * with a FID_PARENT column, its rules and a relation, then records the pair. init reads the child
 * id back, and getSlaveClass resolves it lazily and caches it in members. Version enabling and
 * disabling, emptying and trigger switching also reach the slave. A type-specific MasterFeature
 * handler, built in the constructor, does the per-feature compound work.
 */
package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbCompound;
import veltarel.dictionary.TbRelations;
import veltarel.feature.compound.MasterFeature;
import veltarel.feature.compound.TBLineString;
import veltarel.feature.compound.TBSurface;
import veltarel.feature.rule.FeatureClassRule;
import veltarel.feature.rule.Rule;
import veltarel.feature.rule.RuleTrigger;
import veltarel.feature.rule.TriggerBodySection;
import veltarel.feature.table.InvalidTriggerException;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public class Compound extends FeatureClass implements IFClassGroup
{
	/**
	 * Appended to this class's name to name the slave, e.g. ROADS gives ROADS_L. A name passing
	 * isInvalidName has at most 23 characters, so the slave name has at most 25.
	 */
	public static final String SFX_SLAVE_TABLE = "_L";
	/**
	 * Key under which the resolved slave class is cached in members.
	 */
	private static final String KEY_SLAVE_CLASS = "slave";

	/**
	 * Per-instance cache; the only key put here is KEY_SLAVE_CLASS.
	 */
	private Hashtable members;


	/**
	 * Stays -1 until deployInVeltarel registers the compound.
	 */
	private int _compoundId;
	/**
	 * Slave class id from TB_COMPOUND, or -1 when none is known; it is also reset to -1 when
	 * resolving the class fails.
	 */
	private int _childFClassID;
	/**
	 * Built once in the constructor from getType; the constructor throws for any type other than
	 * 'S' or 'I'.
	 */
	private MasterFeature cfHandler;

	/**
	 * True when the class is the parent or the child in any compound row. Driver errors are
	 * wrapped with the SQL text, and close failures are ignored so they cannot replace the result.
	 */
	public static boolean containsAny(FeatureClass fc) throws SQLException
	{
		String SQL ="select count(*) from TB_COMPOUND where PARENT_F_CLASS_ID=? OR CHILD_F_CLASS_ID=?";
		PreparedStatement statement = null;
		ResultSet rs = null;
		int count = 0;

		try {
			statement = DbConn.getConnection().prepareStatement(SQL);
			statement.setInt(1, fc.getId());
			statement.setInt(2, fc.getId());
			rs = statement.executeQuery();
			if (rs.next())
			{
				count = rs.getInt(1);
			}

		}
		catch(SQLException e)
		{
			throw new VeltarelSqlException(e.getMessage(), SQL, e.getErrorCode());
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (SQLException ex){}
			try {
				if (statement != null)
					statement.close();
			}
			catch (SQLException ex2){}
		}

		return (count > 0);
	}

	/**
	 * Resolves the parent class name of each matching row through forName and casts it to
	 * Compound, so a class that is a child yields its parent compound. The inner join drops rows
	 * whose parent has no TB_DICTIONARY entry.
	 */
	public static List getCompoundsFor(FeatureClass fc) throws SQLException, VeltarelException
	{
		String SQL ="select F_CLASS_NAME from TB_COMPOUND C  INNER JOIN TB_DICTIONARY D ON D.f_class_id=C.parent_f_class_id where C.PARENT_F_CLASS_ID=? OR C.CHILD_F_CLASS_ID=?";
		PreparedStatement statement = null;
		ResultSet rs = null;
		List ret = new ArrayList();

		try {
			statement = DbConn.getConnection().prepareStatement(SQL);
			statement.setInt(1, fc.getId());
			statement.setInt(2, fc.getId());
			rs = statement.executeQuery();
			while (rs.next())
				ret.add((Compound)AbstractFeatureClass.forName(rs.getString(1)));
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (SQLException ex){}
			try {
				if (statement != null)
					statement.close();
			}
			catch (SQLException ex2){}
		}

		return ret;
	}

	/**
	 * The handler is created after super(template) has run, so getType is read from the
	 * initialised base; an unknown type aborts construction.
	 */
	public Compound(FeatureClassTemplate template)
	throws SQLException, VeltarelException
	{
		super(template);
		members = new Hashtable();
		_compoundId = -1;
		_childFClassID = -1;
		cfHandler = this.newFeatureHandler(this.getType());
	}

	/**
	 * Always two entries: this class at index 0 and whatever getSlaveClass returns at index 1. The
	 * loops below skip this class by identity.
	 */
	public AbstractFeatureClass[] getRelatedClasses()
	{
		AbstractFeatureClass[] fClasses = new AbstractFeatureClass[2];
		fClasses[0] =  this;
		fClasses[1] =  this.getSlaveClass();
		return(fClasses);
	}

	/**
	 * A cache hit returns the stored class. Otherwise, with a positive child id, the class is
	 * loaded through forId and cached. If that lookup fails, the failure is swallowed, the id is
	 * set to -1 so later calls stop retrying, and null is returned. With no id known, null is
	 * returned and nothing is cached.
	 */
	public FeatureClass getSlaveClass()
	{
		FeatureClass result = null;
		if (members.containsKey(KEY_SLAVE_CLASS))//Check if slave class is cached in memory
		{
			result = (FeatureClass)members.get(KEY_SLAVE_CLASS);
		}
		else
		{
			if (_childFClassID > 0)
			{
				try
				{
					result = (FeatureClass)AbstractFeatureClass.forId(_childFClassID);
					members.put(KEY_SLAVE_CLASS, result);
				}
				catch (SQLException | VeltarelException e)
				{
					_childFClassID = -1;
				}
			}
		}

		return result;
	}

    /**
     * The compound itself is handled by super first; the identity check keeps it from being
     * processed a second time in the loop.
     */
    public void versionEnable()
    throws VeltarelException, SQLException
    {
    	super.versionEnable();

    	AbstractFeatureClass[] relatedClasses = getRelatedClasses();

    	for (int i = 0; i < relatedClasses.length; i++)
    	{
    		if (relatedClasses[i] != this)
    		{
    			relatedClasses[i].versionEnable();
    		}
    	}
    }

    public void versionDisable()
    throws SQLException, VeltarelException
    {
    	super.versionDisable();

    	AbstractFeatureClass[] relatedClasses = getRelatedClasses();

    	for (int i = 0; i < relatedClasses.length; i++)
    	{
    		if (relatedClasses[i] != this)
    		{
    			relatedClasses[i].versionDisable();
    		}
    	}
    }

    /**
     * Uses &= so every related class is still asked after one answers false; the result is true
     * only if all of them can be disabled.
     */
    public boolean canVersionDisable()
    throws SQLException, VeltarelException
    {
    	boolean canBeDisabled = super.canVersionDisable();
    	AbstractFeatureClass[] relatedClasses = this.getRelatedClasses();

    	for (int i = 0; i < relatedClasses.length; i++)
    	{
    		if (relatedClasses[i] != this)
    		{
    			canBeDisabled &= relatedClasses[i].canVersionDisable();
    		}
    	}

    	return canBeDisabled;
    }


	/**
	 * Only the name length is checked here, through isInvalidName.
	 */
	protected void validateAttributes()
	throws FeatureClassNameToLongException, ManagementException, CompoundException
	{
		if(isInvalidName(_featureClassName))
			throw new  CompoundException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.COMPOUND_NAME_TO_LONG,_featureClassName));
	}

	/**
	 * Names longer than 23 characters are rejected: 24 characters fails and 23 passes.
	 */
	protected boolean isInvalidName(String name)
	{
		return name.length() > 23;
	}

	/**
	 * Runs the base deployment first, then uses getId() for the slave's parent id and for the
	 * compound row. Next it adds the delete rule and collects the body section ids of its
	 * triggers. It then adds the invalid_geometry_error column and creates the slave with its
	 * compound rule and refreshed triggers. Last, it records the compound and the relation, so
	 * _compoundId is set only when every earlier step succeeded.
	 */
	protected void deployInVeltarel()
	throws SQLException, VeltarelException
	{
		super.deployInVeltarel();
		char compType = getType();
		FeatureClassRule[] sections = null;
		RuleTrigger[] triggers = null;
		Vector ruleSections = new Vector();
		Hashtable sectionNames = new Hashtable();
		String secName = "";
		addRule(new Rule(Rule.DELETE_COMPOUND));
		triggers = RuleTrigger.forFeatureClass(this);
		for (int i = 0 ; i < triggers.length ; i++ )
		{
			sections = triggers[i].getAllBodySections();
			for (int j = 0; j < sections.length; j++)
			{
				TriggerBodySection sec = sections[j];
				secName = Integer.toString(sec.id);
				// Collects distinct section ids across all triggers, keyed by the id as a string.
				if (!sectionNames.containsKey(secName))
				{
					sectionNames.put(secName, new Integer(sections[j].id));
				}
			}
		}
		if (ruleSections.size() > 0)
			addRules((Rule[])ruleSections.toArray(new Rule[ruleSections.size()]));

		// Column that updateParentWithState writes error text into.
		TbAttribute attr = new TbAttribute(_featureClassName, "invalid_geometry_error", "varchar2(2000)", -1, "invalid_geometry_error", "", 0 , true);
		getFeatureTable().addColumns(new TbAttribute[]{attr});
		FeatureClassTemplate template = new FeatureClassTemplate(this);
		// The slave copies this class's template but gets the _L name, line type 'L', this class
		// as parent, and a FID_PARENT column pointing back to parent features.
		template._featureClassName = this.getName()+SFX_SLAVE_TABLE;
		template._featureClassCaption = PropertyFile.MESSAGES.getString("SingleSegmentCompound")+ " [ "+this.getCaption()+" ]";
		template._featureType = 'L' ;
		template._parentFeatureClassID = this.getId();
	    template.addColumn("FID_PARENT", "Number(10) not null");

		AbstractFeatureClass slaveClass = AbstractFeatureClass.instantiate(template);
		// Surface compounds get the surface rule and every other type gets the line-string rule;
		// the rule parameter is the upper-cased slave name.
		Rule rule = new Rule((compType == 'S' ? Rule.COMPOUND_SURFACE : Rule.COMPOUND_LINESTRING) );
		rule.setParams(new String[]{template.getName().toUpperCase()});
		slaveClass.addRule(rule);
		slaveClass.getFeatureTable().refreshRuleTriggers();
		TbCompound comObj = new TbCompound();
		// Stores the id returned for the new TB_COMPOUND row pairing the slave and this class.
		_compoundId	= comObj.insertCompound(slaveClass.getId(), this.getId());
		TbRelations.insertRelation(this.getName(), "FID", slaveClass.getName(), "FID_PARENT", "D");

  }


	/**
	 * Slave rows are truncated first, then this class's own rows.
	 */
	public void empty()
	throws SQLException, VeltarelException
	{
		getSlaveClass().truncate();
		super.truncate();
	}

	/**
	 * Returns a LineFeature for 'I' and a PolygonFeature for 'S'; the second fits the LineFeature
	 * variable, so PolygonFeature extends it. Any other type yields null.
	 */
	public Feature getFeature(long fid)
	{
		LineFeature feature = null;

        switch (getType())
        {
            case 'I':
            	feature = new LineFeature(this, fid);
                break;

            case 'S':
            	feature = new PolygonFeature(this, fid);
                break;

            default:
                break;
        }

        return feature;
	}

	/**
	 * Set only by deployInVeltarel; -1 otherwise.
	 */
	public int getCompoundId()
	{
		return(_compoundId);
	}

	/**
	 * The TB_COMPOUND row is removed before the base drop runs.
	 */
	public void drop()
	throws SQLException, VeltarelException
	{
		TbCompound tbc = new TbCompound();
		tbc.deleteCompound(getId());
		super.drop();
	}

	/**
	 * Reads the child id for this parent. When several rows match, only the first is used; when
	 * none match, the id becomes -1. Close errors are ignored.
	 */
	protected void init()
	throws SQLException
	{
		String SQL = "select child_f_class_id from TB_COMPOUND WHERE parent_f_class_id = ?";
		PreparedStatement qStmt = null;
		ResultSet rs = null;
		try {
			qStmt = DbConn.getConnection().prepareStatement(SQL);
			qStmt.setInt(1, this.getId()); // Filter to get only the compounds for this class
			rs = qStmt.executeQuery();
			if (rs.next())
			{
				_childFClassID = rs.getInt(1);
			}
			else
				_childFClassID = -1;
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (SQLException ex){}
			try {
				if (qStmt != null)
					qStmt.close();
			}
			catch (SQLException ex2){}
		}

	}

	public MasterFeature getFeatureHandler()
	{
		return cfHandler;
	}

	/**
	 * Maps 'S' to TBSurface and 'I' to TBLineString; any other char fails with
	 * UNKNOWN_COMPOUND_TYPE naming that char.
	 */
	private MasterFeature newFeatureHandler(char type)
	throws SQLException, VeltarelException
	{
		MasterFeature handler;
		switch (type)
		{
			case 'S':
						handler = new TBSurface(this);
						break;
			case 'I':
						handler = new TBLineString(this);
						break;
			default:
				throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNKNOWN_COMPOUND_TYPE,
						new String(new char[]{type})));
		}
		return handler;
	}

	/**
	 * Writes msg into INVALID_GEOMETRY_ERROR of the row with this fid. The message is placed
	 * inside a quoted SQL literal, so single quotes are first turned into backticks to keep the
	 * literal intact, e.g. can't becomes can`t. A null msg throws NullPointerException.
	 */
	public void updateParentWithState(long fid, String msg)
	throws SQLException
	{
  		msg = msg.replace('\'','`');
		String SQL = "update "+getName()+" set INVALID_GEOMETRY_ERROR = '"+msg +"'"+ " where fid = ? ";
		PreparedStatement qStmt = DbConn.getConnection().prepareStatement(SQL);

		try
		{
			qStmt.setLong(1, fid);
			qStmt.execute();
		}
		catch (SQLException e)
		{
        	throw new VeltarelSqlException(e.getMessage(), SQL, e.getErrorCode());
		}
		finally
		{
			qStmt.close();
		}
	}

	/**
	 * Refreshes the slave's rule triggers after switching its compound trigger off;
	 * enableCompoundTrigger does the same after switching it on.
	 */
	public void disableCompoundTrigger()
	throws SQLException, FeatureTypeException, InvalidTriggerException {
		getSlaveClass().getFeatureTable().disableCompoundTigger();
		getSlaveClass().getFeatureTable().refreshRuleTriggers();
	}

	public void enableCompoundTrigger()
	throws SQLException, FeatureTypeException, InvalidTriggerException {

		getSlaveClass().getFeatureTable().enableCompoundTigger();
		getSlaveClass().getFeatureTable().refreshRuleTriggers();
	}

}
