/*
 * Exercises MyContent directly under Robolectric with native graphics, so real drawables are
 * decoded and real pixels drawn. Each test makes a fresh content with its own empty cache and
 * drives update with chosen times, checking interpolated values after each call. Frame timing is
 * measured from the uptime clock that startImage reads.
 */
package jp.co.fieldsystem.livewallpaper_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uistore.fieldsystem.wonderforest.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyContentTest {
	
	private MyContent content() {
		return new MyContent(RuntimeEnvironment.getApplication().getResources(), new HashMap<>());
	}
	
	@Test
	public void legsReachTheirTargetsAtTheirTimesWithEachEase() {
		MyContent c = content();
		c.addAnim(100);
		c.addAnim(100);
		c.addAnim(100);
		c.getAnim(0).toMove(100, 100);
		c.getAnim(0).toScale(2, 3);
		c.getAnim(1).toAlpha(55, 1);
		c.getAnim(2).toMove(200, 0, 2);
		c.getAnim(2).toRotate(90);
		c.startAnim(false, 1000);
		// At 1050, leg 0 is half done: x 0 to 100 gives 50, and scale y 1 to 3 gives 2.
		c.update(1050, 0);
		assertEquals(50, c.nowX, 0.01);
		assertEquals(2, c.nowScaleY, 0.01);
		assertEquals(255, c.nowAlpha);
		// At 1150, leg 0 has finished at x 100, and leg 1 is half done with ease 1: 255 - 200 *
		// 0.25 = 205.
		c.update(1150, 0);
		assertEquals(205, c.nowAlpha);
		assertEquals(100, c.nowX, 0.01);
		// At 1250, leg 2 is at half with ease 2, which gives 0.75. So x = 100 + 100 * 0.75 = 175
		// and y = 100 - 100 * 0.75 = 25, while rotation is linear at 45.
		c.update(1250, 0);
		assertEquals(175, c.nowX, 0.01);
		assertEquals(25, c.nowY, 0.01);
		assertEquals(45, c.nowDegrees, 0.01);
		assertEquals(55, c.nowAlpha);
		assertTrue(c.animStartFlag);
		// Long past the end, the last leg's targets stay and the run stops.
		c.update(2000, 0);
		assertEquals(200, c.nowX, 0.01);
		assertEquals(0, c.nowY, 0.01);
		assertFalse(c.animStartFlag);
		
		// Looping, begun in the past: at 1250 ms the second round is half way through leg 0.
		MyContent grain = content();
		grain.nowAlpha = 0;
		grain.addAnim(500);
		grain.addAnim(500);
		grain.getAnim(0).toAlpha(255);
		grain.getAnim(1).toAlpha(0);
		grain.startAnim(true, 0);
		grain.update(1250, 0);
		// 255 * 0.5 = 127.5 rounds to 128.
		assertEquals(128, grain.nowAlpha);
		assertTrue(grain.animStartFlag);
	}
	
	@Test
	public void stopKeepsTheValuesAndRemoveDropsTheLegs() {
		MyContent c = content();
		c.addAnim(100);
		c.getAnim(0).toMove(100, 0);
		c.startAnim(false, 0);
		c.update(50, 0);
		c.stopAnim();
		// After the stop, this update leaves x at the 50 it had.
		c.update(100, 0);
		assertFalse(c.animStartFlag);
		assertEquals(50, c.nowX, 0.01);
		c.removeAnim();
		// With the legs removed, starting has nothing to run.
		c.startAnim();
		assertFalse(c.animStartFlag);
	}
	
	@Test
	public void framesChangeByTheirTimes() {
		MyContent c = content();
		// The three frames are 40, 43 and 46 wide.
		c.addImage(R.drawable.m0001, 100);
		c.addImage(R.drawable.m0002, 100);
		c.addImage(R.drawable.m0003, 100);
		// t is read just before startImage, so the offsets below count from the start of the
		// frames.
		long t = SystemClock.uptimeMillis();
		c.startImage(true);
		// 150 ms is past the first 100 ms, so frame 1 shows.
		c.update(t + 150, 0);
		assertEquals(43, c.getWidth());
		// 350 ms wraps to 50, back on frame 0.
		c.update(t + 350, 0);
		assertEquals(40, c.getWidth());
		c.stopImage();
		// Stopped, the frame stays at 0 although time has moved on.
		c.update(t + 450, 0);
		assertEquals(40, c.getWidth());
		c.startImage(false);
		// Played once, 250 ms reaches frame 2.
		c.update(t + 250, 0);
		assertEquals(46, c.getWidth());
		// Without a loop, later times stay on the last frame.
		c.update(t + 1000, 0);
		assertEquals(46, c.getWidth());
	}
	
	@Test
	public void theBoxComesFromSizePictureOrChildren() {
		MyContent c = content();
		c.setWidth(100);
		c.setHeight(50);
		c.nowX = 10;
		c.nowY = 20;
		// Scaled 2 about its centre (60, 45): -40..160 by -5..95.
		c.nowScaleX = c.nowScaleY = 2;
		assertTrue(c.isTouch(-39, -4));
		assertFalse(c.isTouch(-41, 0));
		// A negative x scale flips the box about its centre, which again covers x 10 to 110. So 15
		// lies inside and 5 outside.
		c.nowScaleX = -1;
		c.nowScaleY = 1;
		assertTrue(c.isTouch(15, 25));
		assertFalse(c.isTouch(5, 25));
		// Turning from the corner with scale 2, the box covers 10 to 210 by 20 to 120.
		c.setBasePoint(0);
		c.nowScaleX = c.nowScaleY = 2;
		assertTrue(c.isTouch(205, 115));
		c.visible = false;
		assertFalse(c.isTouch(15, 25));
		
		// group has no size and no picture, so its width comes from its child: 24 at x 0, then 34
		// at x 10.
		MyContent group = content();
		group.set("kira").addImage(R.drawable.kira);
		assertEquals(24, group.get("kira").getWidth());
		group.get("kira").nowX = 10;
		assertEquals(34, group.getWidth());
	}
	
	@Test
	public void invisibleOrTransparentDrawsNothing() {
		Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		MyContent group = content();
		MyContent kira = group.set("kira");
		kira.addImage(R.drawable.kira);
		// The group's alpha reaches its child: 255 * 128 / 255 = 128.
		group.nowAlpha = 128;
		group.draw(canvas, new Paint(), 255);
		assertEquals(128, Color.alpha(bitmap.getPixel(12, 12)), 2);
		// Three cases, each of which alone must leave the pixel blank: group hidden, group
		// transparent, child transparent.
		for (int i = 0; i < 3; i++) {
			bitmap.eraseColor(0);
			group.visible = i != 0;
			group.nowAlpha = i == 1 ? 0 : 255;
			kira.nowAlpha = i == 2 ? 0 : 255;
			group.draw(canvas, new Paint(), 255);
			assertEquals(0, bitmap.getPixel(12, 12));
		}
	}
}
