package veltarel.util;

import java.sql.SQLException;

/** this class logs internal messages to standard error;
 *           implementation without access to a special TB_ERRLOG table
 */
public class TbError extends Trace {
	/**
	 * A lower number means higher severity. log prints a message only when its level is at most
	 * the threshold.
	 */
	public static final int SEVERITY_DEBUG_LO = 9; //LOWER the number, the MORE likely to appear
	final public static int SEVERITY_DEBUG_MI = 8;
	final public static int SEVERITY_DEBUG_HI = 7;
	final public static int SEVERITY_APP_WARNING = 5;
	public static final int SEVERITY_APP_ERROR = 4;
	public static final int SEVERITY_WARNING = 3;
	public static final int SEVERITY_ERROR = 2;
	public static final int SEVERITY_CRITICAL_ERR = 1;
	final public static int SEVERITY_FATAL_ERR = 0; //this message should ALWAYS appear
	final public static int SEVERITY_DEFAULT = SEVERITY_WARNING;
	
	/**
	 * The least verbose debug level, printed once the threshold reaches 7.
	 */
	final public static int SEVERITY_DEBUG_ANY = SEVERITY_DEBUG_HI;
	
	final public static String LOG_TABLE_NAME_VOLATILE = "TB_ERRLOC";
	
	final public static String LOG_TABLE_NAME_PERMANENT = "TB_ERRLOG"; //is currently not supported by the TbError class
    
	    
	///////////////////////////////////////////////////////////////////////
    /////// variables
	///////////////////////////////////////////////////////////////////////
	private static int threshold = SEVERITY_DEFAULT; //current log level.
	
	/** visibility modes, accepted but ignored by setVisibility
	 */
	final public static int VISIBILITY_JOB = 1;
	final public static int VISIBILITY_ALL = 0;
	final public static int VISIBILITY_DEFAULT = VISIBILITY_ALL;

	
	///////////////////////////////////////////////////////////////////////
    /////// getter/setter
	///////////////////////////////////////////////////////////////////////

	public static void setVisibility(int mode) {
	    //no-op
	}
	
	    
	@Override
	public void setDebug(boolean debug) {
	        // true sets threshold 9, so every level from 0 to 9 prints. false restores threshold
	        // 3.
	        setLevel(debug ? SEVERITY_DEBUG_LO : SEVERITY_DEFAULT);
	}
	
	@Override
	public String getTableName() {
	    return LOG_TABLE_NAME_VOLATILE;
	}
	
	/**
	 * @param severity
	 *            Set a threshold level. Log events with a level above (greater integer value) the threshold will
	 *            not be logged.
	 */
	public static void setLevel(int severity) {
		// threshold is static, so this setting, and setDebug on any instance, applies to every
		// caller.
		threshold = severity;
	}
	
	public static int getLevel() {
		return threshold;
	}
	
	
	
	///////////////////////////////////////////////////////////////////////
    /////// essential logging functions
    ///////////////////////////////////////////////////////////////////////
	
	/** 
	 * Prints the message to standard error if its level does not exceed the threshold.
	 * @return always null
	 */
	public static Integer log( int errLevel, String msg) {
	    // With the default threshold 3, level 2 prints and level 5 is dropped.
	    if (errLevel > getLevel()) {
			return null;
		}
		// Each message is preceded by a newline instead of followed by one, so the last message's
		// line ends only when the next message arrives.
		System.err.println( "");
		System.err.print(msg);
		return null;
	}
	
	
	public static void logCall( String msg) {
		log(SEVERITY_DEBUG_HI, msg);
	}

	public static void logProgress( String msg) {
		log(SEVERITY_DEBUG_MI, msg);
	}
	

	public static void logSQL( String sql) {
		log(SEVERITY_DEBUG_LO, sql);
	}
	
	///////////////////////////////////////////////////////////////////////
    /////// not implemented
	///////////////////////////////////////////////////////////////////////
	
	
	public static void batchEnter() {
		
	}
	
	public static void sectionEnter() {
	
	}
	
	public static void  batchLeave() {

	}

	public static void sectionLeave() {
	
	}
	
	public static int getLastBatch() {
	    return -1;
	}
	
    ///////////////////////////////////////////////////////////////////////
    /////// not implemented
    ///////////////////////////////////////////////////////////////////////
    public static int relocate(int [] start_id) {
        //no-op
        return -1;
    }
	    public static Integer logExecution( String command) {
	        return null;
	    }
		public static Integer logExecution( String command, int errlevel) {
		    return null;
		}
		
		public static Integer logMinimum( String msg) {
			// Logs at exactly the current threshold, so the message is always printed.
			return log(getLevel(), msg);
		}


	    ///////////////////////////////////////////////////////////////////////
	    /////// Trace methods
	    ///////////////////////////////////////////////////////////////////////

        
         @Override
         public void createTable() {
             //dummy
         }
         
         /**
          * Reports true although no table is kept; createTable does nothing anyway.
          */
         @Override
         public boolean tableExists() {
             //dummy
             return true;
         }
         
         @Override
         public void dropTable() {
             //dummy
         }
         
         @Override
         public void setOutput(int linetype) {
         }
         
         /** logs the text at progress level
         * */
        @Override
        public void putDebugLine( String text) {
            logProgress(text);
        }
        
        /** logs the text at warning level
         * */
        public void putLine( String text) {
            // Level 3 equals the default threshold, so these lines print unless the threshold is
            // lowered.
            log(SEVERITY_WARNING, text);
        }
        
        /** logs an SQL error with its code, message and state at warning level
         * 
         */
        @Override
        public void putSqlErrorLine( String text_before , SQLException e, String context) {
            // Everything is joined into one message, so it is either printed whole or dropped
            // whole.
            log(SEVERITY_WARNING, "\nError "+text_before+"\n"+e.getErrorCode()+"\n"+e.getMessage()+"\n"+e.getSQLState()+"\n in "+context);  
        }
        
        /** logs an error together with the SQL statement at warning level
         * 
         */
        @Override
        public void putSqlErrorLine( String text_before, String sqlStatement) {
            log(SEVERITY_WARNING, "\nError "+text_before+"\n in "+sqlStatement);  

        }
}
