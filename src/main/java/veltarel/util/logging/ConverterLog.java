/*
 * Prefixes each log message with the ConverterCommand text from PropertyFile.MESSAGES and a space,
 * then appends it as an action to the TbConverter.
 */
package veltarel.util.logging;

import java.sql.SQLException;

import veltarel.dictionary.TbConverter;
import veltarel.management.PropertyFile;

/**
 * Logging for the Converter
 */
public class ConverterLog implements ILoggingService {

    /**
     * Static, so every instance writes to the converter passed to the most recently run
     * constructor.
     */
    private static TbConverter _converter = null;

    public ConverterLog(TbConverter converter_sp) {
        _converter = converter_sp;
    }


    public void writeLog(String stringWritable_sp) throws SQLException {
        String lString = PropertyFile.MESSAGES.getString("ConverterCommand") + " " +
                         stringWritable_sp;
        _converter.appendAction(lString);
    }
}
