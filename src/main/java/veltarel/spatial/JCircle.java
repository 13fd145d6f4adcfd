package veltarel.spatial;

/**
 * Kreisgeometrie.
 */
public class JCircle extends JGeometry {
	private static final long serialVersionUID = -3623208697180337253L;
	/**
     * X-Koordinate des Kreismittelpunkts
     */
    public final double _a;
    /**
     * Y-Koordinate des Kreismittelpunkts
     */
    public final double _b;
    /**
     * Radius des Kreises
     */
    public final double _r;
    /**
     * Kreismittelpunkt
     */
    public final JPoint _center;

    /**
	 * Konstruktor um einen JCircle zu erstellen.
	 *
	 * @param arc JArc zur Interpolation des Kreises
	 */
    public JCircle(JGeometry.ArcSegment arc) {
        this(arc.getStartPoint(), arc.getMidPoint(), arc.getEndPoint());
    }
    
    public JCircle(JGeometry geometry){
    	super(new JGeometry(geometry));

    	_a = 0;
    	_b = 0;
    	_r = 0;
    	_center = null;
    }
    
    /**
     * Konstruktor um einen JCircle zu erstellen.
     *
     * @param p0 Startpunkt des Kreises
     * @param p1 Zwischenpunkt auf dem Kreis
     * @param p2 Endpunkt des Kreises
     */
    public JCircle(JPoint p0, JPoint p1, JPoint p2) {
    	super(new JGeometry(JGeometry.createCircle(p0.getX(), p0.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY(), 2)));
    	
    	double x0 = p0.getX() ;
    	double y0 = p0.getY() ;
    	double x1 = p1.getX();
    	double y1 = p1.getY();
    	double x2 = p2.getX();
    	double y2 = p2.getY();

    	//Umkreismittelpunkt nach der Cramerschen Regel
    	double s1 = x1 * x1 + y1 * y1;
    	double a0 = (x0 * x0 + y0 * y0 - s1) / 2.0;
    	double a1 = (s1 - x2 * x2 - y2 * y2) / 2.0;
    	double invDet = 1.0 / ((x0 - x1) * (y1 - y2) - (x1 - x2) * (y0 - y1));

    	double a = (a0 * (y1 - y2) - a1 * (y0 - y1)) * invDet;
    	double b = ((x0 - x1) * a1 - (x1 - x2) * a0) * invDet;

    	_a = a;
    	_b = b;
    	
    	_center = new JPoint(_a, _b);
    	_r = _center.distanceTo(p0);
    }

    
    /**
     * Konstruktor um einen JCircle zu erstllen.
     *
     * @param a Kreismittelpunkt in x-Richtung
     * @param b Kreismittelpunkt in y-Richtung
     * @param r Radius des Kreises
     */
    public JCircle(double a, double b, double r) {
    	super(new JGeometry(a,b,1));
    	_a = a;
    	_b = b;
    	_r = r;
    	_center = new JPoint(_a, _b);
    }

    public JPoint getCenter(){
    	return _center;
    }
    
    public double getRadius(){
    	return _r;
    }
    
    /**
     * Vergleicht Punkt mit Kreis.
     *
     * @param p Vergleichspunkt
     *
     * @return true - Punkt auf Kreis / false - Punkt nicht auf Kreis
     */
    public boolean isOn(JPoint p) {
        double x = p.getX();
        double y = p.getY();

        // The centre and radius carry rounding, so the distance from the centre may differ from
        // the radius by a billionth of the larger of the radius and the point's coordinates.
        return (Math.abs(Math.sqrt((x - _a) * (x - _a) + (y - _b) * (y - _b)) - _r)
                <= 1e-9 * Math.max(_r, Math.abs(x) + Math.abs(y))) ? true : false;
    }

    /**
     * Prueft, ob ein Punkt innerhalb des Kreises liegt.
     * @param p Vergleichspunkt
     * @return true - Punkt im Kreis / false - Punkt nicht im Kreis
     */
    public boolean isIn(JPoint p) {
        double x = p.getX();
        double y = p.getY();

        return (((x - _a) * (x - _a) + (y - _b) * (y - _b)) < (_r * _r)) ? true : false;
    }
        
    
    /**
     * Vergleicht JArc mit JCircle.
     * @param arc
     *
     * @return true - JArc liegt auf JCircle / false - JArc nicht auf JCircle
     */
    public boolean isOn(JGeometry.ArcSegment arc){
    	return (isOn(arc.getStartPoint()) && isOn(arc.getMidPoint()) && isOn(arc.getEndPoint()));
    }
}
