precision mediump float;
uniform sampler2D u_texture0;
uniform vec4 u_tintColor0;
uniform vec2 u_textureOffset0;
varying vec2 v_texCoord0;
void main() {
	vec4 c = texture2D(u_texture0, v_texCoord0 + u_textureOffset0);
	gl_FragColor = c * u_tintColor0;
}
