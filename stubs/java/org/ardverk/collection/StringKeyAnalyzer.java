// Stand-in for org.ardverk.collection's StringKeyAnalyzer: only names the String key kind PatriciaTrie takes.
package org.ardverk.collection;

public class StringKeyAnalyzer {

	public static final StringKeyAnalyzer CHAR = new StringKeyAnalyzer();
}
