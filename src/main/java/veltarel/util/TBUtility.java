package veltarel.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import veltarel.feature.FeatureException;
import veltarel.management.ManagementException;
import veltarel.sql.VeltarelSqlException;

/**
 *
 * This class provides some utility methods<br><br>
 * 
 * This class is not instantiable.
 * <br>
 *
 */
public abstract class TBUtility {

    public static final String LIST_SEPARATOR_SEMICOLON = ";";

	/**
	 * Returns the current moment with millisecond precision; the Calendar time zone does not
	 * affect the stored instant.
	 */
	public static Timestamp getTimeStamp() {
		Calendar ca = Calendar.getInstance();
		java.util.Date datum1 = ca.getTime();
		return new Timestamp(datum1.getTime());
	}
	
	private static GeometryMetadata getGeometryMetaData(String tableName, String columnName) throws FeatureException, ManagementException, SQLException {
	    return new GeometryMetadata(tableName, columnName); 
	}
	
	/**
	 * Builds metadata only when owner names the connected user, compared case-insensitively; any
	 * other owner throws FeatureException 20198. A null owner throws NullPointerException.
	 */
	private static GeometryMetadata getGeometryMetaData(String tableName, String columnName, String owner) throws FeatureException, ManagementException, SQLException{
	    GeometryMetadata gmd = null;
	    if (owner.toUpperCase().compareTo(DbConn.getConnection().getMetaData().getUserName().toUpperCase())==0) { //owner is current user -> no schema prefix needed
	        gmd = new GeometryMetadata(tableName, columnName);
	    }
	    // gmd stays null exactly when owner differs from the connected user.
	    if (gmd==null) {
	        // throw exception if no suitable gmd was found.
	        throw new FeatureException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.NO_SPATIAL_METADATA_FOUND, "'"+owner+"'.'"+tableName+"'"));
	    }

	    return gmd;
	}

	public static int getDimension(String tableName, String columnName) throws SQLException, FeatureException, ManagementException {
	    GeometryMetadata gmd = getGeometryMetaData(tableName, columnName);
	    return gmd.getNoOfDims();
	}
	
	public static int getDimension(String tableName, String columnName, String owner) throws SQLException, FeatureException, ManagementException {
	    GeometryMetadata gmd = getGeometryMetaData(tableName, columnName, owner);
	    return gmd.getNoOfDims();
	}
	
	public static int getSRID(String tableName, String columnName) throws SQLException, FeatureException, ManagementException {
	    GeometryMetadata gmd = getGeometryMetaData(tableName, columnName);
		return gmd.getSrid();		
	}
	
	public static int getSRID(String tableName, String columnName, String owner) throws SQLException, FeatureException, ManagementException {
	    // Upper-casing owner here does not change the outcome, because the comparison upper-cases
	    // both sides.
	    GeometryMetadata gmd = getGeometryMetaData(tableName, columnName, owner.toUpperCase());
		return gmd.getSrid();		
	}
	
	public static double getTolerance(String tableName, String columnName) throws SQLException {
		return readTolerance(tableName, columnName);
	}
	
	public static double getTolerance(String tableName, String columnName, String owner) throws SQLException {
		return readTolerance(tableName, columnName, owner);
	}

	/**
	 * Reads only the connected user's metadata view. Names are upper-cased to match how unquoted
	 * identifiers are stored. Returns 0.0 when no row matches. Each dimension of diminfo yields
	 * its own row, and only the first row's tolerance is used.
	 */
	private static double readTolerance(String tableName, String columnName) throws SQLException {
		double _tol_ = 0.0;

		String sql  = "select b.sdo_tolerance "
				    + "from user_sdo_geom_metadata m, table(m.diminfo) b "
				    + "where m.table_name = ? "
				    + "and m.column_name = ?";
		PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
		try {
			pstmt.setString(1, tableName.toUpperCase());
			pstmt.setString(2, columnName.toUpperCase());
			ResultSet rset  = pstmt.executeQuery();
			try {
				if(rset.next()){
					_tol_ = rset.getDouble(1);
				}
			}
			finally {
				rset.close();
			}
		}
		catch(SQLException e) {
			// Rethrows with the vendor error code kept and the statement text added.
			throw new VeltarelSqlException( e.getMessage(), sql, e.getErrorCode() );
		}
		finally {
			pstmt.close();
		}
		return _tol_;
	}
	
	/**
	 * Same lookup as the two-argument form, but against the mdsys metadata table and filtered by
	 * owner, so tables of other schemas are found.
	 */
	private static double readTolerance(String tableName, String columnName, String owner) throws SQLException {
		double _tol_ = 0.0;

		String sql  = "select b.sdo_tolerance "
				    + "from mdsys.sdo_geom_metadata_table m, table(m.SDO_DIMINFO) b "
				    + "where m.SDO_TABLE_NAME = ? "
				    + "and m.SDO_COLUMN_NAME = ? "
				    + "and m.SDO_OWNER = ?";
		PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
		try {
			pstmt.setString(1, tableName.toUpperCase());
			pstmt.setString(2, columnName.toUpperCase());
			pstmt.setString(3, owner.toUpperCase());
			ResultSet rset  = pstmt.executeQuery();
			try {
				if(rset.next()){
					_tol_ = rset.getDouble(1);
				}
			}
			finally {
				rset.close();
			}
		}
		catch(SQLException e) {
			throw new VeltarelSqlException( e.getMessage(), sql, e.getErrorCode() );
		}
		finally {
			pstmt.close();
		}
		return _tol_;
	}
	

    /**
     * Splits <code>_in</code> at <code>_splitter</code>, removes duplicate tokens (keeping the
     * order of first occurrence) and joins the remaining tokens again with <code>_splitter</code>.
     * 
     * @param _in the string to split
     * @param _splitter the separator used for splitting and joining
     * @return the joined string of unique tokens
     */
    public static String getUniqueString(String _in, String _splitter) {
        // StringTokenizer treats every character of _splitter as a delimiter and skips empty
        // tokens, but joining uses the whole _splitter string. For example, "a;b;;a;c" with ";"
        // gives "a;b;c". Empty input gives "".
        String _ret = "";
        StringTokenizer _st = new StringTokenizer(_in, _splitter);
        Iterator _i = getUniqueList(_st).iterator();
        while(_i.hasNext()){
            _ret += _i.next().toString()+_splitter;
        }
        // Removes the trailing splitter, but only if at least one token was appended.
        if(_ret.compareTo("")!=0){
            _ret = _ret.substring(0, _ret.length()-_splitter.length()); //letzten splitter entfernen
        }
        return _ret;
    }

    /**
     * 
     * @param _st the tokenizer to read
     * @return a list with all strings of the given StringTokenizer, each only once. The order is kept.
     */
    public static List getUniqueList(StringTokenizer _st) {
        List _al = new ArrayList();
        while(_st.hasMoreTokens()){ //build unique list
            String _s = _st.nextToken();
            // Duplicates are found with equals through a linear contains, so the cost grows
            // quadratically with the token count.
            if(!_al.contains(_s)){
                _al.add(_s);
            }
        }
        return _al;
    }

    /**
     * @param _in the list to read
     * @return a list with all objects of the given list, each only once. The order is kept.
     */
    public static List getUniqueList(List _in) {
        List _ret = new ArrayList();
        for(int i=0; i<_in.size(); i++){
            // Uses equals, so equal but distinct objects collapse to the first occurrence.
            if(!_ret.contains(_in.get(i))){
                _ret.add(_in.get(i));
            }
        }
        return _ret;
    }

	/**
	 * Returns the long values represented by the string <code>s</code>.
	 * 
	 * @param s
	 *            a {@link java.lang.String} object.
	 * @param delim
	 *            a {@link java.lang.String} object.
	 * @return an array of long integers parsed from the string <code>s</code>.
	 */
	public static long[] unpackLongs(String s, String delim) {
		// For example, "3;5;7" with ";" gives {3,5,7}, and empty input gives an empty array.
		// Tokens are not trimmed, so "1, 2" with "," throws NumberFormatException on " 2".
		StringTokenizer _st = new StringTokenizer(s, delim);
		List _l = new ArrayList();
		while (_st.hasMoreTokens()) {
			long _id = Long.parseLong(_st.nextToken());
			_l.add(new Long(_id));
		}
		long[] erg = new long[_l.size()];
		for (int i = 0; i < erg.length; i++) {
			erg[i] = ((Long) _l.get(i)).longValue();
		}
		return erg;
	}

	/** packs all entries of an array with a separator string to a new long string. Use unpackLongs to get the data back from string
	 * @param as the entries to pack
	 * @param separator the string placed between entries
	 * @return the packed string
	 */
	public static String pack(Object[] as, String separator) {
		// For example, {1,2} with ";" gives "1;2", and an empty array gives "". A null entry
		// throws NullPointerException. Round-tripping through unpackLongs works only if no entry
		// contains a separator character.
		StringBuffer buf = new StringBuffer();
		if (as.length > 0) {
			buf.append(as[0].toString());
		}
		for (int i = 1; i < as.length; i++) {
			buf.append(separator);
			buf.append(as[i].toString());
		}
		return buf.toString();
	}

}
