/*
 * Caches a value per key, computing it on first lookup.
 */
package demo.view

class LazyMap<K, V>(val transformer: LazyMap<K, V>.(K) -> V) {
    val values = mutableMapOf<K, V>()
    operator fun get(key: K) : V = values.getOrPut(key) { transformer(key)  }
}
