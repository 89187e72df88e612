/*
 * Runs the game from a script of commands and prints what each step leaves on screen. Runner lets
 * the single test run only when the play.input property is set. play reads every line up front and
 * launches the app. Each command is passed to GameHarness, and show then prints the frame count,
 * state, visible controls, the map's chambers, the level, gold, sound and new program logs. A
 * RuntimeException ends the run after the logs and the stack trace are printed. logsShown keeps
 * the position in Robolectric's log list, so each log entry is printed only once.
 */
package com.mitavan.grakk.breckbriekir;

import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuChamber;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.game.Control;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.SoundController;
import com.mitavan.grakk.breckbriekir.game.game.Game;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start runner, not a test: {@code mvn -q test -Dtest=Play -Dplay.input=FILE}. It launches
 * MainActivity, feeds the input lines (tap X Y, drag X1 Y1 X2 Y2, wait SECONDS, back, pause,
 * resume) and after each prints what the player sees, read from the game's state. Without
 * play.input it does nothing.
 */
@RunWith(Play.Runner.class)
public class Play {
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError {
			super(c);
		}

		@Override
		public void run(RunNotifier notifier) {
			// Without the property the runner does nothing at all, so no test is run or reported.
			if (System.getProperty("play.input") != null) super.run(notifier);
		}
	}

	/**
	 * Index of the first ShadowLog entry not yet examined; it only grows over the run.
	 */
	int logsShown = 0;
	/** The engine logs under SNT; the stand-ins under their own tags. */
	static final List<String> programTags = Arrays.asList("SNT", "SignIn", "Analytics", "Billing");

	@Test
	public void play() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("play.input")));
		System.out.println("> launch");
		GameHarness h = GameHarness.launch();
		show(h);
		for (String line : lines) {
			String[] w = line.trim().split("\\s+");
			// Splitting a blank line yields one empty string, so w[0] is empty for blank lines,
			// which are skipped along with lines starting with #.
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			try {
				switch (w[0]) {
				// follow is accepted as well as the commands listed above.
				case "tap": h.tap(f(w[1]), f(w[2])); break;
				case "drag": h.drag(f(w[1]), f(w[2]), f(w[3]), f(w[4])); break;
				case "wait": h.waitSeconds(f(w[1])); break;
				case "follow": h.follow(f(w[1])); break;
				case "back": h.back(); break;
				case "pause": h.pause(); break;
				case "resume": h.resume(); break;
				// continue skips show, so an unknown command prints nothing after its message.
				default: System.out.println("unknown command"); continue;
				}
			} catch (RuntimeException e) {
				showLogs();
				System.out.println("stopped: " + e);
				e.printStackTrace(System.out);
				return;
			}
			show(h);
		}
	}

	static float f(String s) {
		return Float.parseFloat(s);
	}

	void show(GameHarness h) {
		Game g = h.game();
		// Time is frames over 60: 90 frames print as 1.50 s.
		System.out.println(String.format(Locale.US, "frame %d (%.2f s)%s", h.frames, h.frames / 60.0, h.paused ? " paused" : ""));
		if (g == null) {
			System.out.println("no game");
		} else {
			System.out.println("state " + g.state.mainState + " " + g.state.subState);
			// Controls shown in this state, with their rects in screen pixels.
			StringBuilder sb = new StringBuilder("controls");
			for (Control c : g.controls) {
				// A control is listed when it is visible, has a rect, matches the sub-state, and
				// either matches the main state or belongs to gsNone, which stands for any main
				// state.
				if (!c.visible || c.rect == null || c.state.subState != g.state.subState
						|| (c.state.mainState != g.state.mainState && c.state.mainState != Game.GameMainState.gsNone)) continue;
				CGRect r = c.rect;
				// Dividing by drawScale gives the screen pixels that tap and drag take.
				float k = g.drawScale;
				sb.append(String.format(Locale.US, " %s[%.0f,%.0f %.0fx%.0f]%s", c.name, r.origin.x / k, r.origin.y / k,
						r.size.width / k, r.size.height / k, c.enabled ? "" : "(off)"));
			}
			System.out.println(sb);
			if (g.state.mainState == Game.GameMainState.gsCampaign) {
				// The map's chambers on screen, by chamber index.
				CampaignMenuPage page = g.currentPage();
				sb = new StringBuilder("page " + g.pageIndex + " chambers");
				for (CampaignMenuChamber c : page.chambers) {
					CGPoint at = page.positionOfChamber(c.chamberIndex);
					// The same placement as in GameTest, without scrolling; chambers above 0 or
					// below the screen height are left out.
					float y = at.y + g.pageOffset() + (g.designSize.height - page.size.y) / g.drawScale;
					if (y < 0 || y > GameHarness.HEIGHT) continue;
					sb.append(String.format(Locale.US, " %d[%.0f,%.0f]%s", c.chamberIndex, at.x, y, c.isPlayable ? "" : "(locked)"));
				}
				System.out.println(sb);
			}
			LevelInst l = g.levelInst;
			if (l != null) {
				int bricks = 0;
				for (GameObject o : l.gameObjects) {
					// Only breakable bricks that are still reactive are counted as left.
					if (o instanceof BreakableBrick && o.isReactive()) bricks++;
				}
				System.out.println("level " + l.levelState + " balls " + l.balls.count() + " lives " + l.lives
						+ " bricks left " + bricks + " gold earned " + l.goldEarned);
				if (l instanceof MineLevelInst) {
					MineLevelInst m = (MineLevelInst) l;
					System.out.println("mine " + m.levelSubState + " depth " + m.depth() + " grinder stops " + m.grinderStopCount);
				}
			}
			Profile p = g.profile;
			if (p != null) System.out.println("gold " + p.currentGoldAmount() + " keys " + p.currentKeyCount());
			// Music is reported from whether AVSoundController is playing, not from the game's
			// music setting.
			System.out.println("sound " + (SoundController.sharedSoundController().isSoundOn ? "on" : "off") + " music "
					+ (AVSoundController.sharedSoundController().isPlaying() ? "playing" : "silent"));
		}
		showLogs();
	}

	void showLogs() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem item = logs.get(logsShown);
			// Entries under other tags are skipped, but logsShown still moves past them.
			if (!programTags.contains(item.tag)) continue;
			// Two lines at most: error reports carry their stack trace.
			String[] lines = item.msg.trim().split("\n");
			String msg = lines.length > 1 ? lines[0] + " " + lines[1].trim() : lines[0];
			// Messages longer than 200 characters are cut at 200 and marked with "...".
			System.out.println("log " + item.tag + ": " + (msg.length() > 200 ? msg.substring(0, 200) + "..." : msg));
		}
	}
}
