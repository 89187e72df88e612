/*
 * Supplies the campaign menu's scene loader with fixed lists of frame groups, emitters, emitter
 * bundles and two texture fonts, and builds the objects and pages those scenes need.
 * sceneObjectWithTemplate makes each template either a chamber or a generic menu element.
 * sceneWithIndex builds a page that carries the view controller and size stored by
 * initWithViewController. That init must run before any page is built, or the pages get null
 * fields. The link factory returns null for every template.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneFactory;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.scene.SceneObjectLinkTemplate;
import com.evvitro.games.lib.scene.SceneObjectTemplate;

public class CampaignMenuPageFactory extends SceneFactory
{
public CGSize viewSize;
public GLKViewController viewController;

/**
 * Returns this so the call can chain straight after construction; the two fields it sets are read
 * later by sceneWithIndex.
 */
public CampaignMenuPageFactory initWithViewController(GLKViewController aViewController, CGSize aViewSize)
	{
	viewController = aViewController;
	viewSize = aViewSize;
	return this;
	}
	
	public NSArray<String> getFrameGroupNames()
	{
	return new NSArray<String>(
		new String[]{"Backgrounds", "Campaign-Tunnel-TB","Menu-CampaignPageThumbnails", "Menu-Elements", "Menu-LaunchBonusVeins"});
	}
	
	public NSArray<String> getEmitterNames()
	{
	return new NSArray<String>(
		new String[]{"Campaign-ActiveCheckpoint", "Campaign-ChamberUnlock1", "Campaign-ChamberUnlock2", "General-Accomplishment", "General-Accomplishment-Independent", "General-ActivityIndicator", "Main-Gift-Ready1", "Main-Gift-Ready2", "Main-Gift-Remove", "Main-MineWagon", "Missions-RewardActivation", "Upgrades-Upgrade"});
	}
	
	public NSArray<String> getEmitterBundleNames()
	{
	return new NSArray<String>(
		new String[]{"LaunchBonus-Veins"});
	}
	
	public NSArray<TextureFontParameters> getFontParameters()
	{
	return new NSArray<TextureFontParameters>(
		new TextureFontParameters[]{
		new TextureFontParameters().initWithFrameGroupName("Menu-FontBase", 32, 2, 2), 
		new TextureFontParameters().initWithFrameGroupName("Menu-FontBonus", 32, 6, 6)
		});
	}
	
	@Override
	public SceneObject sceneObjectWithTemplate(SceneObjectTemplate objectTemplate, Scene scene)
	{
	// The match is exact and case-sensitive, so only "Campaign-Level" becomes a chamber and every
	// other name, including unknown ones, falls through to a plain element.
	if(objectTemplate.name.equals("Campaign-Level"))
		return new CampaignMenuChamber().initWithTemplate(objectTemplate, scene);
		
	return new CampaignMenuElement().initWithTemplate(objectTemplate, scene);
	}
	
	@Override
	public SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate objectTemplateLink, Scene scene)
	{
	return null;
	}
	
	@Override
	public Scene sceneWithIndex(int index, SceneList scenes)
	{
	// Every page shares the same controller and size and differs only by its index in the list.
	return new CampaignMenuPage().initWithViewController(viewController, viewSize, index, scenes); 
	}
}
