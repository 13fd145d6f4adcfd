/*
 * Contract for objects that expose an array of related feature classes.
 */
package veltarel.feature;

public interface IFClassGroup {
    public AbstractFeatureClass[] getRelatedClasses();
}
