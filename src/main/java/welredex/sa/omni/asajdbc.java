/*
 * One remote connection over plain java.sql, for any JDBC URL given to Connect. Statements, calls
 * and catalog results are numbered from 1 in one sequence. Every call that reaches the remote
 * first clears the recorded exception; an SQLException, or an id that names nothing, is recorded
 * and the call returns its failure value. Only Disconnect throws.
 */
package welredex.sa.omni;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps one java.sql Connection and hands callers integer ids in place of JDBC objects. Statements
 * live in the statements map. Result sets live in the results map, either under the id of the
 * statement that produced them or under a catalog id of their own. Almost every public method
 * wraps its work in call, so success clears lastException and failure stores it and returns a
 * value chosen per method, which the four exception accessors then report. A statement must be
 * executed, or GetResultSet called on it, before Fetch or the column calls can use its id. Long
 * parameters build up in pendingBytes until SendBytes or SendString binds them.
 */
public class asajdbc implements cisinterface {

	// Isolation levels 0 to 3 as SetIsolationLevel takes them
	private static final int ISOLATION_LEVELS[] = { Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
			Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE };

	/**
	 * Null until Connect succeeds and again after Disconnect; connection() turns null into a "Not
	 * connected" SQLException so each remote call fails through call instead of dereferencing it.
	 */
	private Connection con = null;
	/**
	 * Pre-incremented before each use, so the first id is 1 and 0 is never a valid id; numbers are
	 * not reused after ReleaseStatement.
	 */
	private int lastId = 0;
	/**
	 * Holds plain, prepared and callable statements alike; statement(id, kind) checks which
	 * subtype a caller needs.
	 */
	private HashMap<Integer, Statement> statements = new HashMap<Integer, Statement>();
	/**
	 * A statement's entry is replaced each time it yields a new result set; catalog entries from
	 * addResult have no matching statements entry.
	 */
	private HashMap<Integer, ResultSet> results = new HashMap<Integer, ResultSet>();
	// Parameter values built by BuildByteArray, keyed by "id.index"
	private HashMap<String, byte[]> pendingBytes = new HashMap<String, byte[]>();
	/**
	 * Seconds; 0 means no timeout is set. It is applied only inside addStatement, so SetOption 4
	 * affects statements created afterwards and leaves existing ones unchanged.
	 */
	private int queryTimeout = 0;
	/**
	 * Overwritten by each successful row read; a failed read never reaches dataRead, so the
	 * previous flag stays.
	 */
	private boolean lastDataNull = false;
	/**
	 * Same rule as lastDataNull, for out parameters of calls.
	 */
	private boolean lastParamNull = false;
	/**
	 * Null after any successful call; methods that bypass call (FindResultSet, BuildByteArray, the
	 * Format and name builders, Disconnect) leave it as it was.
	 */
	private SQLException lastException = null;

	/**************************************************************************
	 * Helpers shared by the calls
	 *************************************************************************/
	// One piece of work on the remote, run by call
	private interface Remote<T> {
		/**
		 * Declared to throw any Exception so lambdas can use Class.forName, Reader calls and
		 * valueOf parsers directly.
		 */
		T run() throws Exception;
	}

	// Clears the recorded exception and runs the work; a failure is recorded and the call's
	// failure value comes back instead
	private <T> T call(Remote<T> work, T failure) {
		// Cleared before the work runs, so a success leaves ExceptionOccurred at 0 even after an
		// earlier failure.
		lastException = null;
		try {
			return work.run();
		} catch (Exception ex) {
			// Non-SQL failures such as ClassNotFoundException, NumberFormatException or
			// IllegalArgumentException are wrapped with their toString as the message, which
			// leaves the SQLState null and the error code 0.
			lastException = (ex instanceof SQLException) ? (SQLException) ex : new SQLException(ex.toString(), ex);
			// Each caller picks its own failure value: 0, -1, false, null, or -id in
			// ExecutePreparedStatement.
			return failure;
		}
	}

	private Connection connection() throws SQLException {
		if (con == null) {
			throw new SQLException("Not connected");
		}
		return con;
	}

	/**
	 * kind.isInstance(null) is false, so an unknown id and a wrong kind both raise, for example
	 * "No PreparedStatement with id 9". A CallableStatement is a PreparedStatement, so ids from
	 * PrepareRPC accept the Set*Param bindings.
	 */
	private <T> T statement(int id, Class<T> kind) throws SQLException {
		Statement stmt = statements.get(id);
		if (!kind.isInstance(stmt)) {
			throw new SQLException("No " + kind.getSimpleName() + " with id " + id);
		}
		return kind.cast(stmt);
	}

	private ResultSet result(int id) throws SQLException {
		ResultSet rset = results.get(id);
		if (rset == null) {
			throw new SQLException("No result set with id " + id);
		}
		return rset;
	}

	/**
	 * The id is taken only after the cursor name and timeout are set, so a failure there returns 0
	 * from the caller without consuming an id.
	 */
	private int addStatement(Statement stmt, String cursorName) throws SQLException {
		if (cursorName != null && cursorName.length() > 0) {
			stmt.setCursorName(cursorName);
		}
		if (queryTimeout > 0) {
			stmt.setQueryTimeout(queryTimeout);
		}
		statements.put(++lastId, stmt);
		return lastId;
	}

	/**
	 * Catalog results draw on the same counter as statements. Statement-based calls on these ids
	 * fail, but result-based calls and ReleaseStatement work.
	 */
	private int addResult(ResultSet rset) {
		results.put(++lastId, rset);
		return lastId;
	}

	// Keeps whether the value just read from a row was SQL NULL, for IsNull
	private <T> T dataRead(ResultSet rset, T value) throws SQLException {
		// wasNull refers to the getter that ran last, so the caller reads the value first and
		// passes it in.
		lastDataNull = rset.wasNull();
		return value;
	}

	// Binds one parameter of a prepared statement or call
	private interface Binding {
		void bind(PreparedStatement pstmt) throws SQLException;
	}

	/**
	 * Set*Param methods return nothing, so a caller learns of a failed bind only through
	 * ExceptionOccurred.
	 */
	private void bind(int id, Binding binding) {
		call(() -> {
			binding.bind(statement(id, PreparedStatement.class));
			return null;
		}, null);
	}

	// Keeps whether the out parameter just read was SQL NULL, for IsNullParam
	private <T> T paramRead(CallableStatement call, T value) throws SQLException {
		lastParamNull = call.wasNull();
		return value;
	}

	/**************************************************************************
	 * Connection and settings
	 *************************************************************************/
	public int Connect(String driverClass, String url, String user, String password, int loginTimeout) {
		// Answers 1 or 0. An empty driverClass skips Class.forName and leaves driver lookup to
		// DriverManager.
		return call(() -> {
			if (driverClass != null && driverClass.length() > 0) {
				Class.forName(driverClass);
			}
			// DriverManager's login timeout is static and affects every connection attempt in the
			// JVM.
			DriverManager.setLoginTimeout(loginTimeout);
			con = DriverManager.getConnection(url, user, password);
			return 1;
		}, 0);
	}

	/**
	 * Runs outside call: an exception from close propagates, lastException is untouched, and con
	 * keeps its value because the reset comes after close.
	 */
	public void Disconnect() throws SQLException {
		if (con != null) {
			con.close();
			con = null;
		}
	}

	public boolean IsConnected() {
		// Counts a connection as lost once the driver reports it closed, not only when con is
		// null.
		return call(() -> con != null && !con.isClosed(), false);
	}

	public boolean SetAutoCommit(boolean autoCommit) {
		return call(() -> {
			connection().setAutoCommit(autoCommit);
			return true;
		}, false);
	}

	// Levels 0 to 3: read uncommitted, read committed, repeatable read, serializable
	public boolean SetIsolationLevel(int level) {
		return call(() -> {
			// Out of range answers false without recording an exception; level 2, for example,
			// selects TRANSACTION_REPEATABLE_READ.
			if (level < 0 || level >= ISOLATION_LEVELS.length) {
				return false;
			}
			connection().setTransactionIsolation(ISOLATION_LEVELS[level]);
			return true;
		}, false);
	}

	/**************************************************************************
	 * SetOption: 1 catalog, 2 schema, 3 read-only (on/off), 4 query timeout
	 * in seconds for statements made afterwards
	 *************************************************************************/
	public boolean SetOption(int option, String value) {
		return call(() -> {
			// An unknown option answers false with no exception recorded. A null value fails
			// options 3 and 4 through the recorded NullPointerException.
			switch (option) {
			case 1:
				connection().setCatalog(value);
				return true;
			case 2:
				connection().setSchema(value);
				return true;
			case 3:
				// Any value other than "on" in any case, "off" included, makes the connection
				// read-write.
				connection().setReadOnly(value.equalsIgnoreCase("on"));
				return true;
			case 4:
				// Trimmed first, so " 5 " gives 5; unparsable text is recorded, answers false and
				// keeps the old timeout.
				queryTimeout = Integer.parseInt(value.trim());
				return true;
			default:
				return false;
			}
		}, false);
	}

	/**************************************************************************
	 * Transactions
	 *************************************************************************/
	public boolean BeginTransaction() {
		// Only turns autocommit off; CommitTransaction and RollbackTransaction leave it off
		// afterwards.
		return SetAutoCommit(false);
	}

	public boolean PrepareTransaction() {
		// Changes nothing. It answers true only when connected with autocommit off.
		return call(() -> con != null && !con.getAutoCommit(), false);
	}

	public boolean CommitTransaction() {
		return call(() -> {
			connection().commit();
			return true;
		}, false);
	}

	public boolean RollbackTransaction() {
		return call(() -> {
			connection().rollback();
			return true;
		}, false);
	}

	/**************************************************************************
	 * Statements and procedure calls; a result set, if any, becomes the id's
	 * current result
	 *************************************************************************/
	public int GetStatement(String cursorName) {
		// Answers the new id or 0.
		return call(() -> addStatement(connection().createStatement(), cursorName), 0);
	}

	public int GetPreparedStatement(String cursorName, String sql) {
		return call(() -> addStatement(connection().prepareStatement(sql), cursorName), 0);
	}

	public int PrepareRPC(String callSql) {
		return call(() -> addStatement(connection().prepareCall(callSql), null), 0);
	}

	public boolean ExecuteStatement(int id, String sql) {
		return call(() -> {
			Statement stmt = statement(id, Statement.class);
			// execute is true only when the first result is a result set. An update count leaves
			// the results entry as it was, and both cases answer true.
			if (stmt.execute(sql)) {
				results.put(id, stmt.getResultSet());
			}
			return true;
		}, false);
	}

	public int ExecutePreparedStatement(int id) {
		return call(() -> {
			PreparedStatement pstmt = statement(id, PreparedStatement.class);
			// Answers the id itself on success and -id on failure, so the caller can tell which
			// statement failed, for example -9 for a missing id 9.
			if (pstmt.execute()) {
				results.put(id, pstmt.getResultSet());
			}
			return id;
		}, -id);
	}

	public int ExecuteDynamic(int id) {
		// Answers the update count, or -1 on failure.
		return call(() -> statement(id, PreparedStatement.class).executeUpdate(), -1);
	}

	public int ExecuteDDL(String sql) {
		return call(() -> {
			// try-with-resources closes the unnamed statement even when executeUpdate throws, and
			// no id is used. DDL usually counts 0.
			try (Statement stmt = connection().createStatement()) {
				return stmt.executeUpdate(sql);
			}
		}, -1);
	}

	// Closes and forgets the id, a catalog result's too
	public void ReleaseStatement(int id) {
		// Both entries are removed before closing, so the id is forgotten even if close fails; an
		// unknown id does nothing.
		Statement stmt = statements.remove(id);
		ResultSet rset = results.remove(id);
		call(() -> {
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			return null;
		}, null);
	}

	/**************************************************************************
	 * Parameters
	 *************************************************************************/
	public void SetIntegerParam(int id, int index, int value) {
		bind(id, pstmt -> pstmt.setInt(index, value));
	}

	public void SetStringParam(int id, int index, String value) {
		bind(id, pstmt -> pstmt.setString(index, value));
	}

	public void SetFloatParam(int id, int index, Float value) {
		bind(id, pstmt -> pstmt.setFloat(index, value));
	}

	public void SetDoubleParam(int id, int index, Double value) {
		bind(id, pstmt -> pstmt.setDouble(index, value));
	}

	public void SetNullParam(int id, int index, int sqlType) {
		bind(id, pstmt -> pstmt.setNull(index, sqlType));
	}

	public void RegisterOutParam(int id, int index, int sqlType) {
		call(() -> {
			statement(id, CallableStatement.class).registerOutParameter(index, sqlType);
			return null;
		}, null);
	}

	/**************************************************************************
	 * BuildByteArray puts a chunk at its offset into the parameter's pending
	 * value; SendBytes and SendString bind that value and clear it.
	 *************************************************************************/
	public void BuildByteArray(int id, int index, int offset, byte[] chunk) {
		// The key joins id and index, so statement 2 parameter 1 uses "2.1". Nothing checks that
		// the statement exists, and lastException is untouched.
		byte[] value = pendingBytes.getOrDefault(id + "." + index, new byte[0]);
		if (value.length < offset + chunk.length) {
			// Grows to the end of the chunk and zero-fills any gap: 2 bytes held plus a 1-byte
			// chunk at offset 2 gives 3 bytes. A chunk inside the current length overwrites in
			// place.
			value = Arrays.copyOf(value, offset + chunk.length);
		}
		System.arraycopy(chunk, 0, value, offset, chunk.length);
		pendingBytes.put(id + "." + index, value);
	}

	public void SendBytes(int id, int index) {
		// Taken before binding, so the buffered bytes are gone even if the bind fails; with
		// nothing buffered an empty array is bound.
		byte[] value = takePendingBytes(id, index);
		bind(id, pstmt -> pstmt.setBytes(index, value));
	}

	public void SendString(int id, int index) {
		byte[] value = takePendingBytes(id, index);
		// Decoded only once all chunks are in, so a UTF-8 character split across chunks survives:
		// "hé" is 3 bytes, "!" at offset 3 then gives "hé!".
		bind(id, pstmt -> pstmt.setString(index, new String(value, StandardCharsets.UTF_8)));
	}

	private byte[] takePendingBytes(int id, int index) {
		byte[] value = pendingBytes.remove(id + "." + index);
		return (value == null) ? new byte[0] : value;
	}

	/**************************************************************************
	 * Out parameters of a call; IsNullParam tells whether the last one read
	 * was SQL NULL
	 *************************************************************************/
	public int GetIntegerParam(int id, int index) {
		return call(() -> {
			CallableStatement call = statement(id, CallableStatement.class);
			// SQL NULL reads as 0 with lastParamNull set, so IsNullParam tells it apart from a
			// real 0.
			return paramRead(call, call.getInt(index));
		}, 0);
	}

	public String GetStringParam(int id, int index) {
		return call(() -> {
			CallableStatement call = statement(id, CallableStatement.class);
			return paramRead(call, call.getString(index));
		}, null);
	}

	public double GetFloatParam(int id, int index) {
		return call(() -> {
			CallableStatement call = statement(id, CallableStatement.class);
			// Read with getDouble and returned as a double, so float and double out parameters
			// share this method.
			return paramRead(call, call.getDouble(index));
		}, 0.0);
	}

	/**
	 * The id is ignored; the flag comes from the last Get*Param call on any statement.
	 */
	public boolean IsNullParam(int id) {
		return lastParamNull;
	}

	public String GetProcedureColType(int id, int index) {
		// Uses parameter metadata, so it works before execution, and on prepared statements as
		// well as calls.
		return call(() -> statement(id, PreparedStatement.class).getParameterMetaData().getParameterTypeName(index), null);
	}

	/**************************************************************************
	 * Result sets
	 *************************************************************************/
	public int GetResultSet(int id) {
		return call(() -> {
			// getResultSet is null when the current result is an update count or there is none;
			// that answers -1 without recording an exception.
			ResultSet rset = statement(id, Statement.class).getResultSet();
			if (rset == null) {
				return -1;
			}
			results.put(id, rset);
			return id;
		}, -1);
	}

	public boolean GetNextResultSet(int id) {
		return call(() -> {
			Statement stmt = statement(id, Statement.class);
			// getMoreResults closes the current result set by default. When it answers false,
			// because the next result is an update count or there are no more, the map entry is
			// not replaced.
			if (!stmt.getMoreResults()) {
				return false;
			}
			results.put(id, stmt.getResultSet());
			return true;
		}, false);
	}

	public ResultSet FindResultSet(int id) {
		// A plain map lookup outside call: null for an unknown id, and lastException keeps its
		// value.
		return results.get(id);
	}

	/**
	 * row must have at least one slot; the caller receives the live ResultSet object itself.
	 */
	public boolean Fetch(int id, ResultSet[] row) {
		return call(() -> {
			ResultSet rset = result(id);
			if (!rset.next()) {
				return false;
			}
			// Not a copy, so a later Fetch on the same id moves what row[0] points at.
			row[0] = rset;
			return true;
		}, false);
	}

	/**************************************************************************
	 * Result set metadata, the same values that SendResultSetMetaData writes
	 *************************************************************************/
	public int GetColumnCount(int id) {
		// Column numbers here and below are 1-based, as in JDBC.
		return call(() -> result(id).getMetaData().getColumnCount(), -1);
	}

	public String ColumnName(int id, int column) {
		return call(() -> result(id).getMetaData().getColumnName(column), null);
	}

	public int ColumnType(int id, int column) {
		return call(() -> result(id).getMetaData().getColumnType(column), -1);
	}

	public int ColumnLength(int id, int column) {
		// Display size, not byte length: a varchar(5) column gives 5.
		return call(() -> result(id).getMetaData().getColumnDisplaySize(column), -1);
	}

	public int ColumnPrecision(int id, int column) {
		return call(() -> result(id).getMetaData().getPrecision(column), -1);
	}

	public int ColumnScale(int id, int column) {
		return call(() -> result(id).getMetaData().getScale(column), -1);
	}

	public boolean ColumnAllowsNull(int id, int column) {
		// columnNullableUnknown counts as not nullable.
		return call(() -> result(id).getMetaData().isNullable(column) == ResultSetMetaData.columnNullable, false);
	}

	public boolean ColumnIsAutoIncrement(int id, int column) {
		return call(() -> result(id).getMetaData().isAutoIncrement(column), false);
	}

	/**************************************************************************
	 * Values of the current row; IsNull tells whether the last one read was
	 * SQL NULL
	 *************************************************************************/
	public int GetIntegerData(int id, int column) {
		// result(id) is looked up twice but returns the same map entry, so wasNull applies to the
		// getInt that just ran; SQL NULL reads as 0.
		return call(() -> dataRead(result(id), result(id).getInt(column)), 0);
	}

	public String GetStringData(int id, int column) {
		return call(() -> dataRead(result(id), result(id).getString(column)), null);
	}

	public double GetFloatData(int id, int column) {
		// Reads through getDouble, matching GetFloatParam.
		return call(() -> dataRead(result(id), result(id).getDouble(column)), 0.0);
	}

	public byte[] GetByteData(int id, int column) {
		return call(() -> dataRead(result(id), result(id).getBytes(column)), null);
	}

	/**
	 * The id is ignored; the flag reflects the last Get*Data or GetLongCharData read on any
	 * result.
	 */
	public boolean IsNull(int id) {
		return lastDataNull;
	}

	/**************************************************************************
	 * Long values in pieces: up to length bytes or chars from a 0-based offset
	 *************************************************************************/
	public byte[] GetLongByteData(int id, int column, int offset, int length) {
		// Reads the whole value, then slices it. A null value, from SQL NULL or a failure, gives
		// null.
		byte[] value = GetByteData(id, column);
		if (value == null) {
			return null;
		}
		// Clamped so an offset past the end yields an empty array: {1,2,3} with offset 1 and
		// length 5 gives start 1 and end min(6,3)=3, so {2,3}.
		int start = Math.min(offset, value.length);
		return Arrays.copyOfRange(value, start, Math.min(start + length, value.length));
	}

	public String GetLongCharData(int id, int column, int offset, int length) {
		return call(() -> {
			// Streams instead of loading the whole value; a null reader means SQL NULL, and
			// dataRead records that.
			Reader reader = dataRead(result(id), result(id).getCharacterStream(column));
			if (reader == null) {
				return null;
			}
			reader.skip(offset);
			// Sized to the requested length even when fewer characters remain; only count
			// characters go into the result.
			char[] piece = new char[length];
			int count = 0;
			int read;
			// read answers -1 at end of stream, which ends the loop. For "abcdef", offset 2 and
			// length 2 give "cd"; offset 9 skips to the end and gives "".
			while (count < length && (read = reader.read(piece, count, length - count)) > 0) {
				count += read;
			}
			reader.close();
			return new String(piece, 0, count);
		}, null);
	}

	public String OldGetLongCharData(int id, int column, int offset, int length) {
		// Loads the whole string and applies the same clamping as GetLongByteData.
		String value = GetStringData(id, column);
		if (value == null) {
			return null;
		}
		int start = Math.min(offset, value.length());
		return value.substring(start, Math.min(start + length, value.length()));
	}

	/**************************************************************************
	 * Catalog results, each under a new id
	 *************************************************************************/
	public int GetTables(String catalog, String schema, String name) {
		// A null type array asks for tables of every type. Each catalog call takes a fresh id, or
		// answers -1.
		return call(() -> addResult(connection().getMetaData().getTables(catalog, schema, name, null)), -1);
	}

	public int GetColumns(String catalog, String schema, String name) {
		// The "%" pattern asks for every column of the matched tables.
		return call(() -> addResult(connection().getMetaData().getColumns(catalog, schema, name, "%")), -1);
	}

	public int GetIndexes(String catalog, String schema, String name) {
		// unique=false lists every index, and approximate=false asks for exact statistics.
		return call(() -> addResult(connection().getMetaData().getIndexInfo(catalog, schema, name, false, false)), -1);
	}

	public int GetPrimaryKeys(String catalog, String schema, String name) {
		return call(() -> addResult(connection().getMetaData().getPrimaryKeys(catalog, schema, name)), -1);
	}

	public int GetImportedKeys(String catalog, String schema, String name) {
		return call(() -> addResult(connection().getMetaData().getImportedKeys(catalog, schema, name)), -1);
	}

	public int GetExportedKeys(String catalog, String schema, String name) {
		return call(() -> addResult(connection().getMetaData().getExportedKeys(catalog, schema, name)), -1);
	}

	public int GetProcedures(String catalog, String schema, String name) {
		return call(() -> addResult(connection().getMetaData().getProcedures(catalog, schema, name)), -1);
	}

	public int GetProcedureCols(String catalog, String schema, String name) {
		return call(() -> addResult(connection().getMetaData().getProcedureColumns(catalog, schema, name, "%")), -1);
	}

	/**************************************************************************
	 * GetCapabilities: one byte, 1 or 0, for each feature in a fixed order
	 *************************************************************************/
	public byte[] GetCapabilities() {
		return call(() -> {
			DatabaseMetaData dbmd = connection().getMetaData();
			// Byte i of the answer mirrors features[i] across all twelve entries, so a new feature
			// added at the end keeps the earlier positions.
			boolean features[] = { dbmd.supportsTransactions(), dbmd.supportsOuterJoins(), dbmd.supportsFullOuterJoins(),
					dbmd.supportsGroupBy(), dbmd.supportsUnion(), dbmd.supportsUnionAll(), dbmd.supportsSubqueriesInExists(),
					dbmd.supportsSubqueriesInIns(), dbmd.supportsLikeEscapeClause(), dbmd.supportsStoredProcedures(),
					dbmd.supportsMultipleResultSets(), dbmd.supportsBatchUpdates() };
			byte capabilities[] = new byte[features.length];
			for (int i = 0; i < features.length; i++) {
				capabilities[i] = (byte) (features[i] ? 1 : 0);
			}
			return capabilities;
		}, null);
	}

	/**************************************************************************
	 * Literals for the remote
	 *************************************************************************/
	public String FormatCharString(String value) {
		// Doubling each quote keeps the text one literal: O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}

	public String FormatBinaryString(byte[] value) {
		StringBuilder text = new StringBuilder("0x");
		for (byte b : value) {
			// Formatter treats a negative byte as unsigned, so -1 prints as "ff" and {10,-1} gives
			// "0x0aff".
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	public String FormatDateString(String value) {
		// valueOf accepts only the JDBC escape layout; anything else throws
		// IllegalArgumentException, which is recorded and answers null.
		return call(() -> "'" + Date.valueOf(value) + "'", null);
	}

	public String FormatTimeString(String value) {
		return call(() -> "'" + Time.valueOf(value) + "'", null);
	}

	public String FormatDateTimeString(String value) {
		// Timestamp.toString always shows fractional seconds, so input without them comes back
		// with ".0" added.
		return call(() -> "'" + Timestamp.valueOf(value) + "'", null);
	}

	/**************************************************************************
	 * RemoteTypeName: the column type for the remote, with its nullability
	 *************************************************************************/
	public String RemoteTypeName(int sqlType, int length, int precision, int scale, int nullable) {
		String name;
		// Only NUMERIC and DECIMAL use precision and scale, and only the sized char and binary
		// types use length. For example NUMERIC with precision 10, scale 2 and nullable 1 gives
		// "numeric(10,2) null".
		switch (sqlType) {
		case Types.CHAR:
			name = "char(" + length + ")";
			break;
		case Types.VARCHAR:
			name = "varchar(" + length + ")";
			break;
		case Types.LONGVARCHAR:
		case Types.CLOB:
			name = "long varchar";
			break;
		case Types.BINARY:
			name = "binary(" + length + ")";
			break;
		case Types.VARBINARY:
			name = "varbinary(" + length + ")";
			break;
		case Types.LONGVARBINARY:
		case Types.BLOB:
			name = "long binary";
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			name = "numeric(" + precision + "," + scale + ")";
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			name = "bit";
			break;
		case Types.TINYINT:
			name = "tinyint";
			break;
		case Types.SMALLINT:
			name = "smallint";
			break;
		case Types.INTEGER:
			name = "int";
			break;
		case Types.BIGINT:
			name = "bigint";
			break;
		case Types.REAL:
			name = "real";
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			name = "double";
			break;
		case Types.DATE:
			name = "date";
			break;
		case Types.TIME:
			name = "time";
			break;
		case Types.TIMESTAMP:
			name = "timestamp";
			break;
		default:
			// Unmapped JDBC types fall back to a varchar of the given length.
			name = "varchar(" + length + ")";
			break;
		}
		return name + NullClause(nullable);
	}

	protected static String NullClause(int nullable) {
		// Only columnNoNulls (0) gives " not null"; columnNullable and columnNullableUnknown both
		// give " null".
		return (nullable == ResultSetMetaData.columnNoNulls) ? " not null" : " null";
	}

	/**************************************************************************
	 * GenDropIndex: drop index owner.table.index, empty parts left out
	 *************************************************************************/
	public String GenDropIndex(String database, String owner, String table, String index) {
		// database is not used here.
		return "drop index " + DottedName(owner, table, index);
	}

	/**
	 * Null or empty parts are skipped and dots go only between kept parts: ("dba","t","ix") gives
	 * "dba.t.ix", and all-empty gives "".
	 */
	protected static String DottedName(String... parts) {
		StringBuilder name = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				name.append(name.length() > 0 ? "." : "").append(part);
			}
		}
		return name.toString();
	}

	/**************************************************************************
	 * The recorded exception
	 *************************************************************************/
	public int ExceptionOccurred() {
		// Reports only what the last call-wrapped method left behind.
		return (lastException != null) ? 1 : 0;
	}

	public int SQLExceptionCode() {
		// 0 also for wrapped non-SQL exceptions, which carry no vendor code.
		return (lastException != null) ? lastException.getErrorCode() : 0;
	}

	public String SQLExceptionState() {
		return (lastException != null) ? lastException.getSQLState() : null;
	}

	public String SQLExceptionString() {
		return (lastException != null) ? lastException.getMessage() : null;
	}
}
