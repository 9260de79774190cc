/*
 * Robolectric tests that drive the Words activity through loading, menu, options, play, pause,
 * game over and quit, checking myCanvas fields and the Wordy SQLite database. Every test reaches c
 * through start, or a helper built on it (toMenu, toOptions, play), because controller and c are
 * set only there; host runs first for each test. The helpers turn screen points into MotionEvents
 * on c and back keys on the activity. Several tests write game fields directly, such as
 * enemyDelay, health or enemiesCaught, to force a state quickly.
 */
package org.alravo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts Words as the app does and plays it through myCanvas's touches and the activity's keys.
 * The game loop runs in real time on its own threads, so results are waited for.
 */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {

	ActivityController<Words> controller;
	/**
	 * Set again on every start, so after a second start in one test it is the new activity's
	 * canvas, while the Wordy database written before carries over.
	 */
	myCanvas c;

	@Before
	public void host(){
		// The host's part: Robolectric's MediaPlayer plays a clip only once told its length.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	void start(){
		controller = Robolectric.buildActivity(Words.class).setup();
		c = controller.get().myC;
	}

	static void waitFor(BooleanSupplier done){
		// Polls every 10 ms and fails with "timed out" once 30 000 ms have passed.
		long end = System.currentTimeMillis() + 30000;
		while(!done.getAsBoolean()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(long ms){
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
			// Rethrown unchecked so that waitFor and the tests need no throws clause.
			throw new RuntimeException(e);
		}
	}

	void event(int action, float x, float y){
		// Down time and event time are both 0 and meta state is 0; only the action and position
		// matter to c.
		c.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void touch(float x, float y){
		event(MotionEvent.ACTION_DOWN, x, y);
		event(MotionEvent.ACTION_UP, x, y);
	}

	void back(){
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back goes to the activity rather than to c, so each screen's response comes from the
		// activity's key handling.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, key);
		controller.get().onKeyUp(KeyEvent.KEYCODE_BACK, key);
	}

	void draw(){
		// Draws one frame into an offscreen bitmap the size of c; highscores is filled in while
		// drawing, so tests draw before reading it.
		c.draw(new Canvas(Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	void touchButton(int id){
		myButton b = c.buttons[id];
		// Hits the centre of the button's box, e.g. x 20 and w 100 give a touch at x 70.
		touch(b.x + b.w/2, b.y + b.h/2);
	}

	void toMenu(){
		start();
		waitFor(() -> c.finishedLoading);
		// Once loading has finished, this touch leaves the loading screen for the main menu.
		touch(10, 200);
	}

	void toOptions(){
		toMenu();
		touchButton(c.button_config);
		// One frame of the options screen is drawn before tests touch it at volumeX, volumeY and
		// showTutorialY.
		draw();
	}

	/** Starts a game and closes the first game's tutorial. */
	void play(){
		toMenu();
		touchButton(c.button_play);
		// This point closes the first game's tutorial; a touch at (160, 150) leaves it open.
		touch(160, 250);
	}

	/** Drops a coin just above the bins, in the given row, with no new coins coming. */
	void drop(int row, int colour){
		c.enemyDelay = 1000000;
		for(float[] e : c.enemies){
			// A slot whose colour is -1 is free; the first free one is used, and if none is free
			// nothing is dropped.
			if(e[c.enemy_colour] == -1){
				// Centres the coin on the bin of that row, e.g. catchX 20, catchPadding 70, row 2
				// and an image 40 wide give x 20 + 140 - 20 = 140.
				e[c.enemy_x] = c.catchX + c.catchPadding*row - c.enemyImage[0].getWidth()/2;
				e[c.enemy_y] = c.catchY - 30;
				e[c.enemy_velY] = 2;
				e[c.enemy_type] = c.enemy_type_normal;
				e[c.enemy_colour] = colour;
				return;
			}
		}
	}

	void drag(myButton bin, myButton onto){
		// Press, move and release all lie on catchY, the bins' line, so the press picks up bin and
		// the release lands on onto.
		event(MotionEvent.ACTION_DOWN, bin.x + bin.w/2, c.catchY);
		event(MotionEvent.ACTION_MOVE, onto.x + onto.w/2, c.catchY);
		event(MotionEvent.ACTION_UP, onto.x + onto.w/2, c.catchY);
	}

	int fallingCoin(){
		for(int i=0;i<c.enemies.length;i++){
			// Returns the first slot in use, or -1 when every slot is free.
			if(c.enemies[i][c.enemy_colour] != -1){
				return i;
			}
		}
		return -1;
	}

	String[] row(String sql){
		// Reads straight from the app's database file and returns the cells row by row, e.g. two
		// rows of three columns fill cells[0..5], with row 1 column 0 at index 3.
		Cursor cur = SQLiteDatabase.openDatabase(controller.get().getDatabasePath("Wordy").getPath(), null, 0).rawQuery(sql, null);
		String[] cells = new String[cur.getCount() * cur.getColumnCount()];
		for(int i=0;cur.moveToNext();i++){
			for(int j=0;j<cur.getColumnCount();j++){
				cells[i*cur.getColumnCount() + j] = cur.getString(j);
			}
		}
		cur.close();
		return cells;
	}

	@Test
	public void startLoadsThenTouchOpensMenu(){
		start();
		// The ad shows while loading and is hidden once the menu opens.
		assertEquals(View.VISIBLE, myCanvas.ad.getVisibility());
		waitFor(() -> c.finishedLoading);
		assertEquals(myCanvas.screen_loading, c.current_screen);
		touch(10, 200);
		assertEquals(myCanvas.screen_main, c.current_screen);
		assertEquals(View.INVISIBLE, myCanvas.ad.getVisibility());
		// The background width differs from the icon's, so a different image has been loaded as
		// background.
		assertNotEquals(myCanvas.loadImage("icon").getWidth(), c.background.getWidth());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeAsksForPortraitAndStops(){
		start();
		// In landscape the game stops on screen_cantLoad and neither init nor finishedLoading
		// becomes true.
		waitFor(() -> c.current_screen == myCanvas.screen_cantLoad);
		draw();
		assertFalse(c.init);
		assertFalse(c.finishedLoading);
	}

	@Test
	public void menuButtonsOpenOptionsAndGame(){
		toMenu();
		assertEquals(c.menu[c.button_play], c.buttons[c.button_play].icon);
		touchButton(c.button_config);
		assertEquals(myCanvas.screen_options, c.current_screen);
		back();
		touchButton(c.button_play);
		assertEquals(myCanvas.screen_running, c.current_screen);
	}

	@Test
	public void optionsSetVolumeAndTutorialAndStoreTheVolume(){
		toOptions();
		// The middle of the volume bar gives volume 50, which the player gets as 0.5; it is stored
		// as setting 0 and read back by the next start.
		touch(c.volumeX + c.volumeon.getWidth()/2, c.volumeY + 5);
		assertEquals(50, c.volume, 0);
		assertEquals(0.5f, shadowOf(c.mp).getLeftVolume(), 0.001f);
		touch(160, c.showTutorialY + 10);
		assertEquals(0, c.tutorial);
		back();
		assertEquals(myCanvas.screen_main, c.current_screen);
		assertArrayEquals(new String[]{"50"}, row("select settingValue from settings where setting = 0"));
		start();
		assertEquals(50, c.volume, 0);
	}

	@Test
	public void volumeClampsTo0And100(){
		toOptions();
		// Touches 50 px past either end of the bar clamp to 0 and 100.
		touch(c.volumeX - 50, c.volumeY + 5);
		assertEquals(0, c.volume, 0);
		touch(c.volumeX + c.volumeon.getWidth() + 50, c.volumeY + 5);
		assertEquals(100, c.volume, 0);
	}

	@Test
	public void playCatchesACoinInTheBinOfItsColour(){
		play();
		waitFor(() -> fallingCoin() != -1);
		float[] coin = c.enemies[fallingCoin()];
		int row = (int)coin[c.enemy_row], colour = (int)coin[c.enemy_colour];
		// Bin i starts in row i, so a coin whose row and colour differ needs the bin of its colour
		// dragged onto its row.
		if(row != colour){
			drag(c.catchers[colour], c.catchers[row]);
		}
		// One catch scores 150 and costs no health.
		waitFor(() -> c.score == 150);
		assertEquals(1, c.enemiesCaught);
		assertEquals(100, c.health);
		assertNotNull(c.explosions[0]);
	}

	@Test
	public void tutorialShowsOnceAndClosesOnItsButton(){
		toMenu();
		touchButton(c.button_play);
		assertTrue(c.showTutorial);
		// Setting 1 is already 0 when the tutorial opens, so it appears in the first game only.
		assertArrayEquals(new String[]{"0"}, row("select settingValue from settings where setting = 1"));
		touch(160, 150);
		assertTrue(c.showTutorial);
		touch(160, 250);
		assertFalse(c.showTutorial);
		start();
		assertEquals(0, c.tutorial);
	}

	@Test
	public void backPausesThenLeavesAndActivityPausesMusic(){
		play();
		waitFor(() -> fallingCoin() != -1);
		back();
		assertTrue(c.paused);
		// Waits for the tick already running before reading y; the coin must then stay put for 200
		// ms while paused.
		sleep(50);
		float y = c.enemies[fallingCoin()][c.enemy_y];
		sleep(200);
		assertEquals(y, c.enemies[fallingCoin()][c.enemy_y], 0);
		touch(160, 100);
		assertFalse(c.paused);
		// Pausing the activity stops the music, and resuming restarts it.
		controller.pause();
		assertFalse(c.mp.isPlaying());
		controller.resume();
		assertTrue(c.mp.isPlaying());
		// With the game running, the first back pauses it and the second leaves for the menu,
		// which also stops the music.
		back();
		back();
		assertEquals(myCanvas.screen_main, c.current_screen);
		assertFalse(c.mp.isPlaying());
	}

	@Test
	public void gameOverSavesTheScoreAndShowsTheTable(){
		play();
		c.health = 10;
		// Colour 1 in row 0 misses, and a miss costs 10 health, so health reaches 0.
		drop(0, 1);
		waitFor(() -> c.gameOver);
		assertEquals(0, c.health);
		touch(160, 100);
		assertEquals(myCanvas.screen_fin, c.current_screen);
		assertEquals(View.VISIBLE, myCanvas.ad.getVisibility());
		// The score is saved with today's date, in dd/MM/yyyy form, as its name.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		assertArrayEquals(new String[]{"" + c.score, today}, row("select score, name from scores"));
		draw();
		assertEquals(1, c.highscores.length);
		back();
		assertEquals(myCanvas.screen_main, c.current_screen);
		assertEquals(View.INVISIBLE, myCanvas.ad.getVisibility());
	}

	@Test
	public void quitEndsTheProcess(){
		toMenu();
		// Allows every permission but turns System.exit into an exception, so quitting ends the
		// test and not the JVM; finally removes it.
		System.setSecurityManager(new SecurityManager(){
			@Override
			public void checkPermission(Permission perm){
			}
			@Override
			public void checkExit(int status){
				throw new SecurityException("exit " + status);
			}
		});
		try{
			touchButton(c.button_quit);
			fail("Quit did not exit");
		}catch(SecurityException e){
			assertEquals("exit 0", e.getMessage());
		}finally{
			System.setSecurityManager(null);
		}
	}

	@Test
	public void onlyTheBinOfTheCoinsColourCatchesIt(){
		play();
		drop(1, 1);
		waitFor(() -> c.score == 150);
		drop(1, 2);
		waitFor(() -> c.health == 90);
		assertEquals(150, c.score);
		// two coins caught in one tick score their 300 and 100 more
		c.paused = true;
		// Pausing, then waiting 50 ms, lets both coins be placed before the loop moves either one.
		sleep(50);
		drop(0, 0);
		drop(3, 3);
		c.paused = false;
		waitFor(() -> c.enemiesCaught == 3);
		// Waits until scoreInc reaches 0 so that score holds the full total: 150 plus 400.
		waitFor(() -> c.scoreInc == 0);
		assertEquals(550, c.score);
	}

	@Test
	public void everyTenCatchesStartALevelAndSpeedUpToAFloor(){
		play();
		// Catch 10 starts a level; the speed-up takes enemyDelayMax from 155 to 150 and no lower,
		// even at 40.
		c.enemiesCaught = 9;
		c.enemyDelayMax = 155;
		drop(0, 0);
		waitFor(() -> c.enemiesCaught == 10);
		assertEquals(150, c.enemyDelayMax);
		assertNotEquals(0, c.newLevelFadeDir);
		c.enemiesCaught = 39;
		drop(0, 0);
		waitFor(() -> c.enemiesCaught == 40);
		assertEquals(150, c.enemyDelayMax);
		assertEquals(7, c.random);
	}

	@Test
	public void aWaveNeverRepeatsARowOrColourAndFullSlotsTakeNoMore(){
		toMenu();
		// Cleared before each wave; four addEnemy calls with noRepeat empty fill four slots with
		// distinct rows and colours.
		c.noRepeat = "";
		Set<Float> rows = new HashSet<>(), colours = new HashSet<>();
		for(int i=0;i<4;i++){
			c.addEnemy(0.9f);
			rows.add(c.enemies[i][c.enemy_row]);
			colours.add(c.enemies[i][c.enemy_colour]);
		}
		assertEquals(4, rows.size());
		assertEquals(4, colours.size());
		for(float[] e : c.enemies){
			// With every slot marked in use, addEnemy returns 0 and writes the new speed into no
			// slot.
			e[c.enemy_colour] = 0;
		}
		c.noRepeat = "";
		assertEquals(0, c.addEnemy(0.5f));
		for(float[] e : c.enemies){
			assertNotEquals(0.5f, e[c.enemy_velY], 0);
		}
	}

	@Test
	public void aDraggedBinSwapsWithTheOneItIsDroppedOn(){
		play();
		float x0 = c.catchers[0].x, x1 = c.catchers[1].x;
		drag(c.catchers[0], c.catchers[1]);
		waitFor(() -> !c.stillMoving());
		assertEquals(x1, c.catchers[0].x, 0);
		assertEquals(x0, c.catchers[1].x, 0);
	}

	@Test
	public void anExplosionFinishesOncePastItsDistance(){
		// spark is static and gets a bitmap before an explosion is built.
		explosion.spark = new Bitmap[]{Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)};
		explosion e = new explosion(50, 50, 20, 100, 0);
		int steps = 0;
		while(!e.finished && steps < 200){
			e.step();
			steps++;
		}
		assertTrue(e.finished);
		// Running out of steps stops the loop at 200, so the bound is checked as well as finished.
		assertTrue(steps > 3 && steps <= 102);
	}

	@Test
	public void scoresShowTenHighestFirstAndFourInLandscape(){
		toMenu();
		for(int s=1;s<=12;s++){
			c.score = s;
			// Each entry to screen_fin saves the current score, so scores 1 to 12 are stored; the
			// table keeps the ten highest, 12 down to 3.
			c.nextScreen(myCanvas.screen_fin);
		}
		draw();
		assertEquals(10, c.highscores.length);
		assertEquals("12", c.highscores[0][0]);
		assertEquals("3", c.highscores[9][0]);
		// Clearing highscores makes the next draw rebuild it, and a 470 by 320 layout holds only
		// four rows.
		c.highscores = null;
		c.layout(0, 0, 470, 320);
		draw();
		assertEquals(4, c.highscores.length);
	}
}
