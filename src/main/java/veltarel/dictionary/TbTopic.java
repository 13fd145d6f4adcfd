package veltarel.dictionary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureException;
import veltarel.feature.LabelFeatureClassFactory;
import veltarel.management.ManagementException;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class provide methods to access Table TB_TOPIC table.
 * When a static method is used, the first argument is the topic name as a String.
 * Use an TbTopic object instead when in need of the topic id.
 *
 */

public class TbTopic {

	/**
	 * Create a topic in the database.
	 * @param topicName required, a String.
	 * @param caption optional, a String. when the string length is 0 after trimmed, the caption is the same as the topic name.
	 * @param parentTopicName optional, a String. null if value not present. If value present, it must be the name of an
	 * already existing topic. If it does not already exist, a VeltarelException is thrown. If the parentTopicName matches
	 * more than one topics, no exception will be thrown and the topic is created as a sub (child) topic of the first
	 * returned topic.
	 * @return the id of the topic that created.
	 * @throws SQLException If database access error occurs.
	 * @throws VeltarelException If the topicName equals "".
	 */
	public static int createTopic (String topicName, String caption, String parentTopicName)
		throws SQLException, VeltarelException {
		if ("".equals(topicName)) {
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNABLE_TO_CREATE_TOPIC, topicName));
		}
		
		TbTopic topic = new TbTopic (topicName);
		
		// caption attribute
		if (caption.trim().length() != 0) {
			topic._caption = caption;
		}
		
		// parent topic
		if (parentTopicName != null) {
			TbTopic parentTopic = new TbTopic (parentTopicName.trim());
			if (parentTopic._topicID == -1) {
				throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNABLE_TO_FIND_TOPIC, parentTopicName));
			}
			else {
				topic._parentTopicID = parentTopic._topicID;
			}
		}

		return topic.create();
	}


	/**
	 * Drop a topic and its sub topics (if any) AND all its feature classes.
	 * It is a recurssive operation on the topic tree to remove all its child and their descendants
	 * @param topicName. a String.
	 * @throws SQLException Bulk database operation. If database access error occurs.
	 */
	public static void dropTopic (String topicName) throws SQLException, VeltarelException{
		if (topicName == null) {
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNABLE_TO_FIND_TOPIC, topicName));
		}
		TbTopic topic = new TbTopic (topicName);
		topic.dropChildren();
		Iterator it = topic._childTopics.iterator();
		while (it.hasNext())
			TbTopic.dropTopic( (String) it.next());
		topic.drop();
	}

	/**
	 * If topic not exsiting, create it first unless the <var>createIfMissing</var> is false,
	 * in which case the TbTopic object is invalid and its <var>_topicID</var> is -1.
	 *
	 * @param topicName the name of the topic contained in the TB_TOPIC table.
	 * Spaces are allowed.
	 * @throws a SQLException  If database access error occurs.
	 * @throws VeltarelException if the argument topicName is null.
	 * 
	 */
	public TbTopic (String topicName, boolean createIfMissing) throws SQLException, VeltarelException {
		if (topicName == null) {
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNABLE_TO_CREATE_OBJECT, topicName));
		}
		else {
			_topicName = topicName;
		}
		// The feature class and child lists are read only when a row was found or created.
		// Otherwise they stay null, and the static helpers that iterate them fail.
		_topicID = readId (createIfMissing);
		
		if (_topicID > 0) {
			_featureClasses = GetAllFeatureClasses();
		}
		
		if (_topicID  >0) {
			_childTopics = GetAllChildTopics();
		}
	}
	
	/**
	 * Truncate all the features in the topic@param topicName and its sub topics.
	 * 
	 * When an exception is thrown, some rows may have been deleted already.
	 * 
	 * @param topicName a String.
	 * @throws SQLException if database access error occurs.
	 * @throws VeltarelException if the topic name is null.
	 */
	
	public static void emptyTopic (String topicName) throws SQLException, VeltarelException{
		if (topicName == null) {
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNABLE_TO_FIND_TOPIC, topicName));
		}
		
		TbTopic topic = new TbTopic (topicName);
		
		if (! topic._featureClasses.isEmpty()) {
			Iterator it = topic._featureClasses.iterator();
			while (it.hasNext()) {
				AbstractFeatureClass afc = AbstractFeatureClass.forName( (String) it.next());
				// A name that forName cannot resolve is skipped, not treated as an error.
				if (afc != null) {
					afc.truncate();
				}
			}
		}
			
		Iterator it2 = topic._childTopics.iterator();
 		while (it2.hasNext() ) {
 			TbTopic.emptyTopic( (String) it2.next() );
 		}
		
	}
	
	/**
	 * Update all the label text of all feature classes owned by topic@param
	 * By invoking this method, the user makes sure that the dependent label
	 * feature classes have the uptodate content from their spatial base
	 * feature classes.
	 * 
	 * @throws SQLException If database access error occurs.
	 * @throws ManagementException If failed to get a sdo_geometry object when it is the base feature class.
	 * @throws FeatureException Refer to FeatureException.
	 * @throws NullPointerException, If the topic does not exsit in which case the feature class list is null.
	 */
	
	public static void updateLabelText (String topicName) throws SQLException, ManagementException, FeatureException, NullPointerException, VeltarelException {
		if (topicName == null) {
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNABLE_TO_FIND_TOPIC, topicName));
		}
		
		TbTopic topic = new TbTopic (topicName);
		Iterator it = topic._featureClasses.iterator();
		while (it.hasNext() ) {
			String fc = (String) it.next();
			LabelFeatureClassFactory.updateLabelText(fc);
		}
	}

	/**
	 * To access TB_TOPIC table of the topic with name <var>topicName</var>, a TbTopic object
	 * is created first.<br>
	 * If topic not exsiting, it is not created and <var>_topicID</var> is -1<br>
	 *
	 * @param topicName the name of the topic contained in the TB_TOPIC table.
	 * @throws a SQLException               If database access error occurs.
	 * @throws VeltarelException if the argument topicName is null.
	 */

	public TbTopic (String topicName)  throws SQLException, VeltarelException{
		this (topicName, false);
	}


	/**
	 * Create this topic in the database TB_TOPIC table and return the
	 * newly created id.
	 *
	 * @return the id of the topic that created.
	 * 
	 * @throws SQLException If database access error occurs.
	 */
	private int create() throws SQLException {
		int maxID = -1;
		String SQLStatement = "insert into TB_TOPIC (id, name, caption, topic_id) values (?, ?, ?, ?)";
		PreparedStatement pstmt = null;
		try {
			maxID = SqlHelper.getMaxID ("TB_TOPIC");
			pstmt = DbConn.getConnection().prepareStatement(SQLStatement);
			// This is a reference comparison. It matches only the initial literal, which is still
			// there when no non-blank caption was set, including topics created through readId.
			if (_caption == "") {
				_caption = _topicName;
			}
			// The new id is the current maximum plus one; for example, a maximum of 12 gives 13,
			// which is also the return value.
			pstmt.setInt(1, ++maxID);
			// Names are stored in upper case, and readId compares against upper(Name), so lookups
			// ignore case.
			pstmt.setString(2, _topicName.toUpperCase());
			pstmt.setString(3, _caption);
			// -1 marks a root topic, which is stored with a NULL parent.
			if (_parentTopicID == -1) {
				pstmt.setNull(4, Types.NUMERIC);
			}
			else {
				pstmt.setInt(4, _parentTopicID);
			}
			pstmt.execute();
			} catch (SQLException sqle) {
				throw new VeltarelSqlException (sqle.getMessage(), SQLStatement, sqle.getErrorCode());
			}
		finally {
			if (pstmt!= null) {pstmt.close();};
		}
		return maxID;
	  }

	/**
	 * A null name throws VeltarelException from the constructor instead of returning false.
	 */
	public static boolean topicExists(String topicName) throws SQLException, VeltarelException {
		if((new TbTopic(topicName)).getId() == -1) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Returns the ID of this topic specified by the <var>_topicID</var> data member.
	 * @return the ID of the topic, -1 if it does not exist.
	 */
	public int getId() {
		return _topicID;
	}

	/**
	 * If several names differ only in case, the first returned row wins. With createIfMissing, a
	 * row is inserted with the name as its caption and no parent.
	 */
	private int readId(boolean createIfMissing) throws SQLException {
		_topicID = -1;
		String SQLStatement = "select ID from TB_TOPIC where " +
								"upper(Name) = ?";
		Connection conn = DbConn.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(SQLStatement);
		try {
			pstmt.setString(1, _topicName.toUpperCase());
			ResultSet resultset = pstmt.executeQuery();

			try {
				if (resultset.next()) {
					_topicID = resultset.getInt(1);
				}
				else {
					if (createIfMissing == true) {
						_topicID = createTopic();
					}
				}
			} finally {
				resultset.close();
			}
		} catch (SQLException sqle) {
			throw new VeltarelSqlException (sqle.getMessage(), SQLStatement, sqle.getErrorCode());
		} finally {
			pstmt.close();
		}
		return _topicID;
	}

	private int createTopic() throws SQLException {
		return create();
	}

	/**
	 * Get the name of the topic.
	 * @return the name of the topic
	 */
	public String getTopicName() {
		return _topicName;
	}

	/**
	 * Called from the Constructor. This is to break down a big and <br>
	 * crowded constructor into pieces.<br>
	 * The names of the feature classes of the topic are read from the <br>
	 * TB_DICTIONARY table, ordered by feature class id.
	 * @throws SQLException If database access error occurs.
	 */

	private List GetAllFeatureClasses() throws SQLException, NullPointerException {

		ArrayList al_featureClass = null;
		String SQLStatement = "select F_CLASS_NAME, F_Class_ID from " +
							"TB_DICTIONARY where TOPIC_ID = ? " +
							"order by F_Class_ID asc";
		Connection conn = DbConn.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(SQLStatement);
		try {
			pstmt.setInt(1, _topicID);
			ResultSet resultset = pstmt.executeQuery();
			try {
				al_featureClass = new ArrayList();
				while (resultset.next()) {
					al_featureClass.add(resultset.getString(1));
				}
			} finally {
				resultset.close();
			}
		} catch (SQLException sqle) {
			throw new VeltarelSqlException (sqle.getMessage(), SQLStatement, sqle.getErrorCode());
		} finally {
			pstmt.close();
		}
		return al_featureClass;
	 }

	/**
	 * Called from the Constructor. This is to break down a big and <br>
	 * crowded constructor into pieces.<br>
	 * All the children sub topics of the topic are read into a List.
	 * @throws SQLException If database access error occurs.
	 */

	private List GetAllChildTopics() throws SQLException, NullPointerException {
		ArrayList al_childTopics = null;
		String SQLStatement = "select Name from TB_Topic where TOPIC_ID = ?";
		Connection conn = DbConn.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(SQLStatement);
		try {
			pstmt.setInt(1, _topicID);
			ResultSet resultset = pstmt.executeQuery();

			try {
				al_childTopics = new ArrayList();
				while (resultset.next()) {
					al_childTopics.add(resultset.getString(1));
				}
			} finally {
				resultset.close();
			}
		} catch (SQLException sqle) {
			throw new VeltarelSqlException (sqle.getMessage(), SQLStatement, sqle.getErrorCode());
		} finally {
			pstmt.close();
		}
		return al_childTopics;
	 }

	/**
	 * Drop the topic from TB_TOPIC table, care should be taken of both its children sub topics (if any) and
	 * its owned feature class tables, otherwise, orphan records are generated.
	 *
	 * @throws SQLException If database access error occurs.
	 */
	private void drop() throws SQLException{
		String SQLStatement = "delete from TB_TOPIC where id = ?";
		PreparedStatement pstmt = null;
		try {
			pstmt = DbConn.getConnection().prepareStatement(SQLStatement);
			pstmt.setInt(1, _topicID);
			pstmt.execute();
			} catch (SQLException sqle) {
				throw new VeltarelSqlException (sqle.getMessage(), SQLStatement, sqle.getErrorCode());
			}
		finally {
			if (pstmt!= null) {pstmt.close();};
		}
	}


	/**
	 * Drop the feature classes of this topic.
	 * @throws SQLException If database access error occurs.<br>
	 * @throws FeatureException Refer to FeatureException.<br>
	 * @throws VeltarelException Refer to VeltarelException.<br>
	 * @throws ManagementException Refer to ManagementException class.<br>
	 */
	private void dropChildren() throws SQLException, FeatureException, VeltarelException, ManagementException {
		Iterator it = _featureClasses.iterator();
		while (it.hasNext() ) {
			AbstractFeatureClass afc = AbstractFeatureClass.forName((String)it.next());
			if (afc != null) {
				afc.drop();
			}
		}
	}
	
	
	// the topic is identified by _topicName, if it does not exist, the Id is -1.
	private String _topicName="";
	private String _caption="";
	/**
	 * -1 means there is no parent topic.
	 */
	private int _parentTopicID = -1;
	private int _topicID = -1; // every topic needs an ID, it is referenced by child topics and feature classes
	private List _featureClasses;
	private List _childTopics;
}
