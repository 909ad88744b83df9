/*
 * Key for a transformed asset; its path names the underlying loaded file.
 */
package demo.view

interface AssetKey {
    val path: String
}
