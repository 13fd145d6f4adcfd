/*
 * Holds one axis of a dimension array: its name, lower and upper bound, and tolerance. DimInfo
 * reads these values in order when binding parameters.
 */
package veltarel.spatial.mdsys;

/**
 * aggregate for the values of DIM_ELEMENT
 */
public class DimInfoElement {
	public final String _name;
	public final double _lowerBound, _upperBound, _tolerance;

	public DimInfoElement(String name, double lb, double ub, double tolerance) {
		_name = name;
		_lowerBound = lb;
		_upperBound = ub;
		_tolerance = tolerance;
	}

	public String getName() { return _name; }
	public double getLB() { return _lowerBound; }
	public double getUB() { return _upperBound; }
	public double getTolerance() { return _tolerance; }
}
