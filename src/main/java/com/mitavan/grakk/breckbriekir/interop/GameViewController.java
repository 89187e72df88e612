/*
 * Sets up the GL view, owns the Game and forwards each frame's update, draw and touches to it.
 * viewDidLoad derives a scale against a 1080-wide portrait layout and the texture size settings;
 * setupGL then registers uniforms, loads shaders and either builds the Game on its first run or,
 * when a Game already exists, resets cached GL bindings, regenerates vertex buffers and unloads
 * textures. tearDownGL pauses and drops the game, after which update and draw do nothing until
 * setupGL runs again.
 */
package com.mitavan.grakk.breckbriekir.interop;

import android.content.Context;

import com.mitavan.grakk.breckbriekir.Application;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKView;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.texture.TextureControllerImage;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.uidevice.UIDevice;

public class GameViewController extends GLKViewController
{
    /**
     * Singleton built lazily from the application context, without synchronisation.
     */
    public static GameViewController instance = null;

    Game game;
    UIDevice.UIDevicePlatform platform = UIDevice.UIDevicePlatform.getItem(0);
    UIDevice.UIDeviceFamily deviceFamily = UIDevice.UIDeviceFamily.getItem(0);
    float viewScale;
    boolean isHighDefinition;

    public static long updateIteration = 0;

    public static GameViewController getGameViewController()
    {
        if (instance == null)
        {
            instance = new GameViewController(Application.context);
        }
        return instance;
    }

    public GameViewController(Context context)
    {
        super(context);
    }

    public void viewDidLoad()
    {
        context = Application.context;
        GLKView view = this.view;
        view.context = context;
        view.multipleTouchEnabled = false;

        // The shorter side is taken as width, so a 1920×1080 view gives a portrait size of
        // 1080×1920 whatever the orientation.
        CGSize portraitViewSize = new CGSize(M.MIN(view.bounds.size.width, view.bounds.size.height), M.MAX(view.bounds.size.width, view.bounds.size.height));
        platform = UIDevice.currentDevice().platformType();
        deviceFamily = UIDevice.currentDevice().deviceFamily();
        // A 1080-wide portrait gives a scale of 1.0 and a 720-wide one gives 1.5.
        viewScale = 1080.0f / portraitViewSize.width;
        isHighDefinition = (deviceFamily.getValue() != UIDevice.UIDeviceFamily.UIDeviceFamilyiPhone.getValue() || platform.getValue() > UIDevice.UIDevicePlatform.UIDevice4iPhone.getValue())
                && (deviceFamily.getValue() != UIDevice.UIDeviceFamily.UIDeviceFamilyiPod.getValue() || platform.getValue() > UIDevice.UIDevicePlatform.UIDevice4GiPod.getValue())
                && (deviceFamily.getValue() != UIDevice.UIDeviceFamily.UIDeviceFamilyiPad.getValue() || platform.getValue() > UIDevice.UIDevicePlatform.UIDevice1GiPad.getValue());
        // The value passed on is always true, whatever the device checks above produce.
        isHighDefinition = true;
        // Example: a portrait height of 512 points at content scale 2 is 1024 pixels, which sets
        // the texture size division to 2.
        if (portraitViewSize.height * view.contentScaleFactor <= 1024.0f)
        {
            TextureController.sharedTextureController().textureSizeDivision = 2;
        }
        preferredFramesPerSecond = isHighDefinition ? 60.0f : 30.0f;
        // The rate passed on is -45 whatever the choice on the line above.
        preferredFramesPerSecond = -45.0f;
    }

    public void dealloc() { }
    public void didReceiveMemoryWarning() { }

    public void setupGL()
    {
        GLUtil glUtil = GLUtil.sharedUtil();
        // lastProgram is reset before initialize so that no program cached from an earlier context
        // counts as bound.
        GLUtil.lastProgram = GLUtil.MAX_PROGRAMS;
        glUtil.initialize();

        // Core's extra uniform slots are registered before the shader programs below are loaded.
        glUtil.addUniform("u_textureOffset0".toCharArray(), Core.UNIFORM_TEXTUREOFFSET0);
        glUtil.addUniform("u_textureRotation0".toCharArray(), Core.UNIFORM_TEXTUREROTATION0);
        glUtil.addUniform("u_textureRect0".toCharArray(), Core.UNIFORM_TEXTURERECT0);
        glUtil.addUniform("u_textureRect1".toCharArray(), Core.UNIFORM_TEXTURERECT1);
        glUtil.addUniform("u_textureRect2".toCharArray(), Core.UNIFORM_TEXTURERECT2);

        // The color shader takes 1 as its last argument and each texture shader takes 2.
        glUtil.loadShaders("ColorShader", GLUtil.PROGRAM_COLOR, GLUtil.color2DVertexAttributes, 1);
        glUtil.loadShaders("TextureShader", GLUtil.PROGRAM_TEXTURE, GLUtil.texture2DVertexAttributes, 2);
        glUtil.loadShaders("TextureBackgroundShader", Core.PROGRAM_TEXTURE_BACKGROUND, GLUtil.texture2DVertexAttributes, 2);
        glUtil.loadShaders("TextureBackgroundLavaShader", Core.PROGRAM_TEXTURE_BACKGROUND_LAVA, GLUtil.texture2DVertexAttributes, 2);
        glUtil.loadShaders("TextureGrayscaleShader", Core.PROGRAM_TEXTURE_GRAYSCALE, GLUtil.texture2DVertexAttributes, 2);
        glUtil.loadShaders("TextureLightingShader", Core.PROGRAM_TEXTURE_LIGHTING, GLUtil.texture2DVertexAttributes, 2);

        // The Game is created on the first call; later calls keep it and only rebuild GL resources
        // for the new context.
        if (game == null)
        {
            // The two logged timestamps bracket Game construction to measure loading time.
            D.w("****** Start Loading: " + System.currentTimeMillis());
            game = new Game(this, viewScale, isHighDefinition);
            D.w("****** Finish Loading: " + System.currentTimeMillis());
        }
        else
        {
            // Cached bindings are cleared so the next draw binds again instead of trusting buffer
            // and texture IDs from the old context.
            GLUtil.lastVertexArray = null;
            GLUtil.lastVertexBuffer = -1;

            GLUtil.sharedUtil().activeVertexArray = null;
            // Clears the four active texture slots.
            for (int i = 0; i < 4; i++)
            {
                GLUtil.sharedUtil().activeTextureIDs[i] = 0;
            }

            // Every registered vertex array regenerates its buffer data in the new context.
            for (VertexArray va : VertexArray.vertexArrays)
            {
                va.reGenBufferData();
            }

            for (TextureControllerImage tci : TextureController.sharedTextureController().textureImages.values())
            {
                tci.unload();
            }
        }
    }

    public void tearDownGL()
    {
        // After this, update and glkView see a null game and skip it until setupGL creates a new
        // one.
        game.pauseByOS(false);
        game = null;
        GLUtil.sharedUtil().tearDown();
    }

    @Override
    public void update(float delta)
    {
        if (game != null)
        {
            game.iterateByDelta(delta);
        }

        // The sound controllers advance by timeSinceLastUpdate, not delta, and keep ticking even
        // when there is no game.
        SoundController.sharedSoundController().iterateByDelta(timeSinceLastUpdate);
        AVSoundController.sharedSoundController().iterateByDelta(timeSinceLastUpdate);
    }

    @Override
    public void glkView(GLKView view, CGRect rect)
    {
        if (game != null)
        {
            game.draw();
        }
    }

    @Override
    public void touchesBegan(NSSet<UITouch> touches, UIEvent event)
    {
        // Requires game to be set; unlike update and glkView these touch handlers do not check for
        // null.
        game.touchesBegan(touches, event);
    }

    @Override
    public void touchesMoved(NSSet<UITouch> touches, UIEvent event)
    {
        game.touchesMoved(touches, event);
    }

    @Override
    public void touchesEnded(NSSet<UITouch> touches, UIEvent event)
    {
        game.touchesEnded(touches, event);
    }

    @Override
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent event)
    {
        game.touchesCancelled(touches, event);
    }

    public void glkViewControllerUpdate(GLKViewController controller) { }
}
