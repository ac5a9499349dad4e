/*
 * Holds one timed leg of interpolation for a MyContent. The to-methods record which of alpha,
 * position, scale and rotation the leg changes, and their targets. begin snapshots the content's
 * current values, and apply writes values blended between that snapshot and the targets. MyContent
 * calls begin when a leg starts and apply on every update with the leg's fraction of elapsed time.
 * begin must therefore come first, or the leg blends from zeros.
 */
package jp.co.fieldsystem.livewallpaper_lib;

/**
 * One leg of a MyContent's animation. Over its time it changes only the values that it names,
 * from where they stand when the leg starts to its targets.
 * ease: 0 linear, 1 speeds up (enters slowly), 2 slows down (arrives gently).
 */
public class MyAnim {
	
	/**
	 * Length of the leg in ms, by which MyContent divides elapsed time. A 0 ms leg never reaches
	 * that division: it is only applied at its end.
	 */
	final int time;
	/**
	 * A value whose flag stays false is never written by this leg, so it keeps whatever else sets
	 * it.
	 */
	private boolean alphaFlag,moveFlag,scaleFlag,rotateFlag;
	private int toAlpha,alphaEase,moveEase;
	private float toX,toY,toScaleX,toScaleY,toDegrees;
	
	//レッグ開始時の値
	private int fromAlpha;
	private float fromX,fromY,fromScaleX,fromScaleY,fromDegrees;
	
	MyAnim(int time){
		this.time = time;
	}
	
	public void toAlpha(int alpha){
		toAlpha(alpha,0);
	}
	
	public void toAlpha(int alpha,int ease){
		alphaFlag = true;
		toAlpha = alpha;
		alphaEase = ease;
	}
	
	public void toMove(float x,float y){
		toMove(x,y,0);
	}
	
	public void toMove(float x,float y,int ease){
		moveFlag = true;
		toX = x;
		toY = y;
		moveEase = ease;
	}
	
	public void toScale(float scaleX,float scaleY){
		scaleFlag = true;
		toScaleX = scaleX;
		toScaleY = scaleY;
	}
	
	public void toRotate(float degrees){
		rotateFlag = true;
		toDegrees = degrees;
	}
	
	void begin(MyContent myc){
		fromAlpha = myc.nowAlpha;
		fromX = myc.nowX;
		fromY = myc.nowY;
		fromScaleX = myc.nowScaleX;
		fromScaleY = myc.nowScaleY;
		fromDegrees = myc.nowDegrees;
	}
	
	/**
	 * Sets the named values at t, from 0 (the leg's start) to 1 (its end).
	 */
	void apply(MyContent myc,float t){
		// Rounded so that alpha stays an int. For example, 255 to 55 with ease 1 at t 0.5 gives
		// 255 - 200 * 0.25 = 205.
		if(alphaFlag) myc.nowAlpha = Math.round(fromAlpha + (toAlpha - fromAlpha) * ease(t,alphaEase));
		if(moveFlag){
			float e = ease(t,moveEase);
			myc.nowX = fromX + (toX - fromX) * e;
			myc.nowY = fromY + (toY - fromY) * e;
		}
		if(scaleFlag){
			// Scale and rotation always interpolate linearly; no ease applies to them.
			myc.nowScaleX = fromScaleX + (toScaleX - fromScaleX) * t;
			myc.nowScaleY = fromScaleY + (toScaleY - fromScaleY) * t;
		}
		if(rotateFlag) myc.nowDegrees = fromDegrees + (toDegrees - fromDegrees) * t;
	}
	
	/**
	 * Maps t in 0..1 onto 0..1 with both ends fixed, and any ease other than 1 or 2 is linear. At
	 * t 0.5, ease 1 gives 0.25 and ease 2 gives 0.75.
	 */
	private static float ease(float t,int ease){
		if(ease == 1) return t * t;
		if(ease == 2) return t * (2 - t);
		return t;
	}
}
