/*
 * Static entry points that create, drop and rebuild compounds by class name or by feature id.
 * Calls by feature id find the owning class through Fid on the first id and hand each id to that
 * compound's MasterFeature. updateCompoundFeatureClass validates the slave class before asking the
 * handler to rebuild everything. In the create and update paths, a name or id that resolves to no
 * class is ignored without error.
 */
package veltarel.feature;

import java.sql.SQLException;

import oracle.sql.ARRAY;

import veltarel.feature.compound.MasterFeature;
import veltarel.management.Fid;
import veltarel.spatial.NoGeometryFoundException;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public class CompoundFactory
{
	public static void createCompoundFromFeatureClass(String featureClassName)
	throws SQLException, VeltarelException
	{
		FeatureClass master = (FeatureClass)AbstractFeatureClass.forName(featureClassName);
		if (master!=null)
		{
			// The new object is not kept; any effect comes from the CompoundFeatureClass
			// constructor itself.
			new CompoundFeatureClass(master);
		}
	}

	public static void dropCompound(String featureClassName)
	throws SQLException, VeltarelException
	{
		FeatureClassFactory.dropFeatureClass(featureClassName);
	}


	public static void createCompound(long fid)
	throws SQLException, VeltarelException, NoGeometryFoundException
	{
		long[] fids = new long[1];
		fids[0] = fid;
		updateCompoundList(fids);
	}

	public static void createCompounds(ARRAY list)
	throws VeltarelException, SQLException
	{
		if (list != null && list.length() > 0)
		{
			// Null or empty arrays do nothing, which keeps updateCompoundList from reading a
			// missing first element.
			updateCompoundList(list.getLongArray());
		}
	}

	private static void updateCompoundList(long[] fidList)
	throws SQLException, VeltarelException, NoGeometryFoundException
	{
		// The class is taken from the first id only, and every id in the list is passed to that
		// class's handler.
		Fid id = new Fid(fidList[0]);
		String fcname = id.getFeatureClassName();
		Compound compound = (Compound)AbstractFeatureClass.forName(fcname);
		if (compound != null)
		{
			MasterFeature handler = compound.getFeatureHandler();
			for (int i = 0 ; i < fidList.length ; i++)
			{
				handler.create(fidList[i]);
			}
		}
	}

	public static void updateCompoundFeatureClass(String featureClassName)
	throws SQLException, VeltarelException
	{
		Compound compound = (Compound)AbstractFeatureClass.forName(featureClassName);

		// A slave that fails validate(true, false) stops the update before the handler runs.
		if(compound != null && !compound.getSlaveClass().validate(true, false))
		{
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.VALIDATION_FAILED));
		}//Slave class must be valid before update

		if (compound != null)
		{
			compound.getFeatureHandler().create();
		}
	}
}
