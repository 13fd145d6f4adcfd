/*
 * Reads the well-known text of one spatial reference system from mdsys.cs_srs by its SRID and
 * pulls unit names out of it. getUnitAngle and getUnitDistance each run the query again through
 * getWKText, then cut out the quoted name after a UNIT token. The two map methods turn such names
 * into numeric unit codes and return 1 for any name they do not list.
 */
package veltarel.spatial.mdsys;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.util.DbConn;

public class SpatialReferenceSystem
{
	public SpatialReferenceSystem(int srid)
	{
		_srid = srid;
	}

	public String getUnitAngle() throws SQLException
	{
		String strUnitAngle = "";

		String strWKText = this.getWKText();
		String token = "UNIT [";


		// take the quoted unit name following the first UNIT token
		int pos = strWKText.indexOf(token);
		// When there is no UNIT token the result is an empty string; this includes the empty text
		// returned when the SRID has no row.
		if (pos == -1)
		{
			return strUnitAngle;
		}
		// Skips the six characters of the token plus the opening quote. For UNIT ["Meter", 1.0] at
		// position p, the name starts at p+7 and the comma is at p+13, so posLast is p+12, which
		// drops the closing quote and gives Meter.
		int posFirst = pos + 7;
		pos = strWKText.indexOf(",", pos);
		int posLast = pos - 1;
		strUnitAngle = strWKText.substring(posFirst, posLast);

		return strUnitAngle;
	}

	public String getUnitDistance() throws SQLException
	{
		String strUnitDistance = "";

		String strWKText = this.getWKText();
		String token = "UNIT [";

		int pos1 = strWKText.indexOf(token);
		int pos2 = strWKText.lastIndexOf(token);

		// A distance unit is read only when the text holds at least two UNIT tokens. With one
		// token or none the result stays empty, and with several the last one is used.
		if (pos1 != pos2 && pos2 != -1)
		{
			// take the quoted unit name following the last UNIT token
			int posFirst = pos2 + 7;
			int posLast = strWKText.indexOf(",", pos2) - 1;
			strUnitDistance = strWKText.substring(posFirst, posLast);
		}

		return strUnitDistance;
	}

	/**
	 * 	map mdsys.unit_of_measure name to VeltaRel unit code.
	 * if the name can not be mapped to the VeltaRel unit code, unknow(1)
	 * is return.
	 */
	public int mapDistanceUnitToTB(String strUnit)
	{
		int tbUnit = 1;
		// Matching is exact and case-sensitive, so a name such as "meter" falls through to code 1.
		if (strUnit.compareTo("Centimeter") == 0)
		{tbUnit = 1003;}
		else if (strUnit.compareTo("Foot (International)") == 0)
		{tbUnit = 1006;}
		else if (strUnit.compareTo("Inch") == 0)
		{tbUnit = 1009;}
		else if (strUnit.compareTo("Meter") == 0)
		{tbUnit = 1012;}
		else if (strUnit.compareTo("Mile") == 0)
		{tbUnit = 1015;}
		else if (strUnit.compareTo("Millimeter") == 0)
		{tbUnit = 1016;}
		else if (strUnit.compareTo("Yard") == 0)
		{tbUnit = 1020;}
		else if (strUnit.compareTo("Chain (Benoit)") == 0)
		{tbUnit = 1021;}
		else if (strUnit.compareTo("Link (Benoit)") == 0)
		{tbUnit = 1023;}
		else if (strUnit.compareTo("Chain") == 0)
		{tbUnit = 1026;}
		else if (strUnit.compareTo("Clarke's Foot") == 0)
		{tbUnit = 1028;}
		else if (strUnit.compareTo("Fathom") == 0)
		{tbUnit = 1032;}
		else if (strUnit.compareTo("Indian Foot") == 0)
		{tbUnit = 1035;}
		else if (strUnit.compareTo("Yard (Indian)") == 0)
		{tbUnit = 1038;}
		else if (strUnit.compareTo("Link") == 0)
		{tbUnit = 1039;}
		else if (strUnit.compareTo("Modified American Foot") == 0)
		{tbUnit = 1041;}
		else if (strUnit.compareTo("Nautical Mile") == 0)
		{tbUnit = 1045;}
		else if (strUnit.compareTo("Nautical Mile (UK)") == 0)
		{tbUnit = 1046;}
		else if (strUnit.compareTo("Rod") == 0)
		{tbUnit = 1047;}
		else if (strUnit.compareTo("Chain (Sears)") == 0)
		{tbUnit = 1048;}
		else if (strUnit.compareTo("Link (Sears)") == 0)
		{tbUnit = 1050;}
		else if (strUnit.compareTo("Yard (Sears)") == 0)
		{tbUnit = 1052;}
		else if (strUnit.compareTo("U.S. Foot") == 0)
		{tbUnit = 1054;}

		return tbUnit;
	}

	/**
	 * 	map mdsys.unit_of_measure name to VeltaRel unit code.
	 * if the name can not be mapped to the VeltaRel unit code, unknow(1)
	 * is return.
	 */
	public int mapAngleUnitToTB(String strUnit)
	{
		int tbUnit = 1;
		// Only three angle names are known; any other name keeps code 1.
		if (strUnit.compareTo("Decimal Degree") == 0)
		{tbUnit = 3001;}
		else if (strUnit.compareTo("Radian") == 0)
		{tbUnit = 3005;}
		else if (strUnit.compareTo("Gon") == 0)
		{tbUnit = 3003;}
		return tbUnit;
	}

	private String getWKText() throws SQLException
	{
		String strReturn = "";

		PreparedStatement pstmt = DbConn.getConnection().prepareStatement("select wktext from mdsys.cs_srs where srid=?");
		ResultSet rs = null;

		try
		{
			pstmt.setInt(1, _srid);
			rs = pstmt.executeQuery();
			// Only the first row is read; when there is no row, the empty string is returned.
			if (rs.next())
			{
				strReturn = rs.getString(1);
			}
		}
		finally
		{
			pstmt.close();
			if (rs != null)
			{
				rs.close();
			}
		}


		return strReturn;
	}
	/**
	 * SRID of the spatial reference system.
	 */
	private int _srid = 0;
}
