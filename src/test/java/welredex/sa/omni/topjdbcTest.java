/*
 * Drives topjdbc.OmniRequest end to end. Each request loads its arguments with HostDriver.request,
 * names a connection id or mask and a request number, and reads HostDriver.answer: element 1 is
 * the main value, element 2 the exception flag, and elements 4 and 5 SQL state and message. Cells
 * written by fetches gather in HostDriver.results as arrays whose elements 1, 2, 3, 4 and 5 hold
 * result id, row, column, null flag and value. Every test opens its own in-memory database, and
 * closeAll disconnects what the test opened.
 */
package welredex.sa.omni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import omnihost.HostDriver;

/*
 * Each job runs through topjdbc.OmniRequest as the start joins it: the host stand-in from stubs/
 * and an in-memory HSQLDB remote. Ids: an ASA connection's own statement takes id 1.
 */
public class topjdbcTest {

	/**
	 * Static so every open across the whole test class gets a new database name, and no test sees
	 * another's tables.
	 */
	private static int databases = 0;
	/**
	 * Ids opened by the current test, so closeAll can disconnect them.
	 */
	private final List<Integer> opened = new ArrayList<Integer>();

	/**
	 * Every request goes through this one path, so the answer array is whatever the last request
	 * left in HostDriver.
	 */
	static Object[] ask(int jdbc, int request, Object... arguments) throws SQLException {
		HostDriver.request(arguments);
		topjdbc.OmniRequest(jdbc, request);
		return HostDriver.answer;
	}

	/**
	 * Element 1 of the answer is the main value of most requests.
	 */
	static Object value(int jdbc, int request, Object... arguments) throws SQLException {
		return ask(jdbc, request, arguments)[1];
	}

	// The value of one result row, or null when there is none
	static Object cell(int resultId, int row, int column) {
		// Returns the first matching cell; equals on the boxed Integer compares values, so a
		// negative result id matches only entries written under that negative id.
		for (Object[] result : HostDriver.results) {
			if (result[1].equals(resultId) && result[2].equals(row) && result[3].equals(column)) {
				return result[5];
			}
		}
		return null;
	}

	/**
	 * Request 0 connects with an empty driver class, the numbered database, user SA, empty
	 * password, login timeout 5 and a statement run after connecting; the answer is the connection
	 * id.
	 */
	int open(int mask) throws SQLException {
		int id = (Integer) value(mask, 0, "", "jdbc:hsqldb:mem:job" + (++databases), "SA", "", 5, "set schema public");
		opened.add(id);
		return id;
	}

	/**
	 * Expects OmniRequest itself to throw for ids with no connection, not to answer with a failure
	 * value.
	 */
	static void fails(int jdbc, int request) {
		try {
			ask(jdbc, request);
			fail("request " + request + " on " + jdbc + " ran");
		} catch (SQLException ex) {
			assertEquals("No remote connection", ex.getMessage());
		}
	}

	/**
	 * A test may already have disconnected an id, so the SQLException for it is ignored.
	 */
	@After
	public void closeAll() {
		for (int id : opened) {
			try {
				ask(id, 71);
			} catch (SQLException alreadyClosed) {
			}
		}
	}

	@Test
	public void connectGivesAsaAndAseIdsAndRunsTheSixthArgument() throws SQLException {
		// The sixth argument runs on the new connection: here it creates the table that the
		// following insert uses.
		Object[] asa = ask(1, 0, "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:connect", "SA", "", 5, "create table made( x int )");
		assertEquals(2, asa[1]);
		opened.add(2);
		assertEquals(1, value(2, 13, "insert into made values( 7 )"));
		assertEquals(1, open(2));
		assertEquals(3, open(5));
		// A URL no driver accepts answers a negative id together with the exception flag; 4 is
		// added only so closeAll tries it.
		Object[] failed = ask(1, 0, "", "jdbc:nothing:here", "SA", "", 5, "");
		assertEquals(-4, failed[1]);
		assertEquals(1, failed[2]);
		opened.add(4);
	}

	@Test
	public void disconnectFreesTheSlot() throws SQLException {
		int id = open(1);
		assertEquals(1, value(id, 67));
		assertNull(ask(id, 71));
		fails(id, 67);
	}

	@Test
	public void execStatementAnswersIdOrNegatedIdWithTheException() throws SQLException {
		int id = open(1);
		assertEquals(2, value(id, 41, "", "create table t( x int )"));
		// The failed statement still used id 3, so it answers -3 with the exception fields, and
		// the next statement gets 4.
		Object[] bad = ask(id, 41, "", "select nothing from nowhere");
		assertEquals(-3, bad[1]);
		assertEquals(1, bad[2]);
		assertEquals("42501", bad[4]);
		assertEquals(4, value(id, 41, "", "values( 1 )"));
		assertNull(ask(id, 50, 4));
		assertEquals(-1, value(id, 39, 4));
	}

	@Test
	public void executeDDLAnswersTheCountOrMinusOne() throws SQLException {
		int id = open(1);
		assertEquals(0, value(id, 13, "create table t( x int )"));
		assertEquals(-1, value(id, 13, "create table t( x int )"));
	}

	@Test
	public void preparedStatementsBindEveryKindOfParameter() throws SQLException {
		int id = open(1);
		value(id, 13, "create table t( i int, s varchar(10), f real, d double, n int )");
		assertEquals(2, value(id, 35, "", "insert into t values( ?, ?, ?, ?, ? )"));
		ask(id, 58, 2, 1, 7);
		ask(id, 61, 2, 2, "seven");
		ask(id, 57, 2, 3, "1.5");
		ask(id, 56, 2, 4, "2.25");
		ask(id, 60, 2, 5, Types.INTEGER);
		assertEquals(2, value(id, 15, 2));
		assertEquals(1, value(id, 14, 2));
		assertEquals(3, value(id, 35, "", "select s, f, d, n from t where i = ?"));
		ask(id, 58, 3, 1, 7);
		assertEquals(3, value(id, 15, 3));
		assertEquals(4, cell(-3, 0, 0));
		assertEquals(-2, value(id, 17, 3, "SDDI"));
		assertEquals("seven", cell(3, 1, 1));
		assertEquals(1.5, cell(3, 1, 2));
		assertEquals(2.25, cell(3, 1, 3));
		assertEquals(1, HostDriver.results.get(3)[4]);
	}

	@Test
	public void longParametersArriveInChunks() throws SQLException {
		int id = open(1);
		value(id, 13, "create table t( b varbinary(10), s varchar(10) )");
		value(id, 35, "", "insert into t values( ?, ? )");
		// Chunks {1,2} at offset 0 and {3} at offset 2 join to {1,2,3}, as row 1 column 1 shows
		// later.
		ask(id, 2, 2, 1, 0, new byte[] { 1, 2 });
		ask(id, 2, 2, 1, 2, new byte[] { 3 });
		ask(id, 53, 2, 1);
		ask(id, 2, 2, 2, 0, "hé".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		ask(id, 2, 2, 2, 3, "!".getBytes());
		ask(id, 54, 2, 2);
		assertEquals(2, value(id, 15, 2));
		value(id, 41, "", "select b, s from t");
		// The fetch reads one row and the result ends, so the answer is that count negated.
		assertEquals(-1, value(id, 17, 3, "BS"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) cell(3, 1, 1));
		assertEquals("hé!", cell(3, 1, 2));
	}

	@Test
	public void remoteProcedureCallsGiveOutParameters() throws SQLException {
		int id = open(1);
		value(id, 13, "create procedure twice( in a int, out b int, out c varchar(20), out d double, out e int ) "
				+ "begin atomic set b = a * 2; set c = 'two'; set d = 1.5; set e = null; end");
		assertEquals(2, value(id, 47, "{call twice( ?, ?, ?, ?, ? )}"));
		ask(id, 58, 2, 1, 21);
		int types[] = { Types.INTEGER, Types.VARCHAR, Types.DOUBLE, Types.INTEGER };
		for (int i = 0; i < types.length; i++) {
			ask(id, 49, 2, i + 2, types[i]);
		}
		assertEquals(2, value(id, 15, 2));
		// Parameter metadata is readable before any out parameter has been read.
		assertEquals("INTEGER", value(id, 38, 2, 1));
		assertEquals(42, value(id, 31, 2, 2));
		// 42 was a real value, so the null flag is 0; after reading parameter 5, which the
		// procedure sets to null, it is 1.
		assertEquals(0, value(id, 46, 2));
		assertEquals("two", value(id, 43, 2, 3));
		assertEquals(1.5, value(id, 28, 2, 4));
		value(id, 31, 2, 5);
		assertEquals(1, value(id, 46, 2));
	}

	@Test
	public void fetchWritesTypedColumnsWithNullFlags() throws SQLException {
		int id = open(1);
		value(id, 41, "", "values( 1, 'a', 0.5e0, x'0a' ), ( null, null, null, null )");
		assertEquals(-2, value(id, 17, 2, "ISDB"));
		// Two rows of four columns give eight cells, and only row 2 carries null flags.
		assertEquals(8, HostDriver.results.size());
		assertEquals(0.5, cell(2, 1, 3));
		assertArrayEquals(new byte[] { 10 }, (byte[]) cell(2, 1, 4));
		for (Object[] row : HostDriver.results) {
			assertEquals(row[2].equals(2) ? 1 : 0, row[4]);
		}
		value(id, 41, "", "values( 1, 2 ), ( 3, 4 )");
		// With the letters "IX" the fetch answers 1 and writes only one cell.
		assertEquals(1, value(id, 17, 3, "IX"));
		assertEquals(1, HostDriver.results.size());
	}

	@Test
	public void resultSetsAndTheirMetadata() throws SQLException {
		int id = open(1);
		value(id, 13, "create table t( two int not null, three varchar(5) )");
		value(id, 13, "create procedure two() reads sql data dynamic result sets 2 begin atomic "
				+ "declare r1 cursor with return for select 1 as one from ( values( 0 ) ); "
				+ "declare r2 cursor with return for select two, three from t; "
				+ "open r1; open r2; end");
		value(id, 47, "{call two()}");
		assertEquals(2, value(id, 15, 2));
		assertEquals(2, value(id, 39, 2));
		assertEquals("ONE", cell(-2, 1, 2));
		assertEquals(1, value(id, 32, 2));
		assertEquals(2, value(id, 25, 2));
		assertEquals(1, value(id, 3, 2, 2));
		assertEquals(0, value(id, 4, 2, 2));
		assertEquals(5, value(id, 5, 2, 2));
		assertEquals("THREE", value(id, 6, 2, 2));
		assertEquals(5, value(id, 7, 2, 2));
		assertEquals(0, value(id, 8, 2, 2));
		assertEquals(Types.VARCHAR, value(id, 9, 2, 2));
		assertEquals(0, value(id, 32, 2));
	}

	@Test
	public void singleAndLongValuesOfTheCurrentRow() throws SQLException {
		int id = open(1);
		value(id, 41, "", "values( 5, 'abcdef', 2.5e0, x'010203', cast( null as int ) )");
		value(id, 17, 2, "");
		assertEquals(5, value(id, 30, 2, 1));
		assertEquals("abcdef", value(id, 42, 2, 2));
		assertEquals(2.5, value(id, 27, 2, 3));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) value(id, 23, 2, 4));
		assertEquals(0, value(id, 45, 2));
		value(id, 30, 2, 5);
		assertEquals(1, value(id, 45, 2));
		// {1,2,3} from offset 1 with length 5 is clamped to {2,3}; the string cases give "cd", and
		// "" once the offset passes the end.
		assertArrayEquals(new byte[] { 2, 3 }, (byte[]) value(id, 33, 2, 4, 1, 5));
		assertEquals("cd", value(id, 34, 2, 2, 2, 2));
		assertEquals("", value(id, 34, 2, 2, 9, 2));
	}

	@Test
	public void catalogRequestsGiveIdsAndMetadataRows() throws SQLException {
		int id = open(1);
		value(id, 13, "create table parent( id int primary key )");
		value(id, 13, "create table child( id int, parent_id int references parent( id ) )");
		value(id, 13, "create procedure nothing( in a int, out b int ) set b = a");
		int requests[] = { 44, 26, 29, 68, 69, 70 };
		String tables[] = { "CHILD", "CHILD", "CHILD", "PARENT", "CHILD", "PARENT" };
		// Column 3 names the table, or for keys the primary key's table
		String column3[] = { "CHILD", "CHILD", "CHILD", "PARENT", "PARENT", "PARENT" };
		int nextId = 2;
		// Each catalog request draws the next id from the connection's shared counter, starting at
		// 2 because id 1 is already taken.
		for (int i = 0; i < requests.length; i++, nextId++) {
			assertEquals(nextId, value(id, requests[i], "PUBLIC", "PUBLIC", tables[i]));
			assertEquals(-nextId, HostDriver.results.get(0)[1]);
			value(id, 17, nextId, "SSS");
			assertEquals(column3[i], cell(nextId, 1, 3));
		}
		assertEquals(nextId, value(id, 36, "PUBLIC", "PUBLIC", "NOTHING"));
		assertEquals(-1, value(id, 17, nextId, "SSS"));
		assertEquals("NOTHING", cell(nextId, 1, 3));
		assertEquals(++nextId, value(id, 37, "PUBLIC", "PUBLIC", "NOTHING"));
		value(id, 17, nextId, "SSSS");
		assertEquals("A", cell(nextId, 1, 4));
	}

	@Test
	public void transactionsCommitAndRollBack() throws SQLException {
		int id = open(1);
		value(id, 13, "create table t( x int )");
		// Request 48 answers 0 with autocommit on and 1 after request 1, so the first insert is
		// committed and the second rolled back, leaving a count of 1.
		assertEquals(0, value(id, 48));
		assertEquals(1, value(id, 1));
		assertEquals(1, value(id, 48));
		value(id, 13, "insert into t values( 1 )");
		assertEquals(1, value(id, 10));
		value(id, 13, "insert into t values( 2 )");
		assertEquals(1, value(id, 52));
		value(id, 41, "", "select count(*) from t");
		value(id, 17, 2, "I");
		assertEquals(1, cell(2, 1, 1));
	}

	@Test
	public void settingsOneByOneAndInABatch() throws SQLException {
		int id = open(1);
		// 0 and 1 here turn autocommit off and back on, with request 48 checking in between;
		// isolation level 4 is out of range and answers 0.
		assertEquals(1, value(id, 55, 0));
		assertEquals(1, value(id, 48));
		assertEquals(1, value(id, 55, 1));
		assertEquals(1, value(id, 59, 3));
		assertEquals(0, value(id, 59, 4));
		assertEquals(1, value(id, 66, 3, "on"));
		// Option 3 "on" made the connection read-only, so DDL fails with -1.
		assertEquals(-1, value(id, 13, "create table t( x int )"));
		assertEquals(0, value(id, 66, 5, "x"));
		// The batch request sets catalog, schema, read-only "off" and a timeout of 5 in one go, so
		// DDL works again afterwards.
		assertNull(ask(id, 72, 1, "PUBLIC", "PUBLIC", "off", "5"));
		assertEquals(0, value(id, 12));
		assertEquals(0, value(id, 13, "create table t( x int )"));
	}

	@Test
	public void exceptionFieldsAreReportedAlone() throws SQLException {
		int id = open(1);
		value(id, 13, "drop table missing");
		assertEquals(1, value(id, 12));
		// The HSQLDB vendor code and state of the failed drop are reported one field per request.
		assertEquals(-5501, value(id, 62));
		assertEquals("42501", value(id, 63));
		assertEquals("user lacks privilege or object not found: MISSING in statement [drop table missing]", value(id, 64));
		value(id, 13, "create table t( x int )");
		Object[] clean = ask(id, 12);
		// A later successful request clears every exception field.
		assertArrayEquals(new Object[] { "I", 0, 0, 0, "", "" }, clean);
	}

	@Test
	public void literalsForTheRemote() throws SQLException {
		int id = open(1);
		// Negative bytes print unsigned, and quotes inside text are doubled.
		assertEquals("0x0aff", value(id, 18, new byte[] { 10, -1 }));
		assertEquals("'O''Brien'", value(id, 19, "O'Brien"));
		assertEquals("'2024-03-05'", value(id, 20, "2024-03-05"));
		assertEquals("'2024-03-05 13:45:00.0'", value(id, 21, "2024-03-05 13:45:00"));
		assertEquals("'13:45:00'", value(id, 22, "13:45:00"));
		// Malformed date text answers null with the exception flag set.
		Object[] bad = ask(id, 20, "yesterday");
		assertNull(bad[1]);
		assertEquals(1, bad[2]);
	}

	@Test
	public void remoteTypeNamesAndDropIndexForAsaAndAse() throws SQLException {
		int asa = open(1);
		int ase = open(2);
		// The nullable argument 0 gives "not null" and 1 gives "null"; for ASE the drop-index text
		// also names the database, and empty parts are skipped.
		assertEquals("varchar(30) not null", value(asa, 51, Types.VARCHAR, 30, 0, 0, 0));
		assertEquals("numeric(10,2) null", value(ase, 51, Types.NUMERIC, 0, 10, 2, 1));
		assertEquals("long varchar null", value(asa, 51, Types.LONGVARCHAR, 0, 0, 0, 1));
		assertEquals("text null", value(ase, 51, Types.LONGVARCHAR, 0, 0, 0, 1));
		assertEquals("long binary not null", value(asa, 51, Types.LONGVARBINARY, 0, 0, 0, 0));
		assertEquals("image not null", value(ase, 51, Types.LONGVARBINARY, 0, 0, 0, 0));
		assertEquals("timestamp null", value(asa, 51, Types.TIMESTAMP, 0, 0, 0, 1));
		assertEquals("datetime null", value(ase, 51, Types.TIMESTAMP, 0, 0, 0, 1));
		assertEquals("drop index dba.t.ix", value(asa, 65, "db", "dba", "t", "ix"));
		assertEquals("drop index db.dba.t.ix", value(ase, 65, "db", "dba", "t", "ix"));
		assertEquals("drop index db.t.ix", value(ase, 65, "db", "", "t", "ix"));
	}

	@Test
	public void capabilitiesAreOneByteEach() throws SQLException {
		int id = open(1);
		// HSQLDB supports all twelve features, so every byte is 1.
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, (byte[]) value(id, 24));
	}

	@Test
	public void idsReuseTheLowestFreeSlotAndWrongIdsFail() throws SQLException {
		// Disconnecting id 2 frees it, so the next open reuses 2; ids 3, 0, 202 and -1 have no
		// connection.
		assertEquals(2, open(1));
		assertEquals(4, open(1));
		assertEquals(1, open(7));
		ask(2, 71);
		assertEquals(2, open(1));
		fails(3, 67);
		fails(0, 67);
		fails(202, 67);
		fails(-1, 67);
	}

	@Test
	public void offsetRequestsBeginOrPrepareFirst() throws SQLException {
		int id = open(1);
		value(id, 13, "create table t( x int )");
		assertEquals(1, value(id, 210));
		assertEquals(1, value(id, 48));
		value(id, 13, "insert into t values( 1 )");
		assertEquals(1, value(id, 352));
		assertEquals(1, value(id, 355, 1));
		assertEquals(0, value(id, 348));
		assertNull(ask(id, 300));
		assertEquals(1, value(id, 248));
	}

	@Test
	public void fetchStopsAtFiftyRowsAndNegatesTheLastCount() throws SQLException {
		int id = open(1);
		value(id, 13, "create table t( x int )");
		for (int i = 0; i < 60; i++) {
			value(id, 13, "insert into t values( " + i + " )");
		}
		value(id, 41, "", "select x from t");
		// Sixty rows: the first fetch stops at fifty, the second answers -10 because the result
		// ended, and the third answers 0 with no cells.
		assertEquals(50, value(id, 17, 2, "I"));
		assertEquals(50, HostDriver.results.size());
		assertEquals(-10, value(id, 17, 2, "I"));
		assertEquals(0, value(id, 17, 2, "I"));
		assertEquals(0, HostDriver.results.size());
	}

	@Test
	public void failuresAnswerWithTheFailureValueAndExceptionFields() throws SQLException {
		int id = open(1);
		// A missing prepared statement answers -9 together with the message of the recorded
		// exception.
		Object[] noStatement = ask(id, 15, 9);
		assertEquals(-9, noStatement[1]);
		assertEquals("No PreparedStatement with id 9", noStatement[5]);
		assertEquals(0, value(id, 35, "", "select from"));
		assertEquals(1, value(id, 12));
		// Fetch on an unknown result id answers 0 and records the message read back by request 64.
		assertEquals(0, value(id, 17, 99, "I"));
		assertEquals("No result set with id 99", ask(id, 64)[1]);
	}
}
