/*
 * Each call turns an error code into a message line. The two-argument getErrorMessage picks a text
 * key for the code in a switch, reads that text through PropertyFile.MESSAGES, and builds the
 * result from the code and that text. The one-argument overload forwards with an empty parameter
 * string, so both entry points share one formatting path. Parameters arrive as one
 * semicolon-separated string and are re-encoded as "@"-prefixed fields closed by "|@". The class
 * keeps no state of its own, so calls need no order and read only their arguments and the shared
 * message source.
 */
package veltarel.util;

import java.util.StringTokenizer;

import veltarel.management.PropertyFile;

/**
 * Maps numeric Veltarel error codes to message texts from PropertyFile.MESSAGES and formats them
 * as "ORA-<code>:<text>", optionally followed by parameters.
 */
public class VeltarelExceptionCode
{
    /**
     * 20108 stands alone; the remaining codes run without gaps from 20141 to 20218. Every value
     * must stay distinct, because each one is used as a case label below, and two equal constant
     * labels in one switch do not compile.
     */
    public static final int VPD_NOT_SUPPORTED                                   = 20108;
    /**
     * Each constant declared in this class has a matching case in getErrorMessage. A new constant
     * without its own case still compiles, but its message is built with empty text.
     */
    public static final int CLASS_NAME_TO_LONG                                  = 20141;
    public static final int UNKNOWN_FEATURE_CLASS_TYPE                          = 20142;
    public static final int UNABLE_TO_CREATE_TOPIC                              = 20143;
    public static final int DOMAIN_NAME_TO_LONG                                 = 20144;
    public static final int UNABLE_TO_FIND_TOPIC                                = 20145;
    public static final int UNABLE_TO_CREATE_OBJECT                             = 20146;
    public static final int UNKNOWN_FEATURE_CLASS                               = 20147;
    public static final int CLASS_NAME_EXISTS                                   = 20148;
    public static final int NO_LABEL_FEATURE_CLASS_FOUND                        = 20149;
    public static final int FEATURE_CLASS_ID_EXISTS_COMPOUND                    = 20150;
    public static final int UNKNOWN_COMPOUND_TYPE                               = 20151;
    public static final int COMPOUND_NOT_EXISTS                                 = 20152;
    public static final int COMPOUND_NAME_TO_LONG                               = 20153;
    public static final int NO_GEOMETRY_FOUND                                   = 20154;
    public static final int NO_LABEL_FEATURE_CLASS                              = 20155;
    public static final int NO_VALID_SPATIAL_INDEX                              = 20156;
    public static final int INTERSECTION_EXISTS                                 = 20157;
    public static final int TOPIC_NAME_EXISTS                                   = 20158;
    public static final int FEATURE_CLASS_OF_INTERSECTION_EXISTS                = 20159;
    public static final int DIFFERENT_SRID                                      = 20160;
    public static final int DIFFERENT_DIMENSIONS                                = 20161;
    public static final int USER_CANCEL                                         = 20162;
    public static final int NO_DATA_TB_UFID                                     = 20163;
    public static final int COLUMN_ALREADY_EXISTS                               = 20164;
    public static final int NO_FEATURE_CLASS_FOUND                              = 20165;
    public static final int INVALID_SQL_IN_LABEL_DEF                            = 20166;
    public static final int ERROR_ADD_FEATURE_CLASS_TO_JOB                      = 20167;
    public static final int FEATURE_CLASS_BELONGS_TO_A_TOPOLOGY                 = 20168;
    public static final int NO_METADATA_ON_DICTIONARY                           = 20169;
    public static final int NO_PERIMETER                                        = 20170;
    public static final int CLASS_NAME_TO_LONG_DIM                              = 20171;
    public static final int INVALID_GEOMETRY                                    = 20172;
    public static final int NO_FEATURE_CLASS_FOR_INTERS_IN_JOB                  = 20173;
    public static final int PERIMETER_FOR_FEATURE_CLASS_NO_POLYGON              = 20174;
    public static final int NO_PERIMETER_FOR_FEATURE_CLASS                      = 20175;
    public static final int FEATURE_CLASS_NOT_IN_JOB                            = 20176;
    public static final int FEATURE_CLASS_IN_OPEN_JOB                           = 20177;
    public static final int COLUMN_NOT_DROPABLE                                 = 20178;
    public static final int LABEL_NOT_FOR_THIS_FC_TYPE                          = 20179;
    public static final int FEATURE_CLASS_NOT_VERSION_ENABLED                   = 20180;
    public static final int ERROR_CREATE_INTERSFC_TOPO                          = 20181;
    public static final int FEATURES_OUTSIDE_PERIMETER                          = 20182;
    public static final int OPEN_PENDING_JOBS_EXISTS                            = 20183;
    public static final int JOB_CONFLICTS_ON_FC                                 = 20184;
    public static final int INTERSECTION_BELONGS_TO_JOBTYPE                     = 20185;
    public static final int NO_JOB_METADATA_FOUND                               = 20186;
    public static final int FEATURE_CLASS_IN_JOB_TYPES                          = 20187;
    public static final int TOPOLOGY_CREATE_WITH_2TIMES_POINT                   = 20188;
    public static final int TOPOLOGY_MASTER_CLASSES_BELONG_TO_DIFFERENT_TOPICS  = 20189;
    public static final int ERROR_ON_DEPLOY_PACKAGE                             = 20190;
    public static final int UNKNOWN_INTERSECTION                                = 20191;
    public static final int NO_ROW_WITH_ID                                      = 20192;
    public static final int TOPOLOGY_HEADER                                     = 20193;
    public static final int FEATURE_CLASS_NOT_FOUND_DICTIONARY                  = 20194;
    public static final int VALIDATION_FAILED                                   = 20195;
    public static final int NOT_IMPLEMENTED_FOR_FEATURE_CLASS_TYPE              = 20196;
    public static final int JOB_PERIMETER_CONSTRUCT_FROM_NULL                   = 20197;
    public static final int NO_SPATIAL_METADATA_FOUND                           = 20198;
    public static final int UNSUPPORTED_DATA_TYPE                               = 20199;
    public static final int ILLIGAL_CLASS                                       = 20200;
    public static final int FATAL_ERROR_TOPOLOGY_DEF                            = 20201;
    /**
     * Used as a case label exactly like the upper-case constants; only its value, 20202, matters
     * to the switch.
     */
    public static final int Fatal_Error_Illegal_Pair                            = 20202;
    public static final int FATAL_ERROR_INVALID_TOPOLOGY_DEF                    = 20203;
    public static final int NO_PERIMETER_CREATED                                = 20204;
    public static final int INVALID_FEATURE_CLASS_TYPE                          = 20205;
    public static final int NO_ENTRY_TB_TOPOLOGY                                = 20206;
    public static final int INVALID_TYPE_IN_TB_TOPOLOGY_DEF                     = 20207;
    public static final int ONE_BOTH_FEATURECLASS_BELONGSS_TO_MORE_TOPOLOGIES   = 20208;
    public static final int BOTH_FEATURECLASS_IN_SAME_JOBSTATE                  = 20209;
    public static final int FC_CAN_NOT_BE_NETWORK_PAIR                          = 20210;
    public static final int FEATURE_CLASS_BELONGS_TO_UTILITY_MODEL              = 20211;
    public static final int MISSING_LABEL_TEXT                                  = 20212;
    public static final int ATTRIBUTE_INVLIID_IDENTIFIER                        = 20213;
    public static final int INVALID_PARAMETER_COUNT_IN_LABEL_GEOM_STMT          = 20214;
    public static final int INVALID_TRIGGERS                                    = 20215;
    public static final int UNKNOWN_DIMENSION_TYPE                              = 20216;
    public static final int OUT_OF_TABLESPACE                                   = 20217;
    /**
     * The highest code, 20218, is handled in the switch between 20180 and 20181 rather than at the
     * end. Case order has no effect on the lookup, so the switch need not follow numeric order.
     */
    public static final int FEATURE_CLASS_BELONGS_TO_INTERSECTION               = 20218;
    
    /**
     * Returns the Error message.
     * @param iErrorCode a valid Error Code
     */
    public static String getErrorMessage(int iErrorCode)
    {
        // Passing "" rather than null takes the same no-parameter branch, because the parameter
        // test rejects both null and empty strings. For example, getErrorMessage(20162) yields
        // "ORA-20162:" followed only by the looked-up text.
        return getErrorMessage(iErrorCode, "");
    }
    
    /**
     * Returns the Error message.
     * @param iErrorCode a valid Error Code
     * @param szParams Parameter for the Error
     */
    public static String getErrorMessage(int iErrorCode, String szParams)
    {
        // Starts empty so that an integer with no matching case still yields a message. For
        // example, 20300 produces "ORA-20300:" with nothing after the colon, rather than failing.
        String szText = "";
        
        // Only a case whose code matches performs a lookup. Each case ends in break, so exactly
        // one key is read per call, and the text depends only on the code.
        switch(iErrorCode)
        {
            case VPD_NOT_SUPPORTED:
                szText = PropertyFile.MESSAGES.getString("VPDNotSupported");
                break;

            case CLASS_NAME_TO_LONG:
                // The key names differ from the constant names, so search the message source by
                // the key shown in each case, not by the constant.
                szText = PropertyFile.MESSAGES.getString("FeatureNameToLong");
                break;

            case UNKNOWN_FEATURE_CLASS_TYPE:
                szText = PropertyFile.MESSAGES.getString("UnknownFeatureClassType");
                break;           
             
            case UNABLE_TO_CREATE_TOPIC:
                szText = PropertyFile.MESSAGES.getString("UnableToCreateTopic");
                break;

            case DOMAIN_NAME_TO_LONG:
                szText = PropertyFile.MESSAGES.getString("DomainNameToLong");
                break;

            case UNABLE_TO_FIND_TOPIC:
                szText = PropertyFile.MESSAGES.getString("UnableToFindTopic");
                break;
                
            case UNABLE_TO_CREATE_OBJECT:
                szText = PropertyFile.MESSAGES.getString("UnableToCreateObjectForTopic");
                break;
                
            case UNKNOWN_FEATURE_CLASS:
                szText = PropertyFile.MESSAGES.getString("UnknownFeatureClass");
                break;
                
            case CLASS_NAME_EXISTS:
                szText = PropertyFile.MESSAGES.getString("FeatureClassExists");
                break;
                
            case NO_LABEL_FEATURE_CLASS_FOUND:
                szText = PropertyFile.MESSAGES.getString("NoLabelFeatureClassFoundForDef");
                break;
                
            // A compound-related key is read here although the constant name mentions a feature
            // class id.
            case FEATURE_CLASS_ID_EXISTS_COMPOUND:
                szText = PropertyFile.MESSAGES.getString("CompoundExists");
                break;
                
            case UNKNOWN_COMPOUND_TYPE:
                szText = PropertyFile.MESSAGES.getString("UnknownCompoundType");
                break;
                
            case COMPOUND_NOT_EXISTS:
                szText = PropertyFile.MESSAGES.getString("CompoundNameNotExists");
                break;
                
            case COMPOUND_NAME_TO_LONG:
                szText = PropertyFile.MESSAGES.getString("CompoundNameToLong");
                break;
                
            case NO_GEOMETRY_FOUND:
                szText = PropertyFile.MESSAGES.getString("NoGeometryFound");
                break;

            case NO_LABEL_FEATURE_CLASS:
                szText = PropertyFile.MESSAGES.getString("NoLabelFeatureClass");
                break;
                
            case NO_VALID_SPATIAL_INDEX:
                szText = PropertyFile.MESSAGES.getString("NoValidSpatialIndex");
                break;
            
            case INTERSECTION_EXISTS:
                szText = PropertyFile.MESSAGES.getString("IntersectionExists");
                break;
                
            case TOPIC_NAME_EXISTS:
                szText = PropertyFile.MESSAGES.getString("TopicExists");
                break;
                
            case FEATURE_CLASS_OF_INTERSECTION_EXISTS:
                szText = PropertyFile.MESSAGES.getString("WrongTopicIntersectionFeatureClass");
                break;
                
            case DIFFERENT_SRID:
                // The key string is passed exactly as written. Which message entry it reaches
                // depends on that exact spelling, so change it only together with the message
                // source.
                szText = PropertyFile.MESSAGES.getString("DiffentSridOnTwoFeatureClasses");
                break;
                
            case DIFFERENT_DIMENSIONS:
                szText = PropertyFile.MESSAGES.getString("DiffentDimOnTwoFeatureClasses");
                break;

            // Like every other case, this one supplies only the text; any parameters are appended
            // after the switch in the same way for every code.
            case USER_CANCEL:
                szText = PropertyFile.MESSAGES.getString("UserCancel");
                break;


            case NO_DATA_TB_UFID:
                szText = PropertyFile.MESSAGES.getString("NoDataOnTB_UFID");
                break;

            case COLUMN_ALREADY_EXISTS:
                szText = PropertyFile.MESSAGES.getString("ColumnAddedAlreadyExists");
                break;
             
            case NO_FEATURE_CLASS_FOUND:
                szText = PropertyFile.MESSAGES.getString("NoFeatureClassFoundForFClassId");
                break;
                
            case INVALID_SQL_IN_LABEL_DEF:
                szText = PropertyFile.MESSAGES.getString("InvalidSqlInLabelDefinition");
                break;

	 
            case ERROR_ADD_FEATURE_CLASS_TO_JOB:
                szText = PropertyFile.MESSAGES.getString("ErrorInsertFeatureClassToJob");
                break;

            case FEATURE_CLASS_BELONGS_TO_A_TOPOLOGY:
                szText = PropertyFile.MESSAGES.getString("FeatureClassBelongsToATopology");
                break;
                
            case NO_METADATA_ON_DICTIONARY:
                szText = PropertyFile.MESSAGES.getString("NoMetadataOnDictionary");
                break;
                
            // NO_PERIMETER reads the job-specific key, while NO_PERIMETER_FOR_FEATURE_CLASS
            // further down reads a separate key.
            case  NO_PERIMETER:
                szText = PropertyFile.MESSAGES.getString("NoPerimeterJob");
                break;

            case CLASS_NAME_TO_LONG_DIM:
                szText = PropertyFile.MESSAGES.getString("FeatureNameToLongDim");
                break;
             
            case INVALID_GEOMETRY:
                szText = PropertyFile.MESSAGES.getString("InvalidGeometryOnFeatureClass");
                break;

    
            case NO_FEATURE_CLASS_FOR_INTERS_IN_JOB:
                szText = PropertyFile.MESSAGES.getString("NoFeatureClassInJobForIntersection");
                break;

            case PERIMETER_FOR_FEATURE_CLASS_NO_POLYGON:
                szText = PropertyFile.MESSAGES.getString("PerimeterForPrimFCNoPolygon");
                break;
                
            case NO_PERIMETER_FOR_FEATURE_CLASS:
                szText = PropertyFile.MESSAGES.getString("NoPerimterForFeatureClass");
                break;
                
            case FEATURE_CLASS_NOT_IN_JOB:
                szText = PropertyFile.MESSAGES.getString("FeatureClassNotInJob");
                break;
                
            case FEATURE_CLASS_IN_OPEN_JOB:
                szText = PropertyFile.MESSAGES.getString("FeatureClassInOpenJobs");
                break;
            
            case COLUMN_NOT_DROPABLE:
                szText = PropertyFile.MESSAGES.getString("ColumnNotDropable");
                break;
                
            case LABEL_NOT_FOR_THIS_FC_TYPE:
                szText = PropertyFile.MESSAGES.getString("LabelNotForThisFCType");
                break;             
                
            case FEATURE_CLASS_NOT_VERSION_ENABLED:
                szText = PropertyFile.MESSAGES.getString("FeatureClassNotVersionEnabled");
                break;

            // This case handles 20218 and sits between 20180 and 20181. It is easy to miss when
            // scanning the switch in numeric order.
            case FEATURE_CLASS_BELONGS_TO_INTERSECTION:
                szText = PropertyFile.MESSAGES.getString("FeatureClassBelongsToAnIntersection");
                break;
               
            case ERROR_CREATE_INTERSFC_TOPO:
                szText = PropertyFile.MESSAGES.getString("ErrorOnCreateTopoIntersectionFC");
                break;
                
            case FEATURES_OUTSIDE_PERIMETER:
                szText = PropertyFile.MESSAGES.getString("FeaturesOutsidePerimeter");
                break;
            
                
             
            case OPEN_PENDING_JOBS_EXISTS:
                szText = PropertyFile.MESSAGES.getString("OpenPendingJobsExists");
                break;
                
            case JOB_CONFLICTS_ON_FC:
                szText = PropertyFile.MESSAGES.getString("FeatureClassHasConflicts");
                break;
                
            case INTERSECTION_BELONGS_TO_JOBTYPE:
                szText = PropertyFile.MESSAGES.getString("IntersectionExistsOnJobType");
                break;
                
            case NO_JOB_METADATA_FOUND:
                szText = PropertyFile.MESSAGES.getString("NoJobMetaDataFound");
                break;
                
            case  FEATURE_CLASS_IN_JOB_TYPES:
                szText = PropertyFile.MESSAGES.getString("FeatureClassIsInJobTypes");
                break;
                
                
            case TOPOLOGY_CREATE_WITH_2TIMES_POINT:
                szText = PropertyFile.MESSAGES.getString("AreaTopologyCreateWith2TimesPoint");
                break;

            case TOPOLOGY_MASTER_CLASSES_BELONG_TO_DIFFERENT_TOPICS:
                szText = PropertyFile.MESSAGES.getString("TopologyFcBelongsToDifferentTopics");
                break;

            case ERROR_ON_DEPLOY_PACKAGE:
                szText = PropertyFile.MESSAGES.getString("ErrorOnDeployPackage");
                break;

            case UNKNOWN_INTERSECTION:
                szText = PropertyFile.MESSAGES.getString("UnknownIntersection");
                break;

            case NO_ROW_WITH_ID:
                szText = PropertyFile.MESSAGES.getString("NoRowWithID");
                break;

            case TOPOLOGY_HEADER:
                szText = PropertyFile.MESSAGES.getString("TopologyHeader");
                break;
                
            case FEATURE_CLASS_NOT_FOUND_DICTIONARY:
                szText = PropertyFile.MESSAGES.getString("FeatureClassNotFoundDictionary");
                break;
                
            case VALIDATION_FAILED:
                szText = PropertyFile.MESSAGES.getString("ValidationFailed");
                break;
                
            case NOT_IMPLEMENTED_FOR_FEATURE_CLASS_TYPE:
                szText = PropertyFile.MESSAGES.getString("NotImplementedForFeatureClassType");
                break;
                
            case JOB_PERIMETER_CONSTRUCT_FROM_NULL:
                szText = PropertyFile.MESSAGES.getString("JobPerimeterConstructFromNull");
                break;

            case NO_SPATIAL_METADATA_FOUND:
                szText = PropertyFile.MESSAGES.getString("NoSpatialMetaDataFound");
                break;

            case UNSUPPORTED_DATA_TYPE:
                szText = PropertyFile.MESSAGES.getString("UnsupportedDataType");
                break;
                
            case ILLIGAL_CLASS:
                szText = PropertyFile.MESSAGES.getString("IllegalClass");
                break;

            case FATAL_ERROR_TOPOLOGY_DEF:
                szText = PropertyFile.MESSAGES.getString("FatalErrorTopologyDef");
                break;
            
            case Fatal_Error_Illegal_Pair:
                szText = PropertyFile.MESSAGES.getString("FatalErrorIllegalPair");
                break;
            
            case FATAL_ERROR_INVALID_TOPOLOGY_DEF:
                szText = PropertyFile.MESSAGES.getString("FatalErrorInvalidDef");
                break;

            case NO_PERIMETER_CREATED:
                szText = PropertyFile.MESSAGES.getString("NoPerimeterCreated");
                break;

            case INVALID_FEATURE_CLASS_TYPE:
                szText = PropertyFile.MESSAGES.getString("InvalidFeatureClassType");
                break;
                
            case NO_ENTRY_TB_TOPOLOGY:
                szText = PropertyFile.MESSAGES.getString("NoEntryInTB_TOPOLOGY");
                break;

            case INVALID_TYPE_IN_TB_TOPOLOGY_DEF:
                szText = PropertyFile.MESSAGES.getString("InvalidTypeInTB_Topology_Def");
                break;
                
            // The key read here names a net topology, although the constant speaks of feature
            // classes in several topologies.
            case ONE_BOTH_FEATURECLASS_BELONGSS_TO_MORE_TOPOLOGIES:
                szText = PropertyFile.MESSAGES.getString("NetTopologyCreateWith2TimesFc");
                break;

            case BOTH_FEATURECLASS_IN_SAME_JOBSTATE:
                szText = PropertyFile.MESSAGES.getString("FCInSameState");
                break;

            case FC_CAN_NOT_BE_NETWORK_PAIR:
                szText = PropertyFile.MESSAGES.getString("FCCanNotBeNetworkPair");
                break;

            case FEATURE_CLASS_BELONGS_TO_UTILITY_MODEL:
                szText = PropertyFile.MESSAGES.getString("FCBelongsToUtilityModel");
                break;

            case MISSING_LABEL_TEXT:
                szText = PropertyFile.MESSAGES.getString("MissingLabelText");
                break;

            case ATTRIBUTE_INVLIID_IDENTIFIER:
                szText = PropertyFile.MESSAGES.getString("AttributeInvalidIdentifier");
                break;
             
            case INVALID_PARAMETER_COUNT_IN_LABEL_GEOM_STMT:
                szText = PropertyFile.MESSAGES.getString("InvalidParameterCountInLabelGeomStmt");
                break;
                        
            case INVALID_TRIGGERS:
                szText = PropertyFile.MESSAGES.getString("InvalidTriggers");
                break;

            case UNKNOWN_DIMENSION_TYPE:
                szText = PropertyFile.MESSAGES.getString("UnknownDimensionType");
                break;
                
            case OUT_OF_TABLESPACE:
                szText = PropertyFile.MESSAGES.getString("OutOfTablespace");
                break;    
          
        }
   
        // Null and "" both skip the encoding. In that case the result is only the prefix, the code
        // and the text, with no trailing "|@" marker.
        if(szParams != null && szParams.length() > 0)
        {
            // StringTokenizer drops empty fields, so "A;;B" gives the tokens A and B. A string
            // made only of semicolons gives no tokens at all.
            StringTokenizer tokenizer = new StringTokenizer(szParams, ";");
            String szNew = "";
            // Each token gets its own "@" in front. For example, szParams "ROADS;12" builds
            // "@ROADS@12". The order of the tokens is kept.
            while(tokenizer.hasMoreTokens())
            {
                szNew += "@";
                szNew += tokenizer.nextToken();
            }
            // The closing marker is added even when the tokenizer found no tokens. For example,
            // ";" still leads to a result ending in ":" + text + "|@".
            szNew += "|@";
            // Worked example: code 20147 with params "ROADS;12" returns "ORA-20147:" + text +
            // "@ROADS@12|@". The code is appended as a plain decimal int.
            return "ORA-" + iErrorCode + ":" + szText + szNew;
        }
        // Reached for null or empty parameters. For example, code 20192 gives "ORA-20192:"
        // followed by the NoRowWithID text.
        return "ORA-" + iErrorCode + ":" + szText;        
    }
}
