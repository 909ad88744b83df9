/*
 * Generates a frequency-modulated stripe pattern and blends it over the first input. For each
 * pixel, the carrier phase grows linearly with x, and the signal phase is the second input summed
 * along the pixel's row. The output is the difference of two cosines sampled spread texels apart,
 * times gain. Each annotated property feeds the shader uniform of the same name and gets a default
 * in init.
 */
package lib.fx

import org.openrndr.draw.Filter2to1
import org.openrndr.draw.filterShaderFromCode
import org.openrndr.extra.parameters.DoubleParameter
import org.openrndr.extra.parameters.Vector3Parameter
import org.openrndr.math.Vector3

/**
 * linePhase treats tex1 as a summed-area table: the four-corner difference over a single row, from
 * column 0 to just past the pixel, gives the running sum along that row.
 */
class FMInternal : Filter2to1(filterShaderFromCode( """uniform float time;            
uniform sampler2D tex0; // color 
uniform sampler2D tex1; // integral


uniform vec3 phaseShift;
uniform float phaseNoiseGain; 


uniform vec3 carrierFrequency;
uniform vec3 signalFrequency;

uniform float spread;
uniform vec3 gain;
uniform float fade;

in vec2 v_texCoord0;

out vec4 o_output;

vec3 hash33(vec3 p3) {
	p3 = fract(p3 * vec3(.1031, .1030, .0973));
    p3 += dot(p3, p3.yxz+33.33);
    return fract((p3.xxy + p3.yxx)*p3.zyx);
}

vec3 linePhase(vec2 uv) {
    vec2 step = 1.0 / vec2(textureSize(tex1, 0));
    vec4 t11 = texture(tex1, uv + step * vec2(1.0,1.0));
    vec4 t01 = texture(tex1, vec2(0.0, uv.y) + step * vec2(0,1.0));
    vec4 t00 = texture(tex1, vec2(0.0, uv.y));
    vec4 t10 = texture(tex1, uv + step * vec2(1.0, 0.0));
    vec4 r = (t11 - t01 - t10 + t00);
    return r.xyz;
}

void main() {
    vec2 s = 1.0 / vec2(textureSize(tex1, 0));
    
    vec3 cf = carrierFrequency * 2.0 * 3.141592653589793;
    vec3 sf = signalFrequency * 2.0 * 3.141592653589793;
    
    vec2 uv = v_texCoord0;

    vec3 phaseNoise = hash33(vec3(uv.y*1.0, -uv.y*412.315-time, time)) * phaseNoiseGain * 3.141592653589793 * 2.0;
    
    vec3 phase0 = linePhase(uv + s * vec2(-spread, 0.0)) * s.x * sf + (uv.x  - s.x * spread) * cf ;
    vec3 phase1 = (linePhase(uv)) * s.x * sf + (uv.x) * cf ;

    vec3 mo0 = cos(phaseNoise + phase0 + phaseShift * 3.141592653589793);
    vec3 mo1 = cos(phaseNoise + phase1 + phaseShift * 3.141592653589793);
    
    //o_output.rgb =  step(0.5, (mo1 - mo0) * gain);
    o_output.rgb = (mo1 - mo0) * gain;
    //o_output.rgb = mo0;
    o_output.a = 1.0;
    
    
    o_output = mix(texture(tex0, v_texCoord0), o_output, fade);
}
""", "fm-internal")) {

    // The shader multiplies this by 2π and by uv.x, so it counts cycles across the full width: the
    // default 20 gives 20 unmodulated cycles.
    @get:Vector3Parameter("carrier frequency", 0.0, 400.0)
    var carrierFrequency: Vector3 by parameters

    @get:Vector3Parameter("carrier phase", -1.0, 1.0)
    var phaseShift: Vector3 by parameters

    @get:Vector3Parameter("signal frequency", 0.0, 400.0)
    var signalFrequency: Vector3 by parameters

    // Distance in texels to the left of the pixel for the second cosine sample. At spread 0 both
    // samples are equal, so their difference gives black RGB.
    @get:DoubleParameter("spread", -10.0, 10.0)
    var spread: Double by parameters

    @get:Vector3Parameter("gain", 0.0, 10.0)
    var gain: Vector3 by parameters

    @get:DoubleParameter("fade", 0.0, 1.0)
    var fade: Double by parameters

    @get:DoubleParameter("phase noise gain", 0.0, 1.0)
    var phaseNoiseGain: Double by parameters

    // Not annotated and not set in init. It seeds only the per-row phase noise, which
    // phaseNoiseGain 0 switches off.
    var time: Double by parameters

    init {
        phaseShift = Vector3.ZERO
        carrierFrequency = Vector3(20.0, 20.0, 20.0)
        signalFrequency = Vector3(20.0, 20.0, 20.0)
        spread = 1.0
        gain = Vector3(2.0, 2.0, 2.0)
        fade = 1.0
        phaseNoiseGain = 0.0
    }

}
