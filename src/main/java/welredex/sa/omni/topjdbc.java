/*
 * Runs one request at a time from the database on behalf of remote JDBC connections, and passes
 * every argument and result through SQL variables and stored procedures rather than through Java
 * parameters. OmniRequest is the single entry point: on first use it opens the connection and
 * prepares statements, maps the request's id to a connection held in one of two slot arrays, and
 * dispatches on the request code. Each handler loads its arguments with createVarsAndFetch and
 * calls the matching cisinterface method. It returns the answer with a set*Variable call, which
 * also reports the connection's exception state, then drops the variables with
 * cleanUpVarsAndResultSet. Row data and result-set metadata go back by inserting into
 * omni_rset_fetch_table and then calling sajvm_JavaWorker_FillOmniResult. All state is static, so
 * requests share one connection, one set of prepared statements and the two slot arrays.
 */
package welredex.sa.omni;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class topjdbc {

	// Constants
	private static final int ASAJDBC_CLASS = 1;
	/**
	 * Vendor mask values for a constructor request; ConstructNewJDBC builds an asajdbc only for 1,
	 * and any other value, including 2, builds an asejdbc.
	 */
	private static final int ASEJDBC_CLASS = 2;
	/**
	 * Upper bound on rows read from a remote result set in one Fetch request; the caller learns
	 * from the sign of the returned count whether to ask again.
	 */
	private static final int MAX_NUM_ROWS_CACHED = 50;
	private static final int JDBC_UNKNOWN = -1;
	private static final int JDBC_TRUE = 1;
	private static final int JDBC_FALSE = 0;

	// Connection slots; even ids map to asajdbcArray, odd ids to asejdbcArray
	static asajdbc[] asajdbcArray = null;
	/**
	 * With 100 slots per array, asajdbc slot i has id 2 + 2*i (2, 4, ..., 200) and asejdbc slot i
	 * has id 1 + 2*i (1, 3, ..., 199); getJDBC and releaseJDBC invert these formulas, so all three
	 * must change together.
	 */
	static asejdbc[] asejdbcArray = null;

	// Preallocated statements
	private static Connection con = null;
	/**
	 * Plain statement reused for the generated create/drop variable scripts, the select of those
	 * variables, and the FillOmniResult call; it is created once in initStatements.
	 */
	private static Statement mainStmt = null;
	/**
	 * Plain statement reused for the tsql_variables option under jConnect; it is kept apart from
	 * mainStmt, whose argument result set is still read after the option is set.
	 */
	private static Statement optionStmt = null;
	/**
	 * The four SetVariable statements each take the result value in parameter 1 and the exception
	 * flag, code, state and message in parameters 2 to 5, which setException fills.
	 */
	private static PreparedStatement setVariableIStmt = null;
	private static PreparedStatement setVariableSStmt = null;
	private static PreparedStatement setVariableDStmt = null;
	private static PreparedStatement setVariableBStmt = null;
	/**
	 * Insert into the fetch table with nine columns: type letter, result id, row, column, null
	 * flag, int, double, string and binary value, set in that order by SetFetchColumn.
	 */
	private static PreparedStatement rsetFetchStmt = null;
	private static String empty_string = new String("");
	/**
	 * Placeholders passed for the unused string and binary columns of a fetch-table row, so every
	 * insert binds all nine parameters.
	 */
	private static byte empty_bytes[] = empty_string.getBytes();

	// Instruction Set
	private static final int PRE_MID_BEGINTRANSACTION = 200;
	/**
	 * Request codes above these offsets first run a transaction step on the connection and then
	 * run the code minus the offset.
	 */
	private static final int PRE_MID_PREPARETRANSACTION = 300;
	private static final int MID_CONSTRUCTOR = 0; // Construct a new jdbc
													// connection, set a
													// variable to its id
	private static final int MID_BEGINTRANSACTION = 1;
	private static final int MID_BUILDBYTEARRAY = 2;
	private static final int MID_COLUMNALLOWSNULL = 3;
	private static final int MID_COLUMNISAUTOINCREMENT = 4;
	private static final int MID_COLUMNLENGTH = 5;
	private static final int MID_COLUMNNAME = 6;
	private static final int MID_COLUMNPRECISION = 7;
	private static final int MID_COLUMNSCALE = 8;
	private static final int MID_COLUMNTYPE = 9;
	private static final int MID_COMMITTRANSACTION = 10;
	private static final int MID_EXCEPTIONOCCURRED = 12;
	private static final int MID_EXECUTEDDL = 13;
	private static final int MID_EXECUTEDYNAMIC = 14;
	private static final int MID_EXECUTEPREPAREDSTATEMENT = 15;
	private static final int MID_FETCH = 17;
	private static final int MID_FORMATBINARYSTRING = 18;
	private static final int MID_FORMATCHARSTRING = 19;
	private static final int MID_FORMATDATESTRING = 20;
	private static final int MID_FORMATDATETIMESTRING = 21;
	private static final int MID_FORMATTIMESTRING = 22;
	private static final int MID_GETBYTEDATA = 23;
	private static final int MID_GETCAPABILITIES = 24;
	private static final int MID_GETCOLUMNCOUNT = 25;
	private static final int MID_GETCOLUMNS = 26;
	private static final int MID_GETFLOATDATA = 27;
	private static final int MID_GETFLOATPARAM = 28;
	private static final int MID_GETINDEXES = 29;
	private static final int MID_GETINTEGERDATA = 30;
	private static final int MID_GETINTEGERPARAM = 31;
	private static final int MID_GETNEXTRESULTSET = 32;
	private static final int MID_GETLONGBYTEDATA = 33;
	private static final int MID_GETLONGCHARDATA = 34;
	private static final int MID_GETPREPAREDSTATEMENT = 35;
	private static final int MID_GETPROCEDURES = 36;
	private static final int MID_GETPROCEDURECOLS = 37;
	private static final int MID_GETPROCEDURECOLTYPE = 38;
	private static final int MID_GETRESULTSET = 39;
	private static final int MID_EXECSTATEMENT = 41;
	private static final int MID_GETSTRINGDATA = 42;
	private static final int MID_GETSTRINGPARAM = 43;
	private static final int MID_GETTABLES = 44;
	private static final int MID_ISNULL = 45;
	private static final int MID_ISNULLPARAM = 46;
	private static final int MID_PREPARERPC = 47;
	private static final int MID_PREPARETRANSACTION = 48;
	private static final int MID_REGISTEROUTPARAM = 49;
	private static final int MID_RELEASESTATEMENT = 50;
	private static final int MID_REMOTETYPENAME = 51;
	private static final int MID_ROLLBACKTRANSACTION = 52;
	private static final int MID_SENDBYTES = 53;
	private static final int MID_SENDSTRING = 54;
	private static final int MID_SETAUTOCOMMIT = 55;
	private static final int MID_SETDOUBLEPARAM = 56;
	private static final int MID_SETFLOATPARAM = 57;
	private static final int MID_SETINTEGERPARAM = 58;
	private static final int MID_SETISOLATIONLEVEL = 59;
	private static final int MID_SETNULLPARAM = 60;
	private static final int MID_SETSTRINGPARAM = 61;
	private static final int MID_SQLEXCEPTIONCODE = 62;
	private static final int MID_SQLEXCEPTIONSTATE = 63;
	private static final int MID_SQLEXCEPTIONSTRING = 64;
	private static final int MID_SQLGENDROPINDEX = 65;
	private static final int MID_SETOPTION = 66;
	private static final int MID_ISCONNECTED = 67;
	private static final int MID_GETPRIMARYKEYS = 68;
	private static final int MID_GETIMPORTEDKEYS = 69;
	private static final int MID_GETEXPORTEDKEYS = 70;
	private static final int MID_DISCONNECT = 71;
	private static final int MID_BATCHOPTIONS = 72;

	// Representing the ResultSetMetaData wrapper
	private static final int RSMD_COLCOUNT = 0;
	/**
	 * These codes go into the column field of metadata rows written by SendResultSetMetaData; the
	 * count row uses RSMD_COLCOUNT with row 0, and each per-column row uses the column number as
	 * its row.
	 */
	private static final int RSMD_ALLOWSNULL = 1;
	private static final int RSMD_COLUMNNAME = 2;
	private static final int RSMD_COLUMNTYPE = 3;
	private static final int RSMD_COLUMNLENGTH = 4;
	private static final int RSMD_COLUMNSCALE = 5;
	private static final int RSMD_COLUMNPRECISION = 6;
	private static final int RSMD_ISAUTOINCR = 7;

	// Miscellaneous consts
	private static final int CIS_OPTION_MAX = 5;

	// Feature flag
	private static boolean using_jconn = false;

	// Debug flags
	private static boolean debug = false;
	/**
	 * Opened only by initStatements when debug is set at that point; every debug print
	 * dereferences it.
	 */
	private static PrintStream prnt = null;

	// Initializes a static class
	static {
		// Slots start empty; findNextASAJDBC and findNextASEJDBC treat a null entry as free.
		asajdbcArray = new asajdbc[100];
		asejdbcArray = new asejdbc[100];

		// Initialize each element as null
		for (int i = 0; i < 100; i++) {
			asajdbcArray[i] = null;
			asejdbcArray[i] = null;
		}
	}

	/**************************************************************************
	 * initStatements()
	 * 
	 * Initializes the JDBC statements we want to keep open
	 *************************************************************************/
	private static void initStatements() throws SQLException {
		// Needs con to be open already, so OmniRequest calls this only right after it creates the
		// connection.
		mainStmt = con.createStatement();
		optionStmt = con.createStatement();

		setVariableBStmt = con.prepareStatement("call dbo.sajvm_JavaWorker_SetVariableB( ?, ?, ?, ?, ? )");
		setVariableDStmt = con.prepareStatement("call dbo.sajvm_JavaWorker_SetVariableD( ?, ?, ?, ?, ? )");
		setVariableSStmt = con.prepareStatement("call dbo.sajvm_JavaWorker_SetVariableS( ?, ?, ?, ?, ? )");
		setVariableIStmt = con.prepareStatement("call dbo.sajvm_JavaWorker_SetVariableI( ?, ?, ?, ?, ? )");

		// Rows inserted here are read on the database side when sajvm_JavaWorker_FillOmniResult is
		// called, both for fetched row data and for metadata.
		rsetFetchStmt = con.prepareStatement("insert into dbo.omni_rset_fetch_table values( ?, ?, ?, ?, ?, ?, ?, ?, ? )");

		// Initialize debugging
		if (debug) {
			try {
				// Opened in append mode, so output from earlier runs is kept; a failure to open is
				// only printed and leaves prnt null.
				prnt = new PrintStream(new FileOutputStream("d:\\tmp\\omnireq.out", true));
			} catch (Throwable t) {
				System.out.println(t.toString());
			}
		}
	}

	/***************************************************************************
	 * OmniRequest Will attempt to retrieve the JDBC object for each request.
	 * Will execute begin or prepare transaction if necessary and some exception
	 * handling for the requests.
	 **************************************************************************/
	public static void OmniRequest(int jdbc, int request) throws SQLException {
		cisinterface omniResult = null;

		// Make sure we have a connection to Omni
		if (con == null) {
			// Opened once on the first request and then shared by every later request and every
			// handler.
			con = DriverManager.getConnection("");
			// Chooses the jConnect code paths for the rest of the run: single-statement inserts
			// instead of batches, begin/end wrappers around scripts, and tsql_variables toggling.
			using_jconn = con.getMetaData().getDriverName().trim().startsWith("jConnect");
			if (using_jconn) {
				// The option is left OFF between calls; each set*Variable and SetFetchColumn
				// switches it ON only around its own parameterized call.
				con.createStatement().execute("SET TEMPORARY OPTION tsql_variables='OFF'");
			}

			// Will contain all of the prepared statements
			initStatements();
		}

		if (debug) {
			prnt.println("OMNI request start " + request + " : " + System.currentTimeMillis());
		}

		// If this is 0 we'll skip this whole block
		if (request != MID_CONSTRUCTOR) {
			// Our JDBC instructions require the object be instantiated already
			omniResult = getJDBC(jdbc);

			// Every request except the constructor needs an existing connection; getJDBC returns
			// null for an id that is out of range or whose slot is empty, and that ends the
			// request before the switch.
			if (omniResult == null) {
				if (debug) {
					prnt.println("Failed to find jdbc for id " + jdbc);
				}
				throw new SQLException("No remote connection");
			}

			// Requests offset by 300 or 200 first prepare or begin a
			// transaction
			if (request > PRE_MID_PREPARETRANSACTION) {
				// Example: request 315 runs PrepareTransaction and then case 15,
				// ExecutePreparedStatement. Both offset checks are strict, so 300 itself takes the
				// 200 branch and becomes 100, which no case matches.
				request -= PRE_MID_PREPARETRANSACTION;
				omniResult.PrepareTransaction();
				if (debug) {
					prnt.println("Performed PrepareTransaction");
				}
			} else if (request > PRE_MID_BEGINTRANSACTION) {
				// Example: request 210 runs BeginTransaction on the connection and then case 10,
				// CommitTransaction; codes 201 to 300 map to 1 to 100 this way.
				request -= PRE_MID_BEGINTRANSACTION;
				omniResult.BeginTransaction();
				if (debug) {
					prnt.println("Performed BeginTransaction");
				}
			}
		}

		// Switch on the various JDBC methods, all of these are dealing
		// with the omniResult object at run time
		try {
			// Each case reads its own arguments from SQL variables, so the request code alone
			// decides how many variables, and of which types, are created.
			switch (request) {
			case MID_BEGINTRANSACTION:
				BeginTransaction(omniResult);
				break;
			case MID_BUILDBYTEARRAY:
				BuildByteArray(omniResult);
				break;
			case MID_COLUMNALLOWSNULL:
				ColumnAllowsNull(omniResult);
				break;
			case MID_COLUMNISAUTOINCREMENT:
				ColumnIsAutoIncrement(omniResult);
				break;
			case MID_COLUMNLENGTH:
				ColumnLength(omniResult);
				break;
			case MID_COLUMNNAME:
				ColumnName(omniResult);
				break;
			case MID_COLUMNPRECISION:
				ColumnPrecision(omniResult);
				break;
			case MID_COLUMNSCALE:
				ColumnScale(omniResult);
				break;
			case MID_COLUMNTYPE:
				ColumnType(omniResult);
				break;
			case MID_COMMITTRANSACTION:
				CommitTransaction(omniResult);
				break;
			case MID_EXCEPTIONOCCURRED:
				ExceptionOccurred(omniResult);
				break;
			case MID_EXECUTEDDL:
				ExecuteDDL(omniResult);
				break;
			case MID_EXECUTEDYNAMIC:
				ExecuteDynamic(omniResult);
				break;
			case MID_EXECUTEPREPAREDSTATEMENT:
				ExecutePreparedStatement(omniResult);
				break;
			case MID_FETCH:
				Fetch(omniResult);
				break;
			case MID_FORMATBINARYSTRING:
			case MID_FORMATCHARSTRING:
			case MID_FORMATDATESTRING:
			case MID_FORMATDATETIMESTRING:
			case MID_FORMATTIMESTRING:
				FormatString(request, omniResult);
				break;
			case MID_GETBYTEDATA:
				GetByteData(omniResult);
				break;
			case MID_GETCAPABILITIES:
				GetCapabilities(omniResult);
				break;
			// For this request the jdbc argument is not an id but the vendor mask, and omniResult
			// is still null.
			case MID_CONSTRUCTOR:
				ConstructNewJDBC(jdbc);
				break;
			case MID_GETCOLUMNCOUNT:
				GetColumnCount(omniResult);
				break;
			case MID_GETCOLUMNS:
			case MID_GETINDEXES:
			case MID_GETPROCEDURES:
			case MID_GETPROCEDURECOLS:
			case MID_GETTABLES:
			case MID_GETPRIMARYKEYS:
			case MID_GETIMPORTEDKEYS:
			case MID_GETEXPORTEDKEYS:
				// Eight catalog requests share a handler that always reads three strings and
				// differs only in the cisinterface method it calls.
				GetMetadata(request, omniResult);
				break;
			case MID_GETFLOATDATA:
				GetFloatData(omniResult);
				break;
			case MID_GETFLOATPARAM:
				GetFloatParam(omniResult);
				break;
			case MID_GETINTEGERDATA:
				GetIntegerData(omniResult);
				break;
			case MID_GETINTEGERPARAM:
				GetIntegerParam(omniResult);
				break;
			case MID_GETNEXTRESULTSET:
				GetNextResultSet(omniResult);
				break;
			case MID_GETLONGBYTEDATA:
				GetLongByteData(omniResult);
				break;
			case MID_GETLONGCHARDATA:
				GetLongCharData(omniResult);
				break;
			case MID_GETPREPAREDSTATEMENT:
				GetPreparedStatement(omniResult);
				break;
			case MID_GETPROCEDURECOLTYPE:
				GetProcedureColType(omniResult);
				break;
			case MID_GETRESULTSET:
				GetResultSet(omniResult);
				break;
			case MID_EXECSTATEMENT:
				ExecStatement(omniResult);
				break;
			case MID_GETSTRINGDATA:
				GetStringData(omniResult);
				break;
			case MID_GETSTRINGPARAM:
				GetStringParam(omniResult);
				break;
			case MID_ISNULL:
				IsNull(omniResult);
				break;
			case MID_ISNULLPARAM:
				IsNullParam(omniResult);
				break;
			case MID_PREPARERPC:
				PrepareRPC(omniResult);
				break;
			case MID_PREPARETRANSACTION:
				PrepareTransaction(omniResult);
				break;
			case MID_REGISTEROUTPARAM:
				RegisterOutParam(omniResult);
				break;
			case MID_RELEASESTATEMENT:
				ReleaseStatement(omniResult);
				break;
			case MID_REMOTETYPENAME:
				RemoteTypeName(omniResult);
				break;
			case MID_ROLLBACKTRANSACTION:
				RollbackTransaction(omniResult);
				break;
			case MID_SENDBYTES:
				SendBytes(omniResult);
				break;
			case MID_SENDSTRING:
				SendString(omniResult);
				break;
			case MID_SETAUTOCOMMIT:
				SetAutoCommit(omniResult);
				break;
			case MID_SETDOUBLEPARAM:
				SetDoubleParam(omniResult);
				break;
			case MID_SETFLOATPARAM:
				SetFloatParam(omniResult);
				break;
			case MID_SETINTEGERPARAM:
				SetIntegerParam(omniResult);
				break;
			case MID_SETISOLATIONLEVEL:
				SetIsolationLevel(omniResult);
				break;
			case MID_SETNULLPARAM:
				SetNullParam(omniResult);
				break;
			case MID_SETSTRINGPARAM:
				SetStringParam(omniResult);
				break;
			case MID_SQLEXCEPTIONCODE:
				SQLExceptionCode(omniResult);
				break;
			case MID_SQLEXCEPTIONSTATE:
				SQLExceptionState(omniResult);
				break;
			case MID_SQLEXCEPTIONSTRING:
				SQLExceptionString(omniResult);
				break;
			case MID_SQLGENDROPINDEX:
				GenDropIndex(omniResult);
				break;
			case MID_SETOPTION:
				SetOption(omniResult);
				break;
			case MID_ISCONNECTED:
				IsConnected(omniResult);
				break;
			case MID_DISCONNECT:
				// Passes the id as well as the object because the slot has to be freed after the
				// remote disconnect.
				Disconnect(jdbc, omniResult);
				break;
			case MID_BATCHOPTIONS:
				BatchOptions(omniResult);
				break;
			// Codes without a case, such as 11, 16 and 40, do nothing and return no result
			// variable.
			default:
				break;
			}
		} catch (SQLException ex) {
			// A handler may have thrown between creating and dropping its variables; dropping them
			// here lets the next createVarsAndFetch create the same names again.
			cleanUpVars();
			throw ex;
		}
		if (debug) {
			prnt.println("OMNI request end " + request + " : " + System.currentTimeMillis());
		}
	}

	/***************************************************************************
	 * Construct a new JDBC instance Find first null element in the array, if
	 * one exists then insert a new asajdbc instance there. If it fails we need
	 * to return an error.
	 **************************************************************************/
	private static void ConstructNewJDBC(int fVendorMask) throws SQLException {
		// Stays -1 when the chosen array has no free slot, which getJDBC then maps to null.
		int next_avail_index = -1;

		// Example: mask 1 with slot 0 free stores a new asajdbc there and turns the slot into id
		// 2; mask 2 with slot 0 free gives id 1.
		if (fVendorMask == ASAJDBC_CLASS) {
			if ((next_avail_index = findNextASAJDBC()) != -1) {
				asajdbcArray[next_avail_index] = new asajdbc();
				// Turns the slot index into the external id so that even ids always name ASA
				// slots.
				next_avail_index = 2 + (next_avail_index * 2);
			}
		} else {
			if ((next_avail_index = findNextASEJDBC()) != -1) {
				asejdbcArray[next_avail_index] = new asejdbc();
				// Odd ids name ASE slots: slot 3 becomes id 7.
				next_avail_index = 1 + (next_avail_index * 2);
			}
		}

		// Reads the slot back through the id. With no free slot the id is -1, which is odd in
		// two's complement, so (-1 - 1) / 2 = -1 fails the bounds check and the request throws.
		cisinterface omniResult = getJDBC(next_avail_index);
		if (omniResult != null) {
			// Get the connect info and then set the variable

			// Connect returns 0 on failure; the result is used only as a success flag and is never
			// sent to the caller.
			if (Connect(omniResult, fVendorMask) != 0) {
				// The caller gets the new id, for example 2, and passes it as jdbc on every later
				// request for this connection.
				setIntVariable(omniResult, next_avail_index);
			} else {
				// There was no connection, return a failure to the client
				// via -1 * next_avail_index
				setIntVariable(omniResult, (-1 * next_avail_index));
			}
		} else {
			// Reached when both arrays are full for the requested vendor.
			throw new SQLException("No remote connection");
		}
	}

	/***************************************************************************
	 * Find the next index in our array of ASAJDBC objects. Will return -1 if
	 * there is no index that can by used.
	 **************************************************************************/
	private static int findNextASAJDBC() {
		// Linear scan from slot 0, so the lowest free slot is always reused first, including slots
		// freed by Disconnect.
		for (int index = 0; index < 100; index++) {
			if (asajdbcArray[index] == null) {
				return (index);
			}
		}

		return (-1);
	}

	/***************************************************************************
	 * Find the next index in our array of ASEJDBC objects. Will return -1 if
	 * there is no index that can by used.
	 **************************************************************************/
	private static int findNextASEJDBC() {
		for (int index = 0; index < 100; index++) {
			if (asejdbcArray[index] == null) {
				return (index);
			}
		}

		return (-1);
	}

	/***************************************************************************
	 * Retrieve the object given the index
	 **************************************************************************/
	private static cisinterface getJDBC(int jdbcNum) {
		int index;

		// Even ids are ASA connections, odd ids are ASE connections
		if (((jdbcNum & 1) == 0)) {
			// Example: id 8 gives (8 - 2) / 2 = 3, so asajdbcArray[3]; id 0 gives -1 and returns
			// null.
			index = (jdbcNum - 2) / 2;
			// Ids above 200 (even) or 199 (odd) and the values 0 and negative numbers fall outside
			// 0..99 and are treated as no connection.
			if (index < 0 || index >= 100) {
				return null;
			} else {
				return asajdbcArray[index];
			}
		} else {
			// Example: id 7 gives (7 - 1) / 2 = 3, so asejdbcArray[3].
			index = (jdbcNum - 1) / 2;
			if (index < 0 || index >= 100) {
				return null;
			} else {
				return asejdbcArray[index];
			}
		}
	}

	/***************************************************************************
	 * Release jdbc objects from the array, allow for GC to do its thing.
	 **************************************************************************/
	private static void releaseJDBC(int jdbcNumToRemove) {
		int index = 0;

		if (((jdbcNumToRemove & 1) == 0)) {
			// Same index formulas as getJDBC; only the upper bound is checked here.
			index = (jdbcNumToRemove - 2) / 2;
			if (index >= 100) {
				return;
			} else {
				asajdbcArray[index] = null;
			}
		} else {
			index = (jdbcNumToRemove - 1) / 2;
			if (index >= 100) {
				return;
			} else {
				asejdbcArray[index] = null;
			}
		}

	}

	/***************************************************************************
	 * Sets the exception fields in a preparedStatement for those statements
	 * that return an exception result set
	 **************************************************************************/
	private static void setException(cisinterface omniResult, PreparedStatement pstmt) throws SQLException {
		// Fills parameters 2 to 5 of a SetVariable statement, so every result sent back also
		// carries the connection's current exception status.
		if (omniResult != null) {
			int exCheck = omniResult.ExceptionOccurred();
			// Only a flag of exactly 1 copies code, state and message; any other value is sent as
			// is with 0 and empty text.
			pstmt.setInt(2, exCheck);
			if (exCheck == 1) {
				pstmt.setInt(3, omniResult.SQLExceptionCode());
				pstmt.setString(4, omniResult.SQLExceptionState());
				pstmt.setString(5, omniResult.SQLExceptionString());
			} else {
				pstmt.setInt(3, 0);
				pstmt.setString(4, "");
				pstmt.setString(5, "");
			}
		} else {
			// The null branch covers callers that pass no connection object.
			pstmt.setInt(2, 0);
			pstmt.setInt(3, 0);
			pstmt.setString(4, "");
			pstmt.setString(5, "");
		}
	}

	/***************************************************************************
	 * setBooleanVariable
	 * 
	 * Booleans are returned as ints
	 **************************************************************************/
	private static void setBooleanVariable(cisinterface omniResult, boolean boolVal) throws SQLException {
		// Sends JDBC_TRUE (1) or JDBC_FALSE (0) through the int procedure, since there is no
		// boolean variant.
		if (boolVal == true) {
			setIntVariable(omniResult, JDBC_TRUE);
		} else {
			setIntVariable(omniResult, JDBC_FALSE);
		}
	}

	/***************************************************************************
	 * setIntVariable
	 * 
	 * Sets an int as the result of a function call. This is done via a
	 * prepared statement that is called within java instead of creating our
	 * own variable and selecting it.
	 **************************************************************************/
	private static void setIntVariable(cisinterface omniResult, int intVal) throws SQLException {
		// Under jConnect the option is ON only for this call and goes back OFF afterwards, which
		// keeps the state set when the connection opened.
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='ON'");
		}
		// Parameters 2 to 5 are written next by setException, so all five are bound before the
		// execute.
		setVariableIStmt.setInt(1, intVal); // Only need to set the int here
		setException(omniResult, setVariableIStmt);
		// The value and exception fields reach the database only through this call; nothing is
		// returned to Java.
		setVariableIStmt.execute();
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='OFF'");
		}
	}

	/***************************************************************************
	 * setStringVariable
	 * 
	 * Sets a string as the result of a function call. This is done via a
	 * prepared statement that is called within java instead of creating our
	 * own variable and selecting it.
	 **************************************************************************/
	private static void setStringVariable(cisinterface omniResult, String strVal) throws SQLException {
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='ON'");
		}

		// A null string is bound as is; unlike SetFetchColumn, nothing replaces it with an empty
		// value here.
		setVariableSStmt.setString(1, strVal); // Again only need to set the str here
		setException(omniResult, setVariableSStmt);
		setVariableSStmt.execute();
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='OFF'");
		}
	}

	/***************************************************************************
	 * setDoubleVariable
	 * 
	 * Sets a double as the result of a function call. This is done via a
	 * prepared statement that is called within java instead of creating our
	 * own variable and selecting it.
	 **************************************************************************/
	private static void setDoubleVariable(cisinterface omniResult, double dblVal) throws SQLException {
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='ON'");
		}
		// GetFloatData and GetFloatParam also come back through this double statement.
		setVariableDStmt.setDouble(1, dblVal); // Only need to set the double here
		setException(omniResult, setVariableDStmt);
		setVariableDStmt.execute();
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='OFF'");
		}
	}

	/***************************************************************************
	 * setBinaryVariable
	 * 
	 * Sets a binary as the result of a function call. This is done via a
	 * prepared statement that is called within java instead of creating our
	 * own variable and selecting it.
	 **************************************************************************/
	private static void setBinaryVariable(cisinterface omniResult, byte[] binVal) throws SQLException {
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='ON'");
		}
		// Used for binary column data, long binary data and the capabilities array.
		setVariableBStmt.setBytes(1, binVal); // Only need to set the bytes here
		setException(omniResult, setVariableBStmt);
		setVariableBStmt.execute();
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='OFF'");
		}
	}

	/***************************************************************************
	 * createVarsAndFetch()
	 * 
	 * Dynamically create the variables, fill their values from other stored
	 * procedures, generate a result set from those values, and then return
	 * that result set.
	 **************************************************************************/
	private static ResultSet createVarsAndFetch(String varTypes) throws SQLException {
		// Builds one script from a type string, one letter per argument. Example: "IIS" creates
		// @omni_jdbc_var1 and @omni_jdbc_var2 as int and @omni_jdbc_var3 as long varchar, then
		// calls FetchVariableI(1, @omni_jdbc_var1), FetchVariableI(2, @omni_jdbc_var2) and
		// FetchVariableS(3, @omni_jdbc_var3).
		String var = "";
		String sqlStmt = "";
		int fetchLength = varTypes.length();

		if (using_jconn) {
			// Under jConnect the whole script is wrapped in begin ... end so it runs as a single
			// batch.
			sqlStmt += "begin ";
		}

		// Declare our variables
		for (int countOfTypes = 0; countOfTypes < fetchLength; countOfTypes++) {
			if (varTypes.charAt(countOfTypes) == 'I') {
				var = "int";
			} else if (varTypes.charAt(countOfTypes) == 'S') {
				var = "long varchar";
			} else {
				var = "long binary";
			}
			sqlStmt += "create variable @omni_jdbc_var" + (countOfTypes + 1) + " " + var + ";";
		}

		// Fetch the variable values from the various fetch procedures
		for (int countOfTypes = 0; countOfTypes < fetchLength; countOfTypes++) {
			// The letter itself names the procedure, so "B" calls sajvm_JavaWorker_FetchVariableB;
			// a letter with no such procedure makes the script fail.
			sqlStmt += "call dbo.sajvm_JavaWorker_FetchVariable" + varTypes.charAt(countOfTypes) + "( " + (countOfTypes + 1)
					+ ", @omni_jdbc_var" + (countOfTypes + 1) + " );";
		}

		if (using_jconn) {
			sqlStmt += " end";
		}

		// From this point the variables exist, and they stay until cleanUpVarsAndResultSet or,
		// after an SQLException, cleanUpVars drops them.
		mainStmt.execute(sqlStmt);

		// Now create our return result set
		String sqlRSet = "select ";

		// Selects the variables in the same order they were created, so result column n holds
		// argument n.
		for (int countOfTypes = 0; countOfTypes < fetchLength; countOfTypes++) {
			if (countOfTypes > 0) {
				sqlRSet += ", ";
			}
			sqlRSet += ("@omni_jdbc_var" + (countOfTypes + 1));
		}
		// argumentRset holds the arguments selected by the above sqlRSet
		ResultSet argumentRset = mainStmt.executeQuery(sqlRSet);
		// Moves to the single row, so callers read the arguments straight away with getInt,
		// getString or getBytes.
		argumentRset.next();

		return argumentRset;
	}

	/***************************************************************************
	 * cleanUpVarsAndResultSet()
	 * 
	 * Close the result set and then drop our temporary variables
	 **************************************************************************/
	private static void cleanUpVarsAndResultSet(ResultSet rset) throws SQLException {
		// The column count is read before the close because it tells how many variables the
		// matching createVarsAndFetch created.
		ResultSetMetaData rsmd = rset.getMetaData();
		int countOfTypes = rsmd.getColumnCount();
		// The result set comes from mainStmt, so it is closed before mainStmt runs the drop
		// script.
		rset.close();
		String sqlStmt = "";
		if (using_jconn) {
			sqlStmt += "begin ";
		}
		for (int i = 0; i < countOfTypes; i++) {
			// Example: a result set with three columns drops @omni_jdbc_var1 to @omni_jdbc_var3.
			sqlStmt += ("drop variable @omni_jdbc_var" + (i + 1) + ";");
		}
		if (using_jconn) {
			sqlStmt += " end";
		}
		mainStmt.execute(sqlStmt);
	}

	/***************************************************************************
	 * cleanUpVars()
	 * 
	 * When we throw an SQLException within this program it's possible for the
	 * variables to still exist
	 **************************************************************************/
	private static void cleanUpVars() {
		// Tries var1 to var10 one at a time and ignores each failure, so variables that were never
		// created or were already dropped do not stop the loop.
		for (int i = 0; i < 10; i++) {
			try {
				mainStmt.execute("drop variable @omni_jdbc_var" + (i + 1));
			} catch (SQLException sqe) {
			}
		}
	}

	/***************************************************************************
	 * BuildByteArray
	 **************************************************************************/
	private static void BuildByteArray(cisinterface oinstance) throws SQLException {
		// Arguments are three ints and one binary value; nothing is returned to the caller.
		ResultSet rs = createVarsAndFetch("IIIB");
		oinstance.BuildByteArray(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getBytes(4));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnAllowsNull
	 **************************************************************************/
	private static void ColumnAllowsNull(cisinterface oinstance) throws SQLException {
		// The two ints from the caller are passed in order to the column query; the same pattern
		// is used by the other column handlers below.
		ResultSet rs = createVarsAndFetch("II");
		setBooleanVariable(oinstance, oinstance.ColumnAllowsNull(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnIsAutoIncrement
	 **************************************************************************/
	private static void ColumnIsAutoIncrement(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setBooleanVariable(oinstance, oinstance.ColumnIsAutoIncrement(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnLength
	 **************************************************************************/
	private static void ColumnLength(cisinterface oinstance) throws SQLException {
		// The int result goes back through setIntVariable together with the exception fields.
		ResultSet rs = createVarsAndFetch("II");
		setIntVariable(oinstance, oinstance.ColumnLength(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnName
	 **************************************************************************/
	private static void ColumnName(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setStringVariable(oinstance, oinstance.ColumnName(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnPrecision
	 **************************************************************************/
	private static void ColumnPrecision(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setIntVariable(oinstance, oinstance.ColumnPrecision(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnScale
	 **************************************************************************/
	private static void ColumnScale(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setIntVariable(oinstance, oinstance.ColumnScale(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ColumnType
	 **************************************************************************/
	private static void ColumnType(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setIntVariable(oinstance, oinstance.ColumnType(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * Connect
	 **************************************************************************/
	private static int Connect(cisinterface oinstance, int VendorMask) throws SQLException {
		int Result = 0;
		// Six arguments: four strings and an int go to Connect, and the sixth string is used only
		// after a successful ASA connection.
		ResultSet rs = createVarsAndFetch("SSSSIS");
		Result = oinstance.Connect(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5));

		// For ASA connections the sixth argument is run as a statement right after a successful
		// connect; ASE connections never use it.
		if (VendorMask == ASAJDBC_CLASS) {
			if (Result != 0) {
				// A statement id of 0 means none could be had, so the extra SQL is skipped and the
				// statement is not released.
				int stmtNum = oinstance.GetStatement(null);
				if (stmtNum != 0) {
					oinstance.ExecuteStatement(stmtNum, rs.getString(6));
					oinstance.ReleaseStatement(stmtNum);
				}
			}
		}
		// Cleanup runs after the optional statement so that rs.getString(6) is still readable.
		cleanUpVarsAndResultSet(rs);
		return Result;
	}

	/***************************************************************************
	 * Disconnect
	 **************************************************************************/
	private static void Disconnect(int classId, cisinterface oinstance) throws SQLException {
		// The remote disconnect runs first, and the slot is freed afterwards, so a failed
		// disconnect throws and leaves the slot occupied.
		oinstance.Disconnect();
		releaseJDBC(classId);
	}

	/***************************************************************************
	 * ExceptionOccurred
	 **************************************************************************/
	private static void ExceptionOccurred(cisinterface oinstance) throws SQLException {
		// The same exception status also goes into parameters 2 to 5 through setException.
		setIntVariable(oinstance, oinstance.ExceptionOccurred());
	}

	/***************************************************************************
	 * ExecuteDDL
	 **************************************************************************/
	private static void ExecuteDDL(cisinterface oinstance) throws SQLException {
		// Reads the string once for the debug line and again for the call.
		ResultSet rs = createVarsAndFetch("S");
		if (debug) {
			prnt.println("Executing DDL: " + rs.getString(1));
		}
		setIntVariable(oinstance, oinstance.ExecuteDDL(rs.getString(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ExecuteDynamic
	 **************************************************************************/
	private static void ExecuteDynamic(cisinterface oinstance) throws SQLException {
		// The int argument identifies the statement to run; the result is sent back unchanged.
		ResultSet rs = createVarsAndFetch("I");
		setIntVariable(oinstance, oinstance.ExecuteDynamic(rs.getInt(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/*
	 * Writes the result set's metadata into the fetch table and fills the Omni
	 * result from it
	 */
	private static void SendResultSetMetaData(cisinterface oinstance, int statementAndId) {
		// Writes one metadata row for the column count and seven rows per column, so a
		// three-column result set produces 1 + 3 * 7 = 22 rows. Any SQLException ends the method
		// quietly, and the caller has already received the id by then.
		try {
			// Negative ids, such as -1 from GetMetadata or a failed lookup, mean there is no
			// result set to describe.
			if (statementAndId < 0) {
				return;
			}

			ResultSet rs = oinstance.FindResultSet(statementAndId);
			if (rs == null) {
				return;
			}

			ResultSetMetaData rsmd = rs.getMetaData();
			if (rsmd == null) {
				return;
			}

			int columnCount = rsmd.getColumnCount();
			if (columnCount <= 0) {
				return;
			}

			// Negate the id
			statementAndId = statementAndId * -1;
			// Metadata rows are keyed by the negated id, so they stay apart from the row data that
			// Fetch writes under the positive id.
			SetFetchColumn("I", statementAndId, 0, RSMD_COLCOUNT, 0, columnCount, 0.0, empty_string, empty_bytes);
			// JDBC column numbers start at 1, and each one is also used as the row value of its
			// metadata rows.
			for (int i = 1; i <= columnCount; i++) {
				SetFetchColumn("I", statementAndId, i, RSMD_ALLOWSNULL, 0, rsmd.isNullable(i), 0.0, empty_string, empty_bytes);
				SetFetchColumn("S", statementAndId, i, RSMD_COLUMNNAME, 0, 0, 0.0, rsmd.getColumnName(i), empty_bytes);
				SetFetchColumn("I", statementAndId, i, RSMD_COLUMNTYPE, 0, rsmd.getColumnType(i), 0.0, empty_string, empty_bytes);
				SetFetchColumn("I", statementAndId, i, RSMD_COLUMNLENGTH, 0, rsmd.getColumnDisplaySize(i), 0.0, empty_string, empty_bytes);
				SetFetchColumn("I", statementAndId, i, RSMD_COLUMNSCALE, 0, rsmd.getScale(i), 0.0, empty_string, empty_bytes);
				SetFetchColumn("I", statementAndId, i, RSMD_COLUMNPRECISION, 0, rsmd.getPrecision(i), 0.0, empty_string, empty_bytes);
				// The boolean is sent as 1 or 0 in the int column.
				if (rsmd.isAutoIncrement(i)) {
					SetFetchColumn("I", statementAndId, i, RSMD_ISAUTOINCR, 0, JDBC_TRUE, 0.0, empty_string, empty_bytes);
				} else {
					SetFetchColumn("I", statementAndId, i, RSMD_ISAUTOINCR, 0, JDBC_FALSE, 0.0, empty_string, empty_bytes);
				}
			}

			// Under jConnect each row was already inserted by SetFetchColumn, so only the other
			// path runs the queued rows here.
			if (!using_jconn) {
				rsetFetchStmt.executeBatch();
			}

			// Asks the database side to take in what was just written to the fetch table.
			mainStmt.execute("call dbo.sajvm_JavaWorker_FillOmniResult()");
		} catch (SQLException sqle) {
			// Errors are ignored here
		}
	}

	/***************************************************************************
	 * ExecutePreparedStatement
	 **************************************************************************/
	private static void ExecutePreparedStatement(cisinterface oinstance) throws SQLException {
		// The statement id is read before cleanup, and the returned id is sent back before any
		// metadata.
		ResultSet rs = createVarsAndFetch("I");
		int statementAndId = oinstance.ExecutePreparedStatement(rs.getInt(1));
		setIntVariable(oinstance, statementAndId);
		cleanUpVarsAndResultSet(rs);
		// Runs after the variables are dropped and after the id has been sent back; metadata is
		// written only for a positive id that maps to a result set.
		SendResultSetMetaData(oinstance, statementAndId);
	}

	/***************************************************************************
	 * ///////////FETCH TABLE FUNCTIONALITY///////////
	 **************************************************************************/

	/***************************************************************************
	 * SetFetchColumn
	 * 
	 * Adds one value to the insert into omni_rset_fetch_table. Under jConnect
	 * it is executed at once, otherwise it is batched.
	 **************************************************************************/
	private static void SetFetchColumn(String datatype, int resultId, int row, int column, int nullflag, int ivalue, double dvalue,
			String svalue, byte[] bvalue) throws SQLException {
		// Must be called with all nine values; the type letter tells the reader which of the int,
		// double, string or binary columns holds the value.
		if (using_jconn) {
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='ON'");
		}

		// Assign empty vars if null
		if (svalue == null) {
			// A null string column is stored as an empty value, so the null flag alone records SQL
			// NULL.
			svalue = empty_string;
		}
		if (bvalue == null) {
			// Gives a fresh empty array each time in place of a null binary value.
			bvalue = empty_string.getBytes();
		}

		// Set all the attributes for the insert statement
		rsetFetchStmt.setString(1, datatype);
		// resultId is negative for metadata rows and positive for fetched data rows.
		rsetFetchStmt.setInt(2, resultId);
		rsetFetchStmt.setInt(3, row);
		rsetFetchStmt.setInt(4, column);
		rsetFetchStmt.setInt(5, nullflag);
		rsetFetchStmt.setInt(6, ivalue);
		rsetFetchStmt.setDouble(7, dvalue);
		rsetFetchStmt.setString(8, svalue);
		rsetFetchStmt.setBytes(9, bvalue);

		// JConnect quirks
		if (using_jconn) {
			// Under jConnect each row is inserted at once, and the option goes back OFF right
			// after.
			rsetFetchStmt.execute();
			optionStmt.execute("SET TEMPORARY OPTION tsql_variables='OFF'");
		} else {
			// Otherwise the row is only queued, and the callers run rsetFetchStmt later.
			rsetFetchStmt.addBatch();
		}
	}

	/***************************************************************************
	 * Fetch * * Fetch multiple rows - a fast way to retrieve data.
	 **************************************************************************/
	private static void Fetch(cisinterface omniResult) throws SQLException {
		// Two arguments: the remote result-set id and a string with one type letter per column,
		// for example "ISD" for int, string and double.
		ResultSet rs = createVarsAndFetch("IS");

		// Retrieve the ResultSet and column types
		int resultId = rs.getInt(1);
		String columns = rs.getString(2);
		cleanUpVarsAndResultSet(rs);

		// rowCount is the number of rows fetched
		int rowCount = 0;
		boolean moreRows = false;
		int batchCount = 0;

		// At most 50 rows per call; the loop variable is also the row number written to the fetch
		// table.
		for (int row = 1; row <= MAX_NUM_ROWS_CACHED; row++) {
			// One-element array used as an out parameter, into which Fetch places the row to read.
			ResultSet[] fetchRow = new ResultSet[1];
			moreRows = omniResult.Fetch(resultId, fetchRow);
			boolean stopFetching = false;

			// A true return with no row object writes nothing and does not count, but the loop
			// goes on and uses up one of the 50 row numbers.
			if (moreRows && fetchRow[0] != null) {
				rowCount++;

				if (columns != null && columns.length() > 0) {
					// Process the ResultSet
					int j;
					// Column j of the type string reads JDBC column j + 1.
					for (j = 0; j < columns.length(); j++) {
						int intValue;
						double dblValue;
						String strValue;
						byte binValue[];

						switch (columns.charAt(j)) {
						case 'I':
							// Int jdbc col
							intValue = fetchRow[0].getInt(j + 1);
							// wasNull must be checked right after the get
							int intIsNull = (fetchRow[0].wasNull()) ? JDBC_TRUE : JDBC_FALSE;
							SetFetchColumn("I", resultId, row, j + 1, intIsNull, intValue, 0.0, empty_string, empty_bytes);
							batchCount++;
							break;

						case 'S':
							// String jdbc col
							strValue = fetchRow[0].getString(j + 1);
							// wasNull must be checked right after the get
							int strIsNull = (fetchRow[0].wasNull()) ? JDBC_TRUE : JDBC_FALSE;
							SetFetchColumn("S", resultId, row, j + 1, strIsNull, 0, 0.0, strValue, empty_bytes);
							batchCount++;
							break;

						case 'D':
							// Double jdbc col
							dblValue = fetchRow[0].getDouble(j + 1);
							// wasNull must be checked right after the get
							int dblIsNull = (fetchRow[0].wasNull()) ? JDBC_TRUE : JDBC_FALSE;
							SetFetchColumn("D", resultId, row, j + 1, dblIsNull, 0, dblValue, empty_string, empty_bytes);
							batchCount++;
							break;

						case 'B':
							// Binary jdbc col
							binValue = fetchRow[0].getBytes(j + 1);
							// wasNull must be checked right after the get
							int binIsNull = (fetchRow[0].wasNull()) ? JDBC_TRUE : JDBC_FALSE;
							SetFetchColumn("B", resultId, row, j + 1, binIsNull, 0, 0.0, empty_string, binValue);
							batchCount++;
							break;

						// The other columns of this row are still written and the row is still
						// counted; the loop ends only after the row is finished.
						default:
							// Unknown column type, stop after this row
							stopFetching = true;
							break;
						}

					}

					// Flush the batch every 250 column values
					if (batchCount >= 250) {
						// The check runs after each full row, so a flush can go past 250: with 100
						// columns per row, rows 1 to 3 give 300 values before the first flush.
						batchCount = 0;

						if (!using_jconn) {
							rsetFetchStmt.executeBatch(); // Actually execute them
						}

						mainStmt.execute("call dbo.sajvm_JavaWorker_FillOmniResult()");

					}
				} else {
					// If there aren't any columns stop fetching
					stopFetching = true;
				}
			}

			// Ends early on the last row or an unknown type; otherwise it runs until 50 rows.
			if (moreRows == false || stopFetching == true) {
				break;
			}
		}

		// Flushes whatever is left over since the last 250-value flush; with no values written,
		// neither the insert nor FillOmniResult runs.
		if (batchCount > 0) {
			if (!using_jconn) {
				rsetFetchStmt.executeBatch(); // Actually execute them
			}

			mainStmt.execute("call dbo.sajvm_JavaWorker_FillOmniResult()");
		}

		// Negate the row count when there are no more rows
		if (moreRows == false) {
			// Example: 12 rows read and then no more gives -12; a full 50 with more to come stays
			// 50. An empty result set gives 0.
			rowCount = rowCount * -1;
		}

		// Only the row count goes back through the variable; the row data already went through the
		// fetch table.
		setIntVariable(omniResult, rowCount);
	}

	/***************************************************************************
	 * GetColumnCount
	 **************************************************************************/
	private static void GetColumnCount(cisinterface oinstance) throws SQLException {
		// The single int names the result set to count columns for.
		ResultSet rs = createVarsAndFetch("I");
		setIntVariable(oinstance, oinstance.GetColumnCount(rs.getInt(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * IsNull
	 **************************************************************************/
	private static void IsNull(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("I");
		setBooleanVariable(oinstance, oinstance.IsNull(rs.getInt(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * IsNullParam
	 **************************************************************************/
	private static void IsNullParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("I");
		setBooleanVariable(oinstance, oinstance.IsNullParam(rs.getInt(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetResultSet
	 **************************************************************************/
	private static void GetResultSet(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("I");
		// The same id is sent back and then described by SendResultSetMetaData, as in
		// ExecutePreparedStatement.
		int statementAndId = oinstance.GetResultSet(rs.getInt(1));
		setIntVariable(oinstance, statementAndId);
		cleanUpVarsAndResultSet(rs);
		SendResultSetMetaData(oinstance, statementAndId);
	}

	/***************************************************************************
	 * GetNextResultSet
	 **************************************************************************/
	private static void GetNextResultSet(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("I");
		// The boolean goes back as 1 or 0.
		setBooleanVariable(oinstance, oinstance.GetNextResultSet(rs.getInt(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetIntegerData
	 **************************************************************************/
	private static void GetIntegerData(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setIntVariable(oinstance, oinstance.GetIntegerData(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetIntegerParam
	 **************************************************************************/
	private static void GetIntegerParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setIntVariable(oinstance, oinstance.GetIntegerParam(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetStringData
	 **************************************************************************/
	private static void GetStringData(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setStringVariable(oinstance, oinstance.GetStringData(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetStringParam
	 **************************************************************************/
	private static void GetStringParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setStringVariable(oinstance, oinstance.GetStringParam(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetByteData
	 **************************************************************************/
	private static void GetByteData(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setBinaryVariable(oinstance, oinstance.GetByteData(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetLongByteData
	 **************************************************************************/
	private static void GetLongByteData(cisinterface oinstance) throws SQLException {
		// Four int arguments are passed to GetLongByteData in order; the bytes come back through
		// the binary procedure.
		ResultSet rs = createVarsAndFetch("IIII");
		setBinaryVariable(oinstance, oinstance.GetLongByteData(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetLongCharData
	 **************************************************************************/
	private static void GetLongCharData(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("IIII");
		// Under jConnect the OldGetLongCharData variant is used with the same four arguments.
		if (using_jconn) {
			setStringVariable(oinstance, oinstance.OldGetLongCharData(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)));
		} else {
			setStringVariable(oinstance, oinstance.GetLongCharData(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)));
		}
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetFloatData
	 **************************************************************************/
	private static void GetFloatData(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setDoubleVariable(oinstance, oinstance.GetFloatData(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetFloatParam
	 **************************************************************************/
	private static void GetFloatParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setDoubleVariable(oinstance, oinstance.GetFloatParam(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetIntegerParam
	 **************************************************************************/
	private static void SetIntegerParam(cisinterface oinstance) throws SQLException {
		// Three ints are passed in order; nothing is returned to the caller.
		ResultSet rs = createVarsAndFetch("III");
		oinstance.SetIntegerParam(rs.getInt(1), rs.getInt(2), rs.getInt(3));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetStringParam
	 **************************************************************************/
	private static void SetStringParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("IIS");
		oinstance.SetStringParam(rs.getInt(1), rs.getInt(2), rs.getString(3));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetNullParam
	 **************************************************************************/
	private static void SetNullParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("III");
		oinstance.SetNullParam(rs.getInt(1), rs.getInt(2), rs.getInt(3));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetFloatParam
	 **************************************************************************/
	private static void SetFloatParam(cisinterface oinstance) throws SQLException {
		// The third argument arrives as text and is turned into a Float; text that is not a number
		// raises NumberFormatException, which is not an SQLException, so OmniRequest's catch does
		// not handle it.
		ResultSet rs = createVarsAndFetch("IIS");
		// The value arrives as a string
		Float newFlt = new Float(rs.getString(3));
		oinstance.SetFloatParam(rs.getInt(1), rs.getInt(2), newFlt);
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetDoubleParam
	 **************************************************************************/
	private static void SetDoubleParam(cisinterface oinstance) throws SQLException {
		// Same as SetFloatParam, but the text is parsed as a Double.
		ResultSet rs = createVarsAndFetch("IIS");
		// The value arrives as a string
		Double newDbl = new Double(rs.getString(3));
		oinstance.SetDoubleParam(rs.getInt(1), rs.getInt(2), newDbl);
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetCapabilities
	 **************************************************************************/
	private static void GetCapabilities(cisinterface oinstance) throws SQLException {
		// No arguments are read, so no variables are created and no cleanup is needed.
		setBinaryVariable(oinstance, oinstance.GetCapabilities());
	}

	/***************************************************************************
	 * BeginTransaction
	 **************************************************************************/
	private static void BeginTransaction(cisinterface oinstance) throws SQLException {
		// Also reached as request 1; offset requests 201 to 300 call BeginTransaction directly on
		// the object without sending this result.
		setBooleanVariable(oinstance, oinstance.BeginTransaction());
	}

	/***************************************************************************
	 * PrepareTransaction
	 **************************************************************************/
	private static void PrepareTransaction(cisinterface oinstance) throws SQLException {
		setBooleanVariable(oinstance, oinstance.PrepareTransaction());
	}

	/***************************************************************************
	 * CommitTransaction
	 **************************************************************************/
	private static void CommitTransaction(cisinterface oinstance) throws SQLException {
		setBooleanVariable(oinstance, oinstance.CommitTransaction());
	}

	/***************************************************************************
	 * RollbackTransaction
	 **************************************************************************/
	private static void RollbackTransaction(cisinterface oinstance) throws SQLException {
		setBooleanVariable(oinstance, oinstance.RollbackTransaction());
	}

	/***************************************************************************
	 * GetMetadata
	 **************************************************************************/
	private static void GetMetadata(int btype, cisinterface oinstance) throws SQLException {
		// Stays -1 if btype matches no case, and then neither the caller nor SendResultSetMetaData
		// sees a result set.
		int rsetId = -1;
		ResultSet rs = createVarsAndFetch("SSS");
		switch (btype) {
		case MID_GETPROCEDURES:
			rsetId = oinstance.GetProcedures(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETPROCEDURECOLS:
			rsetId = oinstance.GetProcedureCols(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETTABLES:
			rsetId = oinstance.GetTables(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETCOLUMNS:
			rsetId = oinstance.GetColumns(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETINDEXES:
			rsetId = oinstance.GetIndexes(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETPRIMARYKEYS:
			rsetId = oinstance.GetPrimaryKeys(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETIMPORTEDKEYS:
			rsetId = oinstance.GetImportedKeys(rs.getString(1), rs.getString(2), rs.getString(3));
			break;

		case MID_GETEXPORTEDKEYS:
			rsetId = oinstance.GetExportedKeys(rs.getString(1), rs.getString(2), rs.getString(3));
			break;
		}

		// The id goes back even when it is -1, and the caller uses the same id in later Fetch
		// requests.
		setIntVariable(oinstance, rsetId);
		cleanUpVarsAndResultSet(rs);
		// Adds the catalog result's column metadata to the fetch table under the negated id.
		SendResultSetMetaData(oinstance, rsetId);
	}

	/***************************************************************************
	 * FormatString
	 **************************************************************************/
	private static void FormatString(int btype, cisinterface oinstance) throws SQLException {
		ResultSet rs = null;
		String strOut = null;

		// If we're formatting a binary than we are sending a binary param
		if (btype == MID_FORMATBINARYSTRING) {
			// The binary format request reads a long binary variable, and the four text formats
			// read a long varchar.
			rs = createVarsAndFetch("B");
		} else {
			rs = createVarsAndFetch("S");
		}

		switch (btype) {
		case MID_FORMATBINARYSTRING:
			strOut = oinstance.FormatBinaryString(rs.getBytes(1));
			break;

		case MID_FORMATCHARSTRING:
			strOut = oinstance.FormatCharString(rs.getString(1));
			break;

		case MID_FORMATDATESTRING:
			strOut = oinstance.FormatDateString(rs.getString(1));
			break;

		case MID_FORMATDATETIMESTRING:
			strOut = oinstance.FormatDateTimeString(rs.getString(1));
			break;

		case MID_FORMATTIMESTRING:
			strOut = oinstance.FormatTimeString(rs.getString(1));
			break;
		}

		// The formatted text goes back as a string result; null from the object is bound as is.
		setStringVariable(oinstance, strOut);
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetPreparedStatement
	 **************************************************************************/
	private static void GetPreparedStatement(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("SS");
		// Under jConnect a single space stands for an empty string
		String actSql = rs.getString(2);
		// Only the second string gets this mapping here; the first string is passed unchanged.
		if (using_jconn && actSql.equals(" ")) {
			actSql = "";
		}
		setIntVariable(oinstance, oinstance.GetPreparedStatement(rs.getString(1), actSql));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ExecStatement
	 * 
	 * Gets a statement and executes it; the statement id is negated if the
	 * execution fails
	 **************************************************************************/
	private static void ExecStatement(cisinterface oinstance) throws SQLException {
		int statementAndId = -1;
		ResultSet rs = createVarsAndFetch("SS");

		// Same single-space rule for the statement name, applied only under jConnect.
		if (using_jconn) {
			String stmtName = rs.getString(1);
			if (stmtName.equals(" ")) {
				stmtName = "";
			}
			statementAndId = oinstance.GetStatement(stmtName);
		} else {
			statementAndId = oinstance.GetStatement(rs.getString(1));
		}

		boolean execResult = true;
		// An id of 0 skips execution and leaves execResult true, so the caller receives 0
		// unchanged.
		if (statementAndId != 0) {
			execResult = oinstance.ExecuteStatement(statementAndId, rs.getString(2));
		}

		// Example: statement 5 whose execution fails is sent back as -5, so the caller can still
		// tell which statement it was.
		if (execResult == false) // Failed?
		{
			statementAndId = statementAndId * -1; // Negate the id
		}
		// Sent back before the variables are dropped, like the other handlers.
		setIntVariable(oinstance, statementAndId);
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * PrepareRPC
	 **************************************************************************/
	private static void PrepareRPC(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("S");
		// The single string is passed as is, and the returned int goes back.
		setIntVariable(oinstance, oinstance.PrepareRPC(rs.getString(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * ReleaseStatement
	 **************************************************************************/
	private static void ReleaseStatement(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("I");
		// Only the argument is read; no result variable is set.
		oinstance.ReleaseStatement(rs.getInt(1));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetIsolationLevel
	 **************************************************************************/
	private static void SetIsolationLevel(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("I");
		// The int level is passed unchanged, and success comes back as 1 or 0.
		setBooleanVariable(oinstance, oinstance.SetIsolationLevel(rs.getInt(1)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * GetProcedureColType
	 **************************************************************************/
	private static void GetProcedureColType(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		setStringVariable(oinstance, oinstance.GetProcedureColType(rs.getInt(1), rs.getInt(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * RegisterOutParam
	 **************************************************************************/
	private static void RegisterOutParam(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("III");
		// Three ints are passed in order; no result is returned.
		oinstance.RegisterOutParam(rs.getInt(1), rs.getInt(2), rs.getInt(3));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * RemoteTypeName
	 **************************************************************************/
	private static void RemoteTypeName(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("IIIII");
		// Five int arguments go in order to RemoteTypeName, and the type name comes back as a
		// string.
		setStringVariable(oinstance, oinstance.RemoteTypeName(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SendBytes
	 **************************************************************************/
	private static void SendBytes(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		// Both ints are passed to the object, and no result is set.
		oinstance.SendBytes(rs.getInt(1), rs.getInt(2));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SendString
	 **************************************************************************/
	private static void SendString(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("II");
		oinstance.SendString(rs.getInt(1), rs.getInt(2));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetAutoCommit
	 **************************************************************************/
	private static void SetAutoCommit(cisinterface oinstance) throws SQLException {
		boolean newAuto = true;
		ResultSet rs = createVarsAndFetch("I");

		// Only 1 turns auto-commit on; any other value, including 0 and negative numbers, turns it
		// off.
		if (rs.getInt(1) == 1) {
			newAuto = true;
		} else {
			newAuto = false;
		}

		// The new mode's success flag goes back as 1 or 0.
		setBooleanVariable(oinstance, oinstance.SetAutoCommit(newAuto));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SQLExceptionCode
	 **************************************************************************/
	private static void SQLExceptionCode(cisinterface oinstance) throws SQLException {
		// The code is sent as the value and also in the exception fields.
		setIntVariable(oinstance, oinstance.SQLExceptionCode());
	}

	/***************************************************************************
	 * SQLExceptionState
	 **************************************************************************/
	private static void SQLExceptionState(cisinterface oinstance) throws SQLException {
		setStringVariable(oinstance, oinstance.SQLExceptionState());
	}

	/***************************************************************************
	 * SQLExceptionString
	 **************************************************************************/
	private static void SQLExceptionString(cisinterface oinstance) throws SQLException {
		setStringVariable(oinstance, oinstance.SQLExceptionString());
	}

	/***************************************************************************
	 * IsConnected
	 **************************************************************************/
	private static void IsConnected(cisinterface oinstance) throws SQLException {
		// No arguments are read, so this request never creates variables.
		setBooleanVariable(oinstance, oinstance.IsConnected());
	}

	/***************************************************************************
	 * GenDropIndex
	 **************************************************************************/
	private static void GenDropIndex(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("SSSS");
		// Four string arguments go in order to GenDropIndex, and the generated text comes back as
		// a string.
		setStringVariable(oinstance, oinstance.GenDropIndex(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * SetOption
	 **************************************************************************/
	private static void SetOption(cisinterface oinstance) throws SQLException {
		ResultSet rs = createVarsAndFetch("IS");
		// The int picks the option, the string is its value, and success goes back as 1 or 0.
		setBooleanVariable(oinstance, oinstance.SetOption(rs.getInt(1), rs.getString(2)));
		cleanUpVarsAndResultSet(rs);
	}

	/***************************************************************************
	 * BatchOptions
	 **************************************************************************/
	private static void BatchOptions(cisinterface oinstance) throws SQLException {
		String newValue = "";
		ResultSet rs = createVarsAndFetch("ISSSS");
		int isoval = rs.getInt(1);
		// -100 means leave the isolation level alone; any other value is applied, and its result
		// is ignored.
		if (isoval != -100) {
			oinstance.SetIsolationLevel(isoval);
		}

		// With CIS_OPTION_MAX at 5, options 1 to 4 take their values from arguments 2 to 5; a null
		// value skips that option.
		for (int i = 1; i < (CIS_OPTION_MAX); i++) {
			newValue = rs.getString(i + 1);
			if (newValue != null) {
				oinstance.SetOption(i, newValue);
			}
		}
		// No result variable is set, so the caller gets nothing back from this request.
		cleanUpVarsAndResultSet(rs);
	}
}
