/*
 * Holds a point and a line feature class that NetworkTopology.canPair accepts; a rejected
 * combination throws InstantiationException, so no Pair is ever built from a rejected combination.
 */
package veltarel.topology.network;

import veltarel.feature.AbstractFeatureClass;
import veltarel.topology.NetworkTopology;

public class Pair
{
    public final AbstractFeatureClass _fcPoint, _fcLine;

    public Pair(AbstractFeatureClass pointFeatureClass, AbstractFeatureClass lineFeatureClass) throws InstantiationException
    {
        if (!NetworkTopology.canPair(pointFeatureClass, lineFeatureClass))
            throw new InstantiationException();
        _fcPoint = pointFeatureClass;
        _fcLine = lineFeatureClass;
    }
}
