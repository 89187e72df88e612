package com.evvitro.games.lib.glutil;

import com.evvitro.games.lib.interop.CGRect;

/**
 * One entry of GLUtil's scissor stack: the rect in design units and the entry below it.
 */
public class ScissorElement {
	public CGRect rect;
	public ScissorElement next;
}
