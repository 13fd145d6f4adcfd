/*
 * Builds the node feature class of a topology from an existing point feature class. Its name is
 * the topology name plus "_NNOD", and the topic, dimensions, tolerance, SRID, spatial relation and
 * bounds are copied from the point class. The constructor adds a fixed set of node columns and
 * deploys the class as a centroid-helper member. init reinitialises it under the same member type.
 */
package veltarel.topology.network;

import java.sql.SQLException;
import java.util.Hashtable;

import veltarel.dictionary.TbTopic;
import veltarel.dictionary.TbTopology;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClassTemplate;
import veltarel.topology.Member;
import veltarel.util.VeltarelException;

/**
 * NodeFeatureClass groups methods for functionality, that is concerned with Node Features
 */
public class NodeFeatureClass extends AppraiseableFeatureClass
{
    public static final String SFX_NODE = "_NNOD";

    /**
     * Static and shared by every instance. Each constructor call puts the same seven keys again,
     * so the later puts overwrite the earlier values instead of adding entries.
     */
    private static final Hashtable EXTRA_COLS = new Hashtable();

    public NodeFeatureClass(TbTopology topology, AbstractFeatureClass pointFc, String costColumn) throws SQLException, VeltarelException
    {
        // The topic is taken from the point class itself, so the node class always lives in the
        // point class's topic.
        this(topology, pointFc.getTopic(), pointFc, costColumn);
    }

    private NodeFeatureClass(TbTopology topology, TbTopic topic, AbstractFeatureClass pointFc, String costColumn) throws SQLException, VeltarelException
    {
        // The type check is a constructor argument, so it is evaluated after the template is built
        // but before the superclass constructor runs. A point class that is not of type 'P' is
        // paired with the message "Expected type: P".
        super(topology, costColumn, new FeatureClassTemplate(topology.getName() + SFX_NODE,
                                                                                                                        topology.getName() + SFX_NODE,
                                                                                                                        topic.getTopicName(), "T", pointFc.getId(), pointFc.getDimensions(), pointFc.getTolerance(), Integer.toString(pointFc.getSRID()),
                                                                                                                        pointFc.getSpatialRelate(), pointFc.getMaxX(), pointFc.getMaxY(), pointFc.getMaxZ(), pointFc.getMinX(), pointFc.getMinY(),
                                                                                                                        pointFc.getMinZ(), false, false),
                ConstructorBreaker.conditionallyThrow(!pointFc.instanceOf('P'), "Expected type: P"));

        EXTRA_COLS.put("NODE_ID", "NUMBER");
        EXTRA_COLS.put("NODE_NAME", "VARCHAR2(32)");
        EXTRA_COLS.put("NODE_TYPE", "VARCHAR2(30)");
        EXTRA_COLS.put("ACTIVE", "VARCHAR2(1)");
        EXTRA_COLS.put("PARTITION_ID", "NUMBER");
        EXTRA_COLS.put("HIERARCHY_LEVEL", "NUMBER");
        EXTRA_COLS.put("PARENT_NODE_ID", "NUMBER");

        // The deploy runs only after the column map is filled, so the node class is created with
        // all seven extra columns.
        deploy(EXTRA_COLS, Member.TYPE_CENTROID_HELPER, pointFc);
    }

    @Override
    protected void init() throws SQLException
    {
        // The superclass state is set up first, then the helper-specific initialisation runs with
        // the same member type that deploy used.
        super.init();
        init(Member.TYPE_CENTROID_HELPER);
    }
}
