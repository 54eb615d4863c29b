// Stand-in for org.ardverk.collection's PatriciaTrie: hands on to commons-collections4's PatriciaTrie.
package org.ardverk.collection;

import java.util.SortedMap;

public class PatriciaTrie<K, V> {

	private final org.apache.commons.collections4.trie.PatriciaTrie<V> trie = new org.apache.commons.collections4.trie.PatriciaTrie<V>();

	public PatriciaTrie(StringKeyAnalyzer keyAnalyzer) {
	}

	public V put(K key, V value) {
		return trie.put((String) key, value);
	}

	public void clear() {
		trie.clear();
	}

	public boolean isEmpty() {
		return trie.isEmpty();
	}

	@SuppressWarnings("unchecked")
	public SortedMap<K, V> prefixMap(K prefix) {
		return (SortedMap<K, V>) trie.prefixMap((String) prefix);
	}
}
