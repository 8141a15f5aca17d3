/*
 * Runs one level of a tile-based maze game on a MIDP device, along with its info pages, music and
 * saved progress. enterLevel reads the map's collision layer to place the hero, the two gates and
 * the toggling map objects. tryMove checks tile flags and object states; when the move is allowed
 * it sets a direction flag, which updateHeroMove plays out as four 8-pixel steps while it scrolls
 * the view's camera. throwGrenade picks the first object that would block a move in the faced
 * direction, and updateBlastPending then updateEffect remove it behind a camera-shake animation.
 * completeLevel writes progress and item counts to record 1 of an RMS store, and drawMessages,
 * handleKey and updateScene drive a scripted guide sequence through sceneStep and dialogIndex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameLevel {
	/**
	 * Canvas this level draws into; it shares camera, key and image fields with this class, and
	 * most methods here read or write them directly.
	 */
	public GameCanvas view;

	/**
	 * General tick counter shared by changeState (reset), updateBlastPending (delay) and
	 * updateScene (guide pauses), so one use can disturb another if both run at the same time.
	 */
	public int frameCounter;

	public byte phase;

	/**
	 * Static, so every instance sees one state machine; -1 means no state has been entered yet.
	 */
	public static byte currentState = -1;

	public static byte previousState;

	/**
	 * Cleared to -1 by changeState, so a queued state never survives a transition.
	 */
	public static byte pendingState;

	public static boolean stateChanged;

	/**
	 * Sub-step inside the current state; changeState starts states 2, 8 and 9 at 7, 6 and 1 and
	 * every other state at 0.
	 */
	public byte subState;

	/**
	 * Wrapped text pages built by loadContent: the first index is the page, the second the line;
	 * clearContent empties and drops them.
	 */
	public String[][] helpLines;

	public byte pageCount;

	/**
	 * offsetX, offsetY, marginX, marginY, textWidth and textHeight describe the text box on
	 * screen; loadContent sets them for each page type and clearContent zeroes them.
	 */
	public int offsetX;

	public int offsetY;

	public int marginX;

	public int marginY;

	public int textWidth;

	public int textHeight;

	public int cursor;

	private String[] activationLabels = { "正版激活", "开通关卡" };

	public String[] musicNames = { "音乐" };

	/**
	 * Gates resumeMusic and pauseMusic only; startMusic and stopMusic ignore it.
	 */
	public boolean musicOn;

	/**
	 * At most one player exists at a time: startMusic returns early while this is set, and
	 * stopMusic closes it and clears it.
	 */
	public Player player;

	private RecordStore recordStore;

	/**
	 * Map of the running level; set by enterLevel and set back to null by releaseLevel.
	 */
	public TileMap map;

	/**
	 * Level being played, 0 to 25; it indexes timeLimits, levelProgress and levelQuotes and
	 * selects per-level cases in the switches below.
	 */
	public byte levelIndex;

	/**
	 * Toggling map objects found by enterLevel. Each entry's kind, active flag and pixel position
	 * feed the move, grenade and trigger logic. The array is rebuilt on every add or removal, so
	 * indices taken earlier can shift.
	 */
	public Cell[] objects;

	/**
	 * Count of objects added since the last releaseLevel; addMapObject sizes the grown array from
	 * it.
	 */
	private byte objectCount;

	AnimSprite hero;

	AnimSprite entranceSprite;

	AnimSprite exitSprite;

	AnimSprite effectNumberSprite;

	AnimSprite effectSprite;

	AnimSprite extraSprite;

	/**
	 * Pixel position of the exit tile, with no view offset, compared with the hero position by
	 * atTarget.
	 */
	private int targetX;

	private int targetY;

	/**
	 * The four moving flags mark a step that is in progress; tryMove sets at most one and
	 * updateHeroMove clears it after four frames.
	 */
	public boolean movingUp = false;

	public boolean movingDown = false;

	public boolean movingLeft = false;

	public boolean movingRight = false;

	/**
	 * Frames already spent on the current step, 0 to 4; at 4 the step ends.
	 */
	private int moveStep = 0;

	/**
	 * Time left in the level; 0 triggers the time-out menu in updateScene, and completeLevel
	 * stores it as the level's score.
	 */
	public int timeLimit;

	/**
	 * Incremented each time the hero lands exactly on a tile boundary.
	 */
	private int stepCount;

	/**
	 * Index into objects of the object chosen by throwGrenade; updateEffect removes that index
	 * when the blast animation ends.
	 */
	private static int grenadeTarget;

	public int bugleCost = 1;

	/**
	 * Grenades taken from the inventory for each throw that finds a target.
	 */
	private int grenadeCost = 1;

	/**
	 * False during the opening part of level 0; set by enterLevel for other levels and by the
	 * guide's last dialog step.
	 */
	boolean inGame;

	boolean grenadeThrown;

	boolean bugleBlown;

	boolean flagM;

	boolean flagN;

	boolean ready = true;

	/**
	 * Static, so grenade and bugle counts carry over between levels; created by loadData from a
	 * save or else by enterLevel.
	 */
	public static Inventory inventory = null;

	boolean gameOver = false;

	/**
	 * Pixel position of the entrance gate sprite, shifted by one tile for some levels in
	 * enterLevel.
	 */
	public int entranceX;

	public int entranceY;

	/**
	 * Pixel position of the exit gate sprite; updateExitGate can move it one tile right or down.
	 */
	public int exitX;

	public int exitY;

	/**
	 * Extra 32-pixel offset set together with the exit shift in updateExitGate; enterLevel resets
	 * both to 0.
	 */
	public int slideX;

	public int slideY;

	/**
	 * While set, updateHeroMove does nothing, so a step in progress freezes.
	 */
	boolean stopped;

	boolean flagY;

	boolean flagZ;

	/**
	 * Result of the last grenade search: false only when the search loop stopped on a valid
	 * target.
	 */
	private boolean noTarget;

	/**
	 * Set when a grenade throw found nothing to destroy.
	 */
	boolean blocked;

	boolean wasPaused;

	/**
	 * Set to request a blast; updateBlastPending turns it into GameCanvas.blasting after a short
	 * delay.
	 */
	boolean blastPending;

	boolean paused;

	boolean levelCleared;

	boolean break1Shown;

	boolean break2Shown;

	boolean break3Shown;

	boolean timeItemPrompt;

	boolean timeoutPromptReady = true;

	boolean grenadesEmpty;

	boolean bugleEmpty;

	boolean restartPrompt;

	boolean tutorialPause;

	boolean onlyDownAllowed;

	/**
	 * Tile size cached from the map on each enterLevel; static, so it stays shared across
	 * instances.
	 */
	private static int tileWidth;

	private static int tileHeight;

	/**
	 * Guide texts used by position: 0, 2, 3, 4 and 9 in specific scenes, 1 for the time-out hint,
	 * and 5 to 8 for the HUD tour (shown as dialogIndex + 4 in handleKey).
	 */
	private String[] hintTexts = {
			"往短挡方向移动，可以更改长挡方向,改变以后可绕行通过.",// 0
			"时间这么短！我得再加把劲！系统提示：点击#按钮可以使用冲锋号，补充时间.",// 1
			"我的天！还要绕行那么远，看来炸开前面的障碍比较快！系统提示：点击*键可以使用手榴弹，摧毁面前的机关.",// 2
			"鬼子设的路障这么多！我得赶紧抓紧时间闯过去！到达那个出口就可以了.",// 3
			"不好，门要关上了，我要抓紧时间.",// 4
			"时间槽：时间就是金钱，快速通关可以得到奖励.",// 5
			"关卡：显示当前关卡.",// 6
			"手榴弹：使用手榴弹可以炸开前方的机关.",// 7
			"冲锋号：使用冲锋号可以补充游戏时间.",
			"按键2，4，6，8或上下左右控制人物行走", };

	/**
	 * Wrapped time-out hint, built on first draw and then reused.
	 */
	String[] hintLines = null;

	/**
	 * Wrapped text of the current guide dialog; setting it to null makes drawMessages rebuild it
	 * from the next scene's text.
	 */
	String[] dialogLines = null;

	/**
	 * Guide stage: 0 is the intro, camera tour and HUD tour, 1 the first hint, 2 the grenade
	 * lesson, 3 the blast clean-up.
	 */
	public int sceneStep = 0;

	/**
	 * Position within the stage-0 dialog chain, 0 to 6; values 2 to 5 also pick which HUD area
	 * blinks.
	 */
	public int dialogIndex = 0;

	/**
	 * Button animation saved when the time-out menu opens and restored when the bugle is used.
	 */
	public int savedButtonAction = 0;

	public boolean showingMenu = true;

	/**
	 * True while a guide dialog box is on screen. It blocks hero movement in tryMove and gates key
	 * handling.
	 */
	public boolean dialogReady;

	public boolean menuReady;

	/**
	 * Shows the four guide arrows and the control hint around the hero at the end of stage 0.
	 */
	public boolean showCursor;

	public boolean showArrows;

	public boolean canOpenMenu = true;

	public boolean effectNumberShown;

	/**
	 * Camera tour in progress; scrollBack switches it from panning out to panning back.
	 */
	public boolean scrolling;

	public boolean scrollBack;

	/**
	 * Set when the tour reaches the far corner of the map; other code reads it.
	 */
	public boolean exitClosing;

	public boolean enabled = true;

	public boolean introActive;

	public boolean paintHint;

	/**
	 * Frame counter for guide animations: blinking, arrow bobbing and the intro and shake
	 * sequences.
	 */
	public int animFrame = 0;

	public boolean shaking;

	/**
	 * Time allowed per level, indexed by level number; level 0's entry also becomes the bar's full
	 * length when the bugle is used.
	 */
	public int[] timeLimits = { 400, 400, 760, 540,
			600, 1300, 800, 800, 800, 880, 900, 720, 1240, 700,
			720, 700, 700, 1000, 400, 250, 300, 800,
			1200, 1450, 950, 1800 };

	/**
	 * One entry per level: 0 means locked, 1 means unlocked with no score yet, and a higher value
	 * is the best time left at a clear. Level 0 starts unlocked.
	 */
	public int[] levelProgress = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * One quote per level, shown by loadContent type 4; some entries are empty.
	 */
	private String[] levelQuotes = {
			"有些关卡走错一步就无法通过，需要重新开始",
			"",
			"枪杆子里面出政权！",
			"星星之火，可以燎原。",
			"人不犯我，我不犯人。 ",
			"天要下雨，娘要嫁人，由他去吧！",
			"汽笛一声肠已断，从此天涯孤旅！ ",
			"",
			"独立寒秋，湘江北去，橘子洲头。 ",
			"瞬间的迟疑也会变成永久的遗憾",
			"",
			"军民团结如一人，试看天下谁能敌！",
			"人不犯我，我不犯人；人若犯我，我必犯人！ ",
			"在战略上要藐视敌人，在战术上要重视敌人！",
			"文明其精神，野蛮其体魄！ ", "好好学习，天天向上。 ",
			"哪里有压迫，哪里就有反抗！",
			"一切反动派都是纸老虎！ ", "",
			"没有调查就没有发言权！ ",
			"一个人做点好事并不难，难的是一辈子做好事，不做坏事。",
			"问苍茫大地，谁主沉浮？ ", "雄关漫道真如铁，而今迈步从头越！ ",
			"春风杨柳万千条，六亿神州尽舜尧。", "下定决心、不怕牺牲、排除万难、去争取胜利！",
			"天若有情天亦老，人间正道是沧桑。", };

	/**
	 * Two intro pages that loadContent type 5 wraps into helpLines.
	 */
	String[] introTexts = {
			"村落的一位老同志急忙找到了小峰，请求他务必在短时间内把一份重要的敌军情报送到某根据地。小峰虽年幼，却已屡次穿梭与敌设的各种机关障碍中。这次也毅然接下了这份艰巨的任务！",
			"深知每次任务都是万分危险又紧急，回首看了看自己成长的小村子，抚摸了下身旁刚生下小崽的黑子。最后再确认完怀中藏好的文件后小峰启程了。" };

	/**
	 * Attaches the canvas, then restores saved progress. Type 3 matches no case in loadData, so
	 * only the type-1 call reads anything.
	 */
	public final void setView(GameCanvas canvas) {
		this.view = canvas;
		this.loadData((byte) 3);
		this.loadData((byte) 1);
	}

	/**
	 * Moves the static state machine: it remembers the old state, drops any pending one and resets
	 * the per-state counters and scroll before the new state takes effect.
	 */
	public final void changeState(byte state) {
		previousState = currentState;
		pendingState = -1;
		this.subState = 0;
		this.view.scrollOffset = 0;
		this.phase = 0;
		this.frameCounter = 0;
		// States 2, 8 and 9 start at a nonzero sub-step; every other state starts at 0.
		switch (state) {
		case 2:
			this.subState = 7;
			break;
		case 8:
			this.subState = 6;
			break;
		case 9:
			this.subState = 1;
			break;
		default:
			break;
		}
		currentState = state;
		stateChanged = false;
	}

	/**
	 * Lays out the text box for a content type and wraps its text into pages at textWidth pixels:
	 * 5 gives two intro pages, 2 one about page, 1 three help pages, 3 an empty one-page slot, and
	 * 4 the current level's quote in the view's messages.
	 */
	public final void loadContent(byte type) {
		switch (type) {
		case 5:
			this.offsetX = 20;
			this.offsetY = 160;
			this.marginX = 20;
			this.marginY = 160;
			this.textWidth = 200;
			this.textHeight = 100;
			this.pageCount = 2;
			this.helpLines = new String[this.pageCount][];
			this.helpLines[0] = Utils.wrapText(this.introTexts[0],
					GameCanvas2.font, this.textWidth);
			this.helpLines[1] = Utils.wrapText(this.introTexts[1],
					GameCanvas2.font, this.textWidth);
			break;
		case 2:
			this.offsetX = 59;
			this.offsetY = 100;
			this.marginX = 59;
			this.marginY = 100;
			this.textWidth = 120;
			this.textHeight = 150;
			this.pageCount = 1;
			this.helpLines = new String[this.pageCount][];
			this.helpLines[0] = Utils.wrapText(
					Utils.readText("info_about.bmt"), GameCanvas2.font,
					this.textWidth);
			break;
		case 1:
			this.offsetX = 59;
			this.offsetY = 100;
			this.marginX = 59;
			this.marginY = 100;
			this.textWidth = 120;
			this.textHeight = 150;
			this.pageCount = 3;
			// Each help page is the text between a section tag and the next "!!" marker, searched
			// from the start of the file.
			String helpText = Utils.readText("info_help.bmt");
			this.helpLines = new String[this.pageCount][];
			this.helpLines[0] = Utils.wrapText(
					Utils.substringBetween(helpText, "[Control]", "!!", 0),
					GameCanvas2.font, this.textWidth);
			this.helpLines[1] = Utils.wrapText(
					Utils.substringBetween(helpText, "[Explain]", "!!", 0),
					GameCanvas2.font, this.textWidth);
			this.helpLines[2] = Utils.wrapText(
					Utils.substringBetween(helpText, "[Else]", "!!", 0),
					GameCanvas2.font, this.textWidth);
			break;
		case 3:
			this.offsetX = 65;
			this.offsetY = 85;
			this.marginX = 65;
			this.marginY = 85;
			this.textWidth = 110;
			this.textHeight = 150;
			this.pageCount = 1;
			this.helpLines = new String[this.pageCount][];
			break;
		case 4:
			// Quotes exist only for levels 0 to 25; a higher index leaves messages as they were.
			if (this.levelIndex <= 25) {
				this.view.messages = Utils.wrapText(
						this.levelQuotes[this.levelIndex], GameCanvas2.font, 120);
			} else {
				return;
			}
		}
	}

	/**
	 * Reverses loadContent: it zeroes the layout and cursor and nulls every line of both the help
	 * pages and the view's messages, so the next loadContent starts clean.
	 */
	public final void clearContent() {
		this.offsetX = 0;
		this.offsetY = 0;
		this.textWidth = 0;
		this.textHeight = 0;
		this.pageCount = 0;
		this.cursor = 0;
		int first;
		if (this.helpLines != null) {
			for (first = 0; first < this.helpLines.length; first++) {
				if (this.helpLines[first] != null) {
					for (int second = 0; second < this.helpLines[first].length; second++) {
						this.helpLines[first][second] = null;
					}
				}
			}
			this.helpLines = null;
		}

		if (this.view.messages != null) {
			for (first = 0; first < this.view.messages.length; first++) {
				if (this.view.messages[first] != null) {
					this.view.messages[first] = null;
				}
			}
			this.view.messages = null;
		}

	}

	/**
	 * Creates and prefetches one MIDI player for a track without starting it. Track 4 plays once
	 * and tracks 1 to 3 loop without end (-1). Any failure is printed and swallowed, which can
	 * leave player null.
	 */
	public final void startMusic(byte track) {
		try {
			// A player that already exists is kept, so stopMusic must run before a different track
			// can load.
			if (this.player != null) {
				return;
			}
			String path = null; // 初始化为null

			switch (track) {
			case 1:
				path = "/music_title.mid";
				break;
			case 3:
				path = "/music_game.mid";
				break;
			case 2:
				path = "/music_cg.mid";
				break;
			case 4:
				path = "/music_logo.mid";
				break;
			}

			InputStream stream = this.getClass()
					.getResourceAsStream(path);
			this.player = Manager.createPlayer(stream, "audio/midi");
			this.player.prefetch();
			if (track != 4) {
				this.player.setLoopCount(-1);
			} else {
				this.player.setLoopCount(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts or restarts the prepared player, but only when music is enabled.
	 */
	public final void resumeMusic() {
		if (this.musicOn && this.player != null) {
			try {
				this.player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

	}

	public final void pauseMusic() {
		if (this.musicOn && this.player != null) {
			try {
				this.player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Closes the player and drops it so a later startMusic can build a new one.
	 */
	public final void stopMusic() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}

	}

	/**
	 * Opens or creates the named store and returns null on any failure. Names longer than 32
	 * characters are refused before RMS sees them, since RMS names are limited to 32 characters.
	 */
	private static RecordStore openRecordStore(String storeName)
	{
		if (storeName.length() > 32)
		{
			return null;
		}

		RecordStore store;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			// A new store gets one record holding -1, so record 1 always exists for setRecord and
			// getRecord, and loadData reads that first byte as "nothing saved yet".
			if (store.getNumRecords() == 0)
			{
				byte[] firstRecordData = { -1 };
				store.addRecord(firstRecordData, 0, firstRecordData.length);
			}
			return store;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Replaces record 1 with 28 big-endian ints: the 26 level entries, then grenades, then bugles,
	 * 112 bytes in all. Failures are swallowed, so a failed save leaves the old record in place.
	 */
	public final void saveProgress(byte slot)
	{
		this.recordStore = openRecordStore("baseDataAlways");

		if (this.recordStore != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);

			try
			{
				for (int i = 0; i < this.levelProgress.length; ++i)
				{
					dos.writeInt(this.levelProgress[i]);
				}

				dos.writeInt(inventory.getGrenades());
				dos.writeInt(inventory.getBugles());

				dos.close();

				byte[] data = out.toByteArray();
				this.recordStore.setRecord(1, data, 0, data.length);
				this.recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Type 1 reads the save in the layout written by saveProgress; other types do nothing.
	 */
	private void loadData(byte type) {
		switch (type) {
		case 1:
			this.recordStore = openRecordStore("baseDataAlways");

			byte[] data;
			if (this.recordStore != null) {
				try {

					// A first byte of -1 is the placeholder record from openRecordStore, so
					// nothing is read and the defaults stay.
					if ((data = this.recordStore.getRecord(1))[0] != -1) {
						DataInputStream dis = new DataInputStream(
								new ByteArrayInputStream(data));

						for (int i = 0; i < this.levelProgress.length; ++i) {
							this.levelProgress[i] = dis.readInt();
						}

						// Item counts are taken from the save only when no inventory exists yet,
						// so a later reload leaves counts in memory alone.
						if (inventory == null) {
							inventory = new Inventory();
							inventory.setGrenades(dis.readInt());
							inventory.setBugles(dis.readInt());
						}

						dis.close();

					}
				} catch (Exception e) {
				}
				try {
					this.recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Builds a level: it sets time and camera, loads images and the map, and then places
	 * everything described by the collision layer. Stage 0 runs with 100 time units while the
	 * bar's full length comes from timeLimits[0], and it refills grenades and bugles to 5.
	 */
	public final void enterLevel(byte stage)
	{
		if(stage==0) {
			this.inGame=false;
			if(inventory!=null) {
				inventory.setGrenades(5);
				inventory.setBugles(5);
			}
		}

		this.slideX = 0;
		this.slideY = 0;
		if(stage!=0) {
			this.timeLimit = this.timeLimits[stage];
			this.view.fullTime=this.timeLimit;
		}else {
			this.view.fullTime=this.timeLimits[stage];
			this.timeLimit = 100;
		}

		this.view.cameraX = 0;
		this.view.cameraY = 0;
		// These levels start with the camera 32 pixels above the map top.
		switch( stage ) {
		case 3:
		case 4:
		case 6:
		case 9:
		case 11:
		case 14:
		case 17:
		case 21:
		case 23:
			this.view.cameraY = -32;
		}

		this.view.loadMapImages();
		this.view.loadDoorImages();
		this.view.loadPlayerImages();

		this.map = new TileMap("map" + (levelIndex) + ".sce", "map0");
		this.map.setImages(this.view.mapTiles);
		this.map.setViewport(0, 0);
		this.map.initScreen(240, 320);
		tileWidth = this.map.getTileWidth();
		tileHeight = this.map.getTileHeight();

		// From here on the switches use the new stage number.
		levelIndex=stage;

		// Collision codes: 3 to 32 become object kinds 1 to 30 (code minus 2; for example 15 gives
		// kind 13), 35 is the hero's start, 1 the entrance gate and 2 the exit gate. Positions are
		// tile index times tile size minus the map view offset.
		for (int x = 0; x < this.map.getMapColumns(); ++x) {
			for (int y = 0; y < this.map.getMapRows(); ++y) {
				byte curByte = this.map.getCollision(x, y);
				if (curByte >= 3 && curByte < 33)
				{
					this.addMapObject(1 + (curByte - 3), x, y);
				}
				if (curByte == 35)
				{
					this.hero = new AnimSprite("/tangseng.sprite",
							this.view.tangsengImage);
					this.hero.posX = -this.map.getViewX() + x * this.map.getTileWidth();
					this.hero.posY = -this.map.getViewY() + y * GameLevel.tileHeight;
					// Sets the hero's starting facing for each level; the same action numbers
					// decide the grenade direction in throwGrenade.
					switch( levelIndex ) {
					case 14:
						hero.setAction(6);
						break;
					case 10:
					case 16:
					case 20:
					case 25:
					case 19:
					case 0:
					case 1:
					case 7:
					case 15:
					case 12:
					case 13:
					case 18:
					case 17:
					case 3:
						hero.setAction(7);
						break;
					case 11:
					case 4:
					case 5:
					case 8:
					case 22:
					case 24:
					case 2:
						this.hero.setAction(5);
						break;
					case 23:
					case 9:
					case 21:
					case 6:
						this.hero.setAction(4);
					}
					view.dirState=0;
					this.hero.setPosition(hero.posX,hero.posY);
				}
				// damen
				if (curByte == 1)
				{

					this.entranceSprite = new AnimSprite("/ani_damen.sprite",
							this.view.damenImage);
					this.entranceX = -this.map.getViewX() + x * this.map.getTileWidth();
					this.entranceY = -this.map.getViewY() + y * GameLevel.tileHeight;
					this.entranceSprite.setAction(0);

					// For these levels the entrance sprite shows a different frame and moves one
					// tile down or right.
					switch( this.levelIndex ) {

					case 24:
					case 11:
					case 8:
					case 5:
					case 4:
					case 2:
						this.entranceSprite.setFrame(6);
						this.entranceY=this.entranceY + GameLevel.tileHeight;
						break;
					case 21:
					case 9:
					case 6:
						this.entranceSprite.setFrame(5);
						this.entranceX=this.entranceX + this.map.getTileWidth();
						break;
					case 14:
						this.entranceSprite.setFrame(2);
						this.entranceX=this.entranceX + this.map.getTileWidth();
						break;

					}
				}

				if (curByte == 2)
				{
					this.exitSprite = new AnimSprite("/ani_damen.sprite",
							this.view.damenImage);
					this.exitX = -this.map.getViewX() + x * this.map.getTileWidth();
					this.exitY = -this.map.getViewY() + y * GameLevel.tileHeight;
					this.exitSprite.setAction(1);
					// Gate placement depends on levelIndex, which is already the new stage here.
					this.updateExitGate(true);
					// The target has no view offset, unlike exitX and exitY, because atTarget
					// compares it with the hero's own coordinates.
					this.targetX = x * this.map.getTileWidth();
					this.targetY = y * GameLevel.tileHeight;
				}
			}
		}

		// Per-level switches must run after all objects exist, since they look objects up by kind
		// and position.
		this.updateTriggers();
		if (inventory == null)
		{
			inventory = new Inventory();
		}

		if (stage != 0)
		{
			this.inGame = true;
		}
	}

	/**
	 * Switches on chosen objects at level start. Levels 12 and 16 activate every object of kind 25
	 * or 22. Levels 13, 17, 20 and 25 match only specific tiles: in level 13, for example, only a
	 * kind-25 object at column 5, row 5 starts active.
	 */
	void updateTriggers() {
		for (int i = 0; i < this.objects.length; ++i) {
			switch (this.levelIndex) {
			case 13:
				if (this.objects[i].kind == 25 && this.objects[i].x == 5 * map.getTileWidth()
						&& this.objects[i].y == 5 * map.getTileHeight() - this.map.getViewY()) {
					this.objects[i].active=true;
				}
				break;
			case 12:
				if (this.objects[i].kind == 25) {
					this.objects[i].active=true;
				}
				break;
			case 17:
				if (this.objects[i].kind == 12 && this.objects[i].x == 6 * map.getTileWidth()
						&& this.objects[i].y == 2 * map.getTileHeight() - this.map.getViewY()) {
					this.objects[i].active=true;
				}
				break;
			case 16:
				if (this.objects[i].kind == 22) {
					this.objects[i].active=true;
				}
				break;
			case 20:
				if ((this.objects[i].kind == 26 && this.objects[i].x == 3 * map.getTileWidth()
						&& this.objects[i].y == 3 * map.getTileHeight() - this.map.getViewY())
						|| (this.objects[i].kind == 26 && this.objects[i].x == 5 * map.getTileWidth()
								&& this.objects[i].y == 5 * map.getTileHeight() - this.map.getViewY())) {
					this.objects[i].active=true;
				}
				break;

			case 25:
				if (this.objects[i].kind == 26
						&& this.objects[i].y == 6 * map.getTileHeight() - this.map.getViewY()) {
					this.objects[i].active=true;
				}
				break;
			}

		}
	}

	/**
	 * Records the clear: it keeps the higher of the stored value and the time left, unlocks the
	 * next level, saves, and then moves to state 12 or flags the end of the game after level 25.
	 * Example: clearing level 3 with 230 left over a stored 1 stores 230, and level 4 goes from 0
	 * to 1.
	 */
	public final void completeLevel() {
		if (this.levelProgress[this.levelIndex] < this.timeLimit && this.timeLimit > 0) {
			this.levelProgress[this.levelIndex] = this.timeLimit;
		}

		if (this.levelIndex < 25 && this.levelProgress[this.levelIndex + 1] == 0) {
			this.levelProgress[this.levelIndex + 1] = 1;
		}

		this.saveProgress((byte) 1);
		if (this.levelIndex < 25) {
			this.view.changeState((byte) 12, 6);
		} else {
			this.gameOver = true;
		}
	}

	/**
	 * Frees the map and all objects and resets objectCount, so the next enterLevel grows a fresh
	 * object array from empty.
	 */
	public final void releaseLevel() {
		this.map.resetAnimState();
		this.map.releaseResources();
		this.map = null;
		this.objectCount = 0;
		for (int i = 0; i < this.objects.length; ++i) {
			this.objects[i] = null;
		}
		this.objects = null;
	}

	/**
	 * Chooses the exit gate frame by level. With shift set, the horizontal and vertical groups
	 * also move the gate one tile right or down and record a 32-pixel slide; the third group only
	 * changes the frame.
	 */
	public final void updateExitGate(boolean shift) {

		switch( levelIndex ) {
		case 18:
		case 25:
		case 24:
		case 20:
		case 19:
		case 10:
		case 5:
		case 1:
		case 0:
			this.exitSprite.setFrame(2);
			if (shift) {
				this.exitX=this.exitX + this.map.getTileWidth();
				this.slideX = 32;
			}
			break;
		case 21:
		case 15:
		case 13:
		case 9:
		case 8:
		case 2:
			this.exitSprite.setFrame(6);
			if (shift) {
				this.exitY=this.exitY + tileHeight;
				this.slideY = 32;
			}
			break;

		case 23:
		case 17:
		case 14:
		case 11:
		case 4:
		case 3:
			this.exitSprite.setFrame(4);

		}
	}

	/**
	 * Appends one object at a tile: the kind picks the door or strobe sprite sheet and the
	 * animation, and the array is reallocated one slot larger with the old entries copied over.
	 */
	private void addMapObject(int kind, int column, int row) {
		int posX = (-this.map.getViewX() + column * this.map.getTileWidth());
		int posY = (-this.map.getViewY() + row * GameLevel.tileHeight);
		String spritePath = "";

		Image image = null;
		// Kinds 1 to 12 and 14 to 25 use the door sheet; 13 and 26 to 30 use the strobe sheet.
		switch (kind) {
		case 2:
		case 3:
		case 4:
		case 19:
		case 20:
		case 21:
		case 5:
		case 6:
		case 11:
		case 12:
		case 22:
		case 23:
		case 24:
		case 25:
		case 1:
		case 7:
		case 8:
		case 9:
		case 10:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			spritePath = "/ani_door.sprite";
			image = this.view.doorImage;
			break;
		case 13:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			spritePath = "/ani_strobe.sprite";
			image = this.view.strobeImage;
		}

		this.objectCount++;
		Cell[] grown = new Cell[this.objectCount];
		for (int i = 0; i < this.objectCount - 1; ++i) {
			grown[i] = new Cell();
			grown[i] = this.objects[i];
		}
		grown[this.objectCount - 1] = new Cell();
		grown[this.objectCount - 1].kind = (byte) kind;
		grown[this.objectCount - 1].sprite = new AnimSprite(spritePath, image);
		grown[this.objectCount - 1].x = posX;
		grown[this.objectCount - 1].y = posY;
		// Maps kind to animation: 13 to 0, 26 to 30 to 1 to 5, 14 to 25 to 12 to 23, and 1 to 12
		// to 0 to 11. Kind 20, for example, plays action 18.
		switch (grown[this.objectCount - 1].kind) {
		case 13:
			grown[this.objectCount - 1].sprite.setAction(0);
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			grown[this.objectCount - 1].sprite.setAction(grown[this.objectCount - 1].kind - 25);
			break;
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			grown[this.objectCount - 1].sprite.setAction(grown[this.objectCount - 1].kind - 2);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			grown[this.objectCount - 1].sprite.setAction(grown[this.objectCount - 1].kind - 1);
			break;
		default:
			break;
		}

		grown[this.objectCount - 1].sprite.setPosition(
				grown[this.objectCount - 1].x, grown[this.objectCount - 1].y);
		this.objects = grown;
	}

	/**
	 * Starts a one-tile step when no dialog is open. Up, down, left and right are checked in that
	 * order and only the first held direction counts. isPassable returning true is a hit that
	 * blocks the move.
	 */
	public final void tryMove() {
		if (!this.dialogReady) {
			if (this.view.moveUp) {
				// The step is refused if layer 0 has flag 1 on the next tile, or if layer 1, 2 or
				// 3 has this direction's flag (up 2, down 4, left 8, right 16) on the current
				// tile. Only then do the object checks run. Because && short-circuits,
				// triggerPushAt runs only after triggerObjectsAt let the move through, and changes
				// it made are kept even when triggerPushAt then blocks.
				if (!this.isPassable((byte) 0, (byte) 1, 0, this.hero.posX/tileWidth, this.hero.posY/tileHeight - 1) &&
					!this.isPassable((byte) 0, (byte) 2, 1, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 2, 2, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 2, 3, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.triggerObjectsAt(this.hero.posX, this.hero.posY)&&
					!this.triggerPushAt(this.hero.posX, this.hero.posY - tileHeight)) {
					this.movingUp = true;
					this.view.moveAllowed = false;
				}
			} else if (this.view.moveDown) {
				if (!this.isPassable((byte) 0, (byte) 1, 0, this.hero.posX/tileWidth, this.hero.posY/tileHeight + 1) &&
					!this.isPassable((byte) 0, (byte) 4, 1, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 4, 2, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 4, 3, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.triggerObjectsAt(this.hero.posX, this.hero.posY)&&
					 !this.triggerPushAt(this.hero.posX, this.hero.posY + tileHeight)) {
					this.movingDown = true;
					this.view.moveAllowed = false;
				}
			} else if (this.view.moveLeft) {
				if (!this.isPassable((byte) 0, (byte) 1, 0, this.hero.posX / tileWidth - 1, this.hero.posY/tileHeight) &&
					!this.isPassable((byte) 0, (byte) 8, 1, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 8, 2, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 8, 3, this.hero.posX/tileWidth, this.hero.posY/tileHeight))
				{
					// On level 18 the checks run in the other order: the target tile first, then
					// the hero's own tile.
					if (this.levelIndex == 18) {
						if (!this.triggerPushAt(this.hero.posX- tileWidth,
								this.hero.posY)&& !this.triggerObjectsAt(
								this.hero.posX,
								this.hero.posY)) {
							this.movingLeft = true;
							this.view.moveAllowed=false;
						}
					} else if (!this.triggerObjectsAt(this.hero.posX,
							this.hero.posY)&&!this.triggerPushAt(this.hero.posX- tileWidth,
								this.hero.posY)) {
						this.movingLeft = true;
						this.view.moveAllowed=false;
					}

				}
			}else if (this.view.moveRight) {
				if (!this.isPassable((byte) 0, (byte) 1, 0, this.hero.posX / tileWidth + 1, this.hero.posY/tileHeight) &&
					!this.isPassable((byte) 0, (byte) 16, 1, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 16, 2, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.isPassable((byte) 0, (byte) 16, 3, this.hero.posX/tileWidth, this.hero.posY/tileHeight)&&
					!this.triggerObjectsAt(this.hero.posX, this.hero.posY)&&
					 !this.triggerPushAt(this.hero.posX + tileWidth, this.hero.posY)) {
					this.movingRight = true;
					this.view.moveAllowed = false;
				}
			}
		}

	}

	// Updates the objects on the hero's own tile for the current direction; true blocks the move.
	private boolean triggerObjectsAt(int posX, int posY)
	{
		int i;
		if (this.view.moveUp)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						// Kinds 1, 2 and 10 let the hero leave upward only when active, and that
						// use clears them. Kinds 5 and 7 do the opposite: they block when active
						// and otherwise become active.
						case 1:
						case 2:
						case 10:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							else
							{
								return true;
							}
							break;
						case 5:
						case 7:
							if (this.objects[i].active)
							{
								return true;
							}

							this.objects[i].active=true;
							break;
						case 13:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 14:
						case 15:
						case 23:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 18:
						case 20:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 27:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						case 28:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}
		if (this.view.moveDown)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 3:
						case 4:
						case 9:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							else
							{
								return true;
							}
							break;
						case 6:
						case 8:
							if (this.objects[i].active)
							{
								return true;
							}

							this.objects[i].active=true;
							break;
						case 13:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 16:
						case 17:
						case 22:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 19:
						case 21:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 27:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						case 28:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}
		if (this.view.moveLeft)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 1:
						case 3:
							if (this.objects[i].active)
							{
								return true;
							}

							this.objects[i].active=true;
							break;
						case 5:
						case 6:
						case 12:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							else
							{
								return true;
							}
							break;
						case 13:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 14:
						case 16:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 18:
						case 19:
						case 25:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 29:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						case 30:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}
		if (this.view.moveRight)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 2:
						case 4:
							if (this.objects[i].active)
							{
								return true;
							}

							this.objects[i].active=true;
							break;
						case 7:
						case 8:
						case 11:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							else
							{
								return true;
							}
							break;
						case 13:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 15:
						case 17:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 20:
						case 21:
						case 24:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 29:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						case 30:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}

		return false;
	}

	// Updates the objects on the tile the hero moves onto; true blocks the move.
	private boolean triggerPushAt(int posX, int posY)
	{
		int i;
		if (this.view.moveUp)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 3:
						case 4:
						case 9:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 6:
						case 8:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							break;
						case 13:
						case 19:
						case 21:
						case 26:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 16:
						case 17:
						case 22:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 27:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						case 28:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}
		if (this.view.moveDown)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 1:
						case 2:
						case 10:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 5:
						case 7:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							break;
						case 13:
						case 18:
						case 20:
						case 26:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 14:
						case 15:
						case 23:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 27:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						case 28:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}
		if (this.view.moveLeft)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 2:
						case 4:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							break;
						case 7:
						case 8:
						case 11:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 13:
						case 15:
						case 17:
						case 26:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 20:
						case 21:
						case 24:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 29:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						case 30:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}
		if (this.view.moveRight)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (posX == this.objects[i].x && posY == this.objects[i].y)
				{
					switch (this.objects[i].kind)
					{
						case 1:
						case 3:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
							}
							break;
						case 5:
						case 6:
						case 12:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
							}
							break;
						case 13:
						case 14:
						case 16:
						case 26:
							if (this.objects[i].active)
							{
								return true;
							}
							break;
						case 18:
						case 19:
						case 25:
							if (!this.objects[i].active)
							{
								return true;
							}
							break;
						case 29:
							if (this.objects[i].active)
							{
								this.objects[i].active=false;
								this.toggleLinked();
							}
							break;
						case 30:
							if (!this.objects[i].active)
							{
								this.objects[i].active=true;
								this.toggleLinked();
							}
							break;
						default:
							break;
					}
				}
			}
			return false;
		}

		return false;
	}

	/**
	 * Plays out a started step at 8 pixels per frame. Four frames move 32 pixels, and the next
	 * call ends the step and re-enables input. The camera follows by (tile size / 8) << 1 pixels,
	 * which is 8 for 32-pixel tiles.
	 */
	public final void updateHeroMove() {
		if (hero != null && !this.stopped) {

			if (this.movingUp) {
				if (this.moveStep >= 4) {
					this.view.keyReady = true;
					this.moveStep = 0;
					this.movingUp = false;
					this.view.moveAllowed=true;
				} else {
					this.hero.posY = this.hero.posY - 8;
					if (!this.view.moveUp) {
						this.hero.nextFrame();
					}

					this.moveStep++;
					// Scrolls up only while the hero is within 200 pixels of the view top (posY -
					// cameraY - 40 <= 160) and still in the lower half of the map.
					if (this.hero.posY - this.view.cameraY- 160 / 4 <= 160
							&& this.hero.posY >= this.map.getMapPixelHeight() >> 1) {
						this.view.cameraY -= (GameLevel.tileHeight / 8 << 1);
					}

					if (this.hero.posY % GameLevel.tileHeight == 0) {
					  stepCount++;

					}
				}
			}else if (this.movingDown) {
				if (this.moveStep >= 4) {
					this.view.keyReady = true;
					this.moveStep = 0;
					this.movingDown = false;
					this.view.moveAllowed=true;
				} else {
					this.hero.posY = this.hero.posY + 8;
					if (!this.view.moveDown) {
						this.hero.nextFrame();
					}

					this.moveStep++;
					// Scrolls down only past 160 pixels into the view and while more than 120
					// pixels of map remain below.
					if (this.hero.posY - this.view.cameraY >= 160
							&& this.hero.posY < this.map.getMapPixelHeight()
									- 240 / 2) {
						this.view.cameraY += (GameLevel.tileHeight / 8 << 1);
					}

					if (this.hero.posY % GameLevel.tileHeight == 0) {
					  stepCount++;
					}
				}
			} else if (this.movingLeft) {
				if (this.moveStep >= 4) {
					this.view.keyReady = true;
					this.moveStep = 0;
					this.movingLeft = false;
					this.view.moveAllowed=true;
				} else {
					this.hero.posX = this.hero.posX - 8;
					if (!this.view.moveLeft) {
						this.hero.nextFrame();
					}

					this.moveStep++;
					// Horizontal scrolling keeps the hero near the middle of a 240-pixel-wide
					// screen and stops within 120 pixels of either map edge.
					if (this.hero.posX - this.view.cameraX <= 120
							&& this.hero.posX >= 240 / 2) {
						this.view.cameraX -=  (GameLevel.tileWidth / 8 << 1);
					}

					if (this.hero.posX % GameLevel.tileWidth == 0) {
						stepCount++;
					}
				}

			} else if (this.movingRight) {
				if (this.moveStep < 4) {
					this.hero.posX = this.hero.posX + 8;
					if (!this.view.moveRight) {
						this.hero.nextFrame();
					}
					this.moveStep++;
					if (this.hero.posX - this.view.cameraX >= 240 / 2
							&& this.hero.posX < this.map.getMapPixelWidth()
									- 240 / 2) {
						this.view.cameraX += (GameLevel.tileWidth / 8 << 1);
					}

					if (this.hero.posX % GameLevel.tileWidth == 0) {
						stepCount++;
					}
				} else {
					this.view.keyReady = true;
					this.moveStep = 0;
					this.movingRight = false;
					this.view.moveAllowed=true;
				}
			}
		}

	}

	/**
	 * Moves an object sprite one frame per call, toward frame 2 while active and toward frame 0
	 * while not, so an open or close takes two calls.
	 */
	public final void updateObjectSprite(int index)
	{
		if (this.objects[index].active)
		{
			if (this.objects[index].sprite.getFrame() != 2)
			{
				this.objects[index].sprite.nextFrame();
			}
		}
		else if (this.objects[index].sprite.getFrame() != 0)
		{
			this.objects[index].sprite.prevFrame();
		}
	}

	/**
	 * Flips the state of every object of kind 14 to 26, kind 26 included; kinds 13 and 27 to 30
	 * stay as they are.
	 */
	private void toggleLinked()
	{
		for (int i = 0; i < this.objects.length; ++i)
		{
			if (this.objects[i].kind >= 14 && this.objects[i].kind <= 26)
			{
				if(!this.objects[i].active)
				{
					this.objects[i].active=true;
				}
				else
				{
					this.objects[i].active=false;
				}
			}
		}
	}

	/**
	 * Returns a copy of objects one shorter without the given index. For example, removing index 2
	 * from five entries keeps entries 0, 1, 3 and 4.
	 */
	private void removeObject(int index)
	{
		Cell[] shrunk = new Cell[this.objects.length - 1];
		int i;
		if (index == 0)
		{
			for (i = 0; i < shrunk.length; ++i)
			{
				shrunk[i] = this.objects[i + 1];
			}
		}
		else if (index == this.objects.length)
		{
			for (i = 0; i < shrunk.length; ++i)
			{
				shrunk[i] = this.objects[i];
			}
		}
		else
		{
			for (i = 0; i < shrunk.length; ++i)
			{
				if (i >= 0 && i < index)
				{
					shrunk[i] = this.objects[i];
				}
				else
				{
					shrunk[i] = this.objects[i + 1];
				}
			}
		}

		this.objects = null;
		this.objects = shrunk;
	}

	/**
	 * True when the hero stands exactly on the exit tile recorded by enterLevel.
	 */
	public final boolean atTarget()
	{
		if (this.hero.posX == this.targetX && this.hero.posY == this.targetY)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true when the tile stops movement. A column outside the map counts as a hit, a row
	 * outside counts as free, and an empty (0) layer value is always free. The mode argument is
	 * not read.
	 */
	public final boolean isPassable(byte mode, byte flag, int layer, int tileX, int tileY) {
		if (tileX >= 0 && tileX < this.map.getMapColumns()) {
			if ((tileY < 0 || tileY >= this.map.getMapRows())) {
				return false;
			}
		} else {
			return true;
		}

		short value;
		if ((value = this.map.getLayerValue(layer, tileX,
				tileY)) != 0) {
			if (this.map.hasFlag(value, flag)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Locks every level but the first and sets both item counts back to 5; an inventory must
	 * already exist.
	 */
	public final void resetProgress() {
		for (int i = 0; i < this.levelProgress.length; ++i) {
			if (i == 0) {
				this.levelProgress[i] = 1;
			} else {
				this.levelProgress[i] = 0;
			}
		}
		inventory.setGrenades(5);
		inventory.setBugles(5);
	}

	/**
	 * Frees the current objects and map before their images, then rebuilds the same level from
	 * scratch, which also resets time and objects.
	 */
	public final void restartLevel() {
		this.releaseLevel();
		this.view.unloadPlayerImages();
		this.view.unloadDoorImages();
		this.view.unloadMapImages();
		this.enterLevel(this.levelIndex);
	}

	/**
	 * Finds the object a grenade would clear in the direction the hero faces: actions 5/1 face up,
	 * 4/0 down, 7/3 right and 6/2 left. The first object found that would block a move that way,
	 * on the hero's tile or the next one, becomes grenadeTarget and costs grenadeCost grenades. If
	 * none is found, blocked is set.
	 */
	public final void throwGrenade()
	{
		int i;
		if (this.hero.getAction() == 5 || this.hero.getAction() == 1)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (this.hero.posX == this.objects[i].x && this.hero.posY == this.objects[i].y)
				{
					// These pairs are exactly the states in which triggerObjectsAt blocks an
					// upward exit; the list for the next tile matches triggerPushAt's upward
					// blocks.
					if ((this.objects[i].kind == 1 && this.objects[i].active == false) || (this.objects[i].kind == 2 && this.objects[i].active == false) || (this.objects[i].kind == 5 && this.objects[i].active == true) || (this.objects[i].kind == 7 && this.objects[i].active == true) || (this.objects[i].kind == 10 && this.objects[i].active == false) || (this.objects[i].kind == 14 && this.objects[i].active == false) || (this.objects[i].kind == 15 && this.objects[i].active == false) || (this.objects[i].kind == 18 && this.objects[i].active == true) || (this.objects[i].kind == 20 && this.objects[i].active == true) || (this.objects[i].kind == 23 && this.objects[i].active == false))
					{
						this.grenadeThrown = true;
						grenadeTarget = i;
						inventory.setGrenades(inventory.getGrenades()
							- this.grenadeCost);
						this.noTarget = false;
						break;
					}

					// Any non-matching object sets noTarget again, so it ends false only through
					// the break on a match.
					this.noTarget = true;
				}
				else if (this.hero.posX == this.objects[i].x && this.hero.posY - tileHeight == this.objects[i].y)
				{
					if ((this.objects[i].kind == 16 && this.objects[i].active == false) || (this.objects[i].kind == 17 && this.objects[i].active == false) || (this.objects[i].kind == 19 && this.objects[i].active == true) || (this.objects[i].kind == 21 && this.objects[i].active == true) || (this.objects[i].kind == 22 && this.objects[i].active == false) || (this.objects[i].kind == 13 && this.objects[i].active == true) || (this.objects[i].kind == 26 && this.objects[i].active == true))
					{
						this.grenadeThrown = true;
						grenadeTarget = i;
						inventory.setGrenades(inventory.getGrenades()
								- this.grenadeCost);
						this.noTarget = false;
						break;
					}

					this.noTarget = true;
				}
				else
				{
					this.noTarget = true;
				}
			}

			if (this.noTarget)
			{
				this.blocked = true;
			}
		}
		else if (this.hero.getAction() == 4 || this.hero.getAction() == 0)
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (this.hero.posX == this.objects[i].x && this.hero.posY == this.objects[i].y)
				{
					if ((this.objects[i].kind == 3 && this.objects[i].active == false) || (this.objects[i].kind == 4 && this.objects[i].active == false) || (this.objects[i].kind == 6 && this.objects[i].active == true) || (this.objects[i].kind == 8 && this.objects[i].active == true) || (this.objects[i].kind == 9 && this.objects[i].active == false) || (this.objects[i].kind == 16 && this.objects[i].active == false) || (this.objects[i].kind == 17 && this.objects[i].active == false) || (this.objects[i].kind == 19 && this.objects[i].active == true) || (this.objects[i].kind == 21 && this.objects[i].active == true) || (this.objects[i].kind == 22 && this.objects[i].active == false))
					{
						this.grenadeThrown = true;
						grenadeTarget = i;
						inventory.setGrenades(inventory.getGrenades()
								- this.grenadeCost);
						this.noTarget = false;
						break;
					}

					this.noTarget = true;
				}
				else if (this.hero.posX == this.objects[i].x && this.hero.posY + tileHeight == this.objects[i].y)
				{
					if ((this.objects[i].kind == 14 && this.objects[i].active == false) || (this.objects[i].kind == 15 && this.objects[i].active == false) || (this.objects[i].kind == 18 && this.objects[i].active == true) || (this.objects[i].kind == 20 && this.objects[i].active == true) || (this.objects[i].kind == 23 && this.objects[i].active == false) || (this.objects[i].kind == 13 && this.objects[i].active == true) || (this.objects[i].kind == 26 && this.objects[i].active == true))
					{
						this.grenadeThrown = true;
						grenadeTarget = i;
						inventory.setGrenades(inventory.getGrenades()
								- this.grenadeCost);
						this.noTarget = false;
						break;
					}

					this.noTarget = true;
				}
				else
				{
					this.noTarget = true;
				}
			}

			if (this.noTarget)
			{
				this.blocked = true;
			}
		}
		else if (this.hero.getAction() != 6 && this.hero.getAction() != 2)
		{
			if (this.hero.getAction() == 7 || this.hero.getAction() == 3)
			{
				for (i = 0; i < this.objects.length; ++i)
				{
					if (this.hero.posX == this.objects[i].x && this.hero.posY == this.objects[i].y)
					{
						if ((this.objects[i].kind == 7 && this.objects[i].active == false) || (this.objects[i].kind == 8 && this.objects[i].active == false) || (this.objects[i].kind == 2 && this.objects[i].active == true) || (this.objects[i].kind == 4 && this.objects[i].active == true) || (this.objects[i].kind == 11 && this.objects[i].active == false) || (this.objects[i].kind == 20 && this.objects[i].active == false) || (this.objects[i].kind == 21 && this.objects[i].active == false) || (this.objects[i].kind == 15 && this.objects[i].active == true) || (this.objects[i].kind == 17 && this.objects[i].active == true) || (this.objects[i].kind == 24 && this.objects[i].active == false))
						{
							this.grenadeThrown = true;
							grenadeTarget = i;
							inventory.setGrenades(inventory.getGrenades()
								- this.grenadeCost);
							this.noTarget = false;
							break;
						}

						this.noTarget = true;
					}
					else if (this.hero.posX + tileWidth == this.objects[i].x && this.hero.posY == this.objects[i].y)
					{
						if ((this.objects[i].kind == 18 && this.objects[i].active == false) || (this.objects[i].kind == 19 && this.objects[i].active == false) || (this.objects[i].kind == 14 && this.objects[i].active == true) || (this.objects[i].kind == 16 && this.objects[i].active == true) || (this.objects[i].kind == 25 && this.objects[i].active == false) || (this.objects[i].kind == 13 && this.objects[i].active == true) || (this.objects[i].kind == 26 && this.objects[i].active == true))
						{
							this.grenadeThrown = true;
							grenadeTarget = i;
							inventory.setGrenades(inventory.getGrenades()
									- this.grenadeCost);
							this.noTarget = false;
							break;
						}

						this.noTarget = true;
					}
					else
					{
						this.noTarget = true;
					}
				}

				if (this.noTarget)
				{
					this.blocked = true;
				}
			}
		}
		else
		{
			for (i = 0; i < this.objects.length; ++i)
			{
				if (this.hero.posX == this.objects[i].x && this.hero.posY == this.objects[i].y)
				{
					if ((this.objects[i].kind == 5 && this.objects[i].active == false) || (this.objects[i].kind == 6 && this.objects[i].active == false) || (this.objects[i].kind == 1 && this.objects[i].active == true) || (this.objects[i].kind == 3 && this.objects[i].active == true) || (this.objects[i].kind == 12 && this.objects[i].active == false) || (this.objects[i].kind == 18 && this.objects[i].active == false) || (this.objects[i].kind == 19 && this.objects[i].active == false) || (this.objects[i].kind == 14 && this.objects[i].active == true) || (this.objects[i].kind == 16 && this.objects[i].active == true) || (this.objects[i].kind == 25 && this.objects[i].active == false))
					{
						this.grenadeThrown = true;
						grenadeTarget = i;
						inventory.setGrenades(inventory.getGrenades()
								- this.grenadeCost);
						this.noTarget = false;
						break;
					}

					this.noTarget = true;
				}
				else if (this.hero.posX - tileWidth == this.objects[i].x && this.hero.posY == this.objects[i].y)
				{
					if ((this.objects[i].kind == 20 && this.objects[i].active == false) || (this.objects[i].kind == 21 && this.objects[i].active == false) || (this.objects[i].kind == 15 && this.objects[i].active == true) || (this.objects[i].kind == 17 && this.objects[i].active == true) || (this.objects[i].kind == 24 && this.objects[i].active == false) || (this.objects[i].kind == 13 && this.objects[i].active == true) || (this.objects[i].kind == 26 && this.objects[i].active == true))
					{
						this.grenadeThrown = true;
						grenadeTarget = i;
						inventory.setGrenades(inventory.getGrenades()
								- this.grenadeCost);
						this.noTarget = false;
						break;
					}

					this.noTarget = true;
				}
				else
				{
					this.noTarget = true;
				}
			}

			if (this.noTarget)
			{
				this.blocked = true;
			}
		}

	}

	/**
	 * Steps the blast animation once per call, loading its image and sprite the first time. On the
	 * last frame it removes grenadeTarget, ends the blast and drops the image so the next blast
	 * loads it again.
	 */
	public final void updateEffect()
	{
		if (this.view.toolsEffectImage == null)
		{
			this.view.toolsEffectImage = Utils.loadImage("toolseffect");
		}

		if (this.effectSprite == null)
		{
			this.effectSprite = new AnimSprite("/ani_effect.sprite", this.view.toolsEffectImage);
		}

		if (this.effectSprite.getFrame() != this.effectSprite.lastFrame)
		{
			this.effectSprite.nextFrame();
			// Frames 1 and 3 move the camera down 5 pixels and frames 2 and 4 move it back up, so
			// the shake ends where it began.
			if (this.effectSprite.getFrame() != 1 && this.effectSprite.getFrame() != 3)
			{
				if (this.effectSprite.getFrame() == 2 || this.effectSprite.getFrame() == 4)
				{
					this.view.cameraY -= 5;
				}
			}
			else
			{
				this.view.cameraY += 5;
			}
		}
		else
		{
			this.removeObject(grenadeTarget);

			GameCanvas.blasting=false;

			this.effectSprite = null;
			this.view.toolsEffectImage = null;
		}

	}

	/**
	 * Loads the number effect image and sprite; releaseNumberSprite drops both.
	 */
	public final void loadNumberSprite()
	{
		this.view.effectNumberImage = Utils.loadImage("effectnumber");
		this.effectNumberSprite = new AnimSprite("/effectnumber.sprite", this.view.effectNumberImage);
	}

	public final void releaseNumberSprite()
	{
		this.effectNumberSprite = null;
		this.view.effectNumberImage = null;
	}

	/**
	 * Delays a requested blast: the flag becomes GameCanvas.blasting on the third call (counter 0,
	 * 1, then 2), and the counter goes back to 0.
	 */
	public final void updateBlastPending()
	{
		if (this.blastPending)
		{
			if (this.frameCounter >= 2)
			{
				GameCanvas.blasting=true;
				this.blastPending = false;
				this.frameCounter = 0;
			}
			else
			{
			 this.frameCounter++;
			}
		}
	}

	/**
	 * Draws the guide overlay for mode 0. The time-out hint takes over the screen until the bugle
	 * is used; otherwise the current sceneStep adds its dialog box, guide arrows and HUD
	 * highlight. Each box is 180 pixels wide, one font line per wrapped line plus 10, and centred
	 * on a 320-pixel screen.
	 */
	public final void drawMessages(byte mode)
	{
		int boxHeight;
		switch (mode)
		{
			case 0:
				if (!this.bugleBlown && this.menuReady)
				{
					if (this.hintLines == null)
					{
						this.hintLines = Utils.wrapText(this.hintTexts[1],
							GameCanvas2.font, 170);
					}

					// The shift applies after the subtraction, so 3 lines of 16 pixels give
					// boxHeight 58 and a box top of (320 - 58) >> 1 = 131.
					boxHeight = this.hintLines.length * GameCanvas2.fontHeight + 10;
					if (this.showingMenu)
					{
						this.view.drawFrame(30, 320 - boxHeight >> 1, 180, boxHeight);

						for (int line = 0; line < this.hintLines.length; ++line)
						{
							TileMap.drawText(view.graphics,
								this.hintLines[line], 35, (320 - boxHeight >> 1) + 5 + line
								* GameCanvas2.fontHeight, 16776960, 20);
						}

						this.view.buttonSprite.draw(this.view.graphics, 120, (320 - boxHeight >> 1) + boxHeight + 21);
						this.view.buttonSprite.nextFrame();
					}
					return;
				}

				switch (this.sceneStep)
				{
					case 0:
						if (this.dialogReady)
						{
							if (this.dialogLines == null)
							{
								this.dialogLines = Utils.wrapText(
									this.hintTexts[3], GameCanvas2.font, 170);
							}

							boxHeight = this.dialogLines.length * GameCanvas2.fontHeight + 10;
							this.view.drawFrame(30, 320 - boxHeight >> 1, 180, boxHeight);

							for (int line = 0; line < this.dialogLines.length; ++line)
							{
								TileMap.drawText(view.graphics,
									this.dialogLines[line], 35, (320 - boxHeight >> 1) + 5 + line
									* GameCanvas2.fontHeight, 16776960, 20);
							}

							this.view.buttonSprite.draw(this.view.graphics, 120, (320 - boxHeight >> 1) + boxHeight + 21);
							this.view.buttonSprite.nextFrame();
						}
						// Draws four 17 by 20 guide cells taken at x 0, 17, 34 and 51 of guideSign
						// around the hero; each bobs 4 pixels, on every fourth animFrame.
						if (this.showCursor)
						{
							if (this.animFrame % 4 == 0)
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 8,
									this.hero.posY - this.view.cameraY - 23, 0, 0, 17, 20);
							}
							else
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 8,
									this.hero.posY - this.view.cameraY - 27, 0, 0, 17, 20);
							}

							if (this.animFrame % 4 == 0)
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 8,
									this.hero.posY - this.view.cameraY - 27 + 50, 51, 0, 17, 20);
							}
							else
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 8,
									this.hero.posY - this.view.cameraY - 23 + 50, 51, 0, 17, 20);
							}

							if (this.animFrame % 4 == 0)
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 17
									+ 2 - 32, this.hero.posY - this.view.cameraY - 25 + 24, 17, 0, 17, 20);
							}
							else
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 17
									- 2 - 32, this.hero.posY - this.view.cameraY - 25 + 24, 17, 0, 17, 20);
							}

							if (this.animFrame % 4 == 0)
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 17
									- 2 + 16, this.hero.posY - this.view.cameraY - 25 + 24, 34, 0, 17, 20);
							}
							else
							{
								TileMap.drawImageClipped(view.graphics, this.view.guideSign, this.hero.posX - this.view.cameraX + 17
									+ 2 + 16, this.hero.posY - this.view.cameraY - 25 + 24, 34, 0, 17, 20);
							}

							// The control hint is wrapped again on every draw and replaces
							// dialogLines, at a fixed box top of 210.
							this.dialogLines = Utils.wrapText(
								this.hintTexts[9], GameCanvas2.font, 170);

							boxHeight = this.dialogLines.length * GameCanvas2.fontHeight + 10;

							this.view.drawFrame(30, 210, 180, boxHeight);

							for (int line = 0; line < this.dialogLines.length; ++line)
							{
								TileMap.drawText(view.graphics,
									this.dialogLines[line], 35, 213 + line
									* GameCanvas2.fontHeight, 16776960, 20);
							}
						}

						// During the HUD tour one screen area blinks, drawn on two of every three
						// frames; dialogIndex n goes with hint text n + 3, starting with the time
						// bar at index 2.
						switch (this.dialogIndex)
						{
							case 2:
								if (this.animFrame % 3 != 0)
								{
									TileMap.drawRect(view.graphics,  69, 32, 132, 14, 5366854);
									TileMap.drawRect(view.graphics,  70, 33, 130, 12, 5366854);
								}
								break;

							case 3:
								if (this.animFrame % 3 != 0)
								{
									TileMap.drawRect(view.graphics,  190, 0, 49, 28, 5366854);
									TileMap.drawRect(view.graphics,  191, 1, 47, 26, 5366854);
								}
								break;

							case 4:
								if (this.animFrame % 3 != 0)
								{
									TileMap.drawRect(view.graphics,  79, 55, 28, 16, 5366854);
									TileMap.drawRect(view.graphics,  80, 56, 26, 14, 5366854);
								}
								break;

							case 5:
								if (this.animFrame % 3 != 0)
								{
									TileMap.drawRect(view.graphics,  144, 55, 28, 16, 5366854);
									TileMap.drawRect(view.graphics,  145, 56, 26, 14, 5366854);
								}
								break;
						}
						return;
					case 1:
						if (this.dialogReady)
						{
							if (this.dialogLines == null)
							{
								this.dialogLines = Utils.wrapText(
									this.hintTexts[0], GameCanvas2.font, 170);
							}

							boxHeight = this.dialogLines.length * GameCanvas2.fontHeight + 10;
							this.view.drawFrame(30, 320 - boxHeight >> 1, 180, boxHeight);

							for (int line = 0; line < this.dialogLines.length; ++line)
							{
								TileMap.drawText(view.graphics,
									this.dialogLines[line], 35, (320 - boxHeight >> 1) + 5 + line
									* GameCanvas2.fontHeight, 16776960, 20);
							}

							this.view.buttonSprite.draw(this.view.graphics, 120, (320 - boxHeight >> 1) + boxHeight + 21);
							this.view.buttonSprite.nextFrame();
						}
						break;
					case 2:
						if (this.dialogReady)
						{
							if (this.dialogLines == null)
							{
								this.dialogLines = Utils.wrapText(
									this.hintTexts[2], GameCanvas2.font, 170);
							}

							boxHeight = this.dialogLines.length * GameCanvas2.fontHeight + 10;
							this.view.drawFrame(30, 320 - boxHeight >> 1, 180, boxHeight);

							for (int line = 0; line < this.dialogLines.length; ++line)
							{
								TileMap.drawText(view.graphics,
									this.dialogLines[line], 35, (320 - boxHeight >> 1) + 5 + line
									* GameCanvas2.fontHeight, 16776960, 20);
							}
							this.view.buttonSprite.draw(this.view.graphics, 120, (320 - boxHeight >> 1) + boxHeight + 21);
							this.view.buttonSprite.nextFrame();
						}
						if (this.showArrows)
						{
							if (this.animFrame % 4 == 0)
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 8,
									this.hero.posY - this.view.cameraY - 27 + 50, 51, 0, 17, 20);
							}
							else
							{
								TileMap.drawImageClipped(view.graphics,
									this.view.guideSign, this.hero.posX - this.view.cameraX + 8,
									this.hero.posY - this.view.cameraY - 23 + 50, 51, 0, 17, 20);
							}
						}
						break;
				}
				break;
		}

	}

	/**
	 * Key handling for the guide (mode 0). While time is 0 only '#' works: it uses a bugle,
	 * restores the button animation and resets the bar's full length to timeLimits[0]. Otherwise
	 * KEY_NUM5 or code -5 advances the current dialog, and '*' throws the lesson grenade in stage
	 * 2.
	 */
	public final void handleKey(byte mode, int keyCode)
	{
		switch (mode)
		{
			case 0:
				if (this.timeLimit == 0)
				{
					switch (keyCode)
					{
						case Canvas.KEY_POUND:
						this.bugleBlown = true;
						this.view.buttonSprite.setAction(this.savedButtonAction);
						this.loadNumberSprite();
						this.effectNumberSprite.setAction(1);
						this.effectNumberShown = true;
						this.view.fullTime= this.timeLimits[mode];
						if(inventory.getBugles()>0)
						{
							inventory.setBugles(inventory.getBugles()-1);
						}
						this.animFrame = 0;
						break;
					}

					return;
				}

				if (this.sceneStep == 0)
				{
					switch (this.dialogIndex)
					{
						// Closing the first dialog turns the hero to action 7 and starts the
						// camera tour that updateScene plays.
						case 0:
							switch (keyCode)
							{
								case Canvas.KEY_NUM5:
								case -5:
									this.dialogReady = false;
									this.animFrame = 0;
									this.hero.setAction(7);
									this.scrolling = true;
									++this.dialogIndex;
							}

							return;
						case 1:
							switch (keyCode)
							{
								case Canvas.KEY_NUM5:
								case -5:
									this.animFrame = 0;
									// Indices 1 to 4 load hint texts 5 to 8, one per HUD element,
									// before moving on.
									this.dialogLines = Utils.wrapText(
										this.hintTexts[this.dialogIndex + 4], GameCanvas2.font, 170);
									++this.dialogIndex;
							}

							return;
						case 2:
							switch (keyCode)
							{
								case Canvas.KEY_NUM5:
								case -5:
									this.animFrame = 0;
									this.dialogLines = Utils.wrapText(
										this.hintTexts[this.dialogIndex + 4], GameCanvas2.font, 170);
									++this.dialogIndex;
							}

							return;
						case 3:
							switch (keyCode)
							{
								case Canvas.KEY_NUM5:
								case -5:
									this.animFrame = 0;
									this.dialogLines = Utils.wrapText(
										this.hintTexts[this.dialogIndex + 4], GameCanvas2.font, 170);
									++this.dialogIndex;
							}

							return;
						case 4:
							switch (keyCode)
							{
								case Canvas.KEY_NUM5:
								case -5:
									this.animFrame = 0;
									this.dialogLines = Utils.wrapText(
										this.hintTexts[this.dialogIndex + 4], GameCanvas2.font, 170);
									++this.dialogIndex;
							}

							return;
						case 5:
							switch (keyCode)
							{
								case Canvas.KEY_NUM5:
								case -5:
										// The last tour step ends the dialog and sets inGame,
										// which starts updateScene's 20-frame arrow display.
										++this.dialogIndex;
										this.dialogReady=false;
										this.animFrame = 0;
										this.inGame=true;
										this.dialogLines=null;
							}

							return;
					}
					return;
				}
				else if (this.sceneStep == 1)
				{
					switch (keyCode)
					{
						case -5:
						case Canvas.KEY_NUM5:
							this.dialogReady = false;
							this.animFrame = 0;
							this.dialogLines=null;
							this.sceneStep++;
							this.showArrows=true;
							this.view.buttonSprite.setAction(2);
					}
				}
				else if (this.sceneStep == 2)
				{
					switch (keyCode)
					{
						// The grenade works only while the lesson dialog is open. It advances to
						// stage 3, where a blast removes objects under the hero, and the count
						// never drops below 0.
						case Canvas.KEY_STAR:
						if(this.dialogReady)
						{
							this.grenadeThrown=true;
							this.dialogReady = false;
							this.animFrame = 0;
							this.sceneStep++;
							view.canAct=true;
							this.loadNumberSprite();
							this.effectNumberSprite.setAction(1);
							this.effectNumberShown = true;
							if(inventory.getGrenades()>0)
							{
								inventory.setGrenades(inventory.getGrenades()-1);
							}
							else
							{
								inventory.setGrenades(0);
							}
							this.dialogLines=null;
							this.view.buttonSprite.setAction(0);
						}
						break;
					}
				}
				break;
		}
	}


	/**
	 * Per-frame guide logic for mode 0. A time of 0 opens the time-out menu; otherwise sceneStep
	 * selects the intro shake, the camera tour, position triggers for the next hints, a scripted
	 * camera shake, or blast clean-up.
	 */
	public final void updateScene(byte mode)
	{
		switch (mode)
		{
			case 0:
				// Saves the button animation before swapping to the menu one so the bugle key can
				// restore it.
				if (this.timeLimit == 0 && this.canOpenMenu)
				{
					this.savedButtonAction = this.view.buttonSprite.getAction();
					this.view.buttonSprite.setAction(1);
					this.menuReady = true;
					this.showingMenu = true;
					return;
				}

				if (this.timeLimit == 0 && this.showingMenu)
				{
					++this.animFrame;
					return;
				}

				switch (sceneStep)
				{
					case 0:
						// Intro: frames 0 to 9 jitter cameraY between -5 and 0, frames 10 to 14
						// hold at 0 with the hero set to action 6, and the frame after that opens
						// the first dialog.
						if (this.introActive)
						{
							if (this.animFrame < 10)
							{
								++this.animFrame;
							}
							else if (this.animFrame >= 10 && this.animFrame < 15)
							{
								this.view.cameraY = 0;
								if(this.animFrame==10)
								{
									this.hero.setAction(6);
								}

								++this.animFrame;
							}
							else
							{
								this.dialogReady = true;
								this.introActive = false;
								this.animFrame = 0;
							}

							if (this.animFrame < 10)
							{
								if (this.animFrame % 2 == 0)
								{
									this.view.cameraY = -5;
								}
								else
								{
									this.view.cameraY = 0;
								}
							}
						}

						if (this.scrolling)
						{
							if (this.scrollBack)
							{
								if (this.view.cameraX > 0)
								{
									this.view.cameraX -= 10;
								}
								else if (this.view.cameraY > 0)
								{
									this.view.cameraY -= 10;
								}
								else
								{
									this.scrolling = false;
									this.dialogLines = Utils.wrapText(
											this.hintTexts[4], GameCanvas2.font, 170);
									this.dialogReady = true;
								}
							}
							else if (this.view.cameraX < this.map.getMapColumns()
									* GameLevel.tileWidth - 240)
							{
								this.view.cameraX += 10;
							}
							else if (this.view.cameraY < this.map.getMapRows()
									* GameLevel.tileHeight - 320 + 120 / 3)
							{
								this.view.cameraY += 10;
							}
							else
							{
								this.exitClosing = true;
								if (this.frameCounter <= 20)
								{
									this.frameCounter++;
								}
								else
								{
									this.scrollBack = true;
									this.frameCounter = 0;
								}
							}
						}

						// Once the tour is over, the arrows show from frameCounter 0 to 20, and
						// then stage 1 begins.
						if (this.inGame)
						{
							if (this.frameCounter == 0)
							{
								this.showCursor = true;
							}

							if (this.frameCounter == 20)
							{
								++this.sceneStep;
								this.showCursor = false;
								this.dialogLines=null;
								this.animFrame = 0;
							}
							this.frameCounter++;
						}

						if (this.dialogReady || this.showCursor)
						{
							this.animFrame++;
						}
						break;
					case 1:
						// Stage 1's hint opens when the hero stands on tile column 12, row 5.
						if (this.timeLimit != 0 && this.hero.posX == 12 * GameLevel.tileWidth && this.hero.posY == 5 * GameLevel.tileHeight)
						{
							this.dialogReady = true;
						}

						if (this.dialogReady)
						{
							++this.animFrame;
						}
						break;
					case 2:

						// On tile column 14, row 5 the camera shakes once, since canAct is
						// cleared. It moves 80 pixels left, 40 up, 80 right and 40 down over 60
						// frames, returning to where it started, and then the grenade dialog
						// opens.
						if (this.view.canAct && this.timeLimit != 0 && this.hero.posX == 14 * GameLevel.tileWidth && this.hero.posY == 5 * GameLevel.tileHeight)
						{
							this.shaking = true;
							this.animFrame = 0;
							this.view.canAct=false;
						}

						if (this.shaking)
						{
							if (this.animFrame < 20)
							{
								this.view.cameraX -= 4;
								++this.animFrame;
							}
							else if (this.animFrame >= 20 && this.animFrame < 30)
							{
								this.view.cameraY -= 4;
								++this.animFrame;
							}
							else if (this.animFrame >= 30 && this.animFrame < 50)
							{
								this.view.cameraX += 4;
								++this.animFrame;
							}
							else if (this.animFrame >= 50 && this.animFrame < 60)
							{
								this.view.cameraY += 4;
								++this.animFrame;
							}
							else
							{
								this.dialogReady = true;
								this.shaking = false;
								this.animFrame = 0;
							}
						}

						if (this.dialogReady || this.showArrows)
						{
							++this.animFrame;
						}
						break;
					case 3:
						// During a blast every object on the hero's tile is removed.
						if(GameCanvas.blasting)
						{
							for (int i = 0; i < this.objects.length; ++i)
							{
								if (this.hero.posX == this.objects[i].x && this.hero.posY == this.objects[i].y)
								{
									this.removeObject(i);
								}
							}
						}
						break;
				}

				break;
		}
	}

	/**
	 * Asks the platform to open the URL through the running MIDlet, then shuts the application
	 * down; any exception is printed and the application keeps running.
	 */
	public static void openUrl(String url) {
		try {
			((MIDlet) _Project.instance).platformRequest(url);
			_Project.instance.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
