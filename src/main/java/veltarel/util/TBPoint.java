/*
 * Mutable point holding easting, northing, elevation and bulge in public fields, with a planar
 * distance helper.
 */
package veltarel.util;

public class TBPoint 
{
	public double m_dbNorthing;
	public double m_dbEasting;
	public double m_dbElevation;
	public double m_dbBulge;
	
	public TBPoint()
	{
		m_dbNorthing = m_dbEasting = m_dbElevation = m_dbBulge = 0.0;
	}
	
	/**
	 * Takes easting before northing; elevation and bulge start at zero.
	 */
	public TBPoint(double dbEasting, double dbNorthing)
	{
		m_dbNorthing = dbNorthing;
		m_dbEasting = dbEasting;
		m_dbElevation = m_dbBulge = 0.0;
	}

	public TBPoint(double dbEasting, double dbNorthing, double dbBulge)
	{
		m_dbNorthing = dbNorthing;
		m_dbEasting = dbEasting;
		m_dbBulge = dbBulge;
		m_dbElevation = 0.0;
	}

	/**
	 * Uses easting and northing only; from (0, 0) to (3, 4) gives 5.
	 */
	public double DistTo2D( TBPoint pt )
	{
		double dbX, dbY;
    
		dbX = Math.abs( m_dbEasting - pt.m_dbEasting );
		dbY = Math.abs( m_dbNorthing - pt.m_dbNorthing );

		return Math.sqrt( dbX * dbX + dbY * dbY );
	}	
}
