/*
 * Stands in for the host database that loads topjdbc, which can't be had here. A JDBC driver for
 * the empty URL whose connection understands exactly the SQL that topjdbc sends: scripts of
 * create/drop variable and FetchVariable calls (optionally in begin ... end), the select of those
 * variables, the SetVariable calls that record the request's answer, the insert into the fetch
 * table, FillOmniResult, which moves that table's rows into the request's result rows, and the
 * tsql_variables option. Anything else throws SQLException. The driver name is the system
 * property omni.host.driver when it is set (e.g. jConnect).
 */
package omnihost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostDriver implements Driver, InvocationHandler {

	private static final Pattern CREATE = Pattern.compile("create variable (@\\w+) (int|long varchar|long binary)");
	private static final Pattern DROP = Pattern.compile("drop variable (@\\w+)");
	private static final Pattern FETCH = Pattern.compile("call dbo\\.sajvm_JavaWorker_FetchVariable([ISB])\\( (\\d+), (@\\w+) \\)");
	private static final Pattern OPTION = Pattern.compile("SET TEMPORARY OPTION tsql_variables='(ON|OFF)'");
	private static final String FILL = "call dbo.sajvm_JavaWorker_FillOmniResult()";
	private static final Pattern SELECT = Pattern.compile("select (@\\w+(?:, @\\w+)*)");
	private static final Pattern SET_VARIABLE = Pattern.compile("call dbo\\.sajvm_JavaWorker_SetVariable([ISDB])\\( \\?, \\?, \\?, \\?, \\? \\)");
	private static final String INSERT_FETCH = "insert into dbo.omni_rset_fetch_table values( ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	// The current request: its arguments, its answer and its result rows
	private static List<Object> arguments = new ArrayList<Object>();
	/** Type letter, value, exception flag, code, state and message; null when none was set */
	public static Object[] answer = null;
	/** Type letter, result id, row, column, null flag and value of each result row */
	public static final List<Object[]> results = new ArrayList<Object[]>();

	// The host's SQL variables, fetch table and tsql_variables option
	private static final HashMap<String, Object> variables = new HashMap<String, Object>();
	private static final List<Object[]> fetchTable = new ArrayList<Object[]>();
	public static boolean tsqlVariables = false;
	/** Plain statements created and not yet closed */
	public static int openStatements = 0;

	static {
		try {
			DriverManager.registerDriver(new HostDriver(Driver.class, null));
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	// One proxied JDBC object: its interface, its SQL, bound parameters, queued rows, select row
	private final Class<?> kind;
	private final String sql;
	private final Object[] parameters = new Object[10];
	private final List<Object[]> batch = new ArrayList<Object[]>();
	private Object[] row = null;
	private boolean rowRead = false;
	private boolean lastNull = false;

	private HostDriver(Class<?> kind, String sql) {
		this.kind = kind;
		this.sql = sql;
	}

	/**************************************************************************
	 * Starts a request: its arguments (Integer, String or byte[]) as
	 * FetchVariable hands them out, no answer and no result rows yet
	 *************************************************************************/
	public static void request(Object... requestArguments) {
		arguments = Arrays.asList(requestArguments);
		answer = null;
		results.clear();
	}

	public static String typeLetter(Object value) {
		return (value instanceof Integer) ? "I" : (value instanceof String) ? "S" : (value instanceof byte[]) ? "B" : "D";
	}

	private static <T> T make(Class<T> type, HostDriver handler) {
		return type.cast(Proxy.newProxyInstance(HostDriver.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**************************************************************************
	 * Driver
	 *************************************************************************/
	public Connection connect(String url, Properties info) {
		return acceptsURL(url) ? make(Connection.class, new HostDriver(Connection.class, null)) : null;
	}

	public boolean acceptsURL(String url) {
		return "".equals(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**************************************************************************
	 * The connection, statements, result set and metadata objects
	 *************************************************************************/
	public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
		switch (method.getName()) {
		case "createStatement":
			openStatements++;
			return make(Statement.class, new HostDriver(Statement.class, null));
		case "prepareStatement":
			String text = (String) args[0];
			if (!SET_VARIABLE.matcher(text).matches() && !text.equals(INSERT_FETCH)) {
				throw new SQLException("Host stand-in can't prepare: " + text);
			}
			return make(PreparedStatement.class, new HostDriver(PreparedStatement.class, text));
		case "getMetaData":
			HostDriver metaData = new HostDriver(kind == Connection.class ? DatabaseMetaData.class : ResultSetMetaData.class, null);
			metaData.row = row;
			return make(metaData.kind, metaData);
		case "getDriverName":
			return System.getProperty("omni.host.driver", "Host stand-in");
		case "execute":
			if (args == null) {
				executePrepared();
			} else {
				executeScript((String) args[0]);
			}
			return false;
		case "executeQuery":
			return select((String) args[0]);
		case "setInt":
		case "setString":
		case "setDouble":
		case "setBytes":
			parameters[(Integer) args[0]] = args[1];
			return null;
		case "addBatch":
			batch.add(parameters.clone());
			return null;
		case "executeBatch":
			int counts[] = new int[batch.size()];
			Arrays.fill(counts, 1);
			fetchTable.addAll(batch);
			batch.clear();
			return counts;
		case "next":
			boolean hasRow = !rowRead;
			rowRead = true;
			return hasRow;
		case "getInt":
			Object number = column(args);
			return (number == null) ? 0 : ((Number) number).intValue();
		case "getString":
			Object value = column(args);
			return (value instanceof byte[]) ? new String((byte[]) value, StandardCharsets.UTF_8) : (value == null) ? null : value.toString();
		case "getBytes":
			return (byte[]) column(args);
		case "wasNull":
			return lastNull;
		case "getColumnCount":
			return row.length;
		case "close":
			if (kind == Statement.class) {
				openStatements--;
			}
			return null;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "host stand-in " + kind.getSimpleName();
		default:
			throw new SQLException("Host stand-in has no " + kind.getSimpleName() + "." + method.getName());
		}
	}

	private Object column(Object[] args) {
		Object value = row[(Integer) args[0] - 1];
		lastNull = (value == null);
		return value;
	}

	/**************************************************************************
	 * Scripts of ;-separated statements, optionally inside begin ... end
	 *************************************************************************/
	private static void executeScript(String script) throws SQLException {
		String body = script.trim();
		if (body.startsWith("begin ") && body.endsWith(" end")) {
			body = body.substring(6, body.length() - 4);
		}
		for (String statement : body.split(";")) {
			if (statement.trim().length() > 0) {
				executeOne(statement.trim());
			}
		}
	}

	private static void executeOne(String statement) throws SQLException {
		Matcher match;
		if ((match = CREATE.matcher(statement)).matches()) {
			if (variables.containsKey(match.group(1))) {
				throw new SQLException("Variable " + match.group(1) + " already exists");
			}
			variables.put(match.group(1), null);
		} else if ((match = DROP.matcher(statement)).matches()) {
			knownVariable(match.group(1));
			variables.remove(match.group(1));
		} else if ((match = FETCH.matcher(statement)).matches()) {
			int number = Integer.parseInt(match.group(2));
			knownVariable(match.group(3));
			if (number < 1 || number > arguments.size() || !typeLetter(arguments.get(number - 1)).equals(match.group(1))) {
				throw new SQLException("Request has no argument " + number + " of type " + match.group(1));
			}
			variables.put(match.group(3), arguments.get(number - 1));
		} else if ((match = OPTION.matcher(statement)).matches()) {
			tsqlVariables = match.group(1).equals("ON");
		} else if (statement.equals(FILL)) {
			for (Object[] fetched : fetchTable) {
				int valueColumn = "IDSB".indexOf((String) fetched[1]) + 6;
				results.add(new Object[] { fetched[1], fetched[2], fetched[3], fetched[4], fetched[5], fetched[valueColumn] });
			}
			fetchTable.clear();
		} else {
			throw new SQLException("Host stand-in can't run: " + statement);
		}
	}

	private static void knownVariable(String name) throws SQLException {
		if (!variables.containsKey(name)) {
			throw new SQLException("Variable " + name + " not found");
		}
	}

	/**************************************************************************
	 * select @a, @b, ...: one row of the variables' values
	 *************************************************************************/
	private static ResultSet select(String query) throws SQLException {
		if (!SELECT.matcher(query).matches()) {
			throw new SQLException("Host stand-in can't query: " + query);
		}
		String names[] = query.substring(7).split(", ");
		HostDriver rowSet = new HostDriver(ResultSet.class, query);
		rowSet.row = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			knownVariable(names[i]);
			rowSet.row[i] = variables.get(names[i]);
		}
		return make(ResultSet.class, rowSet);
	}

	/**************************************************************************
	 * SetVariable records the answer; the fetch-table insert adds the bound
	 * row (executeBatch adds the queued rows)
	 *************************************************************************/
	private void executePrepared() {
		Matcher match = SET_VARIABLE.matcher(sql);
		if (match.matches()) {
			answer = new Object[] { match.group(1), parameters[1], parameters[2], parameters[3], parameters[4], parameters[5] };
		} else {
			fetchTable.add(parameters.clone());
		}
	}
}
