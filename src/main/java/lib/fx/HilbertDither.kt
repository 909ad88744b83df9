/*
 * Dithers an image so each colour channel is either on or off, using an ordered threshold pattern.
 * The shader snaps samples to a grid of blocks sized by scale and numbers each block by its place
 * on a Hilbert curve of levels bits. It then hashes that number into a 32-bit threshold in [0, 1)
 * and sets each RGB channel to 1 where the colour reaches the threshold. fade blends the result
 * with the original.
 */
package lib.fx

import org.openrndr.draw.Filter1to1
import org.openrndr.draw.filterShaderFromCode
import org.openrndr.extra.parameters.DoubleParameter
import org.openrndr.extra.parameters.IntParameter

/**
 * based on https://www.shadertoy.com/view/llGcDm
 */
class HilbertDither : Filter1to1(
    filterShaderFromCode(
        """uniform sampler2D tex0;
uniform int levels;
uniform float fade;
uniform int shift;
uniform float scale;
in vec2 v_texCoord0;
out vec4 o_output;
uint part1by1 (uint x) {
    x = (x & 0x0000ffffu);
    x = ((x ^ (x << 8u)) & 0x00ff00ffu);
    x = ((x ^ (x << 4u)) & 0x0f0f0f0fu);
    x = ((x ^ (x << 2u)) & 0x33333333u);
    x = ((x ^ (x << 1u)) & 0x55555555u);
    return x;
}
    
uint compact1by1 (uint x) {
    x = (x & 0x55555555u);
    x = ((x ^ (x >> 1u)) & 0x33333333u);
    x = ((x ^ (x >> 2u)) & 0x0f0f0f0fu);
    x = ((x ^ (x >> 4u)) & 0x00ff00ffu);
    x = ((x ^ (x >> 8u)) & 0x0000ffffu);
    return x;
}
    
uint pack_morton2x16(uvec2 v) {
	return part1by1(v.x) | (part1by1(v.y) << 1);
}

uvec2 unpack_morton2x16(uint p) {
    return uvec2(compact1by1(p), compact1by1(p >> 1));
}

uint inverse_gray32(uint n) {
    n = n ^ (n >> 1);
    n = n ^ (n >> 2);
    n = n ^ (n >> 4);
    n = n ^ (n >> 8);
    n = n ^ (n >> 16);
    return n;
}

// https://www.shadertoy.com/view/llGcDm
int hilbert( ivec2 p, int level )
{
    int d = 0;
    for( int k=0; k<level; k++ )
    {
        int n = level-k-1;
        ivec2 r = (p>>n)&1;
        d += ((3*r.x)^r.y) << (2*n);
    	if (r.y == 0) { if (r.x == 1) { p = (1<<n)-1-p; } p = p.yx; }
    }
    return d;
}

// https://www.shadertoy.com/view/llGcDm
ivec2 ihilbert( int i, int level )
{
    ivec2 p = ivec2(0,0);
    for( int k=0; k<level; k++ )
    {
        ivec2 r = ivec2( i>>1, i^(i>>1) ) & 1;
        if (r.y==0) { if(r.x==1) { p = (1<<k) - 1 - p; } p = p.yx; }
        p += r<<k;
        i >>= 2;
    }
    return p;
}

// knuth's multiplicative hash function (fixed point R1)
uint kmhf(uint x) {
    return 0x80000000u + 2654435789u * x;
}

uint kmhf_inv(uint x) {
    return (x - 0x80000000u) * 827988741u;
}

// mapping each pixel to a hilbert curve index, then taking a value from the Roberts R1 quasirandom sequence for it
uint hilbert_r1_blue_noise(uvec2 p, int levels) {
    #if 1
    uint x = uint(hilbert( ivec2(p), levels )) % (1u << uint(levels));
    #else
    //p = p ^ (p >> 1);
    uint x = pack_morton2x16( p ) % (1u << 3u);    
    //x = x ^ (x >> 1);
    x = inverse_gray32(x);
    #endif
    #if 0
    // based on http://blog.example/unreasonable-effectiveness-of-quasirandom-sequences/
    const float phi = 2.0/(sqrt(5.0)+1.0);
	return fract(0.5+phi*float(x));
    #else
    x = kmhf(x);
    return x;
    #endif
}

// mapping each pixel to a hilbert curve index, then taking a value from the Roberts R1 quasirandom sequence for it
float hilbert_r1_blue_noisef(uvec2 p, int levels) {
    uint x = hilbert_r1_blue_noise(p, levels) + uint(shift);
    #if 0
    return float(x >> 24) / 256.0;
    #else
    return float(x) / 4294967296.0;
    #endif
}

// inverse
uvec2 hilbert_r1_blue_noise_inv(uint x) {
    x = kmhf_inv(x);
    return uvec2(ihilbert(int(x), 17));
}

void main()
{
    //vec2 uv = fragCoord.xy / iResolution.xy;
    vec2 uv = v_texCoord0;
    vec2 q = vec2(textureSize(tex0, 0)) * scale;
    uv = floor( (uv - vec2(0.5))  * q) / q + vec2(0.5); 
    uvec2 fragCoord = uvec2( vec2(textureSize(tex0, 0)) * scale * uv );     
    vec4 o = texture(tex0, uv);
	float c = hilbert_r1_blue_noisef(uvec2(fragCoord), levels);
    
    vec3 co = step(vec3(c), o.rgb);
    
    o_output = mix(o, vec4(co,1.0) * o.a, fade);
}
        """,

        "block-dither"
    )
) {
    // Only the low levels bits of each block coordinate are read, and the curve index is reduced
    // modulo 2^levels. So levels 2 gives 4 distinct thresholds repeating every 4×4 blocks. At
    // levels 0 every threshold is 2^31 / 2^32 = 0.5, plus the shift offset.
    @get:IntParameter("levels", 0, 16)
    var levels: Int by parameters

    // 0 returns the input unchanged and 1 the pure dither. The dithered RGB is multiplied by the
    // input alpha before mixing.
    @get:DoubleParameter("fade", 0.0, 1.0)
    var fade: Double by parameters

    // Added to the hashed 32-bit value before dividing by 2^32, and wraps on overflow. The largest
    // value, 100000, moves a threshold by only about 0.0000233.
    @get:IntParameter("shift", 0, 100000)
    var shift: Int by parameters

    // The grid has size × scale cells, with a cell edge on the image centre. At 0.25, each 4×4
    // texel block shares one sample and one threshold.
    @get:DoubleParameter("scale", 0.0, 1.0)
    var scale: Double by parameters

    init {
        levels = 2; fade = 1.0; shift = 0; scale = 1.0
    }
}
