/*
 * Hosts the scene in a wallpaper engine. Subclasses build contents in startAction and react
 * through the abstract hooks, while the engine owns the frame loop, the shared bitmap cache and
 * the mapping between surface pixels and stage units. A Runnable on the main looper calls
 * drawFrame, which runs roopAction and updates every top-level content with one scroll value. It
 * then paints the background and draws the contents scaled by surface height over stage height,
 * and posts itself again while visible. Surface size and offsets are only recorded by their
 * callbacks and read by the next frame. Touches and taps are converted with the same scale, margin
 * and scroll as drawing.
 */
package jp.co.fieldsystem.livewallpaper_lib;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A live wallpaper that draws a stage of MyContents. The stage is scaled to the surface's height
 * and panned across by the home screen's x offset where it is wider than the screen.
 */
public abstract class MyWallpaperService extends WallpaperService {
	
	public abstract class MyEngine extends Engine {
		
		/**
		 * Delay after each frame, so drawing time adds to it.
		 */
		private static final int FRAME_MS = 33;
		
		private final Context context;
		private final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Decoded pictures for every content made through set. unsetAll leaves them in place.
		 */
		private final HashMap<Integer,Bitmap> bitmaps = new HashMap<Integer,Bitmap>();
		/**
		 * Top-level contents, drawn in insertion order, so later ones lie on top.
		 */
		private final LinkedHashMap<String,MyContent> contents = new LinkedHashMap<String,MyContent>();
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private SurfaceHolder holder;
		private SharedPreferences prefs;
		/**
		 * width and height are the surface's, in pixels. stageWidth and stageHeight are in stage
		 * units.
		 */
		private int width,height,stageWidth,stageHeight,bgColor;
		/**
		 * xOffset and yOffset are the last offsets from the home screen, between 0 and 1.
		 */
		private float align,previewX,xOffset,yOffset;
		/**
		 * running gates the re-post at the end of drawFrame.
		 */
		private boolean bgFlag,running;
		private long lastTime;
		
		private final Runnable frame = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		
		// Held here, since the preferences keep only a weak reference to it.
		private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
				new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
				prefChangeAction(key);
			}
		};
		
		public MyEngine(Context context){
			this.context = context;
		}
		
		/** Builds the scene, once the engine is created. */
		public abstract void startAction();
		/** Each time the wallpaper becomes visible, with the surface's size. */
		public abstract void reStartAction(int width,int height);
		/** Every frame, before the contents advance. */
		public abstract void roopAction(long nowTime,long oneTime,float xOffset,float yOffset);
		/** action: 0 down, 1 move, 2 up, 3 the launcher's tap; x and y in stage units. */
		public abstract void touchAction(int action,int x,int y);
		public abstract void prefChangeAction(String key);
		public abstract String prefName();
		
		public MyContent set(String name){
			MyContent myc = new MyContent(context.getResources(),bitmaps);
			contents.put(name,myc);
			return myc;
		}
		
		public MyContent get(String name){
			return contents.get(name);
		}
		
		public void unsetAll(){
			contents.clear();
		}
		
		public boolean isTouch(String name,int x,int y){
			return contents.get(name).isTouch(x,y);
		}
		
		/**
		 * align places a stage narrower than the screen: 0 left, 0.5 centred, 1 right.
		 */
		public void setViewSize(int width,int height,float align){
			stageWidth = width;
			stageHeight = height;
			this.align = align;
		}
		
		/** The x offset used in preview, where nothing scrolls. */
		public void setPreviewX(float x){
			previewX = x;
		}
		
		/**
		 * flag true: the colour fills the whole surface under the stage; false: only what the
		 * stage doesn't cover.
		 */
		public void setBgColor(int color,boolean flag){
			bgColor = color;
			bgFlag = flag;
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder){
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			// The file name comes from the subclass, and the listener hears changes to that file
			// only.
			prefs = context.getSharedPreferences(prefName(),Context.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(prefListener);
			// Runs before any surface size has arrived, so width and height are still 0 here.
			startAction();
		}
		
		@Override
		public void onDestroy(){
			// Stops the frame loop first, so no queued frame runs against the cleared contents.
			onVisibilityChanged(false);
			prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
			unsetAll();
			super.onDestroy();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible){
			// Removing pending frames before posting keeps a single loop when visibility is
			// reported twice.
			handler.removeCallbacks(frame);
			running = visible;
			if(visible){
				// Passes the size from the last onSurfaceChanged, or 0 if none has come yet.
				reStartAction(width,height);
				// Resetting lastTime keeps the first frame's oneTime from covering the time spent
				// hidden.
				lastTime = SystemClock.uptimeMillis();
				handler.post(frame);
			}
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder){
			super.onSurfaceCreated(surfaceHolder);
			holder = surfaceHolder;
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder,int format,int width,int height){
			super.onSurfaceChanged(surfaceHolder,format,width,height);
			holder = surfaceHolder;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder){
			// While this is null, drawFrame skips drawing but keeps updating and posting.
			holder = null;
			super.onSurfaceDestroyed(surfaceHolder);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset,float yOffset,float xStep,float yStep,int xPixels,int yPixels){
			// Only recorded here; the next frame reads them.
			this.xOffset = xOffset;
			this.yOffset = yOffset;
		}
		
		@Override
		public void onTouchEvent(MotionEvent event){
			int action;
			switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN: action = 0; break;
				case MotionEvent.ACTION_MOVE: action = 1; break;
				case MotionEvent.ACTION_UP: action = 2; break;
				// Other actions, such as cancel and extra pointers, are dropped.
				default: return;
			}
			touchAction(action,toStageX(event.getX()),toStageY(event.getY()));
		}
		
		@Override
		public Bundle onCommand(String action,int x,int y,int z,Bundle extras,boolean resultRequested){
			// The launcher's tap arrives in surface pixels like a touch and goes through the same
			// conversion.
			if(WallpaperManager.COMMAND_TAP.equals(action)) touchAction(3,toStageX(x),toStageY(y));
			return null;
		}
		
		private float scale(){
			// Surface pixels per stage unit, fitting the stage to the height. For example, 800
			// over 1024 gives 0.78.
			return (float)height / stageHeight;
		}
		
		/** How far the stage is panned, in stage units. */
		private float scrollX(){
			// The hidden part of a wider stage, times the offset. A 480 x 800 surface shows 480 /
			// 0.78 = 614.4 units of a 1024 stage, so the pan runs from 0 to 409.6. A narrower
			// stage gives 0.
			return Math.max(0,stageWidth - width / scale()) * (isPreview() ? previewX : xOffset);
		}
		
		/** Where a stage narrower than the screen begins, in stage units. */
		private float marginX(){
			// Spare width beside a narrower stage, times align. At scale 0.46875, an 800-wide
			// surface shows 1706.7 units, so a 1024 stage with align 0.5 starts at 341.3.
			return Math.max(0,width / scale() - stageWidth) * align;
		}
		
		private int toStageX(float x){
			// Inverse of drawing: undoes the scale, drops the margin and adds the pan, then
			// truncates to an int.
			return (int)(x / scale() - marginX() + scrollX());
		}
		
		private int toStageY(float y){
			return (int)(y / scale());
		}
		
		private void drawFrame(){
			long now = SystemClock.uptimeMillis();
			// oneTime is the time since the previous frame, or since the wallpaper became visible.
			roopAction(now,now - lastTime,xOffset,yOffset);
			lastTime = now;
			// Read once, so the updates, the background clip and the drawn contents all use the
			// same pan.
			float scroll = scrollX();
			// Contents advance even without a surface, so animations keep their time.
			for(MyContent myc : contents.values()) myc.update(now,scroll);
			Canvas canvas = holder == null ? null : holder.lockCanvas();
			if(canvas != null){
				float s = scale(),m = marginX();
				canvas.save();
				// Cuts out the strip the stage covers on screen, whose left edge is at (margin -
				// scroll) times scale, so the colour fills only the rest.
				if(!bgFlag) canvas.clipOutRect((m - scroll) * s,0,(m - scroll + stageWidth) * s,height);
				canvas.drawColor(bgColor);
				canvas.restore();
				canvas.save();
				canvas.scale(s,s);
				// Only the margin shifts here; each content subtracts its own eased scroll in
				// draw.
				canvas.translate(m,0);
				// 255 starts the alpha chain at opaque.
				for(MyContent myc : contents.values()) myc.draw(canvas,paint,255);
				canvas.restore();
				holder.unlockCanvasAndPost(canvas);
			}
			// Checked after drawing, so the frame that finds running false is the last.
			if(running) handler.postDelayed(frame,FRAME_MS);
		}
	}
}
