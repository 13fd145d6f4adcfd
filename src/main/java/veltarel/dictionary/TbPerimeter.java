package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.STRUCT;

import veltarel.spatial.JGeometry;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;

/**
 * Hält die Geometrie des Perimeters.
 */
public class TbPerimeter
{
	/**
	 * Ein Perimeter ist erzeugt worden
	 * @param id die FID des Perimeters
	 */
	public TbPerimeter(long id)
	{
		// The id is not checked against TB_Perimeter; getGeometry returns null if no row has it.
		_id = id;
	}
	
	/**
	 * @return die FID des Perimeters
	 */
	public long getId()
	{
		return _id;		
	}
	
	/**
	 * @return die Geometrie zu dieser Perimeter-FID
	 * @throws SQLException
	 */
	public JGeometry getGeometry() throws SQLException
	{
		JGeometry geometry = null;
		String sql = "select geom from " + TABLE_NAME + " where id = ?";
		PreparedStatement pstmt = null;
		ResultSet result = null;
		@SuppressWarnings("unused")
		java.sql.Statement stmt = null;
		
		try
		{
			pstmt = DbConn.getConnection().prepareStatement(sql);
			pstmt.setLong(1, getId());			
			result = pstmt.executeQuery();
			
			// The geom value must be an Oracle STRUCT, otherwise the cast fails; without a
			// matching row the result stays null.
			if(result.next())
				geometry = new JGeometry(JGeometry.load((STRUCT)result.getObject(1)));
		}
		finally
		{
			if(result != null)
				result.close();
			if(pstmt != null)
				pstmt.close();
		}
		
		return geometry;
	}
	
	/**
	 * Legt einen neuen Perimeter mit der gegebenen Geometrie in der Datenbank an.
	 * 
	 * @param geometry die Geometrie für diesen Perimeter
	 * @return ein Perimeter-Objekt, welches die ID des neuen Perimeters enthält
	 * @throws SQLException
	 */
	public static TbPerimeter create(JGeometry geometry) throws SQLException
	{
		String sql = "insert into " + TABLE_NAME + " (ID, GEOM)" +
			" values (?,?)";		
		PreparedStatement pstmt = null;
		// New ids are one above the current maximum, e.g. 12 gives 13.
		long id = SqlHelper.getMaxID(TABLE_NAME) + 1L;
		
		try
		{
			pstmt = DbConn.getConnection().prepareStatement(sql);
			pstmt.setLong(	1, id);			
			pstmt.setObject(2, JGeometry.store(geometry, DbConn.getConnection()));
			pstmt.execute();
		}
		finally
		{
			if(pstmt != null)
				pstmt.close();
		}
		
		return new TbPerimeter(id);		
	}
	
	/** Name der Tabelle */
	private static final String TABLE_NAME = "TB_Perimeter";
	
	/** FID des Perimeters */
	private long _id = 0;	
}
