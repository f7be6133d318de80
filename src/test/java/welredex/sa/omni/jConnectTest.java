package welredex.sa.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static welredex.sa.omni.topjdbcTest.cell;
import static welredex.sa.omni.topjdbcTest.value;

import java.sql.SQLException;

import org.junit.Test;

import omnihost.HostDriver;

/*
 * A host whose driver is jConnect; runs in a JVM of its own, since topjdbc reads the driver name
 * once, on its first request.
 */
public class jConnectTest {

	@Test
	public void jobsRunOnAJConnectHost() throws SQLException {
		System.setProperty("omni.host.driver", "jConnect (TM) for JDBC (TM)");
		assertEquals(2, value(1, 0, "", "jdbc:hsqldb:mem:jconnect", "SA", "", 5, "set schema public"));
		int open = HostDriver.openStatements;
		assertEquals(2, value(2, 41, " ", "values( 12345, 'a' ), ( 6, 'b' )"));
		assertEquals(-2, value(2, 17, 2, "IS"));
		assertEquals("b", cell(2, 2, 2));
		assertEquals(3, value(2, 41, "", "values( 12345 )"));
		value(2, 17, 3, "");
		assertEquals("23", value(2, 34, 3, 1, 1, 2));
		assertEquals(0, value(2, 35, "", " "));
		assertEquals("unexpected end of statement in statement []", value(2, 64));
		assertFalse(HostDriver.tsqlVariables);
		assertEquals(open, HostDriver.openStatements);
	}
}
