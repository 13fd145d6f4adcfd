/*
 * Holds the axes of a spatial dimension array and builds the matching MDSYS.SDO_DIM_ARRAY database
 * object by running its constructor through a callable statement. The factories give two or three
 * axes bounded from minus to plus one million with the caller's tolerance.
 */
package veltarel.spatial.mdsys;

import java.sql.CallableStatement;
import java.sql.SQLException;

import veltarel.util.DbConn;

public class DimInfo {
	private DimInfoElement[] _aDims;
	
	public static DimInfo infinity2D(double tolerance) {
		return new DimInfo(
			new DimInfoElement("X", -1E+6, 1E+6, tolerance),
			new DimInfoElement("Y", -1E+6, 1E+6, tolerance)
		);
	}
	
	public static DimInfo infinity3D(double tolerance) {
		return new DimInfo(
			new DimInfoElement("X", -1E+6, 1E+6, tolerance),
			new DimInfoElement("Y", -1E+6, 1E+6, tolerance),
			new DimInfoElement("Z", -1E+6, 1E+6, tolerance)
		);
	}


	public DimInfo(DimInfoElement d1) {
		this(new DimInfoElement[] { d1 });
	}

	public DimInfo(DimInfoElement d1, DimInfoElement d2) {
		this(new DimInfoElement[] { d1, d2 });
	}

	public DimInfo(DimInfoElement d1, DimInfoElement d2, DimInfoElement d3) {
		this(new DimInfoElement[] { d1, d2, d3 });
	}

	public DimInfo(DimInfoElement d1, DimInfoElement d2, DimInfoElement d3, DimInfoElement d4) {
		this(new DimInfoElement[] { d1, d2, d3, d4 });
	}

	/**
	 * Keeps only the first unbroken run of non-null elements. For {null, X, Y, null, Z}, first is
	 * 1 and last becomes 2 at the null at index 3, so X and Y are copied and Z is dropped.
	 */
	public DimInfo(DimInfoElement[] aDims) {
		int i, first, last;

		first = -1;
		last = -2;

		for (i=0; i<aDims.length; i++)
			if (aDims[i]!=null) {
				if (first<0)
					first = i; // find first
			}
			else {
				if (first>=0 && last<0) last = i-1;
			}

		if (first>=0 && last<0) last=aDims.length-1;
			
		_aDims = new DimInfoElement[last-first+1];
		System.arraycopy(aDims, first, _aDims, 0, last-first+1);
	}

	public Object getDbObject() throws SQLException {
		String sql = getDbConstructor(_aDims);
		CallableStatement cstmt = null;
		Object retval = null;

		try {
			cstmt = DbConn.getConnection().prepareCall(sql);
			// Slot 1 receives the returned dimension array, so element values start at slot 2.
			cstmt.registerOutParameter(1, java.sql.Types.STRUCT, "MDSYS.SDO_DIM_ARRAY");
			for (int i=0; i<_aDims.length; i++) {
				// Each element takes four slots from i*4+2 in constructor order: name, lower
				// bound, upper bound and tolerance. With two axes, X uses slots 2 to 5 and Y uses
				// 6 to 9.
				cstmt.setString	(i*4+1+1, _aDims[i].getName());
				cstmt.setDouble	(i*4+2+1, _aDims[i].getLB());
				cstmt.setDouble	(i*4+3+1, _aDims[i].getUB());
				cstmt.setDouble	(i*4+4+1, _aDims[i].getTolerance());
			}
		
			cstmt.execute();
			retval = cstmt.getObject(1);
		}
		finally {
			// A failure while closing is ignored so it does not replace an exception from the call
			// itself.
			try { if (cstmt!=null) cstmt.close(); } catch(SQLException e) {}
		}
		return retval;
	}

	/**
	 * Emits one SDO_DIM_ELEMENT with four placeholders per element, so the text matches the
	 * bindings made in getDbObject.
	 */
	private String getDbConstructor(DimInfoElement[] elems) {
		StringBuffer retval = new StringBuffer();
		retval.append("{ ? = call MDSYS.SDO_DIM_ARRAY(");
		for (int i=0; i<elems.length; i++) {
			if (i>0) retval.append(", ");
			retval.append("MDSYS.SDO_DIM_ELEMENT(?,?,?,?)");
		}
		retval.append(") }");

		return retval.toString();
	}

}
