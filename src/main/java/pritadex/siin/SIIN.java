/*
 * Connects JDBC result sets to a native library that is loaded when the class initializes, using
 * long handles for native connections and result tables. The caller owns each handle and frees it
 * with the matching close call. jdbc2siin copies a ResultSet into a new native table: it adds the
 * columns first, then each row, with values keyed by column name. jdbc_serialize_siin builds that
 * table, turns it into a string and then frees the handle.
 */
package pritadex.siin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class SIIN {
	static {
		System.out.println("pritaDex SIIN");

		String libPath = System.getProperty("java.library.path");
		System.out.println("java.library.path = '" + libPath + "'");

		libPath = System.getProperty("java.class.path");
		System.out.println("java.class.path = '" + libPath + "'");

		// The search paths are printed before loading, so they appear in the output if the library
		// cannot be found.
		System.loadLibrary("modjava");
	}

	public native static String version();
	public native static long       conn_create_url(String url);
	public native static void       conn_close(long huc);
	public native static void       conn_addParam(long huc, String name, String value);
	public native static String     conn_execute(long huc);
	public native static long       conn_getData(long huc);
	public native static long       conn_getData_CSV(long huc, char separator);

	public native static int        result_getFieldCount(long hResult);
	public native static String     result_getFieldName(long hResult, int col);
	public native static int        result_getFieldIndex(long hResult, String fieldName);
	public native static void       result_close(long hResult);
	public native static int        result_count(long hResult);
	public native static String     result_getValue(long hResult, int row, int col);

	public native static long       conn_sendData(long huc, long hBuf);

    public native static long       result_new();
    public native static void       result_column_add(long hNew, String fieldName);
    public native static void       result_row_add(long hNew);
    public native static void       result_row_set_value(long hNew, String fieldName, String value);
    public native static String     result_serialize(long hNew);

    /**
     * Returns a handle that the caller must free with result_close.
     */
    public static long jdbc2siin(ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int colNo = rsmd.getColumnCount();
		long hResult = result_new();
		try {
		// JDBC column indexes start at 1, hence i+1. All columns are registered before any row, so
		// that each row's values can be set by column name.
		for(int i=0; i<colNo; i++)
		    result_column_add(hResult, rsmd.getColumnName(i+1));
		while (rs.next()) {
		    result_row_add(hResult);
		    // For example, 2 columns and 3 rows give 3 result_row_add calls and 6
		    // result_row_set_value calls.
		    for(int i=1; i<=colNo; i++)
                result_row_set_value(hResult, rsmd.getColumnName(i), rs.getString(i));
		}
		} catch (SQLException e) {
		    // The partly built table is freed before the exception is rethrown, so a failed copy
		    // does not leave a handle behind.
		    result_close(hResult);
		    throw e;
		}

		return hResult;
    }

    public static String jdbc_serialize_siin(ResultSet rs) throws SQLException {
        long h = jdbc2siin(rs);
        // The string must be taken before result_close, because it is read from the handle.
        String s = result_serialize(h);
        result_close(h);
        return s;
    }
}
