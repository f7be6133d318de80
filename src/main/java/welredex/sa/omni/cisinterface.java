/*
 * What topjdbc asks of one remote JDBC connection: the connection and its settings, transactions,
 * statements and their parameters, result sets, catalog results, text for the remote, and the
 * exception recorded by the last call that failed. Statements, calls and catalog results are
 * named by ids that the connection hands out.
 */
package welredex.sa.omni;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * asajdbc implements every method. Failures show up as return values plus the four exception
 * accessors, and Disconnect is the only method declared to throw.
 */
public interface cisinterface {

	// Connection and settings
	public int Connect(String driverClass, String url, String user, String password, int loginTimeout);

	/**
	 * The caller must handle SQLException here, because asajdbc does not record it.
	 */
	public void Disconnect() throws SQLException;

	public boolean IsConnected();

	public boolean SetAutoCommit(boolean autoCommit);

	public boolean SetIsolationLevel(int level);

	public boolean SetOption(int option, String value);

	// Transactions
	public boolean BeginTransaction();

	/**
	 * In asajdbc this only reports whether a transaction is open: connected with autocommit off.
	 */
	public boolean PrepareTransaction();

	public boolean CommitTransaction();

	public boolean RollbackTransaction();

	// Statements and procedure calls
	public int GetStatement(String cursorName);

	public int GetPreparedStatement(String cursorName, String sql);

	public int PrepareRPC(String callSql);

	public boolean ExecuteStatement(int id, String sql);

	/**
	 * asajdbc answers the id on success and its negation on failure.
	 */
	public int ExecutePreparedStatement(int id);

	public int ExecuteDynamic(int id);

	public int ExecuteDDL(String sql);

	public void ReleaseStatement(int id);

	// Parameters
	public void SetIntegerParam(int id, int index, int value);

	public void SetStringParam(int id, int index, String value);

	public void SetFloatParam(int id, int index, Float value);

	public void SetDoubleParam(int id, int index, Double value);

	public void SetNullParam(int id, int index, int sqlType);

	public void RegisterOutParam(int id, int index, int sqlType);

	/**
	 * Chunks may come in any order, each at its own byte offset; SendBytes or SendString must
	 * follow to bind and clear the buffer.
	 */
	public void BuildByteArray(int id, int index, int offset, byte[] chunk);

	public void SendBytes(int id, int index);

	public void SendString(int id, int index);

	public int GetIntegerParam(int id, int index);

	public String GetStringParam(int id, int index);

	public double GetFloatParam(int id, int index);

	/**
	 * In asajdbc the id is not used; the answer refers to the last out parameter read.
	 */
	public boolean IsNullParam(int id);

	public String GetProcedureColType(int id, int index);

	// Result sets and their metadata
	public int GetResultSet(int id);

	public boolean GetNextResultSet(int id);

	/**
	 * Gives the live ResultSet behind an id, or null, without touching the recorded exception.
	 */
	public ResultSet FindResultSet(int id);

	/**
	 * On true, row[0] holds the result set positioned on the new row.
	 */
	public boolean Fetch(int id, ResultSet[] row);

	public int GetColumnCount(int id);

	public String ColumnName(int id, int column);

	public int ColumnType(int id, int column);

	public int ColumnLength(int id, int column);

	public int ColumnPrecision(int id, int column);

	public int ColumnScale(int id, int column);

	public boolean ColumnAllowsNull(int id, int column);

	public boolean ColumnIsAutoIncrement(int id, int column);

	// Values of the current row
	public int GetIntegerData(int id, int column);

	public String GetStringData(int id, int column);

	public double GetFloatData(int id, int column);

	public byte[] GetByteData(int id, int column);

	/**
	 * Like IsNullParam, reflects the last single-value read whatever the id.
	 */
	public boolean IsNull(int id);

	public byte[] GetLongByteData(int id, int column, int offset, int length);

	public String GetLongCharData(int id, int column, int offset, int length);

	public String OldGetLongCharData(int id, int column, int offset, int length);

	// Catalog
	public int GetTables(String catalog, String schema, String name);

	public int GetColumns(String catalog, String schema, String name);

	public int GetIndexes(String catalog, String schema, String name);

	public int GetPrimaryKeys(String catalog, String schema, String name);

	public int GetImportedKeys(String catalog, String schema, String name);

	public int GetExportedKeys(String catalog, String schema, String name);

	public int GetProcedures(String catalog, String schema, String name);

	public int GetProcedureCols(String catalog, String schema, String name);

	// Text for the remote
	public byte[] GetCapabilities();

	public String FormatCharString(String value);

	public String FormatBinaryString(byte[] value);

	public String FormatDateString(String value);

	public String FormatTimeString(String value);

	public String FormatDateTimeString(String value);

	/**
	 * nullable takes the ResultSetMetaData constants; asejdbc overrides some names.
	 */
	public String RemoteTypeName(int sqlType, int length, int precision, int scale, int nullable);

	public String GenDropIndex(String database, String owner, String table, String index);

	// The recorded exception
	public int ExceptionOccurred();

	/**
	 * The SQLException fields of the recorded exception, or 0 and null when there is none.
	 */
	public int SQLExceptionCode();

	public String SQLExceptionState();

	public String SQLExceptionString();
}
