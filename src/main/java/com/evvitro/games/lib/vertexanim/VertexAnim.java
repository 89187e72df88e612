/*
 * Declares the empty VertexAnim class, which has no fields or methods.
 */
package com.evvitro.games.lib.vertexanim;

public class VertexAnim {
}
