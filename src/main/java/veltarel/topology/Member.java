package veltarel.topology;

import java.sql.SQLException;

import veltarel.dictionary.TbTopologyDef;
import veltarel.feature.AbstractFeatureClass;

/**
 * <p>Describes relationship between topology definition and feature classes.</p>
 * 
 *
 */
public class Member {

  /**
   * One-letter role code of a centroid member. These codes are public, non-final statics.
   */
  public static String TYPE_CENTROID = "C";

        /** Helper to distinguish edge feature class. */
        public static String TYPE_EDGE = "E";

        /** Helper for surface feature class type. */
  public static String TYPE_SURFACE = "S";

        /** Helper for surface_error feature class type. */
  public static String TYPE_SURFACE_ERROR = "R";

        /** Helper to distinguish edge helper feature class. */
        public static String TYPE_EDGE_HELPER = "H";

        /** Helper for centroid feature class type. */
  public static String TYPE_CENTROID_HELPER = "M";

        /** Helper to distinguish island helper feature class. */
        public static String TYPE_ISLAND_HELPER = "I";

        /** Reference to currently described feature class. */
  public final AbstractFeatureClass _featureClass;

        /** Reference to currently described topology definition object */
  public final TbTopologyDef _topoDef;

        /** Type of member */
  private String _type;

        /**
         * Default constructor for mamber object
         *
         * @param fc associated attribute feature class object
         * @param tdef associated topology definition object
         */
        public Member(AbstractFeatureClass fc, TbTopologyDef tdef){
    // Leaves _type null, so getType() reads it from the definition on first use.
    _featureClass  = fc;
    _topoDef = tdef;
        }

        /**
         * Default constructor for mamber object
         *
         * @param fc associated attribute feature class object
         * @param tdef associated topology definition object
         * @param type of member {@link #TYPE_EDGE}, {@link #TYPE_CENTROID}, {@link #TYPE_EDGE_HELPER}, {@link #TYPE_CENTROID_HELPER}
         */
        public Member(AbstractFeatureClass fc, TbTopologyDef tdef, String type){
    _featureClass  = fc;
    _topoDef = tdef;
    // A type given here is returned by getType() without consulting the definition, even if the
    // two differ.
    _type = type;
        }

        /**
         * returns feature class object
         *
   * @return AbstractFeatureClass feature class object.
         */
        public AbstractFeatureClass getFeatureClass(){
          return _featureClass;
        }

        /**
         * returns topology definition object
         *
   * @return TbTopologyDef topology definition object.
         */
        public TbTopologyDef getMeta(){
          return _topoDef;
        }

        /**
         * Returns member type of a feature class as defined in the TbTopologyDefs object.
         *
         * @return String that represent the topology feature role of the
         * feature class.
   * @throws SQLException Thrown if error occuers executing a SELECT-Statement
         */
        public String getType() throws SQLException {
    // cache member type for speed
    if( _type == null)
      _type = _topoDef.getType();

    // The lookup runs only while _type is null. A value once read is never refreshed, and a null
    // from the definition triggers the lookup again on every call.
    return _type;
        }

}
