/*
 * Static helpers for the decimal magnitude of doubles: counting the digits of the integer part,
 * rounding to a power of ten, and finding a decimal precision from log10.
 */
package veltarel.math;

public abstract class Real {
	/**
	 * Versucht die Genauigkeit einer Fließkommazahl zu messen.<br>
	 * Es wird dazu der Ganzzahliche Anteil gemessen. Dieser Wert eignet sich in
	 * einigen Anwendungsfällen dazu die sinnvolle Genauigkeit bei der Anzeige
	 * von Koordinatenwerten festzulegen.
	 * 
	 * Dazu wird die Anzahl der Stellen des ganzzahligen Anteils der Zahl
	 * ermittelt. Bei Beträgen unter 1 ist das Ergebnis negativ.
	 * 
	 * @param real Fließkommazahl
	 * @return Genauigkeitsexponent, oder 0 bei einer 0 als Parameter
	 */
	public static int getExponent(double real) {
		// For |real| ≥ 1, the loop counts the digits of the integer part. For 123, floor(123),
		// floor(12.3) and floor(1.23) are all > 0, and floor(0.123) is 0, so the result is 3. For
		// |real| < 1, it counts shifts until floor reaches 1. For 0.05, floor(0.05) and floor(0.5)
		// are both below 1 and floor(5) is not, so the result is -2.
		int exponent = 0;
		if (real == 0) {
			return 0;
		}
		real = Math.abs(real);
		int power = (real < 1) ? -1 : 1;
		for (; power != 0;) {
			if (power == 1) {
				double tmp = Math.floor(real * Math.pow(10, (-1*exponent)));
				if (tmp > 0) {
					exponent += power;
				} else {
					break;
				}
			}
			else
			{
				double tmp = Math.floor(real * Math.pow(10, (-1*exponent)));
				if (tmp < 1) {
					exponent += power;
				} else {
					break;
				}
			}
		}
		return exponent;
	}

	/**
	 * Round a double value to a specified power of ten.
	 * 
	 * @param val
	 *            the value to be rounded.
	 * @param places
	 *            the power of ten to round to; negative values give decimal places.
	 * @return the value after rounding.
	 */
	public static double round(double val, int places) {
		int factor;
		double result;
		// For places ≤ 0, the value is rounded to decimals: places -2 gives factor 100, so 3.14159
		// becomes 3.14. For places > 0, it is rounded to tens, hundreds and so on: places 2 turns
		// 1234 into 1200.
		if (places < 1) {
			factor = (int) (1.0 / (Math.pow(10, places)));
			result = (double) Math.round(val * factor) / factor;
		} else {
			factor = (int) (Math.pow(10, places));
			result = (double) Math.round(val / factor) * factor;
		}
		return result;
	}
	
	public static int precision(double value) {		
		// This is minus log10(value), rounded. For example, 0.001 gives 3 and 100 gives -2.
		return (int)(-1 * Math.round(Math.log(value) / Math.log(10)));
	}
}
