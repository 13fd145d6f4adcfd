/*
 * Turns an existing feature class into a compound one and builds a subordinate line class for it.
 * deployInVeltarel maps the compound type to a feature class type and writes that type to
 * TB_Dictionary. It then adds the invalid_geometry_error column and the delete-compound rule to
 * the parent, reloading the parent's id and caption along the way. Finally it creates a child
 * class named after the parent with an _L suffix, registers it as the parent's compound and links
 * it through FID_PARENT. The child is filled from the parent's geometries with its triggers
 * switched off.
 */
package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.sql.STRUCT;

import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbCompound;
import veltarel.dictionary.TbRelations;
import veltarel.feature.rule.Rule;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.spatial.Converter;
import veltarel.spatial.JGeometry;
import veltarel.spatial.SpatialException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * 关于复合要素类的一些操作, 比如加入复合的描述信息属性、创建继承规则等
 * 有部分内容在Compound类中
 */
public class CompoundFeatureClass extends Compound {

    /**
     * Constructor
     *
     * @throws SQLException
     * @throws VeltarelException
     */
    public CompoundFeatureClass(FeatureClass primaryClass) throws SQLException, VeltarelException {
        super(primaryClass);
    }

    /**
     * 根据复合类型设置要素类类型，更新主类并创建从属线要素类。
     */
    @Override
    protected void deployInVeltarel() throws SQLException, VeltarelException {
        int type = 0;

        // Compound type 'L' maps to feature class type 'I' and 'O' maps to 'S'; any other compound
        // type throws before anything is written to the database.
        switch (getType()) {
        case 'L':
            type = 'I'; //73
            break;
        case 'O':
            type = 'S'; //83
            break;
        default:
            throw new FeatureTypeException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNKNOWN_COMPOUND_TYPE, new String(new char[] { getType() })));
        }

        setFeatureClassType((char) (type));
        // updateParentFC must run before createChildFC because it loads f_class_id into this via
        // setId, and createChildFC uses getId() as the child's parent id and in the compound and
        // relation records.
        updateParentFC();
        createChildFC((char) type);
    }

    /**
     * 取得复合类过程中同时将该要素类的类型设置称为复合类
     *
     * @param type
     * @throws SQLException
     */
    private void setFeatureClassType(char type) throws SQLException {
        // The type is concatenated into the SQL, but deployInVeltarel only passes 'I' or 'S'. The
        // name is upper-cased and matched exactly, with no UPPER() on the column.
        String sql = "update TB_Dictionary set F_Class_Type = '" + new String(new char[] { type }) + "' where f_class_name = ?";

        PreparedStatement state = null;
        try {
            state = DbConn.getConnection().prepareStatement(sql);
            state.setString(1, getName().toUpperCase());
            state.execute();
            // The in-memory type changes only after the update has executed, so a failed statement
            // leaves _featureType as it was.
            _featureType = type;
        } finally {
            if (state != null) {
                state.close();
            }
        }
    }

    /**
     * 为复合要素类增加删除复合规则和 invalid_geometry_error 属性字段，并重新读取要素类ID和标题
     */
    private void updateParentFC() throws FeatureException, SQLException, ManagementException, VeltarelException {
        Vector rules = new Vector();

        if (rules.size() > 0) {
            addRules((Rule[]) rules.toArray(new Rule[rules.size()]));
        }

        // 原要素类添加INVALID_GEOMETRY属性
        TbAttribute ta = new TbAttribute(_featureClassName, "invalid_geometry_error", "varchar2(2000)", -1, "invalid_geometry_error", "", 0, true);
        // The new column is nullable text of up to 2000 characters, added to the parent's own
        // table.
        getFeatureTable().addColumns(new TbAttribute[] { ta });

        // 取得要素类ID并且填入到this中
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // Both sides are compared upper-cased, so the lookup matches however the stored name
            // is cased; if no row comes back, id and caption keep their earlier values.
            st = DbConn.getConnection().prepareStatement("SELECT f_class_id, caption FROM TB_DICTIONARY WHERE UPPER(f_class_name)=?");
            st.setString(1, _featureClassName.trim().toUpperCase());
            rs = st.executeQuery();
            if (rs.next()) {
                int id = rs.getInt(1);
                setCaption(rs.getString(2));
                setId(id);
            }
        } finally {
            if (st != null) {
                st.close();
            }
            if (rs != null) {
                rs.close();
            }
        }

        addRule(new Rule(Rule.DELETE_COMPOUND));

    }

    /**
     * 在数据库中建立一个从属的线要素类，并用复合源要素填充。
     *
     * @param type
     * @throws ManagementException
     * @throws VeltarelException
     * @throws SQLException
     */
    private void createChildFC(char type) throws ManagementException, VeltarelException, SQLException {
        FeatureClassTemplate fct = new FeatureClassTemplate(this);
        // The child name is the parent name plus _L, e.g. parent ROADS gives child ROADS_L, and
        // its caption wraps the parent caption in brackets after a localized prefix.
        fct._featureClassName = getName() + "_L";
        fct._featureClassCaption = PropertyFile.MESSAGES.getString("SingleSegmentCompound") + " [ " + getCaption() + " ]";
        fct._featureType = 'L';
        fct._parentFeatureClassID = getId();
        // FID_PARENT holds the parent feature's fid and is what the D relation registered below
        // joins on.
        fct.addColumn("FID_PARENT", "Number(10) not null");

        // Feature type 'S' gives the child the surface compound rule; every other type gives the
        // linestring rule. The rule's only parameter is the child's upper-cased name.
        Rule childRule = new Rule(type == 'S' ? Rule.COMPOUND_SURFACE : Rule.COMPOUND_LINESTRING);
        childRule.setParams(new String[] { fct.getName().toUpperCase() });
        fct.addRule(childRule);
        AbstractFeatureClass child = AbstractFeatureClass.instantiate(fct);

        // 注册从属复合类
        new TbCompound().insertCompound(child.getId(), getId());
        // 增加从属类到主属类的父子继承信息
        TbRelations.insertRelation(getName(), "FID", child.getName(), "FID_PARENT", "D");

        // Triggers are turned back on in the finally block, so a failure while copying never
        // leaves the child with its triggers disabled.
        child.getFeatureTable().setAllTriggerState(false);
        try {
            fillSlave(child);
        } finally {
            child.getFeatureTable().setAllTriggerState(true);
        }
    }

    private void fillSlave(AbstractFeatureClass child) throws SQLException, SpatialException {
        // Dispatches on getType(): 'I' copies whole lines, 'S' splits surfaces into rings, and any
        // other value leaves the child empty.
        char type = getType();

        if (type == 'I') {
            copyLines(child);
        } else if (type == 'S') {
            copySurfaces(child);
        }
    }

    /**
     * 如果是线的复合要素类，则直接把复合源要素中的所有要素拷贝到从属要素类中，不加任何处理。
     *
     * @param child
     * @throws SQLException
     */
    private void copyLines(AbstractFeatureClass child) throws SQLException {
        // A single INSERT ... SELECT copies every non-null geometry unchanged, each row keeping
        // its source fid as fid_parent.
        String sql = "insert into " + child.getName() + " (fid_parent, geom)  select fid, geom from " + getName() + " where geom is not null";
        PreparedStatement st = DbConn.getConnection().prepareStatement(sql);
        try {
            st.execute();
        } finally {
            st.close();
        }
    }

    /**
     * 如果是面的复合要素类，把每个面要素的各个环分别作为一条线要素插入到从属要素类中。
     *
     * @param child
     * @throws SQLException
     * @throws SpatialException
     */
    private void copySurfaces(AbstractFeatureClass child) throws SQLException, SpatialException {
        // 打开面的矢量的原始要素类要素游标
        String querySql = "select fid, geom from " + getName() + " where geom is not null";

        PreparedStatement st = DbConn.getConnection().prepareStatement(querySql);
        try {
            ResultSet rs = st.executeQuery();
            try {
                long fid;
                JGeometry jg;
                // 在当前要素基表中遍历所有的有内容的要素进行复合处理
                while (rs.next()) {
                    fid = rs.getLong(1);
                    jg = Converter.toGeometry((STRUCT) rs.getObject(2));
                    // 只处理面几何
                    if (jg.getGType() == 3) {
                        // Each ring becomes its own child row, so a polygon with one outer ring
                        // and two holes yields three rows sharing the same fid_parent.
                        for (int ringIndex = 0; ringIndex < jg.getNumberRings(); ringIndex++) {
                            JGeometry ring = jg.getRingAt(ringIndex, true);
                            // 插入到从属类中
                            String insertSql = "insert into " + child.getName() + " (fid_parent,geom) values(?,?)";

                            // A fresh statement is prepared and closed for every ring, and it is
                            // closed even when the insert fails.
                            PreparedStatement st2 = DbConn.getConnection().prepareStatement(insertSql);
                            try {
                                st2.setLong(1, fid);
                                st2.setObject(2, JGeometry.store(ring, DbConn.getConnection()));
                                st2.execute();
                            } finally {
                                st2.close();
                            }
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
    }
}
