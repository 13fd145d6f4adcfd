package veltarel.util.logging;

import java.sql.SQLException;

/** Write logging */
public interface ILoggingService {
    /**
     * logging to the log source
     *
     * @param stringWrittable_sp log string
     * @throws SQLException
     */
    void writeLog(String stringWrittable_sp) throws SQLException;
}
