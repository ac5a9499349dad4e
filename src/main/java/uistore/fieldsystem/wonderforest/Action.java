/*
 * Runs an animated scene as a wallpaper engine. The service returns one ActionEngine, which builds
 * a 1024-by-1024 tree of MyContent nodes in startAction, loads settings from shared preferences in
 * reStartAction, advances the per-frame effects in roopAction and reacts to touches in
 * touchAction. Nodes are looked up by string keys such as "h"+i, so every method that reaches a
 * node must build the same key. The static tables are parallel arrays of positions, sizes, scales
 * and drawable ids. The engine shares mutable fields across methods, and mSettting_flag keeps
 * roopAction idle until reStartAction has finished.
 */
package uistore.fieldsystem.wonderforest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.Random;

import jp.co.fieldsystem.livewallpaper_lib.MyContent;
import jp.co.fieldsystem.livewallpaper_lib.MyWallpaperService;

public class Action extends MyWallpaperService{
	
	/**
	 * The same store name is read by reStartAction and returned by prefName, so both use one
	 * preference file.
	 */
	public static String SHARED_PREFS_NAME = "uistore.fieldsystem.wonderforest";
	
    @Override
	public WallpaperService.Engine onCreateEngine() {
		return new ActionEngine(getApplicationContext());
	}
	
	/**
	 * Size of the touch-spawned kira pool: setKira wraps kcnt at this value and roopAction scans
	 * exactly this many entries.
	 */
	public static final int KNUM = 100;
	public static final int esp = 4;
	/**
	 * Reassigned on every reStartAction before any key is read.
	 */
	private static SharedPreferences sp;
	
	
	/**
	 * Five entries, one per lily0..lily4, indexed in step with lilyboke_id and lilboke_xy.
	 */
	public static final float[] lilboke_sca = new float[]{
		1,0.8f,0.9f,1,2
	};
	
	/**
	 * Each row is {left, top, right, bottom}; setKiraXY picks one row and a random point inside
	 * it, so right must exceed left and bottom exceed top or Random.nextInt throws.
	 */
	public static final int[][] stpxy = new int[][]{
		new int[]{440,214,464,277},
		new int[]{497,195,521,308},
		new int[]{594,163,648,273},
		new int[]{701,209,723,309},
		new int[]{689,133,721,193},
		new int[]{749,95,787,145},
		new int[]{830,48,939,195},
		new int[]{666,29,724,116},
		new int[]{543,96,591,144},
		new int[]{484,35,522,73},
		new int[]{298,180,340,278},
		new int[]{275,113,319,157},
		new int[]{213,54,302,101},
	};
	
	public static final int pkiranum = 4;
	
	/**
	 * fire_xy, fire_sca and fire_al each hold nine entries, one per candle index i, and apply to
	 * both the burn and kesu children of "h"+i.
	 */
	public static final int[][] fire_xy = new int[][]{
		new int[]{9,-1},
		new int[]{17,6},
		new int[]{15,-5},
		new int[]{25,-1},
		new int[]{7,8},
		new int[]{19,-10},
		new int[]{14,-40},
		new int[]{13,1},
		new int[]{22,-3}
	};
	
	public static final float[] fire_sca = new float[]{
		0.3f,0.3f,0.5f,0.7f,1,0.7f,1,1,1
	};
	
	/**
	 * Alpha values in the 0..255 range.
	 */
	public static final int[] fire_al = new int[]{
		30,121,160,255,255,255,255,255,255
	};
	
	public static final int tubuNum = 20;
	
	public static final int housiNum = 15;
	
	/**
	 * Position of node "h"+i; htc_wh at the same index gives its width and height.
	 */
	public static final int[][] htc_xy = new int[][]{
		new int[]{482,405},
		new int[]{250,415},
		new int[]{357,421},
		new int[]{473,539},
		new int[]{217,562},
		new int[]{791,608},
		new int[]{292,750},
		new int[]{766,717},
		new int[]{525,784}
	};
	
	public static final int[][] htc_wh = new int[][]{
		new int[]{37,37},
		new int[]{55,55},
		new int[]{61,90},
		new int[]{91,91},
		new int[]{79,184},
		new int[]{76,76},
		new int[]{108,108},
		new int[]{88,163},
		new int[]{108,187}
	};
	
	/**
	 * Offset of the boke child inside "h"+i.
	 */
	public static final int[][] h_xy = new int[][]{
		new int[]{0,-4},
		new int[]{-16,-18},
		new int[]{-11,-16},
		new int[]{-7,-16},
		new int[]{-46,-20},
		new int[]{-16,-23},
		new int[]{-46,-70},
		new int[]{-44,-31},
		new int[]{-33,-35}
	};
	
	public static final int[] h_id = new int[]{
		R.drawable.h0,R.drawable.h1,R.drawable.h2,R.drawable.h3,R.drawable.h4,R.drawable.h5,
		R.drawable.h6,R.drawable.h7,R.drawable.h8
	};
	
	/**
	 * startAction loops over a literal 41 and 21 rather than these lengths, so m_id needs at least
	 * 41 entries and k_id at least 21.
	 */
	public static final int[] m_id = new int[]{
		R.drawable.m0001,R.drawable.m0002,R.drawable.m0003,R.drawable.m0004,R.drawable.m0005,R.drawable.m0006,R.drawable.m0007,R.drawable.m0008,R.drawable.m0009,R.drawable.m0010,R.drawable.m0011,R.drawable.m0012,R.drawable.m0013,R.drawable.m0014,R.drawable.m0015,R.drawable.m0016,R.drawable.m0017,R.drawable.m0018,R.drawable.m0019,R.drawable.m0020,R.drawable.m0021,R.drawable.m0022,R.drawable.m0023,R.drawable.m0024,R.drawable.m0025,R.drawable.m0026,R.drawable.m0027,R.drawable.m0028,R.drawable.m0029,R.drawable.m0030,R.drawable.m0031,R.drawable.m0032,R.drawable.m0033,R.drawable.m0034,R.drawable.m0035,R.drawable.m0036,R.drawable.m0037,R.drawable.m0038,R.drawable.m0039,R.drawable.m0040,R.drawable.m0041	
	};
	
	public static final int[] k_id = new int[]{
		R.drawable.k0001,R.drawable.k0002,R.drawable.k0003,R.drawable.k0004,R.drawable.k0005,R.drawable.k0006,R.drawable.k0007,R.drawable.k0008,R.drawable.k0009,R.drawable.k0010,R.drawable.k0011,R.drawable.k0012,R.drawable.k0013,R.drawable.k0014,R.drawable.k0015,R.drawable.k0016,R.drawable.k0017,R.drawable.k0018,R.drawable.k0019,R.drawable.k0020,R.drawable.k0021	
	};
	
	/**
	 * Every entry is added as a 50 ms frame to both pixi0 and pixi1.
	 */
	public static final int[] p_id = new int[]{
		R.drawable.p0001,R.drawable.p0002,R.drawable.p0003,R.drawable.p0004,R.drawable.p0005,R.drawable.p0006,R.drawable.p0007,R.drawable.p0008,R.drawable.p0009,R.drawable.p0010,R.drawable.p0011,R.drawable.p0012,R.drawable.p0013,R.drawable.p0014,R.drawable.p0015,R.drawable.p0016,R.drawable.p0017,R.drawable.p0018,R.drawable.p0019,R.drawable.p0020,R.drawable.p0021,R.drawable.p0022,R.drawable.p0023,R.drawable.p0024,R.drawable.p0025,R.drawable.p0026,R.drawable.p0027,R.drawable.p0028,R.drawable.p0029,R.drawable.p0030,R.drawable.p0031,R.drawable.p0032,R.drawable.p0033,R.drawable.p0034,R.drawable.p0035	
	};
	
	/**
	 * The lilytc nodes get no image, only this position and liltc_wh's size, and are used as touch
	 * areas for lily0..lily4.
	 */
	public static final int[][] liltc_xy = new int[][]{
		new int[]{392,330},
		new int[]{595,355},
		new int[]{678,364},
		new int[]{711,442},
		new int[]{912,484}
	};
	
	public static final int[][] liltc_wh = new int[][]{
		new int[]{199,79},
		new int[]{63,63},
		new int[]{74,74},
		new int[]{99,83},
		new int[]{112,263}
	};
	
	public static final int[] lilyboke_id = new int[]{
		R.drawable.lilyboke4,R.drawable.lilyboke,R.drawable.lilyboke,R.drawable.lilyboke,R.drawable.lilyboke
	};
	
	public static final int[][] lilboke_xy = new int[][]{
		new int[]{379,323},
		new int[]{566,318},
		new int[]{645,330},
		new int[]{685,392},
		new int[]{857,474}
	};
	
	/**
	 * Engine that owns the scene state; its four overridden callbacks share the fields below.
	 */
	class ActionEngine extends MyEngine{
		
		public ActionEngine(Context context) {
			super(context);
		}
		
		/**
		 * _piximae is node pixi1, _pixiusiro is pixi0 and _root is mcAll, cached so that per-frame
		 * code skips the key lookups.
		 */
		private MyContent _piximae;
		private MyContent _pixiusiro; 
		private MyContent _root;
		private int stageWidth  = 1024;
		private int stageHeight = 1024;
		private Random rnd = new Random();
		/**
		 * One flag per candle index, 1 for burning and 0 for out; isCandle toggles it and
		 * reStartAction resets it.
		 */
		private int[] candles = new int[9];
		/**
		 * Index 0 holds the travel direction of pixi0 and index 1 that of pixi1, each 1 or -1; the
		 * kira and escape methods read it to match the side the pixie is moving toward.
		 */
		private int[] sayuu = {1,1};
	
		/**
		 * Boxed values that stay null until reStartAction loads them; roopAction reads them only
		 * after mSettting_flag is set, which happens after loading.
		 */
		private Boolean startcandle,kira_visible;
		
		private Boolean p_visible;
		
		private  boolean mSettting_flag;
		private long tm,boottime;
		/**
		 * Scratch values overwritten by each call that uses them; they carry no state between
		 * frames.
		 */
		private int len,index,nx,ny,ram,ktime,ytime;
		
		@Override
		public void startAction(){	
			// Clears the node tree before rebuilding it, so a repeated startAction does not stack
			// duplicate children.
			unsetAll();
			setPreviewX(0.5f);
			setBgColor(Color.BLACK,false);
			setViewSize(stageWidth,stageHeight,0.5f);

			//背景
			set("mcAll");
			_root = get("mcAll");
			_root.easeMove(4,1.0f,0);

			_root.set("bg");
			_root.get("bg").addImage(R.drawable.bg);
			
			//キラキラのセットはランダム・キラキラしてる
			boottime = SystemClock.uptimeMillis();
			// Both boottime and len must be set before the tubu loop, because ShineSet reads
			// boottime and setKiraXY reads len.
			len = stpxy.length;
			
			for (int i = 0; i < tubuNum; i++){
				_root.set("tubu"+i);
				_root.get("tubu"+i).addImage(R.drawable.shine);	  
				ShineSet(_root.get("tubu"+i));
			}
			//灯火1
			for(int i = 0; i < 9; i++){
		  		set("h"+i);
		  		get("h"+i).easeMove(4,1.0f,0);
		  		get("h"+i).set("boke");
		  		get("h"+i).set("burn");
		  		get("h"+i).set("kesu");
		  		get("h"+i).get("boke").addImage(h_id[i]);
		  		
		  		// Frame delay between 50 and 90 in steps of 10: for example, draws of 1 and 2 give
		  		// (1+5)*10 + 2*10 = 80.
		  		ktime = (rnd.nextInt(3)+5)*10 + (rnd.nextInt(3)*10);
		  		
		  		for(int m = 0; m < 41; m++) get("h"+i).get("burn").addImage(m_id[m],ktime);
				for(int k = 0; k < 21; k++) get("h"+i).get("kesu").addImage(k_id[k],50);
		  		get("h"+i).get("boke").nowX = h_xy[i][0];
		  		get("h"+i).get("boke").nowY = h_xy[i][1];
		  		get("h"+i).get("burn").setBasePoint(0);
				get("h"+i).get("kesu").setBasePoint(0);
		  		get("h"+i).get("burn").nowX = get("h"+i).get("kesu").nowX = fire_xy[i][0];
		  		get("h"+i).get("burn").nowY = get("h"+i).get("kesu").nowY = fire_xy[i][1];
		  		get("h"+i).get("burn").nowScaleX = get("h"+i).get("kesu").nowScaleX = get("h"+i).get("burn").nowScaleY = get("h"+i).get("kesu").nowScaleY = fire_sca[i];
		  		get("h"+i).get("burn").nowAlpha = get("h"+i).get("kesu").nowAlpha = fire_al[i];
				get("h"+i).nowX = htc_xy[i][0];
				get("h"+i).nowY = htc_xy[i][1];
				get("h"+i).setWidth(htc_wh[i][0]);
				get("h"+i).setHeight(htc_wh[i][1]);
				get("h"+i).get("kesu").visible = false;
				get("h"+i).get("burn").startImage(true);
				
			}
			
			//スズ左
			set("suzuL");
			get("suzuL").easeMove(4,1.0f,0);
			get("suzuL").addImage(R.drawable.suzu_l);
			get("suzuL").nowX = 27;
			get("suzuL").nowY = 159;
			// firstSet leaves suzuL transparent with its steps added but not started; a touch on
			// suzuLtc starts them through isAnim.
			firstSet(get("suzuL"));
			
			set("suzuLtc");
			get("suzuLtc").easeMove(4,1.0f,0);
			get("suzuLtc").addImage(R.drawable.tcl);
			get("suzuLtc").nowX = 93;
			get("suzuLtc").nowY = 150;
			get("suzuLtc").nowDegrees = 35;
			get("suzuLtc").nowAlpha = 0;
			
			//リリー
			for(int i = 0; i < 4; i++){
		  		set("lily"+i);
		  		get("lily"+i).easeMove(4,1.0f,0);
		  		get("lily"+i).set("yuri");
		  		get("lily"+i).get("yuri").addImage(lilyboke_id[i]);
		  		get("lily"+i).get("yuri").setBasePoint(1);
		  		get("lily"+i).get("yuri").nowScaleX = get("lily"+i).get("yuri").nowScaleY = lilboke_sca[i];
		  		get("lily"+i).nowX = lilboke_xy[i][0];
		  		get("lily"+i).nowY = lilboke_xy[i][1];
		  		firstSet(get("lily"+i));
		  		
		  		set("lilytc"+i);
		  		get("lilytc"+i).setWidth(liltc_wh[i][0]);
		  		get("lilytc"+i).setHeight(liltc_wh[i][1]);
		  		get("lilytc"+i).nowX = liltc_xy[i][0];
		  		get("lilytc"+i).nowY = liltc_xy[i][1];
			}
			
			//ピクシ(後ろ向き)
			set("pixi0");
			get("pixi0").easeMove(4,1.0f,0);
			// Scaled 0.7 vertically to match the ±0.7 horizontal scale applied in setYouseiUsiro.
			_pixiusiro = get("pixi0");
			for(int i = 0; i < p_id.length; i++) _pixiusiro.addImage(p_id[i],50);
			_pixiusiro.nowScaleY = 0.7f;
			
			//ピクシ後ろキラ
			set("pkira0");
			get("pkira0").easeMove(4,1.0f,0);
			
			// Three nested levels, so Psetkira* can give each level its own step: the outer node
			// moves, kirasca scales and kirarota rotates.
			for(int i=0; i < pkiranum; i++){
				get("pkira0").set("kira" + i);
				get("pkira0").get("kira"+ i).set("kirasca");
				get("pkira0").get("kira"+ i).get("kirasca").set("kirarota");
				get("pkira0").get("kira"+ i).get("kirasca").get("kirarota").addImage(R.drawable.kira);
				
			}
			
			//スズ
			set("suzu");
			get("suzu").easeMove(4,1.0f,0);
			get("suzu").addImage(R.drawable.suzu);
			
			//スズ右
			set("suzuR");
			get("suzuR").easeMove(4,1.0f,0);
			get("suzuR").addImage(R.drawable.suzu_r);
			
			firstSet(get("suzuR"));
			
			set("suzuRtc");
			get("suzuRtc").easeMove(4,1.0f,0);
			get("suzuRtc").easeMove(4,1.0f,0);
			get("suzuRtc").addImage(R.drawable.tcl);
			get("suzuRtc").nowX = 770;
			get("suzuRtc").nowY = 225;
			get("suzuRtc").nowDegrees = -40;
			get("suzuRtc").nowAlpha = 0;
			
			get("suzu"   ).nowX = get("suzuR").nowX = 682;
			get("suzu"   ).nowY = get("suzuR").nowY = 185;
			
			//キノコ
			set("kinoko").set("kino");
			get("kinoko").easeMove(4,1.0f,0);
			get("kinoko").get("kino").addImage(R.drawable.kinokohikari);
			get("kinoko").get("kino").nowY = -200;
			get("kinoko").nowX = 0;
			get("kinoko").nowY = 468;
			get("kinoko").setWidth(187);
			get("kinoko").setHeight(187);
			// The steps go on the kino child, and isKinokoAnim checks kino's animStartFlag to
			// refuse a restart.
			firstSet(get("kinoko").get("kino"));
			
			//キノコ光
			get("kinoko").set("housiMC");
			// Each housi node has a yure child; setHousi drifts the child while fading and scaling
			// the parent.
			for(int i = 0; i < housiNum; i++){
				get("kinoko").get("housiMC").set("h"+i);
				get("kinoko").get("housiMC").get("h"+i).set("yure");
				get("kinoko").get("housiMC").get("h"+i).get("yure").addImage(R.drawable.housi);
			}
			//リリー(テマエ)
			set("temaelily");
			get("temaelily").easeMove(4,1.0f,0);
			get("temaelily").addImage(R.drawable.lil);
			get("temaelily").nowX = 855;
			get("temaelily").nowY = 435;
			
			set("lily4");
			get("lily4").easeMove(4,1.0f,0);
	  		get("lily4").set("yuri");
	  		get("lily4").get("yuri").setBasePoint(1);
	  		get("lily4").get("yuri").addImage(lilyboke_id[4]);
	  		get("lily4").get("yuri").nowScaleX = get("lily4").get("yuri").nowScaleY = lilboke_sca[4];
	  		get("lily4").nowX = lilboke_xy[4][0];
	  		get("lily4").nowY = lilboke_xy[4][1];
	  		// Built after temaelily, unlike lily0..lily3, which are built in the earlier loop.
	  		firstSet(get("lily4"));
	  		
	  		set("lilytc4");
	  		get("lilytc4").setWidth(liltc_wh[4][0]);
	  		get("lilytc4").setHeight(liltc_wh[4][1]);
	  		get("lilytc4").nowX = liltc_xy[4][0];
	  		get("lilytc4").nowY = liltc_xy[4][1];
			
			//ピクシ(前)
			set("pixi1");
			get("pixi1").easeMove(4,1.0f,0);
			_piximae = get("pixi1");
			for(int i = 0; i < p_id.length; i++) _piximae.addImage(p_id[i],50);
			
			//ピクシキラキラ(前)
			set("pkira1");
			get("pkira1").easeMove(4,1.0f,0);
			
			// Same nesting as pkira0, for the front pixie.
			for(int i=0; i < pkiranum; i++){
				get("pkira1").set("kira" + i);
				get("pkira1").get("kira"+ i).set("kirasca");
				get("pkira1").get("kira"+ i).get("kirasca").set("kirarota");
				get("pkira1").get("kira"+ i).get("kirasca").get("kirarota").addImage(R.drawable.kira);
				
			}
			
			//EFFECT
			for(int i = 0; i < KNUM; i++){
				set("kira"+i).set("kirakira");
				get("kira"+i).get("kirakira").addImage(R.drawable.kira);
				get("kira"+i).visible = false;
				// kiraarr.get(i) is the kirakira child of "kira"+i, because both are filled in
				// this one loop in index order; roopAction relies on that pairing.
				kiraarr.add(get("kira"+i).get("kirakira"));
			}
		}
		
		/**
		 * Shows the burn and boke children, hides kesu and restarts burn; the caller must set
		 * candles[i] to 1 to match.
		 */
		public void setCandle(MyContent myc){
			myc.get("burn").visible = true;
			myc.get("kesu").visible = false;
			myc.get("boke").visible = true;
			myc.get("burn").startImage(true);
		}
		
		
		/**
		 * Hides all three children; the caller sets candles[i] to 0 so that the next tap through
		 * isCandle relights the candle.
		 */
		public void UnsetCandle(MyContent myc){
			myc.get("burn").visible = false;
			myc.get("kesu").visible = false;
			myc.get("boke").visible = false;
		}
		
		/**
		 * Adds two 500-step anims aimed at alpha 255 and then 0, places the node, and starts it
		 * with a time offset of 0..999 before boottime, so the twenty tubu sparkles do not pulse
		 * in phase.
		 */
		public void ShineSet(MyContent myc){
			tm = (long)(rnd.nextFloat()*1000);
			myc.addAnim(500);
			myc.addAnim(500);
			myc.getAnim(0).toAlpha(255,2);
			myc.getAnim(1).toAlpha(0,2);
			setKiraXY(myc);
			myc.startAnim(false,boottime-tm);
		}
		
		/**
		 * For example, if row 0 {440,214,464,277} is drawn, x falls in 440..463, y in 214..276,
		 * and scale in 0.1..1.1.
		 */
		public void setKiraXY(MyContent myc){
			index = rnd.nextInt(len);
			ram = stpxy[index][2] - stpxy[index][0];
			nx = stpxy[index][0] + rnd.nextInt(ram);
			ram = stpxy[index][3] - stpxy[index][1];
			ny = stpxy[index][1] + rnd.nextInt(ram);
			myc.nowScaleX = myc.nowScaleY = rnd.nextFloat() + 0.1f;
			myc.nowX = nx;
			myc.nowY = ny;
		}
		
		/**
		 * Sets alpha to 0 and adds three steps (toward 255, held at 255, back to 0) without
		 * starting them; touchAction starts them later.
		 */
		public void firstSet(MyContent myc){	
			myc.nowAlpha = 0;
			myc.addAnim(1000);
			myc.addAnim(2000);
			myc.addAnim(1500);
			myc.getAnim(0).toAlpha(255,2);
			myc.getAnim(1).toAlpha(255);
			myc.getAnim(2).toAlpha(0,2);
		}
		
		/**
		 * Reads the three preference keys, each defaulting to true, and rebuilds candle, housi and
		 * pixie state from them; mSettting_flag is set only at the end.
		 */
		@Override
		public void reStartAction(int width,int height){
			sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			p_visible = sp.getBoolean("pix",true);
			startcandle = sp.getBoolean("rousoku",true);
			kira_visible = sp.getBoolean("tckira",true);
			prefchangable = false;
			
			//灯火1
			if(startcandle){
				for(int i = 0; i < 9; i++){
			  		candles[i] = 1;
			  		setCandle(get("h"+i));
				}
			}else{
				for(int i = 0; i < 9; i++){
					candles[i] = 0;
					UnsetCandle(get("h"+i));
				}
			}
			// Housi nodes start invisible and appear only through setHousi after the kinoko is
			// touched.
			for(int i = 0; i < housiNum; i++){
				get("kinoko").get("housiMC").get("h"+i).nowAlpha = 0;
			}
			// setYouseiUsiro and setYouseiMae must run first: they assign sayuu and the pixie
			// positions that PsetkiraUsiro and PsetkiraMae read.
			if(p_visible){
				setYouseiUsiro();
				setYouseiMae();
				for(int i=0; i < pkiranum; i++){
					get("pkira0").get("kira"+ i).stopAnim();
					get("pkira0").get("kira"+ i).get("kirasca").stopAnim();
					get("pkira0").get("kira"+ i).get("kirasca").get("kirarota").stopAnim();
					PsetkiraUsiro(get("pkira0").get("kira" + i));
					get("pkira1").get("kira"+ i).stopAnim();
					get("pkira1").get("kira"+ i).get("kirasca").stopAnim();
					get("pkira1").get("kira"+ i).get("kirasca").get("kirarota").stopAnim();
					PsetkiraMae(get("pkira1").get("kira" + i));
				}
				// Exactly one pixie, together with its own kira group, is shown at a time, chosen
				// with even odds.
				if(rnd.nextInt(2)==0){
					get("pixi0").visible = true;
					get("pixi1").visible = false;
					get("pkira0").visible = true;
					get("pkira1").visible = false;
				}else{
					get("pixi0").visible = false;
					get("pixi1").visible = true;
					get("pkira1").visible = true;
					get("pkira0").visible = false;
				}
			}else{
				get("pixi0").visible = false;
				get("pixi1").visible = false;
				get("pkira0").visible = false;
				get("pkira1").visible = false;
			}
			
			//ガーベジして終了!!
			System.gc();
			// Only this method sets the flag to true, so roopAction stays idle after a preference
			// change until it runs again.
			mSettting_flag = true;
		}
		
		/**
		 * Moves pixi1 across the stage in four legs through the 1/4, 1/2 and 3/4 points. The first
		 * leg lasts 3000..4999 and each later leg 2000..3999. The start y is 512 plus a value in
		 * -200..199, giving 312..711.
		 */
		public void setYouseiMae(){
			_piximae.stopImage();
			_piximae.removeAnim();
			_piximae.nowY = stageHeight / 2 + rnd.nextInt(400) - 200;
			ytime = rnd.nextInt(2000)+3000;
			_piximae.addAnim(ytime);
			ytime = rnd.nextInt(2000)+2000;
			_piximae.addAnim(ytime);
			ytime = rnd.nextInt(2000)+2000;
			_piximae.addAnim(ytime);
			ytime = rnd.nextInt(2000)+2000;
			_piximae.addAnim(ytime);
			
			sayuu[1] = sayuurandom();
			
			if(sayuu[1]==1){
				_piximae.nowScaleX = 1;
				// Starts off-screen on the left, between 0 and 255 pixels beyond the node's own
				// width.
				_piximae.nowX = 0 - _piximae.getWidth() - rnd.nextInt(256);
				_piximae.getAnim(0).toMove(stageWidth * 0.25f,stageHeight / 2 + rnd.nextInt(400) - 200,2);
				_piximae.getAnim(1).toMove(stageWidth * 0.5f, stageHeight / 2 + rnd.nextInt(200) - 100);
				_piximae.getAnim(2).toMove(stageWidth * 0.75f,stageHeight / 2 + rnd.nextInt(200) - 100);
				// Ends at x 1029..1156, past the 1024-wide stage, so the pixie leaves before
				// roopAction reuses it.
				_piximae.getAnim(3).toMove(stageWidth + 5 + rnd.nextInt(128),stageHeight / 2 + rnd.nextInt(400) - 200,1);
			}else{
				// Mirrored path: the scale flips to -1 and the pixie enters from the right.
				_piximae.nowScaleX = -1;
				_piximae.nowX = stageWidth + rnd.nextInt(256);
				_piximae.getAnim(0).toMove(stageWidth * 0.75f,stageHeight / 2 + rnd.nextInt(400) - 200,2);
				_piximae.getAnim(1).toMove(stageWidth * 0.5f,stageHeight / 2 + rnd.nextInt(200) - 100);
				_piximae.getAnim(2).toMove(stageWidth * 0.25f,stageHeight / 2 + rnd.nextInt(200) - 100);
				_piximae.getAnim(3).toMove(0 - _piximae.getWidth() - rnd.nextInt(128),stageHeight / 2 + rnd.nextInt(400) - 200,1);
			}
			_piximae.startImage(true);
			_piximae.startAnim(false);
		}
		
		/**
		 * Same four-leg path as setYouseiMae but higher on the stage and slower: the start y is
		 * 300..329, the middle targets lie in 200..249, the final y in 140..239, and leg lengths
		 * range from 3000 to 5999.
		 */
		public void setYouseiUsiro(){
			_pixiusiro.stopImage();
			_pixiusiro.removeAnim();
			_pixiusiro.nowY = rnd.nextInt(30) + 300;
			ytime = rnd.nextInt(2000)+4000;
			_pixiusiro.addAnim(ytime);
			ytime = rnd.nextInt(2000)+3000;
			_pixiusiro.addAnim(ytime);
			ytime = rnd.nextInt(2000)+3000;
			_pixiusiro.addAnim(ytime);
			ytime = rnd.nextInt(2000)+4000;
			_pixiusiro.addAnim(ytime);
			
			sayuu[0] = sayuurandom();
			
			if(sayuu[0]==1){
				_pixiusiro.nowScaleX = 0.7f;
				_pixiusiro.nowX = 0 - _pixiusiro.getWidth() - rnd.nextInt(256);
				_pixiusiro.getAnim(0).toMove(stageWidth * 0.25f,            rnd.nextInt(100) + 250 - 50 ,2);
				_pixiusiro.getAnim(1).toMove(stageWidth * 0.5f,             rnd.nextInt(50) + 200);
				_pixiusiro.getAnim(2).toMove(stageWidth * 0.75f,            rnd.nextInt(50) + 200);
				_pixiusiro.getAnim(3).toMove(stageWidth + 5 + rnd.nextInt(128),rnd.nextInt(100) + 190 - 50,1);
			}else{
				_pixiusiro.nowScaleX = -0.7f;
				_pixiusiro.nowX = stageWidth + rnd.nextInt(256);
				_pixiusiro.getAnim(0).toMove(stageWidth * 0.75f,rnd.nextInt(100) + 250 - 50,2);
				_pixiusiro.getAnim(1).toMove(stageWidth * 0.5f, rnd.nextInt(50) + 200);
				_pixiusiro.getAnim(2).toMove(stageWidth * 0.25f,rnd.nextInt(50) + 200);
				_pixiusiro.getAnim(3).toMove(0 - _pixiusiro.getWidth() - rnd.nextInt(128),rnd.nextInt(100) + 190 - 50,1);
			}
			_pixiusiro.startImage(true);
			_pixiusiro.startAnim(false);
		}
		
		/**
		 * Resets a housi node. The yure child starts at x 30..159 and y 0..39 and drifts over 5000
		 * toward dx -45..44 and y -100..-198. The parent's scale is 0.5..1.0, it fades in over
		 * 2000..2900 and out over 1000..2900.
		 */
		public void setHousi(MyContent myc){
			myc.removeAnim();
			myc.get("yure").removeAnim();
			myc.nowAlpha = 0;
			myc.get("yure").nowX = rnd.nextInt(130) + 30;
			myc.get("yure").nowY = rnd.nextInt(40);
			myc.nowScaleX = myc.nowScaleY = rnd.nextFloat()*0.5f + 0.5f;
			myc.get("yure").addAnim(5000);
			myc.get("yure").getAnim(0).toMove(myc.get("yure").nowX + rnd.nextInt(90) - 45, - 100 - rnd.nextInt(99));
			myc.addAnim(rnd.nextInt(10) * 100 + 2000);
			myc.addAnim(rnd.nextInt(20) * 100 + 1000);
			myc.getAnim(0).toAlpha(255);
			myc.getAnim(1).toAlpha(0);
			myc.get("yure").startAnim(false);
			myc.startAnim(false);
		}
		
		/**
		 * Restarts one kira of pkira0 near pixi0. All three levels lose their old steps first. It
		 * spawns at scale 0.3..0.8, offset 120..139 or 150..169 in x by direction and 105..119 in
		 * y, then falls 25 while shrinking toward 0.1 and spinning 360.
		 */
		public void PsetkiraUsiro(MyContent myc){
			myc.get("kirasca").get("kirarota").removeAnim();
			myc.get("kirasca").removeAnim();
			myc.removeAnim();
			myc.get("kirasca").get("kirarota").nowDegrees = 0;
			myc.get("kirasca").nowScaleX = myc.get("kirasca").nowScaleY = 0.3f + rnd.nextFloat()*0.5f;
			myc.get("kirasca").nowX = 0 - myc.get("kirasca").getWidth() / 2;
			
			if(sayuu[0]==1){
				myc.nowX = _pixiusiro.nowX + 120 + rnd.nextInt(20);
			}else{
				myc.nowX = _pixiusiro.nowX + 150 + rnd.nextInt(20);
			}
			myc.nowY = _pixiusiro.nowY + 105 + rnd.nextInt(15);
			
			myc.addAnim(500);
			if(sayuu[0]==1){
				myc.getAnim(0).toMove(myc.nowX - 8,myc.nowY + 25);
			}else{
				myc.getAnim(0).toMove(myc.nowX - myc.get("kirasca").getWidth() / 2,myc.nowY + 25);
			}
			myc.get("kirasca").addAnim(400);
			myc.get("kirasca").getAnim(0).toScale(0.1f,0.1f);
			myc.get("kirasca").get("kirarota").addAnim(500);
			myc.get("kirasca").get("kirarota").getAnim(0).toRotate(360);
			myc.visible = true;
			myc.startAnim();
			myc.get("kirasca").startAnim();
			myc.get("kirasca").get("kirarota").startAnim();
		}
		
		/**
		 * Front version of PsetkiraUsiro, for pixi1. It uses a larger scale of 1..2, offsets of
		 * 180..189 or 200..209 in x and 110..129 in y, and a 40-pixel fall.
		 */
		public void PsetkiraMae(MyContent myc){
			myc.get("kirasca").get("kirarota").removeAnim();
			myc.get("kirasca").removeAnim();
			myc.removeAnim();
			myc.get("kirasca").get("kirarota").nowDegrees = 0;
			myc.get("kirasca").nowScaleX = myc.get("kirasca").nowScaleY = 1 + rnd.nextFloat();
			myc.get("kirasca").nowX = 0 - myc.get("kirasca").getWidth() / 2;
			
			if(sayuu[1]==1){
				myc.nowX = _piximae.nowX + 180 + rnd.nextInt(10);
			}else{
				myc.nowX = _piximae.nowX + 200 + rnd.nextInt(10);
			}
			myc.nowY = _piximae.nowY + 110 + rnd.nextInt(20);
			
			myc.addAnim(500);
			if(sayuu[1]==1){
				myc.getAnim(0).toMove(myc.nowX - myc.get("kirasca").getWidth() / 2,myc.nowY + 40);
			}else{
				myc.getAnim(0).toMove(myc.nowX - 30 - myc.get("kirasca").getWidth() / 2,myc.nowY + 40);
			}
			myc.get("kirasca").addAnim(500);
			myc.get("kirasca").getAnim(0).toScale(0.1f,0.1f);
			myc.get("kirasca").get("kirarota").addAnim(500);
			myc.get("kirasca").get("kirarota").getAnim(0).toRotate(360);
			myc.visible = true;
			myc.startAnim();
			myc.get("kirasca").startAnim();
			myc.get("kirasca").get("kirarota").startAnim();
		}
		
		/**
		 * Per-frame work, skipped entirely until reStartAction has set mSettting_flag.
		 */
		@Override
		public void roopAction(long nowTime,long oneTime,float xOffset,float yOffset){			
			if(mSettting_flag == true){
				for(int i = 0; i < tubuNum; i++){
					// An idle tubu has a 1-in-5 chance each frame to jump to a new random spot and
					// replay, which spreads out the restarts.
					if(!_root.get("tubu"+i).animStartFlag){
						if(rnd.nextInt(5)==0){
							setKiraXY(_root.get("tubu"+i));
							_root.get("tubu"+i).startAnim();
						}
					}
				}
				if(p_visible){
					// When the shown pixie's anim has stopped, a fresh pass is started on a random
					// side; both branches show one pixie and its kira group and hide the other
					// pair.
					if(!_piximae.animStartFlag&&get("pixi1").visible){
						if(rnd.nextInt(2)==0){
							get("pixi0").visible = true;
							get("pixi1").visible = false;
							get("pkira0").visible = true;
							get("pkira1").visible = false;
							setYouseiUsiro();
						}else{
							get("pixi0").visible = false;
							get("pixi1").visible = true;
							get("pkira1").visible = true;
							get("pkira0").visible = false;
							setYouseiMae();
						}
					}else if(!_pixiusiro.animStartFlag&&get("pixi0").visible){
						if(rnd.nextInt(2)==0){
							get("pixi0").visible = true;
							get("pixi1").visible = false;
							get("pkira0").visible = true;
							get("pkira1").visible = false;
							setYouseiUsiro();
						}else{
							get("pixi0").visible = false;
							get("pixi1").visible = true;
							get("pkira1").visible = true;
							get("pkira0").visible = false;
							setYouseiMae();
						}
					}
					for(int i=0; i < pkiranum; i++){
						// toScale aims kirasca at 0.1, below this 0.2 threshold, so a kira is
						// treated as finished near the end of its shrink. It is then hidden and
						// has a 1-in-30 chance per frame to respawn at the pixie's current
						// position.
						if(get("pkira1").get("kira" + i).get("kirasca").nowScaleX <= .2f){
							get("pkira1").get("kira" + i).stopAnim();
							get("pkira1").get("kira" + i).get("kirasca").stopAnim();
							get("pkira1").get("kira" + i).get("kirasca").get("kirarota").stopAnim();
							get("pkira1").get("kira" + i).visible = false;
							if(rnd.nextInt(30)==0){
								PsetkiraMae(get("pkira1").get("kira" + i));
							}
						}
					}
					for(int i=0; i < pkiranum; i++){
						if(get("pkira0").get("kira" + i).get("kirasca").nowScaleX <= .2f){
							get("pkira0").get("kira" + i).stopAnim();
							get("pkira0").get("kira" + i).get("kirasca").stopAnim();
							get("pkira0").get("kira" + i).get("kirasca").get("kirarota").stopAnim();
							get("pkira0").get("kira" + i).visible = false;
							if(rnd.nextInt(30)==0){
								PsetkiraUsiro(get("pkira0").get("kira" + i));
							}
						}
					}
				}
				
				//EFFECT
				if(kira_visible){
					// Each frame a visible kira moves its kirakira child down by nextInt(4)+iplus
					// pixels (1..4, or 2..5 when i is a multiple of 3), re-rolls its alpha to
					// 128..255 and its scale to 0.1..1.1.
					for(int i = 0; i < KNUM; i++){
						kk = kiraarr.get(i);
						if(get("kira"+i).visible){
							int iplus = (i % 3 == 0)?2:1;
							kk.nowY += rnd.nextInt(4)+1 * iplus;
							kk.nowAlpha = rnd.nextInt(128) + 128;
							kk.nowScaleX = rnd.nextFloat() + 0.1f;
							kk.nowScaleY = kk.nowScaleX;
							get("kira"+i).nowAlpha =  getalp(get("kira"+i).nowAlpha);
							// getalp lowers alpha by 0..9 on about half the frames, so a kira
							// starting at 255 lasts about 113 frames on average before it is
							// hidden.
							if(get("kira"+i).nowAlpha <= 0){
								get("kira"+i).visible = false;
							}
						}
					}
				}
				
			}
		}
		
		/**
		 * Restarts the node's steps, for example the firstSet fade on a bell or lily.
		 */
		public void isAnim(MyContent myc){
			myc.startAnim(false);
		}
		
		/**
		 * With even odds, returns a minus 0..9, otherwise a unchanged; the result can drop below
		 * 0.
		 */
		public int getalp(int a){
			int aa;
			if(rnd.nextInt(2)==0){
				aa = a - rnd.nextInt(10);
			}else{
				aa = a;
			}
			return aa;
		}
		
		/**
		 * Toggles candle n. A lit candle stops its burn frames and plays kesu once, while an unlit
		 * one stops kesu and restarts burn. Values other than 0 or 1 leave it unchanged.
		 */
		public void isCandle(MyContent myc,int n){
			if(candles[n] == 1){
				myc.get("burn").stopImage();
				myc.get("burn").visible = false;
				myc.get("kesu").visible = true;
				myc.get("boke").visible = false;
				myc.get("kesu").startImage(false);
				candles[n] = 0;
			}else if(candles[n] == 0){
				myc.get("kesu").stopImage();
				myc.get("burn").visible = true;
				myc.get("kesu").visible = false;
				myc.get("boke").visible = true;
				myc.get("burn").startImage(true);
				candles[n] = 1;
			}
		}
		
		/**
		 * Ignores taps while kino's steps are still running, so repeated touches do not reset the
		 * housi drift mid-flight.
		 */
		public void isKinokoAnim(MyContent myc){
			if(myc.animStartFlag){
				return;
			}
			myc.startAnim(false);
			for(int i = 0; i < housiNum; i++){
				setHousi(get("kinoko").get("housiMC").get("h"+i));
			}
		}
		
		/**
		 * Set by prefChangeAction; true only when the engine is visible outside preview mode.
		 */
		private boolean prefchangable;
		/**
		 * Next pool slot for setKira, always in 0..KNUM-1.
		 */
		private int kcnt;
		private ArrayList<MyContent> kiraarr = new ArrayList<MyContent>();
		private MyContent kk;
		
		/**
		 * Reuses pool slot kcnt: places the kirakira child at x-40..x+39 and y-50..y+29, tilted
		 * 0..44 degrees, at full alpha. The oldest kira is overwritten once all 100 slots are
		 * used.
		 */
		public void setKira(int xx,int yy){
			get("kira"+kcnt).get("kirakira").nowX = rnd.nextInt(80) +xx - 40;
			get("kira"+kcnt).get("kirakira").nowY = rnd.nextInt(80) +yy - 50;
			get("kira"+kcnt).get("kirakira").nowDegrees = rnd.nextInt(45);
			get("kira"+kcnt).nowAlpha = 255;
			get("kira"+kcnt).visible = true;
			kcnt++;
			if(kcnt >= KNUM){
				kcnt = 0;
			}
		}
		
		/**
		 * Replaces the rest of pixi0's path with one 2000..2999 leg that exits on its travel side.
		 * For example, at nowX 400 with direction 1, the target x is 1424. With direction -1 it is
		 * -width-624.
		 */
		public void nigeYouseiUsiro(){
			_pixiusiro.stopAnim();
			_pixiusiro.removeAnim();
			ytime = rnd.nextInt(1000)+2000;
			_pixiusiro.addAnim(ytime);
			if(sayuu[0]==1){
				_pixiusiro.getAnim(0).toMove(stageWidth + _pixiusiro.nowX,            rnd.nextInt(100) + 250 - 50 ,2);
			}else{
				_pixiusiro.getAnim(0).toMove(0 - _pixiusiro.getWidth() - (stageWidth - _pixiusiro.nowX),            rnd.nextInt(100) + 250 - 50 ,2);
			}
			_pixiusiro.startAnim(false);
		}
		
		/**
		 * Same escape for pixi1, with a shorter leg of 1500..2499 and a y range of 312..711.
		 */
		public void nigeYouseiMae(){
			_piximae.stopAnim();
			_piximae.removeAnim();
			ytime = rnd.nextInt(1000)+1500;
			_piximae.addAnim(ytime);
			if(sayuu[1]==1){
				_piximae.getAnim(0).toMove(stageWidth + _piximae.nowX,stageHeight / 2 + rnd.nextInt(400) - 200,2);
			}else{
				_piximae.getAnim(0).toMove(0 - _piximae.getWidth() - (stageWidth - _piximae.nowX),stageHeight / 2 + rnd.nextInt(400) - 200,2);
			}
			_piximae.startAnim(false);
		}
		
		/**
		 * In preview, the scene reacts to action 0; otherwise it reacts to action 3. The pixie
		 * check, the bell/mushroom/lily chain and the nine candle checks are separate, so one
		 * touch can trigger one of each, and overlapping candles all toggle.
		 */
		@Override
		public void touchAction(int action,int x,int y){
			if(isPreview()){
				if(action==0){
					if(isTouch("pixi0",x,y)){
						nigeYouseiUsiro();
					}else if(isTouch("pixi1",x,y)){
						nigeYouseiMae();
					}
					if(isTouch("suzuLtc",x,y)){
						isAnim( get("suzuL"));
					}else if(isTouch("suzuRtc",x,y)){
						isAnim( get("suzuR"));
					}else if(isTouch("kinoko",x,y)){
						isKinokoAnim( get("kinoko").get("kino"));
					}else if(isTouch("lilytc0",x,y)){
						isAnim( get("lily0"));
					}else if(isTouch("lilytc1",x,y)){
						isAnim( get("lily1"));
					}else if(isTouch("lilytc2",x,y)){
						isAnim( get("lily2"));
					}else if(isTouch("lilytc3",x,y)){
						isAnim( get("lily3"));
					}else if(isTouch("lilytc4",x,y)){
						isAnim( get("lily4"));
					}
					for(int i = 0; i < 9; i++){
						if(isTouch("h"+i,x,y)){
							isCandle(get("h"+i),i);
						}
					}
				}
			}else{
				if(action==3){
					if(isTouch("pixi0",x,y)){
						nigeYouseiUsiro();
					}else if(isTouch("pixi1",x,y)){
						nigeYouseiMae();
					}
					if(isTouch("suzuLtc",x,y)){
						isAnim( get("suzuL"));
					}else if(isTouch("suzuRtc",x,y)){
						isAnim( get("suzuR"));
					}else if(isTouch("kinoko",x,y)){
						isKinokoAnim( get("kinoko").get("kino"));
					}else if(isTouch("lilytc0",x,y)){
						isAnim( get("lily0"));
					}else if(isTouch("lilytc1",x,y)){
						isAnim( get("lily1"));
					}else if(isTouch("lilytc2",x,y)){
						isAnim( get("lily2"));
					}else if(isTouch("lilytc3",x,y)){
						isAnim( get("lily3"));
					}else if(isTouch("lilytc4",x,y)){
						isAnim( get("lily4"));
					}
					for(int i = 0; i < 9; i++){
						if(isTouch("h"+i,x,y)){
							isCandle(get("h"+i),i);
						}
					}
				}
			}
			
			//EFFECT
			if(kira_visible){
				// Action 0 spawns three kira at once. Action 1 spawns one only when x is divisible
				// by 3 or y by 4: for example, (30,7) spawns one and (31,7) does not.
				if(action==0){
					setKira(x,y);
					setKira(x,y);
					setKira(x,y);
				}else if(action==1){
					if(x%3==0||y%4==0) setKira(x,y);
				}
			}
		}
		
		/**
		 * Stops roopAction at once. When visible outside preview, it cycles the base visibility
		 * off and on with a gc in between; mSettting_flag stays false until reStartAction runs.
		 */
		@Override
		public void prefChangeAction(String key){
			mSettting_flag = false;
			if(isVisible()){
				if(isPreview()){
					prefchangable = false;
				}else{
					prefchangable = true;
				}
			}
			if(prefchangable&&isVisible()){
				super.onVisibilityChanged(false);
				System.gc();
				super.onVisibilityChanged(true);
			}
        }
		
		/**
		 * Maps nextInt(2) to -1 or 1 with equal odds; the pixie code compares the result only to
		 * 1.
		 */
		public int sayuurandom(){
			int LR = rnd.nextInt(2);
			if(LR==0) LR = -1;
			return LR;
		}
		
		/**
		 * Points the base engine at the same preference file that reStartAction reads.
		 */
		@Override
		public String prefName(){
			return SHARED_PREFS_NAME;
		}
	}
}
