/*
 * Holds a font image map and has no other members.
 */
package demo.view

import org.openrndr.draw.FontImageMap

class FontView(val fontMap: FontImageMap) {

}
