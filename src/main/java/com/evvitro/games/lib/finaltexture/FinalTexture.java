/*
 * Loads a packed resource file that holds a texture followed by optional sections: frame groups,
 * frame group bundles, emitters and emitter bundles. Everything is read in file order through one
 * shared offset. So the null or non-null name arguments must match the sections the file contains,
 * or later sections are read from the wrong position. Each section is a list read from the data,
 * then a name dictionary whose stored indexes resolve into that list. The requested names are then
 * picked out, in the order given, into the public arrays.
 */
package com.evvitro.games.lib.finaltexture;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.texture.TextureFont;

import java.util.Locale;

public class FinalTexture {
	public Texture texture;
	/**
	 * The plain arrays hold only the requested entries, in the order of the name arguments. The
	 * ByName dictionaries hold every entry listed in the file's dictionary section.
	 */
	public NSArray<FrameGroup> frameGroups;
	public NSDictionary<String,FrameGroup> frameGroupsByName;
	public NSArray<FrameGroupBundle> frameGroupBundles;
	public NSDictionary<String,FrameGroupBundle> frameGroupBundlesByName;
	/**
	 * The List arrays hold every object read from the file, and their ByName dictionaries resolve
	 * stored indexes into them.
	 */
	public NSArray<FrameGroupBundle> frameGroupBundleList;
	public NSArray<Emitter> emitters;
	public NSDictionary<String,Emitter> emittersByName;
	public NSArray<Emitter> emitterList;
	public NSArray<EmitterBundle> emitterBundles;
	public NSDictionary<String,EmitterBundle> emitterBundlesByName;
	public NSArray<EmitterBundle> emitterBundleList;
	public NSArray<TextureFont> fonts;

	public FinalTexture initWithFileName(String fileName, NSArray<String> frameGroupNames, NSArray<String> frameGroupBundleNames, NSArray<String> emitterNames, NSArray<String> emitterBundleNames, NSArray<TextureFontParameters> fontParameters) {
		// The path joins folder and file with a slash: a resourceFolder of "res" and a fileName of
		// "a.bin" give "res/a.bin".
		NSData data = new NSData(NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/%s", G.resourceFolder, fileName), null));
		IntRef offset =new IntRef(0);
		String textureLocation=data.getStringAtIndex(offset);
		// The texture folder is resourceFolder followed directly by the stored location and a
		// trailing slash. For example, "res" and "/tex" give "res/tex/". The texture must be read
		// before any section, because frame groups and bundles resolve against it.
		texture = new Texture().initFromData(data,offset,String.format(Locale.US,"%s%s/",G.resourceFolder,textureLocation));
		if (frameGroupNames != null) {
			// Each dictionary value is read as an index into texture.frameGroups, not as a new
			// object.
			frameGroupsByName = new NSMutableDictionary<String, FrameGroup>(data,offset,
					new ExtendedRunnable<FrameGroup>() {
						@Override
						public FrameGroup callback(IntRef offset) {
							return texture.frameGroups.objectAtIndexFromData(data,offset);
						}
					});
			frameGroups = new NSMutableArray<FrameGroup>(frameGroupNames.count());
			for (String name : frameGroupNames) {
				frameGroups.addObject(frameGroupsByName.get(name));
			}

			// Fonts are built only when frame groups were loaded, because each one looks up its
			// frame group in frameGroupsByName.
			if (fontParameters != null) {
				fonts = new NSMutableArray<TextureFont>(fontParameters.count());
				for (int i = 0; i < fontParameters.count(); i++) {
					TextureFontParameters fontParameter = fontParameters.get(i);
					// The font's frame group comes from the full dictionary, so it need not be
					// among frameGroupNames.
					fonts.addObject(new TextureFont(frameGroupsByName.get(fontParameter.frameGroupName), fontParameter.offset, fontParameter.leftMargin, fontParameter.rightMargin));
				}
			}
		}

		if (frameGroupBundleNames != null) {
			// The bundle list is read before its dictionary, because the dictionary's values are
			// indexes into this list.
			frameGroupBundleList = new NSMutableArray<FrameGroupBundle>(data, offset,
					new ExtendedRunnable<FrameGroupBundle>() {
						@Override
						public FrameGroupBundle callback(IntRef offset) {
							return new FrameGroupBundle(data,offset,texture);
						}
					});
			frameGroupBundlesByName = new NSMutableDictionary<String,FrameGroupBundle>(data, offset, new ExtendedRunnable<FrameGroupBundle>() {
				@Override
				public FrameGroupBundle callback(IntRef offset) {
					return frameGroupBundleList.objectAtIndexFromData(data, offset);
				}
			});
			frameGroupBundles = new NSMutableArray<FrameGroupBundle>(frameGroupBundleNames.count());
			for (String name : frameGroupBundleNames) {
				frameGroupBundles.addObject(frameGroupBundlesByName.get(name));
			}
		}

		if (emitterNames != null) {
			emitterList = new NSMutableArray<Emitter>(data,offset,
					new ExtendedRunnable<Emitter>() {
						@Override
						public Emitter callback(IntRef offset) {
							// Emitters reference regions of the already loaded texture.
							return new Emitter().initFromData(data,offset,texture);
						}
			});

			emittersByName = new NSMutableDictionary<String,Emitter>(data,offset,
					new ExtendedRunnable<Emitter>() {
						@Override
						public Emitter callback(IntRef offset) {
							return emitterList.objectAtIndexFromData(data,offset);
						}
					});

			emitters = new NSMutableArray<Emitter>(emitterNames.count());
			for (String name : emitterNames) {
				emitters.addObject(emittersByName.get(name));
			}
		}

		if (emitterBundleNames != null) {
			emitterBundleList = new NSMutableArray<EmitterBundle>(data,offset,
					new ExtendedRunnable<EmitterBundle>() {
						@Override
						public EmitterBundle callback(IntRef offset) {
							// Emitter bundles resolve against emitterList, so emitter bundles need
							// emitterNames to be non-null so that list has been read.
							return new EmitterBundle().initFromData(data,offset,emitterList);
						}
					});

			emitterBundlesByName = new NSMutableDictionary<String,EmitterBundle>(data,offset,
					new ExtendedRunnable<EmitterBundle>() {
						@Override
						public EmitterBundle callback(IntRef offset) {
							return emitterBundleList.objectAtIndexFromData(data,offset);
						}
					});

			emitterBundles = new NSMutableArray<EmitterBundle>(emitterBundleNames.count());
			for (String name : emitterBundleNames) {
				emitterBundles.addObject(emitterBundlesByName.get(name));
			}
		}

		// The method returns this, so it can be chained straight after construction.
		return this;
	}
}
