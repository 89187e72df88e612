/*
 * Draws text with a bitmap font whose glyphs are frames from a FrameGroup, placed in 128 character
 * slots. textExtents measures a string with word wrapping and "{n}" tint markers. drawTintedText
 * uses the same line-breaking steps to draw line by line, binding a matrix before each glyph. It
 * has a faster path for a single unwrapped line. Widths are in unscaled font units and multiplied
 * by scale at the end. Returned FloatPoints are shared or pooled objects that later calls
 * overwrite.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class TextureFont {
	public int charHeight;
	public int paragraphSpace;
	public int[] charWidths;
	public Frame[] frames;
	public TintArray tints;
	public int margin;
	
	public FloatPoint textExtents_tmp1FP = new FloatPoint();
	
	/**
	 * Frame i draws character offset+i, and its width minus both margins becomes the advance. For
	 * example, offset 32, a 20-wide frame and margins 2/2 give charWidths[32+i]=16 and margin=2.
	 * offset+frame count must not exceed 128, and the frame at offset must exist for charHeight.
	 */
	public TextureFont(FrameGroup frameGroup, int offset, int leftMargin, int rightMargin) {
		int i;
	    charWidths = new int[128];
		frames = new Frame[128];
		for (i=0; i<128; ++i) {
			frames[i] = null;
			charWidths[i] = 0;
		}
		for (i=0; i<frameGroup.frames.count(); ++i) {
			frames[offset+i] = frameGroup.frames.get(i);
			charWidths[offset+i] = (int)frames[offset+i].rect.size.width - leftMargin - rightMargin;
		}
	    charHeight = (int)frames[offset].rect.size.height;
		paragraphSpace = charHeight / 2;
		margin = (leftMargin + rightMargin) / 2;
	}
	
	/**
	 * ch must be below 128, or the array lookup throws.
	 */
	public FloatPoint charExtents( char ch, float scale) {
		return Util.FloatPointMakePool(charWidths[ch]*scale, charHeight*scale);
	}
	
	/**
	 * Returns textExtents_tmp1FP, which the next call overwrites. maxWidth is converted to font
	 * units, and a value of 0 or less means no wrapping.
	 */
	public FloatPoint textExtents(String string, float scale, float maxWidth) {
		FloatPoint size = textExtents_tmp1FP.set(0, 0);
		if (string != null && string.length() != 0) {
			char[] characters = string.toCharArray();
			int length = string.length();
			// jCount holds the last break candidate (later the next line start), and lw holds the
			// line width up to that break.
			int i, j, jCount = 0, lw = 0, lineWidth;
			char prev_ch = '\0';
			maxWidth /= scale;
			while (jCount < length) {
				i = jCount;
				for (j = i, lineWidth = 0; j < length; j++) {
					// "{n}" selects tint n and takes no width
					if (j < length - 2 && characters[j] == '{' && Util.inRange(characters[j+1], '0', '9') && characters[j+2] == '}') {
						j+=2;
						continue;
					}
					char ch = characters[j];
					if (ch >= frames.length) {
						continue;
					}
					// Only the first space of a run is a break candidate. prev_ch carries over
					// between lines.
					if ((ch == ' ' || ch == '\n') && prev_ch != ' ') {
						// last possible line break so far
						jCount = j;
						lw = lineWidth;
					}
					// Breaks before the character that would overflow, so a line exceeds maxWidth
					// only when it starts with a glyph wider than maxWidth.
					if (ch == '\n' || (maxWidth > 0 && lineWidth > 0 && charWidths[ch] + lineWidth > maxWidth)) {
						break;
					}
					prev_ch = ch;
					lineWidth += charWidths[ch];
				}
				// If no break was found or the text ended, the line ends at j, splitting a word if
				// needed. For example, with width 10 per glyph and maxWidth 50, "abc defgh" breaks
				// at 'e'. The line is "abc" (lw=30), and the next line starts at 'd' after the
				// space is skipped.
				if (jCount == i || j == length) {
					jCount = j;
					lw = lineWidth;
				}
				if (lw > size.x) {
					size.x = lw;
				}
				size.y += charHeight;
				// An explicit newline adds paragraphSpace as well; a wrap instead skips the spaces
				// that would start the next line.
				if (jCount < length && characters[jCount] == '\n') {
					jCount++;
					size.y += paragraphSpace;
				} else {
					while (jCount < length && characters[jCount] == ' ') {
						jCount++;
					}
				}

			}
			size.x *= scale;
			size.y *= scale;
		}
		return size;
	}
	
	/**
	 * Draws at whatever matrix is currently bound, with no null check on the frame.
	 */
	public FloatPoint drawChar(char ch) {
		frames[ch].draw();
		return Util.FloatPointMakePool(charWidths[ch], charHeight);
	}
	
	/**
	 * Returns zero without drawing for a non-positive scale. Subtracting margin*scale cancels the
	 * glyph's left margin so the glyph body starts at position.
	 */
	public FloatPoint drawChar( char ch, FloatPoint position, float scale, Util.HorzAlignment hAlignment, Util.VertAlignment vAlignment, GLKMatrix4 matrix) {
		FloatPoint aPos = position.cpyPool();
		if (scale <= 0.0f) {
			return Util.FloatPointZero();
		}
	    aPos.x -= margin*scale;
	    if (hAlignment == Util.HorzAlignment.haCenter) {
	    	aPos.x -= 0.5f*charWidths[ch]*scale;
	    } else if (hAlignment == Util.HorzAlignment.haRight) {
	    	aPos.x -= charWidths[ch]*scale;
	    }
	    if (vAlignment == Util.VertAlignment.vaCenter) {
	    	aPos.y -= 0.5f*charHeight*scale;
	    } else if (vAlignment == Util.VertAlignment.vaBottom) {
	    	aPos.y -= charHeight*scale;
	    }
	    
	    GLUtil.sharedUtil().bind2DMatrix( GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2( bindM, matrix, aPos), scale ));
	    frames[ch].draw();
	    return Util.FloatPointMakePool(charWidths[ch]*scale, charHeight*scale);
	}
	
	/**
	 * Scratch matrices shared by every TextureFont, so their contents are only valid during one
	 * draw call.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();
	private static GLKMatrix4 opM = new GLKMatrix4();
	private static GLKMatrix4 m2 = new GLKMatrix4();
	
	/**
	 * Passes no tint array, so glyphs take whatever colour is already bound.
	 */
	public FloatPoint drawText(String string, FloatPoint position, float scale, Util.HorzAlignment hAlignment, Util.VertAlignment vAlignment, float maxWidth, GLKMatrix4 matrix) {
		return drawTintedText(string, position, scale, hAlignment, vAlignment, maxWidth, null, 1.0f, matrix);
	}
	
	public FloatPoint drawTintedText(String string, FloatPoint position, float scale, Util.HorzAlignment hAlignment, Util.VertAlignment vAlignment, float maxWidth, GLKMatrix4 matrix) {
		return drawTintedText(string, position, scale, hAlignment, vAlignment, maxWidth, tints, 1.0f, matrix);
	}
	
	public FloatPoint drawTintedText(String string, FloatPoint position, float scale, Util.HorzAlignment hAlignment, Util.VertAlignment vAlignment, float maxWidth, float alpha, GLKMatrix4 matrix) {
		return drawTintedText(string, position, scale, hAlignment, vAlignment, maxWidth, tints, alpha, matrix);
	}
	
	private static FloatPoint drawTintedText_tmp1FP = new FloatPoint();
	/**
	 * Returns drawTintedText_tmp1FP, which the next call overwrites. Vertical alignment shifts
	 * position.y in place, changing the caller's FloatPoint.
	 */
	public FloatPoint drawTintedText(String string, FloatPoint position, float scale, Util.HorzAlignment hAlignment, Util.VertAlignment vAlignment, float maxWidth, TintArray aTints, float alpha, GLKMatrix4 matrix) {
		FloatPoint size = drawTintedText_tmp1FP.set(0, 0);
		try {
			if (string == null || string.length() <= 0 || scale <= 0.0f) {
				return size;
			}
			int i, j, jCount = 0, lw = 0, lineWidth = 0, ch = '\0', prev_ch = '\0';
			int length = string.length();
			char[] characters = null;
			characters = string.toCharArray();
			
			if (aTints != null) {
				aTints.bindDefaultTintWithAlpha( alpha );
			}
			GLUtil glUtil = GLUtil.sharedUtil();
			// Single line without wrapping or tints
			if (hAlignment != Util.HorzAlignment.haCenter && maxWidth == 0 && aTints == null && string.contains("\n") == false) {
				if (vAlignment == Util.VertAlignment.vaCenter) {
					position.y -= 0.5f*charHeight*scale;
				} else if (vAlignment == Util.VertAlignment.vaBottom) {
					position.y -= charHeight*scale;
				}
				GLKMatrix4 m = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate( opM, matrix, position.x - margin*scale, position.y, 0), scale);
				if (hAlignment == Util.HorzAlignment.haLeft) {
					for (j=0,lineWidth=0; j<length; ++j) {
						if ( characters.length > j) {
							ch = characters[j];
						}
						if (ch >= frames.length) {
							continue;
						}
						glUtil.bind2DMatrix(m);
						if (frames[ch] != null) {
							frames[ch].draw();
						}
						m = GLKit.GLKMatrix4TranslateSelf(m, charWidths[ch], 0, 0);
						lineWidth += charWidths[ch];
					}
				} else {
					// Right alignment walks the string backwards, moving left before each glyph so
					// the last glyph ends at position.
					for (j=length-1,lineWidth=0; j>=0; --j) {
						if ( characters.length > j) {
							ch = characters[j];
						}
						if (ch >= frames.length) {
							continue;
						}
						m = GLKit.GLKMatrix4TranslateSelf(m, -charWidths[ch], 0, 0);
						glUtil.bind2DMatrix(m);
						if (frames[ch] != null) {
							frames[ch].draw();
						}
						lineWidth += charWidths[ch];
					}
				}
				size.x = lineWidth * scale;
				size.y = charHeight * scale;
				return size;
			}
			// Copied out because textExtents returns its own shared temporary.
			size.set(textExtents(string, scale, maxWidth));
			// A negative maxWidth shrinks the text to fit instead of wrapping it
			if (maxWidth < 0) {
				if (-maxWidth < size.x) {
					scale *= -maxWidth / size.x;
					size.y *= -maxWidth / size.x;
					size.x = -maxWidth;
				}
				maxWidth = 0;
			}
			maxWidth /= scale;
			
			if (vAlignment == Util.VertAlignment.vaCenter) {
				position.y -= size.y * 0.5f;
			} else if (vAlignment == Util.VertAlignment.vaBottom) {
				position.y -= size.y;
			}
			// m tracks the top-left of each line, and m2 advances along the current line.
			GLKMatrix4 m = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate( opM, matrix, position.x - margin*scale, position.y, 0), scale);
			while (jCount < length) {
				m2.set(m);
				i = jCount;
				for (j = i, lineWidth = 0; j < length; j++) {
					// "{n}" selects tint n and takes no width
					if (j < length - 2 && characters[j] == '{' && Util.inRange(string.charAt(j + 1), '0', '9') && string.charAt(j + 2) == '}') {
						j+=2;
						continue;
					}
					
					if ( characters.length > j) {
						ch = characters[j];
					}
					if (ch >= frames.length) {
						continue;
					}
					if ((ch == ' ' || ch == '\n') && prev_ch != ' ') {
						// last possible line break so far
						jCount = j;
						lw = lineWidth;
					}
					if (ch == '\n' || (maxWidth > 0 && lineWidth > 0 && charWidths[ch] + lineWidth > maxWidth)) {
						break;
					}
					prev_ch = ch;
					lineWidth += charWidths[ch];
				}
				if (jCount == i || j == length) {
					jCount = j;
					lw = lineWidth;
				}
				// Integer maths: lw=15 gives 7-15 = -8 units.
				if (hAlignment == Util.HorzAlignment.haCenter) {
					m2 = GLKit.GLKMatrix4TranslateSelf(m2, lw / 2 - lw, 0, 0);
				} else if (hAlignment == Util.HorzAlignment.haRight) {
					m2 = GLKit.GLKMatrix4TranslateSelf(m2, -lw, 0, 0);
				}
				// Tint markers are applied where they appear. Characters of 128 or above are
				// neither drawn nor advanced.
				while (i < jCount) {
					if (i < length - 2 && characters[i] == '{' && Util.inRange(string.charAt(i + 1), '0', '9') && string.charAt(i + 2) == '}') {
						if (aTints != null) {
							aTints.bindTint(string.charAt(i + 1) - '0', alpha);
						}
						i+=2;
					} else {
						if (characters.length > i) {
							ch = characters[i];
						}
						glUtil.bind2DMatrix(m2);
						if (ch < frames.length && frames[ch] != null) {
							frames[ch].draw();
						}
						m2 = GLKit.GLKMatrix4TranslateSelf(m2, ch < frames.length ? charWidths[ch] : 0, 0, 0);
					}
					i++;
				}
				// Advances by the same heights textExtents added, so the drawn block matches the
				// returned size.
				m = GLKit.GLKMatrix4TranslateSelf(m, 0, charHeight, 0);
				if (jCount < length && characters[jCount] == '\n') {
					jCount++;
					m = GLKit.GLKMatrix4TranslateSelf(m, 0, paragraphSpace, 0);
				} else {
					while (jCount < length && characters[jCount] == ' ') {
						jCount++;
					}
				}
			}
		} catch (Exception e){
			D.error(e);
		}
		return size;
	}
}
