/*
 * Runs a falling-coin sorting game inside one Android View. A background thread calls pgl about
 * every 10 ms to advance the game, while onDraw paints the current screen and then invalidates
 * itself to ask for the next frame. The constructor opens an SQLite database for scores and
 * settings and starts stuffLoader, which calls init to build paints, bitmaps and buttons, then
 * either sets finishedLoading or switches to the can't-load screen. Touches and the back key drive
 * nextScreen and goBack, which move between the loading, main, running, options and high-score
 * screens. The enemies table, catchers, score and flags are read and written by both the UI thread
 * and the game thread.
 */
package org.alravo;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.admob.android.ads.AdView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class myCanvas extends View implements Runnable{
	/**
	 * Vertical layout cursor: onDraw resets it to 20 each frame and the draw methods push it down
	 * as they place items; initButtons also uses it to stack the menu buttons.
	 */
	int yStart;

	/**
	 * catchX is width/8 and catchPadding is width/4, so on a 480-wide screen the four catcher
	 * columns sit at x 60, 180, 300 and 420; catchY is set in init from the bin image height.
	 */
	int xOffset,catchX,catchY,catchPadding;

	Paint white,whiteText,semiTransparent,general,pausedPaint,newLevelPaint,blackFont,healthPaint;
	
	/**
	 * Starts on the loading screen and changes only through nextScreen.
	 */
	public int current_screen = screen_loading;
	public static final int screen_loading = -1;
	public static final int screen_main = 0;
	public static final int screen_running = 1;
	public static final int screen_options = 2;
	public static final int screen_fin = 3;
	/**
	 * Chosen when init finds a landscape view; onDraw draws it only while init is still false.
	 */
	public static final int screen_cantLoad = -2;


	
	Bitmap background,logo,volumeon,volumeoff,volumelevel,goBack,tutorialImg,life;

	Bitmap spark[];
	/**
	 * enemyImage and catcherImage are indexed by colour: catcher i shows catcherImage[i], so a
	 * coin of colour c matches the catcher whose genInt is c.
	 */
	Bitmap enemyImage[];
	Bitmap catcherImage[];
	Bitmap menu[];
	
	
	/**
	 * Five slots, where null marks a free slot; addExplosion fills the first free one and
	 * drawRunning clears a slot when its explosion finishes.
	 */
	explosion explosions[];
	
	/**
	 * catcherGrabbed is the catcher being dragged; it is painted again after the others so it
	 * shows on top.
	 */
	myButton buttons[],catchers[],catcherGrabbed;

	boolean init = false,displayGoBack = false,paused = false,showTutorial = false,gameOver = false;
	
	/**
	 * Each row of enemies is one coin slot whose columns are addressed by the enemy_ indices, and
	 * a colour of -1 marks the slot free; an xDrag of 0 means no drag is in progress.
	 */
	float xDown,yDown,xDrag,xDragDist,enemies[][];
	
	/**
	 * noRepeat collects ",colour" and "-row" tokens for the wave being spawned so that addEnemy
	 * never repeats a colour or row within one wave.
	 */
	String debug,highscores[][],noRepeat;

	
	/**
	 * Static handle that loadImage uses to reach resources; it is set in the constructor before
	 * either thread starts.
	 */
	public static myCanvas me;
	static AdView ad;
	/**
	 * Column indices into each enemies row. For fading coins typeVar holds the current alpha and
	 * typeVar2 its per-tick step.
	 */
	int enemy_x = 0,enemy_y = 1,enemy_colour = 2,enemy_velY = 3,enemy_velX = 4,enemy_row = 5,enemy_type = 6,enemy_typeVar = 7,enemy_typeVar2 = 8;
	final int enemy_type_normal = 0,enemy_type_fade = 1;
	long fpsTime;
	/**
	 * enemyDelay counts down one per game tick and is reset to enemyDelayMax on each spawn;
	 * levelling up lowers enemyDelayMax by 5 until it reaches 150.
	 */
	int enemyDelay = 0,enemyDelayMax = 220;
	Random rand = new Random();
	/**
	 * scoreInc holds points earned but not yet added, which pgl moves into score 10 at a time.
	 */
	int score = 0,scoreInc = 0,health = 0;
	float volume = 75;
	int tutorial = 1;

	int enemiesCaught = 0,enemiesPerLevel = 10;
	
	/**
	 * newLevelFade is the level banner alpha from 0 to 255; newLevelFadeDir is 1 while it fades
	 * in, -1 while it fades out and 0 when the banner is hidden.
	 */
	int level = 0,  newLevelFade = 0,  newLevelFadeDir = 0;
	
	/**
	 * Bound for the random rolls: a multi-coin wave needs a 1-in-random roll and a fading coin a
	 * 1-in-(2*random) roll; nextScreen sets it to 8 and levelling up lowers it no further than 5.
	 */
	int random = 10;
	private SQLiteDatabase db;
	MediaPlayer mp;

	/**
	 * Loads the stored volume and tutorial flag into the fields; it needs makeDB to have run and
	 * mp to exist, which the constructor ensures.
	 */
	public void setSetings(){
		// Column 2 is settingValue. This relies on makeDB having inserted one row per setting.
		// With volume 75 the player volume is 75 * 0.01 = 0.75 per channel.
		Cursor c = db.rawQuery("Select * from settings where setting = " + SETTINGS_VOLUME, null );
		c.moveToNext();
		volume = Integer.parseInt(c.getString(2));
		c.close();
		mp.setVolume(volume * 0.01f, volume * 0.01f);
		
		 // A tutorial value of 1 makes the next game start show the tutorial image.
		 c = db.rawQuery("Select * from settings where setting = " + SETTINGS_TUTORIAL, null );
		c.moveToNext();
		tutorial = Integer.parseInt(c.getString(2));
		c.close();
	}
	
	/**
	 * Each create statement throws when its table already exists, and the catch blocks absorb
	 * that, so the method can run on every start. The default settings rows sit in the same try as
	 * their create, so they are inserted only when the settings table is new.
	 */
	private void makeDB(Context ctx){
		db = ctx.openOrCreateDatabase("Wordy", 0, null);
		
		try{
			String make = "create table scores (_id integer primary key autoincrement, score integer,name text);";
			db.execSQL(make);
		}catch(Exception e){
			
		}
		try{
			String make = "create table settings (_id integer primary key autoincrement, setting int,settingValue int);";
			db.execSQL(make);
			
			// volume is a float, so the SQL text reads 75.0; SQLite's integer affinity for the int
			// column stores it as 75, which lets setSetings parse it with Integer.parseInt.
			String addVolume = "insert into settings (setting,settingValue) values (" +SETTINGS_VOLUME+","+volume+")";
			String addTutorial = "insert into settings (setting,settingValue) values (" +SETTINGS_TUTORIAL+","+tutorial+")";
			
			db.execSQL(addVolume);
			db.execSQL(addTutorial);
		}catch(Exception ee){
			debug = ee.toString();
		}
		
	
	}
	/**
	 * Keys stored in the settings table's setting column.
	 */
	public static int SETTINGS_VOLUME = 0,SETTINGS_TUTORIAL = 1;
	
	/**
	 * The order matters: me is set before anything loads images, mp is created before setSetings
	 * sets its volume, and makeDB runs before setSetings queries the tables.
	 */
	public myCanvas(Context context){
		super(context);
		
		me = this;
		
		// The game thread starts at once, but pgl does nothing until the running screen is shown,
		// and run sleeps only 1 ms per pass until init is true.
		new Thread(this).start();
		
		setFocusable(true);
		requestFocus();
		
		debugInit();
		invalidate();

		 mp = MediaPlayer.create(context, R.raw.background);
		mp.setLooping(true);
		
		makeDB(context);
		setSetings();
		
		// Loading happens on its own thread, and onDraw draws nothing but the can't-load screen
		// until init becomes true.
		new Thread(new stuffLoader()).start();
	}
	
	public void debugInit(){
	}
	
	/**
	 * resume and pause touch the player only on the running screen with a nonzero volume, the same
	 * condition nextScreen uses to start playback.
	 */
	public void resume(){
		if(current_screen == screen_running && volume != 0){
			mp.start();
		}
		
	}
	public void pause(){
		if(current_screen == screen_running && volume != 0){
			mp.pause();
		}
	}
	
	/**
	 * Builds every paint, bitmap and catcher from the view size and returns false, leaving init
	 * false, when the view is wider than tall. getWidth and getHeight stay 0 until the view has
	 * been laid out.
	 */
	public boolean init(){
		try{
			Thread.sleep(100);
		}catch(Exception e){
			
		}
		// the game only runs in portrait
		if(getWidth() > getHeight()){
			return false;
		}
		white = new Paint();
		white.setARGB(255, 255, 255, 255);
		
		whiteText = new Paint(white);
		whiteText.setAntiAlias(true);
		whiteText.setTextSize(30);
		
		pausedPaint = new Paint();
		pausedPaint.setColor(0xbb000000);
		pausedPaint.setAntiAlias(true);
		
		newLevelPaint = new Paint();
		newLevelPaint.setAntiAlias(true);
		newLevelPaint.setTextSize(30);
		newLevelPaint.setARGB(255, 255, 255, 255);
		newLevelPaint.setTextAlign(Align.CENTER);
		
		healthPaint = new Paint();
		healthPaint.setAntiAlias(true);
		healthPaint.setTextSize(30);
		healthPaint.setARGB(255, 255, 255, 255);
		healthPaint.setShadowLayer(3, 0, 0, 0xaa000000);
		
		
		semiTransparent = new Paint();
		semiTransparent.setColor(0x55000000);
		general = new Paint();
		blackFont = new Paint();
		blackFont.setColor(Color.BLACK);
		blackFont.setAntiAlias(true);

		background = loadImage("back");
		logo = loadImage("logo");
		
		menu = new Bitmap[10];
		for(int i=0;i<menu.length;i++){
			menu[i] = loadImage("menu"+i);
		}
		
		
		catcherImage = new Bitmap[4];
		for(int i=0;i<catcherImage.length;i++){
			catcherImage[i] = loadImage("bin"+i);
		}
		// Catchers are spaced evenly in quarter-width columns and sit 30 px above the bottom,
		// measured from the centre of the bin image.
		catchX = getWidth()/8;
		catchPadding = getWidth()/4;
		catchY = getHeight() - catcherImage[0].getHeight()/2 - 30;
		
		initButtons();
		
		catchers = new myButton[4];
		for(int i=0;i<catchers.length;i++){
			catchers[i] = new myButton((catchX + catchPadding*i),catchY,catcherImage[i]);
			// genInt is the colour this catcher accepts; catchers keep their genInt when swapped,
			// so moving a catcher changes which column takes which colour.
			catchers[i].genInt = i;
			
		}
		
		enemyImage = new Bitmap[4];
		for(int i=0;i<enemyImage.length;i++){
				enemyImage[i] = loadImage("coin"+i);
		}
		enemies = new float[10][10];
		for(int i=0;i<enemies.length;i++){
			// A colour of -1 marks every slot free.
			enemies[i][enemy_colour] = -1;
		}
		init = true;
		
		explosions = new explosion[5];
		
		spark = new Bitmap[4];
		for(int i=0;i<spark.length;i++){
			spark[i] = loadImage("spark"+i);
		}
		// Static field, so every explosion shares these four spark bitmaps.
		explosion.spark = spark;
		
		
		goBack = loadImage("goback");
		
		
		volumeon = loadImage("volumeon");
		volumeoff = loadImage("volumeoff");
		volumelevel = loadImage("volumelevel");
		
		tutorialImg = loadImage("tutorial");
		
		
		life = loadImage("life");

		postInvalidate();
		return true;
	}
	/**
	 * Indices into menu and buttons; initButtons fills only the play, config and quit slots, and
	 * those are the only ones drawMain and onTouchEvent use.
	 */
	final public byte  button_home = 0, button_restart = 1, button_play = 2, button_quit = 3, button_config = 4, button_highscores = 5, button_awards = 6,button_upArrow = 7,button_downArrow = 8,button_bin = 9,button_homeSmall = 10, button_pause = 11;

	/**
	 * Stacks play, config and quit at mid-width, starting 80 px below the logo and stepping by the
	 * play image's height each time.
	 */
	public void initButtons(){
		buttons = new myButton[11];
		
		yStart = logo.getHeight() + 80;
		buttons[this.button_play] = new myButton(getWidth()/2,yStart,menu[button_play]);
		yStart += menu[button_play].getHeight();
		
		buttons[this.button_config] = new myButton(getWidth()/2,yStart,menu[button_config]);
		yStart += menu[button_play].getHeight();
		
		buttons[this.button_quit] = new myButton(getWidth()/2,yStart,menu[button_quit]);
		yStart += menu[button_play].getHeight();
	}
	
	/**
	 * Resets the game state when entering the running screen, records the score when entering the
	 * high-score screen, and sets current_screen last.
	 */
	public void nextScreen(int screen){

		
		switch(screen){
		case screen_running:
			if(this.volume != 0){
				mp.start();
			}
			// The tutorial is shown once and the stored flag is set to 0, so later games skip it
			// until it is toggled again in options.
			if(this.tutorial == 1){
				showTutorial = true;
				tutorial = 0;
				db.execSQL("Update settings set settingValue = " +tutorial+" where setting = " + SETTINGS_TUTORIAL);
			}
			paused = false;
			enemiesCaught = 0;
			health = 100;
			
			random = 8;
			enemyDelayMax = 220;
			gameOver = false;
			
			// A fresh table discards coins left over from the last game.
			enemies = new float[10][10];
			for(int i=0;i<enemies.length;i++){
				enemies[i][enemy_colour] = -1;
			}
			
			score = 0;
			scoreInc = 0;
			break;
			
			
		case screen_fin:
			if(this.volume != 0){
				mp.pause();
			}
			
			// The date string is stored in the name column, and drawHighscore shows it
			// right-aligned beside the score.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String date = sdf.format(new Date());
			db.execSQL("insert into scores (score,name) values (" +this.score+",'" + date + "');");
			
		
			
		default:
			break;
		}
		
		current_screen = screen;
	}

	
	/**
	 * Looks up the drawable id by field name through reflection; any failure, such as an unknown
	 * name, falls back to the icon drawable. It uses me, so it works only after the constructor
	 * has set it.
	 */
	public static Bitmap loadImage(String name){
		Bitmap toReturn = null;
		
		try{

			int id  = R.drawable.class.getField(name).getInt(null);
			toReturn = BitmapFactory.decodeResource(me.getResources(), id);

		}catch(Exception error){
			toReturn = BitmapFactory.decodeResource(me.getResources(), R.drawable.icon);
		}
		
		return toReturn;
	}
	
	
	/**
	 * Returns an open asset stream, or null when opening fails for any reason.
	 */
	public InputStream getResourceAsReader(final String path)
	{
		InputStream stream=null;
		
		try
		{
			AssetManager mgr = this.getResources().getAssets();    
			stream = mgr.open(path);
		}
		catch (FileNotFoundException e)
		{
		}
		catch( Exception ex )
		{
		}
		
		return stream;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		// Before init only the can't-load screen is drawn; the loading text needs the paints that
		// init creates.
		if(!init){
			
			if(screen_cantLoad == current_screen){
				drawCantLoad(canvas);
				invalidate();
			}
			
		}else{
			
			yStart = 20;
			
			canvas.drawBitmap(background, 0, 0, white);
			switch(current_screen){
			case screen_loading:
				drawLoading(canvas);
				break;
			case screen_main:
				drawMain(canvas);
				break;
			case screen_running:
				drawRunning(canvas);
				break;
			case screen_options:
				drawOptions(canvas);
				break;
			case screen_fin:
				drawHighscore(canvas);
				break;
			case screen_cantLoad:

				break;
			}
			
			// The white paint is shared by every draw method, so its alignment is put back to left
			// after the footer.
			white.setTextAlign(Align.CENTER);
			canvas.drawText("Navigate back using the return key",getWidth()/2,getHeight()-1,white);
			white.setTextAlign(Align.LEFT);
			
			// Invalidating at the end of every draw keeps the view redrawing without pause.
			invalidate();
		}

	}
	
	/**
	 * Replaces the white paint with a fresh one, because init returned before creating it.
	 */
	public void drawCantLoad(Canvas canvas){
		
		white = new Paint();
		white.setColor(Color.WHITE);
		white.setTextSize(15);
		white.setTextAlign(Align.CENTER);
		canvas.drawText("Switch to Portrait Mode", getWidth()/2, getHeight()/2, white);
		canvas.drawText("This game cannot be played in landscape", getWidth()/2, getHeight()/2 + 30, white);
	}
	
	public void drawLoading(Canvas canvas){
		
		white.setTextSize(30);
		white.setTextAlign(Align.CENTER);
		white.setAntiAlias(true);
		white.setShadowLayer(5, 0, 0, 0xbb000000);
		
		// The text and shadow settings stay on the shared white paint, and only the shadow is
		// cleared at the end.
		if(finishedLoading){
			canvas.drawText("Click to Continue", getWidth()/2, getHeight()/2, white);
			white.setTextSize(15);
			canvas.drawText("Want more games? Click the ad above!", getWidth()/2, getHeight()/2 + 30, white);
		}else{
			canvas.drawText("Loading...", getWidth()/2, getHeight()/2, white);
			white.setTextSize(15);
			canvas.drawText("Send Feedback to feedback@mail.example!", getWidth()/2, getHeight()/2 + 30, white);
			
		}
		// Shout-outs are drawn 60 px below the centre and change every 100 frames.
		yStart = getHeight()/2 + 60;
		canvas.drawText(shoutOuts[currentShout],getWidth()/2,yStart,white);
		
		// cycle to the next shout-out every 100 frames
		if(--currentShoutDelay == 0){
			currentShoutDelay = 100;
			currentShout++;
			currentShout %= shoutOuts.length;
		}
		
		white.setShadowLayer(0, 0,0,0x55000000);
	}
	
	/**
	 * Recorded while drawing so that onTouchEvent hit-tests the same positions the options screen
	 * shows.
	 */
	int volumeX,volumeY,showTutorialY;
	public void drawOptions(Canvas canvas){
		yStart += whiteText.getTextSize() * 2;
		whiteText.setTextAlign(Align.CENTER);
		canvas.drawText("Volume", getWidth()/2, yStart, whiteText);
		yStart += 20;
		
		volumeX = getWidth()/2 - volumeoff.getWidth()/2;

		// Width of the filled part of the slider, for example a 200 px bar at volume 75 gives 200
		// * 75 / 100 = 150 px.
		int width = (int)(volumeoff.getWidth() * volume)/100;

		volumeY = yStart + volumeoff.getHeight()/2 - volumelevel.getHeight()/2 - 3;
		canvas.drawRect(20,volumeY,getWidth()-20,yStart + volumelevel.getHeight() + 3,semiTransparent);
		
		
		canvas.drawBitmap(volumeoff, volumeX, yStart, white);

		canvas.save();
		
		// The clip limits the volumeon image to the filled width, so the volumeoff image shows
		// through to its right; restore removes the clip again.
		canvas.clipRect(volumeX, 0, volumeX+width, yStart + getHeight());

		canvas.drawBitmap(volumeon, volumeX, yStart, white);
		canvas.restore();
		
		
		// The knob is centred on the edge of the fill.
		canvas.drawBitmap(volumelevel, (volumeX + width) - volumelevel.getWidth()/2, yStart + volumeoff.getHeight()/2 - volumelevel.getHeight()/2, whiteText);
		
		yStart += volumelevel.getHeight() + 40;
		
		// Top of the tutorial toggle band that onTouchEvent tests.
		showTutorialY = yStart - 3;
		canvas.drawRect(20,showTutorialY,getWidth()-20,yStart+whiteText.getTextSize() + 3 ,semiTransparent);
		 yStart += whiteText.getTextSize();
		 if(tutorial == 1){
			 canvas.drawText("Hide Tutorial", getWidth()/2, yStart, whiteText);
		 }else{
			 canvas.drawText("Show Tutorial", getWidth()/2, yStart, whiteText);
		 }
		
		whiteText.setTextAlign(Align.LEFT);
		
	}
	
	
	/**
	 * Queries the scores only while highscores is null, so the table is cached until goBack clears
	 * it. It keeps at most 10 rows in portrait and 4 in landscape, sorted by score from highest
	 * down.
	 */
	public void drawHighscore(Canvas canvas){
		
		if(highscores == null){
					
			Cursor cur = db.rawQuery("Select * from scores order by score DESC",null);
			int count = 10;
			
			if(getWidth() > getHeight()){
				count = 4;
			}
			
			if(cur.getCount() < count){
				highscores = new String[cur.getCount()][2];
			}else{
				highscores = new String[count][2];
			}
			
			for(int i=0;i<highscores.length;i++){
				cur.moveToNext();
				// Column 1 is the score and column 2 the name, which holds the date.
				highscores[i][0] = "" + cur.getString(1);
				highscores[i][1] = "" + cur.getString(2);
			}
			cur.close();
		}
		yStart += 45;
		canvas.drawBitmap(logo, getWidth()/2 - logo.getWidth()/2, yStart, blackFont);
		yStart += logo.getHeight();
		general.setTextSize(30);
		general.setColor(0x88ffffff);
		// Pale band behind all rows; even-numbered rows then get a faint dark stripe on top.
		canvas.drawRect(10, yStart, getWidth()-10, yStart + general.getTextSize()*highscores.length, general);
		general.setColor(0x11000000);
		
		for(int i=0;i<highscores.length;i++){
			blackFont.setTextSize(30);
					

			
			if(i%2 == 0){
				canvas.drawRect(10, yStart, getWidth()-10, yStart + general.getTextSize(), general);
			}
			
			
			yStart += general.getTextSize() ;
			blackFont.setTextAlign(Align.LEFT);
			canvas.drawText(highscores[i][0], 30, yStart, blackFont);
			blackFont.setTextSize(15);
			blackFont.setTextAlign(Align.RIGHT);

			canvas.drawText(highscores[i][1],getWidth() - 30, yStart, blackFont);
		}		
	}
	
	public void drawMain(Canvas canvas){
		canvas.drawBitmap(logo,getWidth()/2 - logo.getWidth()/2,0, white);
		buttons[button_play].paint(canvas);
		buttons[button_config].paint(canvas);
		buttons[button_quit].paint(canvas);
	}
	
	/**
	 * Draws in layers: level banner, catchers, the dragged catcher, coins, score, explosions,
	 * health, then any pause, tutorial or game-over overlay.
	 */
	public void drawRunning(Canvas canvas){
		
		
		if(newLevelFadeDir != 0){
			// The level is enemiesCaught / 10 + 1, so the banner that starts at 20 catches reads
			// Level 3.
			canvas.drawText("Level " + (((enemiesCaught/enemiesPerLevel)+1)), getWidth()/2, getHeight()/2, newLevelPaint);
		}
		
		for(int i=0;i<catchers.length;i++){
			catchers[i].paint(canvas);
		}
		if(catcherGrabbed != null){
			catcherGrabbed.paint(canvas);
		}
		
	
		for(int i=0;i<enemies.length;i++){
			
			// The game thread may set the colour to -1 at any time, so it is read once.
			int colour = (int)enemies[i][enemy_colour];
			if(colour != -1){
				if(enemies[i][enemy_type] == enemy_type_fade){
					// Fading coins use their own alpha; the shared paint is reset to 255
					// afterwards.
					white.setAlpha((int)enemies[i][enemy_typeVar]);
					canvas.drawBitmap(enemyImage[colour], enemies[i][enemy_x], enemies[i][enemy_y], white);
					white.setAlpha(255);
				}else{
					canvas.drawBitmap(enemyImage[colour], enemies[i][enemy_x], enemies[i][enemy_y], white);
				}
			}
		}
		
		if(!showTutorial){
			whiteText.setTextAlign(Align.RIGHT);
			canvas.drawText("Score : " + score, getWidth(), whiteText.getTextSize(), whiteText);
			whiteText.setTextAlign(Align.LEFT);
		}
		for(int i=0;i<explosions.length;i++){
			if(explosions[i] != null){
				explosions[i].paint(canvas);
				// Explosions advance here on the UI thread, so their animation keeps pace with the
				// frame rate, not with the game thread.
				explosions[i].step();
				
				if(explosions[i].finished){
					explosions[i] = null;
					this.debug = "remove exp";
				}
			}
		}
		
		if(!showTutorial && !gameOver){
			canvas.drawBitmap(life,0,0,white);
			canvas.drawText(health+"",life.getWidth()+5,life.getHeight()/2 + healthPaint.getTextSize()/2,healthPaint);
		
		}
		

		if(paused){
			canvas.drawRect(0, 0, getWidth(), getHeight(), pausedPaint);
			
			white.setTextSize(30);
			white.setTextAlign(Align.CENTER);
			canvas.drawText("Paused", getWidth()/2, getHeight()/2, white);

			white.setTextSize(15);
			
			canvas.drawText("Touch the screen to resume",getWidth()/2, getHeight()/2+20, white);
			canvas.drawText("Press the back button to exit",getWidth()/2, getHeight()/2+40, white);
			
			white.setTextAlign(Align.LEFT);
		}else if(showTutorial){
			canvas.drawBitmap(tutorialImg, getWidth()/2 - tutorialImg.getWidth()/2, 5, white);
			
		}else if(gameOver){
			canvas.drawRect(0, 0, getWidth(), getHeight(), pausedPaint);
			
			
			white.setTextSize(30);
			white.setTextAlign(Align.CENTER);
			canvas.drawText("Game Over", getWidth()/2, getHeight()/2, white);

			white.setTextSize(15);
			
			canvas.drawText("Touch the screen to continue...",getWidth()/2, getHeight()/2+20, white);
			
			
			white.setTextAlign(Align.LEFT);
		}
	}
	
	
	/**
	 * currentShoutDelay counts frames down to the next shout-out.
	 */
	int currentShout = 0,currentShoutDelay = 100;
	public String shoutOuts[] = {
			"New: Different Coloured Stars (Tomas)",
			"Fix: Balls won't overlap each other (PixelFan)",
			"Fix: Force Close (Mark B)",
			"Thanks: Eveyone who has emailed suggestions!"
			};

	public boolean finishedLoading = false;
	
	/**
	 * Shows the ad, waits 2 s, runs init, and waits 2 s more before allowing "Click to Continue";
	 * any exception stops loading silently.
	 */
	private class stuffLoader implements Runnable{
		
		public void  run() {
			try{
				
				ad.setVisibility(View.VISIBLE);
				Thread.sleep(2000);
				
				boolean initComplete = init();
				if(initComplete){
					Thread.sleep(2000);
					myCanvas.this.finishedLoading = true;					
				}else{
					// This runs off the UI thread, so postInvalidate is used to redraw.
					myCanvas.this.nextScreen(screen_cantLoad);
					postInvalidate();
				}
			}catch(Exception e){
				
			}
		}
		
	}

	/**
	 * One game tick, which does nothing unless a game is running and is neither paused nor over.
	 * Its order is: banner fade, catcher movement, then, once the tutorial is dismissed, spawning,
	 * coin movement and catch checks, and score counting.
	 */
	public void pgl(){
		if(current_screen == screen_running && paused){
			return;
		}else if(current_screen == screen_running && !gameOver){
			
			if(newLevelFadeDir != 0){
				// The banner rises by 1 per tick to 255, then falls back to 0 and hides, about 511
				// ticks in all.
				newLevelFade += newLevelFadeDir;
				if(newLevelFade > 255){
					newLevelFade = 255;
					newLevelFadeDir = -1;
				}else if(newLevelFade < 0){
					newLevelFade = 0;
					newLevelFadeDir = 0;
				}
				newLevelPaint.setAlpha(newLevelFade);
			}
			
			for(int i=0;i<catchers.length;i++){
				// Catchers get the drag position while a drag is in progress, otherwise the
				// touch-down point.
				if(this.xDrag == 0){
					catchers[i].held(this.xDown, this.yDown);
				}else{
					catchers[i].held(this.xDrag, this.yDown);
				}
				catchers[i].move();
				
			}
			
			
			if(showTutorial){
				return;
			}
			
			enemyDelay--;
			// Each spawn resets the delay. Tiers need more than 80, 50 or 30 catches and each
			// makes its own 1-in-random roll, so a failed roll can still fall to a lower tier.
			if(enemyDelay < 0 ){
				enemyDelay = enemyDelayMax;
				this.noRepeat = "";
				if(this.enemiesCaught > enemiesPerLevel*8 && rand.nextInt(random) == 0){
					addEnemy(0.6f);
					addEnemy(0.7f);
					addEnemy(0.6f);
					addEnemy(0.6f);
					// Larger waves lengthen the wait: 220 becomes 220 + 220 + 22 = 462 ticks here,
					// and the two-coin wave gives 220 + 73 = 293.
					enemyDelay += enemyDelay + enemyDelay/10;
				}else if(this.enemiesCaught > enemiesPerLevel*5 && rand.nextInt(random) == 0){
					addEnemy(0.7f);
					addEnemy(0.8f);
					addEnemy(0.7f);
					enemyDelay += enemyDelay + enemyDelay/10;
				}else if(this.enemiesCaught > enemiesPerLevel*3 && rand.nextInt(random) == 0){
					addEnemy(0.8f);
					addEnemy(0.8f);
					
					enemyDelay += enemyDelay/3;
				}else{
					addEnemy(0.9f);
				}
				
				this.noRepeat = "";
			}
			
			
			int enemiesDead = 0;
			for(int i=0;i<enemies.length;i++){
				if(enemies[i][enemy_colour] == -1){
					continue;
				}
				enemies[i][enemy_y] += enemies[i][enemy_velY];
				
				doEnemyAnimation(i);
				
				// A coin is judged once its centre passes catchY. A catcher of another colour, or
				// no catcher at all (-1), costs 10 health, so ten misses take health from 100 to 0
				// and end the game.
				if(getEY(enemies[i]) > catchY){
					int catcherValue = getCatcherValue(enemies[i]);
					
					
					if(catcherValue == enemies[i][enemy_colour]){
						enemiesDead++;
						enemiesCaught ++;
						
						// Every 10th catch starts the level banner and speeds up spawning; on
						// every 4th level random drops by one, for example 40 catches give 40 / 10
						// = 4 and random goes from 8 to 7.
						if(enemiesCaught % enemiesPerLevel == 0){
							newLevelFade = 0;
							newLevelFadeDir = 1;
							
							if(enemyDelayMax > 150){
								enemyDelayMax -= 5;
							}
							if(random > 5 && (enemiesCaught/enemiesPerLevel) % 4 == 0){
								random-=1;
							}
							
						}
						scoreInc += 150;	
						addExplosion(enemies[i]);
					}else{
						health -= 10;
						if(health == 0){
							gameOver = true;
						}
					}
					
					// Judged coins free their slot whether caught or missed.
					enemies[i][enemy_colour] = -1;
				}
			}
			
			// Bonus 100 when exactly two coins are caught in the same tick.
			if(enemiesDead == 2){
				scoreInc += 100;
			}
			
			// count the score up gradually
			if(scoreInc > 10){
				score += 10;
				scoreInc -= 10;
			}
			else if(scoreInc > 0){
				score += scoreInc;
				scoreInc = 0;
			}
			

			
		}
	}
	
	/**
	 * Fading coins swing their alpha between 0 and 255 by 1 per tick; a step of 0 in a new slot is
	 * turned into +1 so the alpha starts rising.
	 */
	public void doEnemyAnimation(int i){
		 switch((int)enemies[i][enemy_type]){
		 case enemy_type_fade:
			 

			 if(enemies[i][enemy_typeVar2] == 0){
				 enemies[i][enemy_typeVar2] = 1;
			 }
			 
			 
			 enemies[i][enemy_typeVar] = enemies[i][enemy_typeVar] + enemies[i][enemy_typeVar2];

			 if(enemies[i][enemy_typeVar] > 255 ){
				 enemies[i][enemy_typeVar]  = 255;
				 enemies[i][enemy_typeVar2] = -1;
			 }else if(enemies[i][enemy_typeVar]< 0){
				enemies[i][enemy_typeVar]  = 0;
				enemies[i][enemy_typeVar2] = 1;
			 }
			 
			 
			 break;
		 }
	}
	
	/**
	 * Puts an explosion at the coin's centre in its colour in the first free slot; if all five are
	 * busy, none is added.
	 */
	public void addExplosion(float enemy[]){
		for(int i=0;i<explosions.length;i++){
			if(explosions[i] == null){

				explosions[i] = new explosion(getEX(enemy),getEY(enemy),20,100,(int)enemy[enemy_colour]);
				break;
			}
		}
	}
	
	/**
	 * Both centre helpers use the size of the first coin image for every colour.
	 */
	public int getEX(float enemy[]){
		return (int)(enemy[enemy_x] + enemyImage[0].getWidth()/2);
	}
	public int getEY(float enemy[]){
		return (int)(enemy[enemy_y] + enemyImage[0].getHeight()/2);
	}
	
	/**
	 * Returns -1 when no catcher contains the coin centre, which never equals a colour from 0 to
	 * 3.
	 */
	public int getCatcherValue(float enemy[]){
		for(int i=0;i<catchers.length;i++){
			if(catchers[i].hit(getEX(enemy), getEY(enemy))){
				return catchers[i].genInt;
			}
		}
		return -1;
	}
	
	
	/**
	 * Fills the first free slot and returns its row, or returns 0 if every slot is in use. The
	 * retry loop ends because a wave makes at most four calls and there are four colours and four
	 * rows, so each call still has an unused pair.
	 */
	public int addEnemy(float vel){
		
		for(int i=0;i<enemies.length;i++){
			if(enemies[i][enemy_colour] == -1){
				
				int row;
				int color;
				// pick a row and colour not yet used in this wave
				while(true){
					 row = rand.nextInt(catchers.length);
					color = rand.nextInt(enemyImage.length);
						
					
					if(this.noRepeat.indexOf("," + color) != -1){
						continue;
					}else if(this.noRepeat.indexOf("-" + row) != -1){
						continue;
					}
					break;
				}
				
				this.noRepeat += "," + color;
				this.noRepeat += "-" + row;
				
				
				
				enemies[i][enemy_row] = row;
				// Centres the coin on its catcher column; with a 480 px width, row 2 is at 60 +
				// 120 * 2 = 300, minus half the image width.
				enemies[i][enemy_x] = (catchX + (catchPadding*row)) - enemyImage[0].getWidth()/2;
				enemies[i][enemy_y] = 10;
				enemies[i][enemy_colour] = color;
				enemies[i][enemy_velY] = vel;
				enemies[i][enemy_type] = enemy_type_normal;
				
				// With random at 8 this is a 1-in-16 chance of a fading coin.
				if(rand.nextInt(random*2) == 0){
					enemies[i][enemy_type] = enemy_type_fade;
				}
					
				return row;
			}
		}
		
		
		return 0;
	}
	
	/**
	 * Treats a touch inside the goBack image's area at the top-left corner as a back press.
	 */
	public boolean goBackTouched(MotionEvent event){
		if(event.getX() < goBack.getWidth() && event.getY() < goBack.getHeight()){
			goBack();
			return true;
		}
		return false;
	}
	/**
	 * Back from the main screen exits the process. During a game the first back pauses and a
	 * second returns to the main screen. Leaving options saves the volume, and leaving high scores
	 * hides the ad and clears the cached table.
	 */
	public void goBack(){
		
		switch(current_screen){
		case screen_loading:
			break;
		case screen_main:
			System.exit(0);
			break;
		case screen_running:
			
			if(!this.paused){
				this.paused = true;
			}else{
				nextScreen(screen_main);
				if(this.volume != 0){
					mp.pause();
				}
				paused = false;
			}
			break;
		case screen_options:
			db.execSQL("Update settings set settingValue = " +this.volume+" where setting = " + SETTINGS_VOLUME);
			nextScreen(screen_main);
			break;
		case screen_fin:
			myCanvas.ad.setVisibility(View.INVISIBLE);
			
			highscores = null;
			
			nextScreen(screen_main);
			
			break;
		}
		displayGoBack = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(displayGoBack && goBackTouched(event)){
			return true;
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(current_screen == screen_loading){
				if(finishedLoading){
					ad.setVisibility(View.INVISIBLE);
					nextScreen(screen_main);
				}
			}else{
				xDown = event.getX();
				yDown = event.getY();
			
				if(current_screen == screen_main){
					if(buttons[button_play].hit(xDown, yDown)){
						nextScreen(screen_running);
					}else if(buttons[button_config].hit(xDown, yDown)){
						nextScreen(screen_options);
					}else if(buttons[button_quit].hit(xDown, yDown)){
						goBack();
					}
				}else if(current_screen == screen_options){
					if(yDown > volumeY && yDown < volumeY + volumelevel.getHeight()){
					
						// Maps the touch to 0 to 100 across the slider, for example volumeX 140
						// with a 200 px image and a touch at x 290 gives 150 * 100 / 200 = 75;
						// values outside the range are clamped.
						int newVolume = (int)(xDown - volumeX);
						newVolume = (newVolume*100)/volumeon.getWidth();
						if(newVolume < 0){
							volume = 0;
						}else if(newVolume > 100){
							volume = 100;
						}else{
							volume = newVolume;
						}
						
						mp.setVolume(volume * 0.01f, volume * 0.01f);
					}else if(yDown > this.showTutorialY && yDown < showTutorialY + whiteText.getTextSize() + 10){
						// Flips the tutorial flag between 0 and 1.
						tutorial++;
						tutorial %= 2;
						
					}
				}else if(current_screen == screen_running){
					if(paused){
						this.paused = false;
					}else if(showTutorial && yDown > 200 && yDown < 290){
						showTutorial = false;
						enemyDelay = enemyDelayMax;
					}else if(gameOver){
						nextScreen(screen_fin);
						ad.requestFreshAd();
						ad.setVisibility(View.VISIBLE);
						
					}
					else if(current_screen == screen_running && !stillMoving()){
					catcherGrabbed = null;
					for(int i=0;i<this.catchers.length;i++){
						if(catchers[i].hit(xDown, yDown)){
							catcherGrabbed = catchers[i];
							xOffset = 0;
						}
					}
					}
				}
				
			}
			
		}else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			xDrag = event.getX();	
			xDragDist = xDrag - xDown;
			if(current_screen == screen_running && catcherGrabbed != null){
				// The offset is measured from the touch-down x.
				catcherGrabbed.xOffset = (int)xDragDist;
			}
						
		}else if(event.getAction() == MotionEvent.ACTION_UP) {
			// swap the dragged catcher with the one it was dropped on
			if(current_screen == screen_running && catcherGrabbed != null){
				// The drop target is found at the last drag x, and the two catchers then move to
				// each other's x.
				myButton other = getOtherSelected();
				if(other != null){
					float oldX = catcherGrabbed.x;
					catcherGrabbed.setupMove(other.x, catchY);
					other.setupMove(oldX, catchY);
				}
				
				catcherGrabbed.xOffset = 0;
				catcherGrabbed = null;
				
			}
			// These reset values are what pgl and getOtherSelected treat as no touch and no drag.
			xDown = -1;
			yDown = -1;

			xDrag = 0;
			xDragDist = 0;
			
			
			
			
		}
		return true;

	}
	
	
	public void keyPress(int keycode){
		if(keycode == KeyEvent.KEYCODE_BACK){
			goBack();
		}
	}
	
	/**
	 * A goToX other than -1 marks a catcher still moving.
	 */
	public boolean stillMoving(){
		for(int i=0;i<catchers.length;i++){
			if(catchers[i].goToX != -1){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Skips the grabbed catcher itself; if no move event came, xDrag is still 0.
	 */
	public myButton getOtherSelected(){
		for(int i=0;i<this.catchers.length;i++){
			if(catchers[i] == catcherGrabbed){
				continue;
			}
			if(catchers[i].hit(xDrag, yDown)){
				return catchers[i];
			}
		}
		
		return null;
	}
	
	/**
	 * The game loop never ends: it calls pgl on each pass, sleeping 1 ms before init and 10 ms
	 * after it.
	 */
	public void run() {
		do{
			pgl();
			if(!init){
				try{
					Thread.sleep(1);
				}catch(Exception e){
					
				}
			}else{
				fpsTime = System.currentTimeMillis() - this.fpsTime;
				
				this.fpsTime = System.currentTimeMillis();
				
				try{
					Thread.sleep(10);
				}catch(Exception e){
					
				}
			}
			
		}while(true);
	}
}
