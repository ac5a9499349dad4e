/*
 * Runs the Action wallpaper end to end. It binds the service as the system does, captures the
 * engine and hands it a surface whose canvas draws into an offscreen bitmap. Each test then reads
 * drawn pixels back at stage points. Time moves only through the main looper's idle, which runs
 * the frame loop. Touches go in through dispatchPointer and launcher taps through
 * dispatchWallpaperCommand, both at surface pixels computed from stage points with the same scale
 * and pan as the engine.
 */
package uistore.fieldsystem.wonderforest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Random;

import jp.co.fieldsystem.livewallpaper_lib.MyContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionTest {
	
	/**
	 * Matches the engine's scale for an 800-high surface over a 1024-high stage.
	 */
	private static final float S = 800 / 1024f;
	/** How far the stage is panned at preview's x 0.5 and at the home screen's offset 1. */
	private static final float PREVIEW = (1024 - 480 / S) / 2, RIGHT = 1024 - 480 / S;
	private static final int BG = Color.rgb(16, 40, 24), FLAME = Color.rgb(255, 220, 40),
			SMOKE = Color.rgb(150, 150, 160);
	
	private IWallpaperEngine wallpaper;
	private Action.ActionEngine engine;
	private Bitmap frame;
	
	/** Binds and attaches Action as the system does, then hands the engine a surface. */
	private void show(boolean preview, int width, int height) throws Exception {
		Action service = Robolectric.setupService(Action.class);
		IWallpaperService binder = IWallpaperService.Stub.asInterface(
				service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		// attach makes the service create an engine and report it through attachEngine; the
		// connection's other calls do nothing.
		binder.attach(new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine e, int displayId) { wallpaper = e; }
			public void engineShown(IWallpaperEngine e) {}
			public ParcelFileDescriptor setWallpaper(String name) { return null; }
			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}
			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height,
				new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		// Lets the attach finish on the main looper before the engine is read.
		idle(0);
		// Reads the engine out of the wrapper by its field name.
		engine = ReflectionHelpers.getField(wallpaper, "mEngine");
		// Seeded, so that the pixie takes the same path on every run.
		ReflectionHelpers.setField(engine, "rnd", new Random(7));
		Bitmap bitmap = frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// lockCanvas draws into frame. Every other call returns null, including
		// unlockCanvasAndPost, which has nothing to return.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class},
				(p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 1, width, height);
		// Marks the engine as reported visible before onVisibilityChanged starts MyEngine's frame
		// loop.
		ReflectionHelpers.setField(engine, "mReportedVisible", true);
		engine.onVisibilityChanged(true);
		// A second of frames lets the scene settle before the checks.
		idle(1000);
	}
	
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	/** The drawn colour at a stage point, with the stage panned by scroll. */
	private int at(float x, float y, float scroll) {
		// Subtracts the pan and scales to pixels, truncating like the engine.
		return frame.getPixel((int) ((x - scroll) * S), (int) (y * S));
	}
	
	private void touch(int action, float x, float y, float scroll) throws Exception {
		// The event is placed at the surface pixel of the stage point, and the idle lets a frame
		// or two pass.
		wallpaper.dispatchPointer(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
				(x - scroll) * S, y * S, 0));
		idle(50);
	}
	
	private void tap(float x, float y, float scroll) throws Exception {
		wallpaper.dispatchWallpaperCommand(WallpaperManager.COMMAND_TAP,
				(int) ((x - scroll) * S), (int) (y * S), 0, null);
		idle(50);
	}
	
	private MyContent pixie() {
		// Takes whichever of the two is visible, and the second when neither is.
		return engine.get("pixi0").visible ? engine.get("pixi0") : engine.get("pixi1");
	}
	
	private boolean lit(int candle) {
		return engine.get("h" + candle).get("burn").visible;
	}
	
	private int sparkles() {
		int n = 0;
		// Counts the visible ones among the KNUM kira contents.
		for (int i = 0; i < Action.KNUM; i++) if (engine.get("kira" + i).visible) n++;
		return n;
	}
	
	private void prefs(String key, boolean value) {
		// Writes to the same file the engine listens on, and commit writes before returning.
		RuntimeEnvironment.getApplication().getSharedPreferences(Action.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).commit();
	}
	
	@Test
	public void drawsTheForestAndPansWithTheOffset() throws Exception {
		show(false, 480, 800);
		assertEquals(BG, at(10, 1000, 0));
		// Candle 3's flame: at its box (473, 539) plus fire_xy (25, -1), scaled 0.7.
		assertEquals(FLAME, at(514, 566, 0));
		float x = pixie().nowX;
		idle(500);
		// Half a second later the pixie has moved by more than one unit.
		assertNotEquals(x, pixie().nowX, 1);
		// Offset 1 pans the stage to RIGHT, and a second lets eased contents catch up.
		engine.onOffsetsChanged(1, 0, 1, 0, 0, 0);
		idle(1000);
		assertEquals(FLAME, at(514, 566, RIGHT));
		// The pixel where the flame sat before the pan now shows something else.
		assertNotEquals(FLAME, at(514 + RIGHT, 566, RIGHT));
	}
	
	@Test
	public void settingsReachTheWallpaper() throws Exception {
		prefs("rousoku", false);
		prefs("pix", false);
		prefs("tckira", false);
		show(true, 480, 800);
		// All nine candles are out.
		for (int i = 0; i < 9; i++) assertFalse(lit(i));
		assertNotEquals(FLAME, at(514, 566, PREVIEW));
		for (String name : new String[] {"pixi0", "pixi1", "pkira0", "pkira1"}) {
			assertFalse(engine.get(name).visible);
		}
		touch(MotionEvent.ACTION_DOWN, 300, 150, PREVIEW);
		assertEquals(0, sparkles());
		// A change is left alone in preview, and applied at once on the home screen.
		prefs("rousoku", true);
		assertFalse(lit(3));
		// A second show makes a home-screen engine, and the change written after it takes effect
		// within the 100 ms idle.
		show(false, 480, 800);
		prefs("rousoku", true);
		idle(100);
		for (int i = 0; i < 9; i++) assertTrue(lit(i));
		assertEquals(FLAME, at(514, 566, 0));
	}
	
	@Test
	public void touchesInPreview() throws Exception {
		show(true, 480, 800);
		// Candle 3's box is (473, 539) 91 x 91.
		touch(MotionEvent.ACTION_DOWN, 518, 584, PREVIEW);
		touch(MotionEvent.ACTION_UP, 518, 584, PREVIEW);
		assertFalse(lit(3));
		assertTrue(engine.get("h3").get("kesu").visible);
		idle(300);
		assertEquals(SMOKE, at(514, 566, PREVIEW));
		assertEquals(3, sparkles());
		touch(MotionEvent.ACTION_DOWN, 518, 584, PREVIEW);
		assertTrue(lit(3));
		// Moves and lifts toggle nothing; a move on x % 3 == 0 leaves one sparkle.
		touch(MotionEvent.ACTION_MOVE, 519, 585, PREVIEW);
		touch(MotionEvent.ACTION_UP, 519, 585, PREVIEW);
		assertTrue(lit(3));
		assertEquals(7, sparkles());
		// Sparkles fall and fade out.
		float y = engine.get("kira0").get("kirakira").nowY;
		idle(500);
		assertTrue(engine.get("kira0").get("kirakira").nowY > y);
		idle(15000);
		assertEquals(0, sparkles());
	}
	
	@Test
	public void tapsOnTheHomeScreen() throws Exception {
		show(false, 480, 800);
		// On the home screen, a down leaves candle 3 lit and the launcher's tap turns it off.
		touch(MotionEvent.ACTION_DOWN, 518, 584, 0);
		assertTrue(lit(3));
		tap(518, 584, 0);
		assertFalse(lit(3));
		// The bell, the lily and the mushroom.
		tap(150, 200, 0);
		tap(626, 386, 0);
		tap(93, 561, 0);
		idle(1000);
		assertEquals(255, engine.get("suzuL").nowAlpha);
		assertEquals(255, engine.get("lily1").nowAlpha);
		assertTrue(engine.get("kinoko").get("kino").animStartFlag);
		assertTrue(engine.get("kinoko").get("housiMC").get("h0").nowAlpha > 0);
		// The pixie, tapped once it is in view, flees off stage in under 3 s.
		MyContent pixie = pixie();
		// Waits up to 300 frames for the pixie's x to lie between 100 and 300.
		for (int i = 0; i < 300 && !(pixie.nowX > 100 && pixie.nowX < 300); i++) idle(33);
		tap(pixie.nowX + pixie.getWidth() / 2, pixie.nowY + 100, 0);
		int frames = 0;
		while (pixie.animStartFlag && frames++ < 100) idle(33);
		assertTrue(frames < 100);
		// Off stage means wholly right of 1024 or wholly left of 0.
		assertTrue(pixie.nowX >= 1024 || pixie.nowX + pixie.getWidth() <= 0);
	}
	
	@Test
	public void aStageNarrowerThanTheScreenIsCentred() throws Exception {
		// A wide surface: at scale 480/1024, the 1024 stage sits centred with 341.3 units spare on
		// each side.
		show(false, 800, 480);
		float s = 480 / 1024f, margin = (800 / s - 1024) / 2;
		// Pixel 10 lies in the left margin, painted black.
		assertEquals(Color.BLACK, frame.getPixel(10, 240));
		assertEquals(FLAME, frame.getPixel((int) ((514 + margin) * s), (int) (566 * s)));
		// The tap is shifted by the margin and still reaches candle 3.
		wallpaper.dispatchWallpaperCommand(WallpaperManager.COMMAND_TAP,
				(int) ((518 + margin) * s), (int) (584 * s), 0, null);
		idle(50);
		assertFalse(lit(3));
	}
}
