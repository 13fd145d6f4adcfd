/*
 * Looks up the major unit id of a unit type by name, backed by a lazily filled cache of every row
 * in TB_UNIT_TYPE. getInstance hands out one shared object. getMajorUnitIdFromName first calls
 * fetchInformation, which queries the table once and keys the map by upper-cased name. It then
 * upper-cases the caller's name the same way, so lookups ignore case. clearCache drops the map so
 * the next lookup reloads it from the database.
 */
package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;

public class TbUnitType
{
	/**
	 * Created on the first getInstance call and reused afterwards; clearCache keeps this object
	 * and only empties its map.
	 */
	private static TbUnitType instance;

	/**
	 * Type names as plain strings; lookups upper-case both sides, so any casing of these matches
	 * the stored rows.
	 */
	public static String UNIT_TYPE_ACCELERATION = "Acceleration";
	public static String UNIT_TYPE_ANGLE = "Angle";
	public static String UNIT_TYPE_AREA = "Area";
	public static String UNIT_TYPE_CAPACITANCE = "Capacitance";
	public static String UNIT_TYPE_CHARGE = "Charge";
	public static String UNIT_TYPE_CONDUCTIVITY = "Conductivity";
	public static String UNIT_TYPE_CURRENT = "Current";
	public static String UNIT_TYPE_ENERGY = "Energy";
	public static String UNIT_TYPE_FORCE = "Force";
	public static String UNIT_TYPE_FORCEPERLENGTH = "ForcePerLength";
	public static String UNIT_TYPE_FREQUENCY = "Frequency";
	public static String UNIT_TYPE_HEADLOSS = "HeadLoss";
	public static String UNIT_TYPE_ILLUMINANCE = "Illuminance";

	public static String UNIT_TYPE_INDUCTANCE = "Inductance";
	public static String UNIT_TYPE_LENGTH = "Length";
	public static String UNIT_TYPE_LUMINANCE = "Luminance";
	public static String UNIT_TYPE_LUMINOUSFLUX = "LuminousFlux";
	public static String UNIT_TYPE_LUMINOUSINTENSITY = "LuminousIntensity";
	public static String UNIT_TYPE_MASS = "Mass";
	public static String UNIT_TYPE_MASSDENSITY = "MassDensity";
	public static String UNIT_TYPE_MASSPERLENGTH = "MassPerLength";
	public static String UNIT_TYPE_POWER = "Power";
	public static String UNIT_TYPE_POWERDENSITY = "PowerDensity";
	public static String UNIT_TYPE_PRESSURE = "Pressure";
	public static String UNIT_TYPE_RESISTANCE = "Resistance";
	public static String UNIT_TYPE_RESISTANCEPERLENGTH = "ResistancePerLength";
	public static String UNIT_TYPE_SOLIDANGLE = "SolidAngle";
	public static String UNIT_TYPE_SUBSTANCEAMOUNT = "SubstanceAmount";
	public static String UNIT_TYPE_TEMPERATURE = "Temperature";
	public static String UNIT_TYPE_TIME = "Time";
	public static String UNIT_TYPE_TORQUE = "Torque";
	public static String UNIT_TYPE_UNKNOWN = "Unknown";
	public static String UNIT_TYPE_VELOCITY = "Velocity";
	public static String UNIT_TYPE_VOLTAGE = "Voltage";
	public static String UNIT_TYPE_VOLUME = "Volume";
	public static String UNIT_TYPE_VOLUMETRICFLOW = "VolumetricFlow";

	/**
	 * Maps the upper-cased type name to a Long major unit id; null means not loaded, which makes
	 * fetchInformation query again.
	 */
	private HashMap unitNameToId;

	private TbUnitType()
	{
	}

	public static TbUnitType getInstance()
	{
		if (instance == null)
		{
			instance = new TbUnitType();
		}

		return instance;
	}

	/**
	 * Does nothing when no instance exists yet, since nothing has been cached.
	 */
	public static void clearCache()
	{
		TbUnitType theInstance = instance;

		if (theInstance != null)
		{
			theInstance.unitNameToId = null;
		}
	}

	/**
	 * Returns 0 when the name has no row, so 0 doubles as the not-found value. For example,
	 * "length" becomes "LENGTH" and is found if the table holds "Length" in any casing.
	 */
	public long getMajorUnitIdFromName(String name)
	throws SQLException
	{
		fetchInformation();

		name = normalizeUnitTypeName(name);

		Long result = ((Long) unitNameToId.get(name));

		if (result != null)
		{
			return result.longValue();
		}
		else
		{
			return 0;
		}
	}

	private String normalizeUnitTypeName(String name)
	{
		// A null name, from a caller or from a NULL NAME column, maps to the same empty-string key
		// instead of throwing.
		if (name == null)
		{
			name = "";
		}
		else
		{
			name = name.toUpperCase();
		}

		return name;
	}

	/**
	 * Loads only once. The map is assigned only after the query succeeds, so after a failed load it
	 * stays null and the next call retries.
	 */
	private void fetchInformation()
	throws SQLException
	{
		if (this.unitNameToId != null)
		{
			return;
		}

		// Rows go into a local map first, so a failure part way through never leaves a half-filled
		// cache visible.
		HashMap loadedMap = new HashMap();

		String sql = "select NAME, ID_MAJOR_UNIT from TB_UNIT_TYPE";
		PreparedStatement statement = DbConn.getConnection().prepareStatement(sql);

		try
		{
			ResultSet resultSet = statement.executeQuery();

			try
			{
				while (resultSet.next())
				{
					String name = normalizeUnitTypeName(resultSet.getString(1));
					Long majorUnitId = new Long(resultSet.getLong(2));

					// Names differing only in case collide here, and the later row overwrites the
					// earlier one.
					loadedMap.put(name, majorUnitId);
				}
			}
			finally
			{
				resultSet.close();
			}
		}
		catch (SQLException e)
		{
			// The driver error is rewrapped with the SQL text; the statement is still closed by
			// the finally block.
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		}
		finally
		{
			statement.close();
		}

		this.unitNameToId = loadedMap;
	}
}
