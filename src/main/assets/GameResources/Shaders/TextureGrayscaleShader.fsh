precision mediump float;
uniform sampler2D u_texture0;
uniform vec4 u_tintColor0;
varying vec2 v_texCoord0;
void main() {
	vec4 c = texture2D(u_texture0, v_texCoord0);
	gl_FragColor = vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a) * u_tintColor0;
}
