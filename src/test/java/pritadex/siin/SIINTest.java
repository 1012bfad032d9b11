/*
 * Checks on an in-memory H2 table that SIIN turns a JDBC result set into text and into a result
 * handle, covering a null field and an empty result.
 */
package pritadex.siin;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

public class SIINTest {
	@Test
	public void jdbcQueryBecomesResult() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:")) {
			db.createStatement().execute("CREATE TABLE t(name VARCHAR(10), n INT)");
			PreparedStatement insert = db.prepareStatement("INSERT INTO t VALUES (?, 1), (?, 2)");
			insert.setString(1, "ana");
			insert.setString(2, null);
			insert.execute();
			PreparedStatement select = db.prepareStatement("SELECT name, n FROM t WHERE n < ? ORDER BY n");
			select.setInt(1, 9);
			// Serialization gives a tab-separated header of column names as the database reports
			// them, then one line per row, with the null name left empty.
			assertEquals("NAME\tN\nana\t1\n\t2\n", SIIN.jdbc_serialize_siin(select.executeQuery()));

			select.setInt(1, 0);
			long h = SIIN.jdbc2siin(select.executeQuery());
			assertEquals(2, SIIN.result_getFieldCount(h));
			assertEquals("N", SIIN.result_getFieldName(h, 1));
			assertEquals(0, SIIN.result_count(h));
			SIIN.result_close(h);
		}
	}
}
