/*
 * Relays application lifecycle events to the game singleton and the sound controllers. On launch
 * it creates the shared version controller and configures and initialises the analytics tracker.
 * Resigning active pauses the game if it is in play, entering the background pauses the game and
 * both sound controllers, and returning to the foreground resumes the game and the sound sources.
 * Opening a URL always reports success without handling it.
 */
package com.mitavan.grakk.breckbriekir.interop;

import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.evvitro.games.lib.gaiextension.GAI;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.UIApplication;
import com.evvitro.games.lib.interop.UIUserNotificationSettings;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.util.VersionController;

public class GameAppDelegate
{
    public static GameAppDelegate instance = null;

    /**
     * Lazily creates the singleton without synchronisation, so first use should come from one
     * thread.
     */
    public static GameAppDelegate getInstance()
    {
        if (instance == null)
        {
            instance = new GameAppDelegate();
        }
        return instance;
    }

    public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, NSDictionary<String, Object> launchOptions)
    {
        // Called only for its side effect of creating the shared instance.
        VersionController.sharedVersionController();

        GAI gai = GAI.sharedInstance();
        // Both settings are assigned before init so they are in place when the tracker starts.
        gai.trackUncaughtExceptions = true;
        gai.dispatchInterval = 60.0;
        gai.init();

        return true;
    }

    public void applicationWillResignActive(UIApplication application)
    {
        Game.game().pauseIfInGame();
    }

    public void applicationDidEnterBackground(UIApplication application)
    {
        Game.game().pauseByOS(true);
        SoundController.sharedSoundController().pauseAllSources();
        AVSoundController.sharedSoundController().pause();
    }

    public void applicationWillEnterForeground(UIApplication application)
    {
        Game.game().resumeByOS(true);
        SoundController.sharedSoundController().resumeAllSources();
    }

    public void applicationDidBecomeActive(UIApplication application) {}
    public void applicationWillTerminate(UIApplication application) {}
    public void applicationDidRegisterUserNotificationSettings(UIApplication application, UIUserNotificationSettings notificationSettings) {}

    public boolean applicationOpenURL(UIApplication application, NSURL url, String sourceApplication, Object annotation)
    {
        return true;
    }

}
