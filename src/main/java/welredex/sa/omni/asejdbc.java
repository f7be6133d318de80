/*
 * A remote connection to an ASE server: the same as asajdbc except for the names of long text,
 * long binary and timestamp columns, and the drop-index text, which names the database too.
 */
package welredex.sa.omni;

import java.sql.Types;

public class asejdbc extends asajdbc {

	/**************************************************************************
	 * RemoteTypeName: ASE names for long text, long binary and timestamps
	 *************************************************************************/
	public String RemoteTypeName(int sqlType, int length, int precision, int scale, int nullable) {
		switch (sqlType) {
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return "text" + NullClause(nullable);
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return "image" + NullClause(nullable);
		case Types.TIMESTAMP:
			return "datetime" + NullClause(nullable);
		default:
			return super.RemoteTypeName(sqlType, length, precision, scale, nullable);
		}
	}

	/**************************************************************************
	 * GenDropIndex: drop index database.owner.table.index
	 *************************************************************************/
	public String GenDropIndex(String database, String owner, String table, String index) {
		return "drop index " + DottedName(database, owner, table, index);
	}
}
