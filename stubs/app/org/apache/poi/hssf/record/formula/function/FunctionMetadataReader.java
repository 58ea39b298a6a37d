/*
 * Stand-in for the FunctionMetadataReader of the patched POI 3.7 that the app was written
 * against, which is not served (3.7's is package-private and reads only its own jar). It replaces
 * POI 3.7's class whole: the app hands it the lines of its asset poi/functionMetadata.txt, and POI
 * calls createRegistry() when it first needs the function table.
 */
package org.apache.poi.hssf.record.formula.function;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FunctionMetadataReader {

	/** The lines of the table: index, name, min and max params, return class, param classes. */
	public static List<String> lines;

	/** The number of parameters of each function, by name. */
	public static Map<String, Integer> functionParameters = new HashMap<String, Integer>();

	private FunctionMetadataReader() {
	}

	public static FunctionMetadataRegistry createRegistry() {
		List<String> table = lines != null ? lines : readOwnTable();
		FunctionDataBuilder builder = new FunctionDataBuilder(400);
		Map<String, Integer> params = new HashMap<String, Integer>();
		for (String line : table) {
			if (line.trim().length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			String[] f = line.split("\t", -1);
			String name = f[1];
			int min = Integer.parseInt(f[2]);
			int max = Integer.parseInt(f[3]);
			builder.add(Integer.parseInt(f[0]), name, min, max, operandClass(f[4]), operandClasses(f[5]), f.length > 7 && "x".equals(f[7]));
			params.put(name, min == max ? max : min);
		}
		functionParameters = params;
		return builder.build();
	}

	private static byte[] operandClasses(String codes) {
		if ("-".equals(codes.trim()) || codes.trim().length() == 0) {
			return new byte[0];
		}
		String[] parts = codes.trim().split(" ");
		int n = "...".equals(parts[parts.length - 1]) ? parts.length - 1 : parts.length;
		byte[] result = new byte[n];
		for (int i = 0; i < n; i++) {
			result[i] = operandClass(parts[i]);
		}
		return result;
	}

	private static byte operandClass(String code) {
		if ("R".equals(code)) {
			return 0x00;
		}
		// Any code but R or A gives 0x20 in this stub; POI 3.7 gives it only for V and throws on
		// other codes.
		return "A".equals(code) ? (byte) 0x40 : (byte) 0x20;
	}

	private static List<String> readOwnTable() {
		List<String> result = new ArrayList<String>();
		try {
			// A missing resource throws a NullPointerException here, not POI 3.7's
			// RuntimeException naming the file.
			BufferedReader br = new BufferedReader(new InputStreamReader(FunctionMetadataReader.class.getResourceAsStream("functionMetadata.txt"), "UTF-8"));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				result.add(line);
			}
			br.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
