/*
 * Keeps a tree of drawable nodes, each owning its frames, its children in insertion order and a
 * list of MyAnim legs. The engine drives it by calling update, then draw, once per frame. update
 * runs the current leg, handing over to the next through begin once its time is used up. It then
 * picks the frame for the elapsed time, eases the scroll offset and recurses into the children.
 * draw applies the node's transform about its base point, paints its frame with alpha multiplied
 * down the tree and recurses. Every node made through set shares one bitmap cache, so each
 * resource is decoded once.
 */
package jp.co.fieldsystem.livewallpaper_lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A node of the scene: a picture or a sequence of frames, named children drawn above it in the
 * order they were set, and animation legs that change its public values over time. Positions
 * are in stage units, in the parent's space.
 */
public class MyContent {
	
	public float nowX,nowY,nowDegrees;
	public float nowScaleX = 1,nowScaleY = 1;
	/** 0 to 255, multiplied down the tree. */
	public int nowAlpha = 255;
	public boolean visible = true;
	/** True while the legs run. */
	public boolean animStartFlag;
	
	private final Resources res;
	/** Decoded pictures, shared by the whole scene. */
	private final HashMap<Integer,Bitmap> bitmaps;
	/**
	 * Draw order is insertion order. Setting an existing name replaces that child but keeps its
	 * old place in the order.
	 */
	private final LinkedHashMap<String,MyContent> children = new LinkedHashMap<String,MyContent>();
	
	//コマ送り
	private final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	/**
	 * Display time of each frame in ms, parallel to images; imageTotal is their sum.
	 */
	private final ArrayList<Integer> imageTimes = new ArrayList<Integer>();
	/**
	 * Frame that is drawn and measured. It stays where it was after stopImage.
	 */
	private int imageIndex;
	private boolean imageRun,imageLoop;
	private long imageStart,imageTotal;
	
	/** 0: scale and rotation turn about the top-left corner; 1: about the centre. */
	private int basePoint = 1;
	/**
	 * -1 means not set, so size falls back to the picture or the children.
	 */
	private int width = -1,height = -1;
	
	//スクロール追従
	private int easeSpeed;
	/**
	 * easeX is the scroll offset that draw subtracts, in stage units.
	 */
	private float rateX = 1,easeX;
	
	//アニメーション
	private final ArrayList<MyAnim> anims = new ArrayList<MyAnim>();
	private int animIndex;
	private boolean animLoop;
	private long animStart;
	
	MyContent(Resources res,HashMap<Integer,Bitmap> bitmaps){
		this.res = res;
		this.bitmaps = bitmaps;
	}
	
	/**
	 * Returns a new child that shares this node's resources and bitmap cache.
	 */
	public MyContent set(String name){
		MyContent myc = new MyContent(res,bitmaps);
		children.put(name,myc);
		return myc;
	}
	
	public MyContent get(String name){
		return children.get(name);
	}
	
	public void addImage(int id){
		addImage(id,0);
	}
	
	/**
	 * The id is looked up in the shared cache first, so a resource is decoded once for the whole
	 * scene. A frame of 0 ms is passed over while frames play, unless it is the last one.
	 */
	public void addImage(int id,int ms){
		Bitmap bmp = bitmaps.get(id);
		if(bmp == null){
			// Stage units are pixels of the pictures, whatever the screen's density.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;
			bmp = BitmapFactory.decodeResource(res,id,opt);
			bitmaps.put(id,bmp);
		}
		images.add(bmp);
		imageTimes.add(ms);
		imageTotal += ms;
	}
	
	/**
	 * Plays the frames from the first, over and over or once, stopping on the last.
	 */
	public void startImage(boolean loop){
		imageLoop = loop;
		imageRun = true;
		imageIndex = 0;
		// Frame time counts from this moment, on the same uptime clock that the engine passes to
		// update.
		imageStart = SystemClock.uptimeMillis();
	}
	
	public void stopImage(){
		imageRun = false;
	}
	
	public void setBasePoint(int n){
		basePoint = n;
	}
	
	public void setWidth(int w){
		width = w;
	}
	
	public void setHeight(int h){
		height = h;
	}
	
	public int getWidth(){
		return size(true);
	}
	
	/**
	 * The box as set, else its picture's, else what its children cover.
	 */
	private int size(boolean w){
		int set = w ? width : height;
		// A set size of 0 counts as set; only a negative one falls through.
		if(set >= 0) return set;
		if(!images.isEmpty()){
			Bitmap bmp = images.get(imageIndex);
			return w ? bmp.getWidth() : bmp.getHeight();
		}
		float max = 0;
		for(MyContent myc : children.values()){
			// Uses the children's far edges in this node's space, without their scale. For
			// example, a 24-wide child at x 10 makes the group 34 wide. Since max starts at 0,
			// children at negative positions never widen the box leftward.
			max = Math.max(max,(w ? myc.nowX : myc.nowY) + myc.size(w));
		}
		return Math.round(max);
	}
	
	private float base(boolean w){
		// With basePoint 1, a 100 x 50 box turns about (50, 25) of its own space.
		return basePoint == 1 ? size(w) / 2f : 0;
	}
	
	/**
	 * Follows the home screen's scroll (times rateX), covering 1/speed of the way each frame. A
	 * content without it follows at once. The stage fits the screen's height, so rateY has
	 * nothing to follow.
	 */
	public void easeMove(int speed,float rateX,float rateY){
		easeSpeed = speed;
		this.rateX = rateX;
	}
	
	public void addAnim(int ms){
		anims.add(new MyAnim(ms));
	}
	
	public MyAnim getAnim(int i){
		return anims.get(i);
	}
	
	public void startAnim(){
		startAnim(false);
	}
	
	public void startAnim(boolean loop){
		startAnim(loop,SystemClock.uptimeMillis());
	}
	
	/**
	 * Runs the legs in order from the first, which began at startTime (uptime ms).
	 */
	public void startAnim(boolean loop,long startTime){
		animLoop = loop;
		animIndex = 0;
		animStart = startTime;
		// With no legs the run never starts, so update has nothing to do.
		animStartFlag = !anims.isEmpty();
		// The first leg snapshots the values as they stand now, even when startTime lies in the
		// past.
		if(animStartFlag) anims.get(0).begin(this);
	}
	
	public void stopAnim(){
		// Every value stays where the last update put it.
		animStartFlag = false;
	}
	
	public void removeAnim(){
		anims.clear();
		animStartFlag = false;
	}
	
	/**
	 * Advances legs, frames and the scroll to now, here and below. scrollX is the stage's scroll;
	 * children ride with their parent.
	 */
	void update(long now,float scrollX){
		// Loops so that one update can finish several legs when a frame is late or startTime lies
		// in the past. Each finished leg is applied at 1 and its time added to animStart, so the
		// next leg starts where the previous one ended, not at now. Example: two 500 ms legs
		// looping from 0, updated at 1250. Legs end at 500 and 1000, then leg 0 begins again at
		// 1000 and is applied at t 0.5.
		while(animStartFlag){
			MyAnim anim = anims.get(animIndex);
			if(now - animStart < anim.time){
				anim.apply(this,(float)(now - animStart) / anim.time);
				break;
			}
			anim.apply(this,1);
			animStart += anim.time;
			// After the last leg, a loop starts again at leg 0. Otherwise the run stops with the
			// last targets in place.
			if(++animIndex == anims.size()){
				animIndex = 0;
				animStartFlag = animLoop;
			}
			// begin has to come before the next leg's first apply, so it blends from the values
			// the finished leg left.
			if(animStartFlag) anims.get(animIndex).begin(this);
		}
		if(imageRun){
			long t = now - imageStart;
			// Looping wraps elapsed time by the sum of the frame times. Without a loop, time past
			// the total walks to the last frame and stays there.
			if(imageLoop) t %= imageTotal;
			int i = 0;
			while(i < images.size() - 1 && t >= imageTimes.get(i)) t -= imageTimes.get(i++);
			imageIndex = i;
		}
		// With easeSpeed n, easeX covers 1/n of the remaining distance to scrollX * rateX each
		// update. For example, speed 4 and target 100 from 0 give 25, then 43.75.
		easeX = easeSpeed > 0 ? easeX + (scrollX * rateX - easeX) / easeSpeed : scrollX;
		// Children get scroll 0, so unless they ease they move only through this node's transform.
		for(MyContent myc : children.values()) myc.update(now,0);
	}
	
	void draw(Canvas canvas,Paint paint,int alpha){
		// A hidden or fully transparent node skips its whole subtree.
		if(!visible || nowAlpha <= 0) return;
		// alpha arrives as the parent's effective value. A parent at 128 and a node at 255 give
		// 128, rounding down.
		alpha = alpha * nowAlpha / 255;
		float bx = base(true),by = base(false);
		canvas.save();
		// The canvas operations act on the picture in reverse order. The base point moves to the
		// origin, the picture is scaled and rotated, and then it moves to its position less the
		// eased scroll. Scale and rotation therefore turn about the base point.
		canvas.translate(nowX - easeX + bx,nowY + by);
		canvas.rotate(nowDegrees);
		canvas.scale(nowScaleX,nowScaleY);
		canvas.translate(-bx,-by);
		if(!images.isEmpty()){
			// One Paint serves the whole tree, so its alpha is set again before every bitmap.
			paint.setAlpha(alpha);
			canvas.drawBitmap(images.get(imageIndex),0,0,paint);
		}
		for(MyContent myc : children.values()) myc.draw(canvas,paint,alpha);
		// Pairs with save, so this node's transform never reaches its siblings.
		canvas.restore();
	}
	
	/**
	 * Whether the visible content's box, scaled about its base point, holds the point (x, y)
	 * of the parent's space.
	 */
	boolean isTouch(float x,float y){
		if(!visible) return false;
		float bx = base(true),by = base(false);
		// Each edge is the base point plus its distance to that side times the scale. Example: a
		// 100 x 50 box at (10, 20) with scale 2 about its centre gives x1 = 10 + 50 - 100 = -40
		// and x2 = 60 + 100 = 160. A negative scale swaps the edges, which min and max undo.
		float x1 = nowX + bx - bx * nowScaleX,x2 = nowX + bx + (size(true) - bx) * nowScaleX;
		float y1 = nowY + by - by * nowScaleY,y2 = nowY + by + (size(false) - by) * nowScaleY;
		// Left and top edges are inclusive, right and bottom exclusive.
		return Math.min(x1,x2) <= x && x < Math.max(x1,x2) && Math.min(y1,y2) <= y && y < Math.max(y1,y2);
	}
}
