/*
 * Reads a raw resource line by line into memory; an empty resource gives an empty list.
 */
package com.selravo.salattimes.locations;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class UtilLocations {

	/**
	 * The lines of a raw resource, read as UTF-8.
	 */
	public static ArrayList<String> readRawTextFile(Context ctx, int resId) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(resId), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			// Closed in finally, so a failing read still closes the stream before its IOException
			// propagates.
			reader.close();
		}
		return lines;
	}
}
