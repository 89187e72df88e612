/*
 * Draws one static element of a CampaignMenuPage: it casts its scene to the page and draws its
 * current frame translated to its position.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.scene.SceneObject;

public class CampaignMenuElement extends SceneObject
{
	public CampaignMenuPage page()
	{
		return (CampaignMenuPage)this.scene;
	}
	
	public void drawWithMatrix(GLKMatrix4 M)
	{
		page().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(tmpBindM4, M, this.position));
		frameGroupInst.currentFrame.draw();
	}
}
