/*
 * Stands in for the host database's side of the worker: reads requests from standard input, one a
 * line with tab-separated fields (jdbc id, request code, then each argument as I:<int>, S:<text> or
 * B:<hex>), runs each through topjdbc.OmniRequest on the host stand-in, and prints the answer (or
 * "no answer") and then each result row, or "error: <message>".
 */
package omnihost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HexFormat;

import welredex.sa.omni.topjdbc;

public class HostStart {

	public static void main(String[] args) throws Exception {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			String fields[] = line.split("\t", -1);
			Object requestArguments[] = new Object[fields.length - 2];
			for (int i = 2; i < fields.length; i++) {
				String text = fields[i].substring(2);
				requestArguments[i - 2] = fields[i].startsWith("I:") ? (Object) Integer.valueOf(text)
						: fields[i].startsWith("B:") ? HexFormat.of().parseHex(text) : text;
			}
			HostDriver.request(requestArguments);
			try {
				topjdbc.OmniRequest(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()));
				System.out.println(HostDriver.answer == null ? "no answer" : "answer" + joined(HostDriver.answer));
				for (Object[] row : HostDriver.results) {
					System.out.println("row" + joined(row));
				}
			} catch (SQLException ex) {
				System.out.println("error: " + ex.getMessage());
			}
		}
	}

	private static String joined(Object[] values) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) {
			text.append('\t').append(value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value);
		}
		return text.toString();
	}
}
