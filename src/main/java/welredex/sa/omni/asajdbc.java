/*
 * One remote connection over plain java.sql, for any JDBC URL given to Connect. Statements, calls
 * and catalog results are numbered from 1 in one sequence. Every call that reaches the remote
 * first clears the recorded exception; an SQLException, or an id that names nothing, is recorded
 * and the call returns its failure value. Only Disconnect throws.
 */
package welredex.sa.omni;

import java.io.IOException;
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

public class asajdbc implements cisinterface {

	// Isolation levels 0 to 3 as SetIsolationLevel takes them
	private static final int ISOLATION_LEVELS[] = { Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
			Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE };

	private Connection con = null;
	private int lastId = 0;
	private HashMap<Integer, Statement> statements = new HashMap<Integer, Statement>();
	private HashMap<Integer, ResultSet> results = new HashMap<Integer, ResultSet>();
	// Parameter values built by BuildByteArray, keyed by "id.index"
	private HashMap<String, byte[]> pendingBytes = new HashMap<String, byte[]>();
	private int queryTimeout = 0;
	private boolean lastDataNull = false;
	private boolean lastParamNull = false;
	private SQLException lastException = null;

	/**************************************************************************
	 * Helpers shared by the calls
	 *************************************************************************/
	private Connection connection() throws SQLException {
		if (con == null) {
			throw new SQLException("Not connected");
		}
		return con;
	}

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

	private int addResult(ResultSet rset) {
		results.put(++lastId, rset);
		return lastId;
	}

	private void clear() {
		lastException = null;
	}

	// Records the exception and hands back the call's failure value
	private <T> T fail(Exception ex, T failure) {
		lastException = (ex instanceof SQLException) ? (SQLException) ex : new SQLException(ex.toString(), ex);
		return failure;
	}

	/**************************************************************************
	 * Connection and settings
	 *************************************************************************/
	public int Connect(String driverClass, String url, String user, String password, int loginTimeout) {
		clear();
		try {
			if (driverClass != null && driverClass.length() > 0) {
				Class.forName(driverClass);
			}
			DriverManager.setLoginTimeout(loginTimeout);
			con = DriverManager.getConnection(url, user, password);
			return 1;
		} catch (ClassNotFoundException | SQLException ex) {
			return fail(ex, 0);
		}
	}

	public void Disconnect() throws SQLException {
		if (con != null) {
			con.close();
			con = null;
		}
	}

	public boolean IsConnected() {
		clear();
		try {
			return con != null && !con.isClosed();
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public boolean SetAutoCommit(boolean autoCommit) {
		clear();
		try {
			connection().setAutoCommit(autoCommit);
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public boolean SetIsolationLevel(int level) {
		clear();
		if (level < 0 || level >= ISOLATION_LEVELS.length) {
			return false;
		}
		try {
			connection().setTransactionIsolation(ISOLATION_LEVELS[level]);
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	/**************************************************************************
	 * SetOption: 1 catalog, 2 schema, 3 read-only (on/off), 4 query timeout
	 *************************************************************************/
	public boolean SetOption(int option, String value) {
		clear();
		try {
			switch (option) {
			case 1:
				connection().setCatalog(value);
				return true;
			case 2:
				connection().setSchema(value);
				return true;
			case 3:
				connection().setReadOnly(value.equalsIgnoreCase("on"));
				return true;
			case 4:
				queryTimeout = Integer.parseInt(value.trim());
				return true;
			default:
				return false;
			}
		} catch (SQLException | NumberFormatException ex) {
			return fail(ex, false);
		}
	}

	/**************************************************************************
	 * Transactions
	 *************************************************************************/
	public boolean BeginTransaction() {
		return SetAutoCommit(false);
	}

	public boolean PrepareTransaction() {
		clear();
		try {
			return con != null && !con.getAutoCommit();
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public boolean CommitTransaction() {
		clear();
		try {
			connection().commit();
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public boolean RollbackTransaction() {
		clear();
		try {
			connection().rollback();
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	/**************************************************************************
	 * Statements and procedure calls
	 *************************************************************************/
	public int GetStatement(String cursorName) {
		clear();
		try {
			return addStatement(connection().createStatement(), cursorName);
		} catch (SQLException ex) {
			return fail(ex, 0);
		}
	}

	public int GetPreparedStatement(String cursorName, String sql) {
		clear();
		try {
			return addStatement(connection().prepareStatement(sql), cursorName);
		} catch (SQLException ex) {
			return fail(ex, 0);
		}
	}

	public int PrepareRPC(String callSql) {
		clear();
		try {
			return addStatement(connection().prepareCall(callSql), null);
		} catch (SQLException ex) {
			return fail(ex, 0);
		}
	}

	public boolean ExecuteStatement(int id, String sql) {
		clear();
		try {
			Statement stmt = statement(id, Statement.class);
			if (stmt.execute(sql)) {
				results.put(id, stmt.getResultSet());
			}
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public int ExecutePreparedStatement(int id) {
		clear();
		try {
			PreparedStatement pstmt = statement(id, PreparedStatement.class);
			if (pstmt.execute()) {
				results.put(id, pstmt.getResultSet());
			}
			return id;
		} catch (SQLException ex) {
			return fail(ex, -id);
		}
	}

	public int ExecuteDynamic(int id) {
		clear();
		try {
			return statement(id, PreparedStatement.class).executeUpdate();
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int ExecuteDDL(String sql) {
		clear();
		try (Statement stmt = connection().createStatement()) {
			return stmt.executeUpdate(sql);
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public void ReleaseStatement(int id) {
		clear();
		Statement stmt = statements.remove(id);
		ResultSet rset = results.remove(id);
		try {
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	/**************************************************************************
	 * Parameters
	 *************************************************************************/
	public void SetIntegerParam(int id, int index, int value) {
		clear();
		try {
			statement(id, PreparedStatement.class).setInt(index, value);
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	public void SetStringParam(int id, int index, String value) {
		clear();
		try {
			statement(id, PreparedStatement.class).setString(index, value);
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	public void SetFloatParam(int id, int index, Float value) {
		clear();
		try {
			statement(id, PreparedStatement.class).setFloat(index, value);
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	public void SetDoubleParam(int id, int index, Double value) {
		clear();
		try {
			statement(id, PreparedStatement.class).setDouble(index, value);
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	public void SetNullParam(int id, int index, int sqlType) {
		clear();
		try {
			statement(id, PreparedStatement.class).setNull(index, sqlType);
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	public void RegisterOutParam(int id, int index, int sqlType) {
		clear();
		try {
			statement(id, CallableStatement.class).registerOutParameter(index, sqlType);
		} catch (SQLException ex) {
			fail(ex, null);
		}
	}

	/**************************************************************************
	 * BuildByteArray puts a chunk at its offset into the parameter's pending
	 * value; SendBytes and SendString bind that value and clear it.
	 *************************************************************************/
	public void BuildByteArray(int id, int index, int offset, byte[] chunk) {
		byte[] value = pendingBytes.getOrDefault(id + "." + index, new byte[0]);
		if (value.length < offset + chunk.length) {
			value = Arrays.copyOf(value, offset + chunk.length);
		}
		System.arraycopy(chunk, 0, value, offset, chunk.length);
		pendingBytes.put(id + "." + index, value);
	}

	public void SendBytes(int id, int index) {
		clear();
		try {
			statement(id, PreparedStatement.class).setBytes(index, pendingBytes.getOrDefault(id + "." + index, new byte[0]));
		} catch (SQLException ex) {
			fail(ex, null);
		}
		pendingBytes.remove(id + "." + index);
	}

	public void SendString(int id, int index) {
		clear();
		try {
			byte[] value = pendingBytes.getOrDefault(id + "." + index, new byte[0]);
			statement(id, PreparedStatement.class).setString(index, new String(value, StandardCharsets.UTF_8));
		} catch (SQLException ex) {
			fail(ex, null);
		}
		pendingBytes.remove(id + "." + index);
	}

	/**************************************************************************
	 * Out parameters of a call; IsNullParam tells whether the last one read
	 * was SQL NULL
	 *************************************************************************/
	public int GetIntegerParam(int id, int index) {
		clear();
		try {
			CallableStatement call = statement(id, CallableStatement.class);
			int value = call.getInt(index);
			lastParamNull = call.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, 0);
		}
	}

	public String GetStringParam(int id, int index) {
		clear();
		try {
			CallableStatement call = statement(id, CallableStatement.class);
			String value = call.getString(index);
			lastParamNull = call.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, null);
		}
	}

	public double GetFloatParam(int id, int index) {
		clear();
		try {
			CallableStatement call = statement(id, CallableStatement.class);
			double value = call.getDouble(index);
			lastParamNull = call.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, 0.0);
		}
	}

	public boolean IsNullParam(int id) {
		return lastParamNull;
	}

	public String GetProcedureColType(int id, int index) {
		clear();
		try {
			return statement(id, PreparedStatement.class).getParameterMetaData().getParameterTypeName(index);
		} catch (SQLException ex) {
			return fail(ex, null);
		}
	}

	/**************************************************************************
	 * Result sets
	 *************************************************************************/
	public int GetResultSet(int id) {
		clear();
		try {
			ResultSet rset = statement(id, Statement.class).getResultSet();
			if (rset == null) {
				return -1;
			}
			results.put(id, rset);
			return id;
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public boolean GetNextResultSet(int id) {
		clear();
		try {
			Statement stmt = statement(id, Statement.class);
			if (!stmt.getMoreResults()) {
				return false;
			}
			results.put(id, stmt.getResultSet());
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public ResultSet FindResultSet(int id) {
		return results.get(id);
	}

	public boolean Fetch(int id, ResultSet[] row) {
		clear();
		try {
			ResultSet rset = result(id);
			if (!rset.next()) {
				return false;
			}
			row[0] = rset;
			return true;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	/**************************************************************************
	 * Result set metadata, the same values that SendResultSetMetaData writes
	 *************************************************************************/
	public int GetColumnCount(int id) {
		clear();
		try {
			return result(id).getMetaData().getColumnCount();
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public String ColumnName(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().getColumnName(column);
		} catch (SQLException ex) {
			return fail(ex, null);
		}
	}

	public int ColumnType(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().getColumnType(column);
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int ColumnLength(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().getColumnDisplaySize(column);
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int ColumnPrecision(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().getPrecision(column);
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int ColumnScale(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().getScale(column);
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public boolean ColumnAllowsNull(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().isNullable(column) == ResultSetMetaData.columnNullable;
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	public boolean ColumnIsAutoIncrement(int id, int column) {
		clear();
		try {
			return result(id).getMetaData().isAutoIncrement(column);
		} catch (SQLException ex) {
			return fail(ex, false);
		}
	}

	/**************************************************************************
	 * Values of the current row; IsNull tells whether the last one read was
	 * SQL NULL
	 *************************************************************************/
	public int GetIntegerData(int id, int column) {
		clear();
		try {
			ResultSet rset = result(id);
			int value = rset.getInt(column);
			lastDataNull = rset.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, 0);
		}
	}

	public String GetStringData(int id, int column) {
		clear();
		try {
			ResultSet rset = result(id);
			String value = rset.getString(column);
			lastDataNull = rset.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, null);
		}
	}

	public double GetFloatData(int id, int column) {
		clear();
		try {
			ResultSet rset = result(id);
			double value = rset.getDouble(column);
			lastDataNull = rset.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, 0.0);
		}
	}

	public byte[] GetByteData(int id, int column) {
		clear();
		try {
			ResultSet rset = result(id);
			byte[] value = rset.getBytes(column);
			lastDataNull = rset.wasNull();
			return value;
		} catch (SQLException ex) {
			return fail(ex, null);
		}
	}

	public boolean IsNull(int id) {
		return lastDataNull;
	}

	/**************************************************************************
	 * Long values in pieces: up to length bytes or chars from a 0-based offset
	 *************************************************************************/
	public byte[] GetLongByteData(int id, int column, int offset, int length) {
		byte[] value = GetByteData(id, column);
		if (value == null) {
			return null;
		}
		int start = Math.min(offset, value.length);
		return Arrays.copyOfRange(value, start, Math.min(start + length, value.length));
	}

	public String GetLongCharData(int id, int column, int offset, int length) {
		clear();
		try {
			ResultSet rset = result(id);
			Reader reader = rset.getCharacterStream(column);
			lastDataNull = rset.wasNull();
			if (reader == null) {
				return null;
			}
			reader.skip(offset);
			char[] piece = new char[length];
			int count = 0;
			int read;
			while (count < length && (read = reader.read(piece, count, length - count)) > 0) {
				count += read;
			}
			reader.close();
			return new String(piece, 0, count);
		} catch (SQLException | IOException ex) {
			return fail(ex, null);
		}
	}

	public String OldGetLongCharData(int id, int column, int offset, int length) {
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
		clear();
		try {
			return addResult(connection().getMetaData().getTables(catalog, schema, name, null));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetColumns(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getColumns(catalog, schema, name, "%"));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetIndexes(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getIndexInfo(catalog, schema, name, false, false));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetPrimaryKeys(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getPrimaryKeys(catalog, schema, name));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetImportedKeys(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getImportedKeys(catalog, schema, name));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetExportedKeys(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getExportedKeys(catalog, schema, name));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetProcedures(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getProcedures(catalog, schema, name));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	public int GetProcedureCols(String catalog, String schema, String name) {
		clear();
		try {
			return addResult(connection().getMetaData().getProcedureColumns(catalog, schema, name, "%"));
		} catch (SQLException ex) {
			return fail(ex, -1);
		}
	}

	/**************************************************************************
	 * GetCapabilities: one byte, 1 or 0, for each feature in a fixed order
	 *************************************************************************/
	public byte[] GetCapabilities() {
		clear();
		try {
			DatabaseMetaData dbmd = connection().getMetaData();
			boolean features[] = { dbmd.supportsTransactions(), dbmd.supportsOuterJoins(), dbmd.supportsFullOuterJoins(),
					dbmd.supportsGroupBy(), dbmd.supportsUnion(), dbmd.supportsUnionAll(), dbmd.supportsSubqueriesInExists(),
					dbmd.supportsSubqueriesInIns(), dbmd.supportsLikeEscapeClause(), dbmd.supportsStoredProcedures(),
					dbmd.supportsMultipleResultSets(), dbmd.supportsBatchUpdates() };
			byte capabilities[] = new byte[features.length];
			for (int i = 0; i < features.length; i++) {
				capabilities[i] = (byte) (features[i] ? 1 : 0);
			}
			return capabilities;
		} catch (SQLException ex) {
			return fail(ex, null);
		}
	}

	/**************************************************************************
	 * Literals for the remote
	 *************************************************************************/
	public String FormatCharString(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	public String FormatBinaryString(byte[] value) {
		StringBuilder text = new StringBuilder("0x");
		for (byte b : value) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	public String FormatDateString(String value) {
		clear();
		try {
			return "'" + Date.valueOf(value) + "'";
		} catch (IllegalArgumentException ex) {
			return fail(ex, null);
		}
	}

	public String FormatTimeString(String value) {
		clear();
		try {
			return "'" + Time.valueOf(value) + "'";
		} catch (IllegalArgumentException ex) {
			return fail(ex, null);
		}
	}

	public String FormatDateTimeString(String value) {
		clear();
		try {
			return "'" + Timestamp.valueOf(value) + "'";
		} catch (IllegalArgumentException ex) {
			return fail(ex, null);
		}
	}

	/**************************************************************************
	 * RemoteTypeName: the column type for the remote, with its nullability
	 *************************************************************************/
	public String RemoteTypeName(int sqlType, int length, int precision, int scale, int nullable) {
		String name;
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
			name = "varchar(" + length + ")";
			break;
		}
		return name + NullClause(nullable);
	}

	protected static String NullClause(int nullable) {
		return (nullable == ResultSetMetaData.columnNoNulls) ? " not null" : " null";
	}

	/**************************************************************************
	 * GenDropIndex: drop index owner.table.index, empty parts left out
	 *************************************************************************/
	public String GenDropIndex(String database, String owner, String table, String index) {
		return "drop index " + DottedName(owner, table, index);
	}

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
		return (lastException != null) ? 1 : 0;
	}

	public int SQLExceptionCode() {
		return (lastException != null) ? lastException.getErrorCode() : 0;
	}

	public String SQLExceptionState() {
		return (lastException != null) ? lastException.getSQLState() : null;
	}

	public String SQLExceptionString() {
		return (lastException != null) ? lastException.getMessage() : null;
	}
}
