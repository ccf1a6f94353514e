// Host stand-in: plays the part of the Android device and of GLSurfaceView's GL thread for the game
// under Robolectric. It builds GameMidlet through its lifecycle on an 800x480 landscape screen,
// calls the game's own SpriteRenderer with a GL10 stand-in once a frame (20 ms of device time),
// feeds touches, keys and dialog buttons typed on standard input, keeps the app's SQLite save in
// a folder that survives between runs, and prints what a person would see change.
package com.veltaTra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.a.a.SpriteRenderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	public ActivityController<GameMidlet> controller;
	public GameMidlet midlet;
	public int glDraws;
	private int glNames;
	private SpriteRenderer renderer;
	private GL10 gl;
	private File dataDir;
	private final PrintStream out = System.out;
	private int shownScreen = -1, shownToasts;
	private Dialog shownDialog;
	private String shownInfo;
	private long downTime, nextFrame;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GameHost.class);
		for (Failure failure : result.getFailures())
			System.out.println("host failure: " + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The game's own prints go to standard error, so standard output holds what a person sees. */
	@Test
	public void play() throws IOException, InterruptedException {
		System.setOut(System.err);
		start(new File(System.getProperty("host.data", "target/host-data")));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && command(line.trim().split("\\s+")); )
			;
		save();
		out.flush();
	}

	public GameHost start(File data) throws IOException {
		dataDir = data;
		copy(new File(data, "databases"), RuntimeEnvironment.getApplication().getDatabasePath("sec_db").getParentFile());
		// The device can decode its sound files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		controller = Robolectric.buildActivity(GameMidlet.class).setup();
		midlet = controller.get();
		// A device's GL draws, but here every call returns null and draws nothing. Only texture
		// names, counted from 1, and glDrawArrays calls are tracked.
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures":
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++)
					ids[(Integer) args[2] + i] = ++glNames;
				break;
			case "glDrawArrays":
				glDraws++;
				break;
			case "glVertexPointer":
			case "glTexCoordPointer":
				// A device's GL takes only direct buffers here.
				if (!((Buffer) args[3]).isDirect())
					throw new IllegalArgumentException("Must use a native order direct Buffer");
				break;
			}
			return null;
		});
		renderer = new SpriteRenderer(midlet.gameView);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		report();
		return this;
	}

	/**
	 * One device frame every 20 ms, as the game's redraw pump asks for them: the GL thread draws,
	 * then the main thread runs its messages. The game keeps its clock in wall time.
	 */
	public void frames(int count) throws InterruptedException {
		for (int i = 0; i < count && !midlet.isFinishing(); i++) {
			// GLSurfaceView draws on its own GL thread. Here the frame is drawn on the calling
			// thread between main-loop runs, so a frame never overlaps a touch.
			renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			report();
			long wait = nextFrame - System.nanoTime() / 1000000;
			if (wait > 0)
				Thread.sleep(wait);
			nextFrame = Math.max(nextFrame, System.nanoTime() / 1000000) + 20;
		}
	}

	public void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		midlet.gameView.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	public void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void back() {
		midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Presses a button of the dialog on screen, if one is showing. */
	public void press(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
			((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	public boolean command(String[] words) throws IOException, InterruptedException {
		switch (words[0]) {
		case "frames": frames(Integer.parseInt(words[1])); break;
		case "down": touch(MotionEvent.ACTION_DOWN, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
		case "move": touch(MotionEvent.ACTION_MOVE, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
		case "up": touch(MotionEvent.ACTION_UP, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
		case "tap": tap(Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
		case "back": back(); break;
		case "ok": press(AlertDialog.BUTTON_POSITIVE); break;
		case "cancel": press(AlertDialog.BUTTON_NEGATIVE); break;
		case "pause": controller.pause(); idle(); break;
		case "resume": controller.resume(); idle(); break;
		case "quit": return false;
		case "": break;
		default: out.println("unknown command: " + words[0]);
		}
		save();
		if (midlet.isFinishing()) {
			// The activity ends as on a device: its remaining lifecycle runs, then the process ends.
			controller.pause().stop().destroy();
			return false;
		}
		return true;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	/** Prints each change a person would see: the screen, a toast, a dialog, the message view. */
	private void report() {
		if (midlet.gameView.gameState.state != shownScreen)
			out.println("screen " + (shownScreen = midlet.gameView.gameState.state));
		if (ShadowToast.shownToastCount() != shownToasts) {
			shownToasts = ShadowToast.shownToastCount();
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
			ShadowAlertDialog shadow = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog) : null;
			out.println("dialog: " + (shadow == null ? "" : text(shadow.getTitle()) + " | " + text(shadow.getMessage())));
		}
		shownDialog = dialog != null && dialog.isShowing() ? dialog : null;
		String info = midlet.messageView.getVisibility() == View.VISIBLE ? text(midlet.messageView.getText()) : null;
		if (info != null && !info.equals(shownInfo))
			out.println("info: " + info);
		shownInfo = info;
	}

	private static String text(CharSequence text) {
		return text == null ? "" : text.toString().replace('\n', ' ');
	}

	/** The process ends: the game's redraw pump stops, as it would with the process. */
	public void end() throws ReflectiveOperationException {
		java.lang.reflect.Field running = GameView.class.getDeclaredField("running");
		running.setAccessible(true);
		running.setBoolean(midlet.gameView, false);
	}

	/** Keeps the app's databases in the data folder, as a device's storage keeps them. */
	public void save() throws IOException {
		copy(RuntimeEnvironment.getApplication().getDatabasePath("sec_db").getParentFile(), new File(dataDir, "databases"));
	}

	private static void copy(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null)
			return;
		to.mkdirs();
		for (File file : files)
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
