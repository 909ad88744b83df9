/*
 * Remaps pixels as if the image were a linear buffer read back with the wrong row stride. Offsets
 * are counted from the top row. Past the middle of the image, rows are re-read with stride
 * width+3, and past two thirds with width+9, so lower rows shear further sideways.
 */
package lib.fx

import org.openrndr.draw.Filter1to1
import org.openrndr.draw.filterShaderFromCode

/**
 * The stride error grows with the row index: with the +9 stride, row 400 moves 3600 pixels along
 * the buffer, wrapping onto following rows.
 */
class BlitGlitch : Filter1to1(filterShaderFromCode(
        """        uniform sampler2D tex0;
        in vec2 v_texCoord0;
        out vec4 o_output;
        void main() {
            ivec2 its = textureSize(tex0, 0); 
            vec2 fts = vec2(its);
            int y = int((1.0-v_texCoord0.y) * fts.y);
            int x = int(v_texCoord0.x * fts.x);
            int offset = y * its.x + x;
            if (offset > (its.y/2) * its.x + its.x/2) {
                offset = y * (its.x+3) + x;
            }
            if (offset > (4*its.y/6) * its.x + its.x/2) {
                offset = y * (its.x+9) + x;
            }
            
            int ny = offset / its.x;
            int nx = offset % its.x;
            vec2 uv = vec2(float(nx), float(ny)) / fts;
            uv.y = 1.0 - uv.y;
            
//            uv = v_texCoord0;
            o_output = texture(tex0, uv);
        }
        """,
        "blit-glitch"
)) {

}
