/*
 * Runs the game's screen state machine on top of GameLevel. applyState frees the old state's
 * images, prepares and loads the new state's images, and only then tells GameLevel the new state,
 * so every switch inside it still reads GameLevel.currentState as the old state. changeState
 * instead stores GameLevel.pendingState and starts a covering transition; update applies the
 * pending state once the screen is covered, then plays the same effect in reverse. paint,
 * handleKey and update all dispatch on GameLevel.currentState and share many flags with GameLevel.
 * attach must run first, because each of them dereferences game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas {
	
	/**
	 * Assigned at the top of every paint call. All private draw helpers use it, so they only work
	 * while paint is running.
	 */
	public Graphics graphics;
	
	/**
	 * Level and game-wide state that this canvas reads and changes. It is set by attach and
	 * dereferenced without checks by nearly every method.
	 */
	private GameLevel game;
	
	/**
	 * The images from here through logoGameName belong to the splash sequence of state 0. They are
	 * loaded together when state 0 is entered and nulled together when it is left.
	 */
	private Image logoAsk;
	
	private Image logoMain;
	
	private Image logoSub;
	
	private Image logoCorner;
	
	private Image logoGame;
	
	private Image logoBg;
	
	private Image logoText1;
	
	private Image logoText2;
	
	private Image logoDown;
	
	private Image logoMiddle;
	
	private Image logoUp;
	
	private Image exitBg;
	
	private Image logoGameName;
	
	/**
	 * Backgrounds for the two intro text pages of state 1.
	 */
	private Image cgBack1;
	
	private Image cgBack2;
	
	/**
	 * One sheet shared by both cloud sprites. cloudSprite2 is mirrored when it is created, so the
	 * two clouds face each other around the highlighted menu row.
	 */
	private Image cloudImage;
	
	private AnimSprite cloudSprite1;
	
	private AnimSprite cloudSprite2;
	
	/**
	 * Pause and continue button. It is created with action 0 on entering state 3 and nulled when
	 * the level is left; drawGame checks it for null before drawing.
	 */
	public AnimSprite buttonSprite;
	
	private AnimSprite loadBoardSprite;
	
	/**
	 * Three crack overlays for the time bar, built from one sheet when state 3 is entered. update
	 * shows each one as the time falls past three quarters, half and a quarter of the level limit.
	 * After a bugle they play action 1 and are hidden again.
	 */
	public AnimSprite breakSprite1;
	
	public AnimSprite breakSprite2;
	
	public AnimSprite breakSprite3;
	
	/**
	 * drawBackdrop dereferences cover, flag and star. It is called from states 2, 9, 10, 11 and
	 * 12, and each of those states loads all three.
	 */
	private Image coverBack;
	
	private Image cover;
	
	private Image menuText;
	
	private Image arrow;
	
	private Image flag;
	
	private Image star;
	
	private Image medal;
	
	private Image lockImage;
	
	private Image cloud;
	
	private Image chooseText;
	
	private Image jingAndPan;
	
	private Image gameLoading;
	
	private Image loadBoard;
	
	private Image loadTitle;
	
	private Image loadTitle1;
	
	/**
	 * Tutorial pictures. State 12 loads only the one that matches levelIndex 1, 7, 10 or 18, and
	 * drawTeach checks each one for null.
	 */
	private Image teachImage1;
	
	private Image teachImage2;
	
	private Image teachImage3;
	
	private Image teachImage4;
	
	/**
	 * HUD images for play. They are loaded when state 3 is entered and released together with the
	 * level.
	 */
	private Image borderUp;
	
	/**
	 * Time bar colours. drawGame picks one for each column by comparing timeLimit with three
	 * quarters, half and a quarter of the level's stored limit.
	 */
	private Image greenBar;
	
	private Image yellowBar;
	
	private Image orangeBar;
	
	private Image redBar;
	
	private Image congratulation;
	
	private Image goldNiu;
	
	private Image softKey;
	
	private Image cornerTextBack;
	
	private Image buttonImage;
	
	private Image breakImage;
	
	private Image uiNumber;
	
	/**
	 * Holds exactly one tile image after loadMapImages; unloadMapImages nulls both the element and
	 * the array.
	 */
	public Image[] mapTiles;
	
	public Image tangsengImage;
	
	private Image head;
	
	public Image damenImage;
	
	public Image effectNumberImage;
	
	public Image doorImage;
	
	public Image strobeImage;
	
	/**
	 * Loaded only when state 3 is entered with levelIndex 0.
	 */
	public Image guideSign;
	
	public Image jingImage;
	
	public Image toolsEffectImage;
	
	/**
	 * Shared across instances. While it is true, update freezes the timer and ignores key-mask
	 * movement, handleKey ignores play keys, and drawGame draws the effect sprite beside the hero.
	 */
	public static boolean blasting = false;
	
	/**
	 * Set when state 16 is loaded. The next key press in state 16 switches to state 2 and then
	 * clears it.
	 */
	private boolean coverPending;
	
	/**
	 * Key currently being handled. Zero means none, and handleKey resets it to zero when it is
	 * done.
	 */
	private int keyCode;
	
	private int releaseKey;
	
	/**
	 * Blocks repeated requests while a state change is under way. Handlers clear it when they call
	 * changeState or complete a level, and applyState sets it back to true just before it
	 * finishes.
	 */
	public boolean canAct = true;
	
	/**
	 * Last facing direction set by handleKey: 1 up, 2 down, 3 left, 4 right. update uses it to
	 * choose the standing action, and drawGame uses it to place the effect sprite.
	 */
	public int dirState = 4;
	
	/**
	 * Gate for the action changes that update makes from the key mask and for standing poses. Each
	 * change clears it, so the same action is applied only once.
	 */
	public boolean keyReady = true;
	
	/**
	 * Held-direction flags. handleKey or the key mask in update sets them; a key release,
	 * resetInput or leaving a level clears them. While any one is set, update advances the hero's
	 * walk frames.
	 */
	public boolean moveUp = false;
	
	public boolean moveDown = false;
	
	public boolean moveLeft = false;
	
	public boolean moveRight = false;
	
	/**
	 * World-to-screen offset. It is subtracted from every object position in drawGame and passed
	 * to the map viewport. It is reset to 0 for each level, with cameraY set to -32 on some
	 * levels.
	 */
	public int cameraX = 0;
	
	public int cameraY = 0;
	
	/**
	 * Toggled by item 2 of the in-game menu; while it is true, drawGame overlays a minimap.
	 */
	private boolean optionToggle;
	
	/**
	 * Dialog flags of the main menu. handleKey checks them before ordinary menu input, and
	 * drawMenu draws the matching overlay.
	 */
	private boolean confirmRestart;
	
	private boolean confirmExit;
	
	private boolean promoShown;
	
	private boolean confirmConnect;
	
	/**
	 * Set when the tutorial's in-game menu is left for the main menu. update consumes it on the
	 * next state-8 tick and resets the tutorial flags.
	 */
	private boolean resetPending;
	
	/**
	 * Denominator of the time bar, so it must be non-zero whenever drawGame draws a level. It is
	 * set to the level's limit each time a bugle is used.
	 */
	public int fullTime;
	
	private boolean confirmMainMenu = false;
	
	/**
	 * Lines that drawTeach draws on the loading screens of levels without a tutorial picture; null
	 * draws nothing.
	 */
	public String[] messages;
	
	/**
	 * Value of timeLimit when the bugle key was pressed. The bugle animation adds fullTime minus
	 * this value back to the timer, then resets it to 0.
	 */
	public int timeAtBugle = 0;
	
	/**
	 * Intro page shown in state 1, either 0 or 1.
	 */
	private int dialogPage;
	
	/**
	 * Vertical gap kept between the minimap and the bottom text row.
	 */
	private int lineOffset = 24;
	
	/**
	 * Text typed so far on the current intro page, growing by one character per repaint.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	
	private String[] textLines = null;
	
	/**
	 * Ending picture and its wrapped text, loaded the first time drawGame sees gameOver.
	 */
	private Image finalImage;
	
	private String[] finalLines;
	
	/**
	 * Effect number from 1 to 6 used by drawTransition; any other value draws nothing.
	 */
	private byte transitionType;
	
	/**
	 * True from startTransition until the reverse pass ends. While it is true, update skips all
	 * per-state logic.
	 */
	private boolean transitionActive;
	
	/**
	 * False while the screen is being covered, true while it is being uncovered after the state
	 * change.
	 */
	private boolean transitionReverse;
	
	/**
	 * Ticks per pass. update advances transitionTick until it exceeds this value, so the tick
	 * reaches steps + 1.
	 */
	private int transitionSteps;
	
	/**
	 * Stripe pitch and per-tick growth for the column effects 2, 4 and 5.
	 */
	private int transitionSpanH;
	
	/**
	 * Band pitch and per-tick growth for the row effects 1, 3 and 5.
	 */
	private int transitionTileW;
	
	private int transitionSpanV;
	
	private int transitionTileH;
	
	private int transitionPhase;
	
	/**
	 * Ticks since the current pass began.
	 */
	private int transitionTick;
	
	/**
	 * When false, update does not call tryMove. It is restored to true when a level is left.
	 */
	public boolean moveAllowed = true;
	
	/**
	 * Resume gate. paint shows only the resume prompt, handleKey accepts only keys -6, -5 and 5,
	 * and update does nothing.
	 */
	public boolean keyResume;
	
	/**
	 * Pixel scroll of the current help or about page. It changes in steps of textHeight minus
	 * fontHeight.
	 */
	public int scrollOffset;
	
	/**
	 * Binds the level object and enters state 0 at once, with no transition. It must be called
	 * before paint, handleKey or update.
	 */
	public final void attach(GameLevel gameLevel) {
		this.game = gameLevel;
		applyState((byte) 0);
	}
	
	/**
	 * Requests a state change through a transition. The target waits in GameLevel.pendingState
	 * until update finishes the covering pass, applies it, and starts the reverse pass of the same
	 * kind. For example, changeState(2, 3) covers the screen with staggered bands over about 14
	 * ticks, switches to the main menu, and then uncovers it.
	 */
	public final void changeState(byte state, int transitionKind) {
		GameLevel.pendingState = state;
		startTransition(transitionKind, false);
	}
	
	/**
	 * Switches state synchronously in four steps: per-state unload events, freeing the old state's
	 * images, per-state preparation, and loading the new state's images. GameLevel.currentState
	 * still holds the old state throughout, which is why game.changeState is called last.
	 */
	private void applyState(byte newState) {
		// unloadOld false keeps the old state's resources; this is used when moving between play
		// and the in-game menu. loadNew false skips loading when play resumes with its images
		// still in memory.
		boolean unloadOld = true;
		boolean loadNew = true;
		// Unload events :
		switch (GameLevel.currentState) {
		case 1:
			this.game.clearContent();
			break;
		// Leaving play for the in-game menu (8) keeps every level resource in memory.
		case 3:
			if (newState == 8) {
				unloadOld = false;
			}
			if (this.game.gameOver) {
				this.game.gameOver = false;
				this.game.levelIndex = -1; // the ending goes to the main menu: levelIndex++ below leaves it at 0
			}
			// Leaving the tutorial (levelIndex 0, read before the increment below) for anything
			// but the in-game menu refills both counters to 5.
			if (this.game.levelIndex == 0 && newState != 8 && GameLevel.inventory != null) {
				GameLevel.inventory.setGrenades(5);
				GameLevel.inventory.setBugles(5);
			}
			break;
		// Only a move to the main menu (2) unloads the level from the in-game menu. Because
		// levelIndex is set to 0 here, the state-8 unload below always resets the tutorial flags.
		case 8:
			if (newState != 2) {
				unloadOld = false;
			} else {
				this.game.levelIndex = 0;
			}
			break;
		case 10:
			this.game.clearContent();
			break;
		case 11:
			this.game.clearContent();
			break;
		case 12:
			this.game.clearContent();
			break;
		case 14:
			this.game.clearContent();
			break;
		// Checks GameLevel.pendingState, which holds the target when the switch comes from
		// changeState.
		case 15:
			if (GameLevel.pendingState == 2) {
				this.game.levelIndex = 0;
			}
			break;
		default:
			break;
		}
		// Free the resources of the old state :
		if (unloadOld) {
			// Nulling the references lets the System.gc call below reclaim the images. Each case
			// mirrors what its state loads further down.
			switch (GameLevel.currentState) {
			case 0:
				this.logoMain = null;
				this.logoSub = null;
				this.logoCorner = null;
				this.logoGame = null;
				this.logoBg = null;
				this.logoText1 = null;
				this.logoText2 = null;
				this.logoUp = null;
				this.logoMiddle = null;
				this.logoDown = null;
				this.logoAsk = null;
				this.logoGameName = null;
				break;
			case 1:
				this.cgBack1 = null;
				this.cgBack2 = null;
				this.textLines = null;
				this.textBuffer.delete(0, this.textBuffer.length());
				this.dialogPage = 0;
				break;
			case 2:
				this.cover = null;
				this.flag = null;
				this.star = null;
				this.loadBoardSprite = null;
				this.loadBoard = null;
				this.menuText = null;
				this.cloudImage = null;
				this.cloudSprite1 = null;
				this.cloudSprite2 = null;
				this.exitBg = null;
				break;
			// Leaving a level. The tutorial's scripted flags are reset first, then the per-level
			// flags, input and camera are cleared and levelIndex is advanced, so the next load of
			// state 3 starts the following level. A game over arrives here with levelIndex -1 and
			// ends at 0.
			case 3:
				if (this.game.levelIndex == 0) {
					this.game.hintLines = null;
					this.game.dialogLines = null;
					this.game.showingMenu = true;
					this.game.dialogReady = false;
					this.game.menuReady = false;
					this.game.showCursor = false;
					this.game.canOpenMenu = true;
					this.game.scrolling = false;
					this.game.scrollBack = false;
					this.game.enabled = true;
					this.game.introActive = false;
					this.game.animFrame = 0;
					this.game.dialogIndex = 0;
					this.game.sceneStep = 0;
				}
				this.game.exitClosing = false;
				this.game.dialogIndex = 0;
				this.game.sceneStep = 0;
				this.game.levelIndex++;
				this.game.wasPaused = false;
				this.game.movingRight = false;
				this.game.movingLeft = false;
				this.game.movingDown = false;
				this.game.movingUp = false;
				this.moveRight = false;
				this.moveLeft = false;
				this.moveDown = false;
				this.moveUp = false;
				this.moveAllowed = true;
				this.game.stopped = false;
				// The crack sprites are reset before their references are dropped further down.
				this.breakSprite1.setAction(0);
				this.breakSprite2.setAction(0);
				this.breakSprite3.setAction(0);
				this.game.break3Shown = false;
				this.game.break1Shown = false;
				this.game.break2Shown = false;
				this.cameraX = 0;
				this.cameraY = 0;
				// Chooses the starting camera for the new levelIndex. For example, leaving level 2
				// gives 3, which starts with cameraY -32.
				switch (this.game.levelIndex) {
				case 3:
				case 4:
				case 6:
				case 9:
				case 11:
				case 14:
				case 17:
				case 21:
				case 23:
					this.cameraY = -32;
					break;
				default:
					break;
				}
				this.game.levelCleared = false;
				this.guideSign = null;
				this.borderUp = null;
				this.game.hero = null;
				this.game.entranceSprite = null;
				this.game.exitSprite = null;
				this.damenImage = null;
				this.uiNumber = null;
				this.greenBar = null;
				this.yellowBar = null;
				this.orangeBar = null;
				this.redBar = null;
				this.congratulation = null;
				this.goldNiu = null;
				this.softKey = null;
				this.cornerTextBack = null;
				this.buttonSprite = null;
				this.buttonImage = null;
				this.breakSprite1 = null;
				this.breakSprite2 = null;
				this.breakSprite3 = null;
				this.breakImage = null;
				// Releases the level data, then the player, door and map images held here.
				// unloadMapImages dereferences mapTiles, so a level must have loaded its map
				// images before it is left.
				this.game.releaseLevel();
				unloadPlayerImages();
				unloadDoorImages();
				unloadMapImages();
				break;
			// Reached only when the in-game menu moves to the main menu, so the whole level is
			// released here as well. The crack sprites are reset but their references kept, and
			// levelIndex is not advanced.
			case 8:
				this.breakSprite1.setAction(0);
				this.breakSprite2.setAction(0);
				this.breakSprite3.setAction(0);
				this.game.break3Shown = false;
				this.game.break1Shown = false;
				this.game.break2Shown = false;
				this.game.exitClosing = false;
				this.softKey = null;
				this.cornerTextBack = null;
				this.loadBoardSprite = null;
				this.loadBoard = null;
				this.menuText = null;
				this.cloudImage = null;
				this.cloudSprite1 = null;
				this.cloudSprite2 = null;
				this.guideSign = null;
				this.borderUp = null;
				this.game.hero = null;
				this.game.entranceSprite = null;
				this.game.exitSprite = null;
				this.damenImage = null;
				this.uiNumber = null;
				this.greenBar = null;
				this.yellowBar = null;
				this.orangeBar = null;
				this.redBar = null;
				this.congratulation = null;
				this.goldNiu = null;
				this.game.releaseLevel();
				unloadPlayerImages();
				unloadDoorImages();
				unloadMapImages();
				if (this.game.levelIndex == 0) {
					this.game.hintLines = null;
					this.game.dialogLines = null;
					this.game.showingMenu = true;
					this.game.dialogReady = false;
					this.game.menuReady = false;
					this.game.showCursor = false;
					this.game.canOpenMenu = true;
					this.game.scrolling = false;
					this.game.scrollBack = false;
					this.game.enabled = true;
					this.game.introActive = false;
					this.game.animFrame = 0;
					this.game.dialogIndex = 0;
					this.game.sceneStep = 0;
				}
				break;
			case 9:
			case 11:
				// The settings and about screens load the same set, so one case frees both.
				this.softKey = null;
				this.cornerTextBack = null;
				this.cover = null;
				this.flag = null;
				this.star = null;
				this.loadBoardSprite = null;
				this.loadBoard = null;
				break;
			case 10:
				this.softKey = null;
				this.cornerTextBack = null;
				this.arrow = null;
				this.cover = null;
				this.flag = null;
				this.star = null;
				this.loadBoardSprite = null;
				this.loadBoard = null;
				break;
			case 12:
				this.teachImage1 = null;
				this.teachImage2 = null;
				this.teachImage4 = null;
				this.teachImage3 = null;
				this.gameLoading = null;
				this.loadBoardSprite = null;
				this.loadBoard = null;
				this.loadTitle = null;
				this.loadTitle1 = null;
				this.cover = null;
				this.flag = null;
				this.star = null;
				break;
			// Leaving level selection also drops the preview map built by drawChooseLevel or
			// handleKey.
			case 15:
				this.uiNumber = null;
				this.loadBoardSprite = null;
				this.loadBoard = null;
				this.cloud = null;
				this.chooseText = null;
				this.jingAndPan = null;
				this.game.map = null;
				this.lockImage = null;
				this.medal = null;
				this.head = null;
				this.game.extraSprite = null;
				break;
			case 16:
				this.coverBack = null;
				break;
			default:
				break;
			}
			// One collection, run after every reference of the old state has been dropped.
			System.gc();
		}
		// Prepare the new state :
		switch (newState) {
		// Preparation that runs even when nothing is loaded: content codes for the text screens,
		// and for play whether images are needed at all.
		case 1:
			this.game.loadContent((byte) 5);
			break;
		case 3:
			// Returning from the in-game menu (8) or from states 13 and 14 keeps the HUD that is
			// already loaded, so nothing is reloaded.
			loadNew = GameLevel.currentState != 8 && GameLevel.currentState != 13 && GameLevel.currentState != 14;
			break;
		case 10:
			this.game.loadContent((byte) 1);
			break;
		case 11:
			this.game.loadContent((byte) 2);
			break;
		case 12:
			this.game.loadContent((byte) 4);
			break;
		case 14:
			this.game.loadContent((byte) 3);
			break;
		// Level selection always opens on level 1.
		case 15:
			this.game.levelIndex = 1;
			break;
		default:
			break;
		}
		// Load new state :
		if (loadNew) {
			// Collects before loading, so the freed images of the old state do not compete with
			// the new allocations.
			System.gc();
			switch (newState) {
			case 0:
				this.logoMain = Utils.loadImage("logo_m");
				this.logoSub = Utils.loadImage("logo_s");
				this.logoCorner = Utils.loadImage("logo_c");
				this.logoGame = Utils.loadImage("logo_g");
				this.logoBg = Utils.loadImage("logo_bg");
				this.logoText1 = Utils.loadImage("logo_t1");
				this.logoText2 = Utils.loadImage("logo_t2");
				this.logoUp = Utils.loadImage("logo_up");
				this.logoMiddle = Utils.loadImage("logo_middle");
				this.logoDown = Utils.loadImage("logo_down");
				this.logoAsk = Utils.loadImage("logo_ask");
				this.logoGameName = Utils.loadImage("logo_game");
				break;
			case 1:
				this.cgBack1 = Utils.loadImage("cgback1");
				this.cgBack2 = Utils.loadImage("cgback2");
				break;
			case 2:
				this.loadBoard = Utils.loadImage("loadboard");
				// Animated board built from a sprite definition resource and the sheet loaded just
				// before it; the sheet must be loaded first.
				this.loadBoardSprite = new AnimSprite("/ani_loadboard.sprite", this.loadBoard);
				this.cover = Utils.loadImage("cover");
				this.flag = Utils.loadImage("flag");
				this.star = Utils.loadImage("star");
				this.menuText = Utils.loadImage("menutext");
				this.cloudImage = Utils.loadImage("xiangyun");
				this.cloudSprite1 = new AnimSprite("/xiangyun.sprite", this.cloudImage);
				this.cloudSprite2 = new AnimSprite("/xiangyun.sprite", this.cloudImage);
				this.cloudSprite2.setTransform(Sprite.TRANS_MIRROR);
				this.exitBg = Utils.loadImage("exit_bg");
				break;
			case 3:
				// Guide sign only for the tutorial; levelIndex here is already the level being
				// entered.
				if (this.game.levelIndex == 0) {
					this.guideSign = Utils.loadImage("guide_sign");
				}
				this.borderUp = Utils.loadImage("standard_boarders_up");
				this.head = Utils.loadImage("head");
				this.uiNumber = Utils.loadImage("ui_number");
				this.greenBar = Utils.loadImage("green");
				this.yellowBar = Utils.loadImage("yellow");
				this.orangeBar = Utils.loadImage("orange");
				this.redBar = Utils.loadImage("red");
				this.congratulation = Utils.loadImage("congratulation");
				this.goldNiu = Utils.loadImage("goldniu");
				this.cornerTextBack = Utils.loadImage("cornertext_back");
				this.softKey = Utils.loadImage("softkey");
				// The button starts on action 0. handleKey saves and restores its action around
				// pauses in the tutorial.
				this.buttonImage = Utils.loadImage("button");
				this.buttonSprite = new AnimSprite("/button.sprite", this.buttonImage);
				this.buttonSprite.setAction(0);
				this.breakImage = Utils.loadImage("break");
				// Three separate sprites share one sheet, so each crack keeps its own frame.
				this.breakSprite1 = new AnimSprite("/break.sprite", this.breakImage);
				this.breakSprite2 = new AnimSprite("/break.sprite", this.breakImage);
				this.breakSprite3 = new AnimSprite("/break.sprite", this.breakImage);
				break;
			case 8:
				this.cornerTextBack = Utils.loadImage("cornertext_back");
				this.softKey = Utils.loadImage("softkey");
				this.loadBoard = Utils.loadImage("loadboard");
				this.loadBoardSprite = new AnimSprite("/ani_loadboard.sprite", this.loadBoard);
				this.menuText = Utils.loadImage("menutext");
				this.cloudImage = Utils.loadImage("xiangyun");
				this.cloudSprite1 = new AnimSprite("/xiangyun.sprite", this.cloudImage);
				this.cloudSprite2 = new AnimSprite("/xiangyun.sprite", this.cloudImage);
				this.cloudSprite2.setTransform(Sprite.TRANS_MIRROR);
				break;
			case 9:
			case 11:
				this.cornerTextBack = Utils.loadImage("cornertext_back");
				this.softKey = Utils.loadImage("softkey");
				this.cover = Utils.loadImage("cover");
				this.flag = Utils.loadImage("flag");
				this.star = Utils.loadImage("star");
				this.loadBoard = Utils.loadImage("loadboard");
				this.loadBoardSprite = new AnimSprite("/ani_loadboard.sprite", this.loadBoard);
				break;
			case 10:
				this.cornerTextBack = Utils.loadImage("cornertext_back");
				this.softKey = Utils.loadImage("softkey");
				this.cover = Utils.loadImage("cover");
				this.flag = Utils.loadImage("flag");
				this.star = Utils.loadImage("star");
				this.loadBoard = Utils.loadImage("loadboard");
				this.loadBoardSprite = new AnimSprite("/ani_loadboard.sprite", this.loadBoard);
				this.arrow = Utils.loadImage("arrow");
				this.uiNumber = Utils.loadImage("ui_number");
				break;
			case 12:
				// Levels 1, 7, 10 and 18 get a tutorial picture plus loadTitle1. The check below
				// gives every other level loadTitle, which matches what drawTeach draws.
				switch (this.game.levelIndex) {
				case 1:
					this.teachImage1 = Utils.loadImage("teach1");
					this.loadTitle1 = Utils.loadImage("loadtitle1");
					break;
				case 7:
					this.teachImage2 = Utils.loadImage("teach2");
					this.loadTitle1 = Utils.loadImage("loadtitle1");
					break;
				case 10:
					this.teachImage4 = Utils.loadImage("teach4");
					this.loadTitle1 = Utils.loadImage("loadtitle1");
					break;
				case 18:
					this.teachImage3 = Utils.loadImage("teach3");
					this.loadTitle1 = Utils.loadImage("loadtitle1");
					break;
				default:
					break;
				}
				if (this.game.levelIndex != 1 && this.game.levelIndex != 7 && this.game.levelIndex != 10 && this.game.levelIndex != 18) {
					this.loadTitle = Utils.loadImage("loadtitle");
				}
				this.gameLoading = Utils.loadImage("gameloading");
				this.loadBoard = Utils.loadImage("loadboard");
				this.loadBoardSprite = new AnimSprite("/ani_loadboard.sprite", this.loadBoard);
				this.cover = Utils.loadImage("cover");
				this.flag = Utils.loadImage("flag");
				this.star = Utils.loadImage("star");
				break;
			case 15:
				this.lockImage = Utils.loadImage("chooselevel_lock");
				this.uiNumber = Utils.loadImage("ui_number");
				this.loadBoard = Utils.loadImage("loadboard");
				this.loadBoardSprite = new AnimSprite("/ani_loadboard.sprite", this.loadBoard);
				this.cloud = Utils.loadImage("cloud");
				this.chooseText = Utils.loadImage("choosetext");
				this.jingAndPan = Utils.loadImage("jingandpan");
				this.medal = Utils.loadImage("medal");
				this.head = Utils.loadImage("head");
				// Medal animation for fully graded levels; update advances it every tick in state
				// 15.
				this.game.extraSprite = new AnimSprite("/gold.sprite", this.medal);
				break;
			case 16:
				// The cover screen switches to track 1 only when music is on.
				if (this.game.musicOn) {
					this.game.pauseMusic();
					this.game.stopMusic();
					this.game.startMusic((byte) 1);
					this.game.resumeMusic();
				}
				this.coverBack = Utils.loadImage("cover_back");
				this.coverPending = true;
				break;
			default:
				break;
			}
		}
		// End :
		this.canAct = true;
		// Publishes the new state last. The unload switch above read GameLevel.currentState as the
		// old state, and canAct is reopened just before this call.
		this.game.changeState(newState);
	}
	
	/**
	 * Collects first, then loads the single tile sheet into a new one-element array.
	 */
	public final void loadMapImages() {
		System.gc();
		this.mapTiles = new Image[1];
		this.mapTiles[0] = Utils.loadImage("map_1");
	}
	
	/**
	 * Requires mapTiles to be non-null. It clears the element and the array before collecting.
	 */
	public final void unloadMapImages() {
		this.mapTiles[0] = null;
		this.mapTiles = null;
		System.gc();
	}
	
	/**
	 * door and strobe are kept once loaded, while damen is reloaded on every call;
	 * unloadDoorImages drops all three.
	 */
	public final void loadDoorImages() {
		if (this.doorImage == null) {
			this.doorImage = Utils.loadImage("door");
		}
		if (this.strobeImage == null) {
			this.strobeImage = Utils.loadImage("strobe");
		}
		this.damenImage = Utils.loadImage("damen");
	}
	
	public final void unloadDoorImages() {
		this.doorImage = null;
		this.strobeImage = null;
		this.damenImage = null;
	}
	
	/**
	 * Loaded per level and dropped by unloadPlayerImages when the level is left.
	 */
	public final void loadPlayerImages() {
		this.tangsengImage = Utils.loadImage("tangseng");
		this.head = Utils.loadImage("head");
	}
	
	public final void unloadPlayerImages() {
		this.tangsengImage = null;
		this.head = null;
	}
	
	/**
	 * Stops all held movement. keyMask -1 matches none of the direction cases in update, so a
	 * stale mask cannot restart a direction.
	 */
	public final void resetInput() {
		moveRight = false;
		moveLeft = false;
		moveDown = false;
		moveUp = false;
		keyCode = 0;
		GameCanvas2.keyMask = -1;
	}
	
	/**
	 * Draws the two corner plates and soft-key labels for the states that show them. softKey is a
	 * sheet of 13-pixel label rows, and each state picks rows by y offset: 0 and 13 in play, 26
	 * and 39 in the in-game menu, 52 and 39 in settings. Left labels are centred on x 31 and right
	 * ones on x 209.
	 */
	private void drawSoftKeys() {
		switch (GameLevel.currentState) {
		case 3:
			// The left plate is drawn with transform 4 of drawImageRotatedClipped and the right
			// plate plainly; both are offset by half the softKey width.
			TileMap.drawImageRotatedClipped(this.graphics, this.cornerTextBack, 23 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight(), (byte) 4);
			TileMap.drawImageClipped(this.graphics, this.cornerTextBack, 197 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight());
			TileMap.drawImageClipped(this.graphics, this.softKey, 31 - (this.softKey.getWidth() >> 1), 297, 0, 0, this.softKey.getWidth(), 13);
			TileMap.drawImageClipped(this.graphics, this.softKey, 209 - (this.softKey.getWidth() >> 1), 297, 0, 13, this.softKey.getWidth(), 13);
			break;
		case 8:
		case 13:
		case 14:
			TileMap.drawImageRotatedClipped(this.graphics, this.cornerTextBack, 23 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight(), (byte) 4);
			TileMap.drawImageClipped(this.graphics, this.cornerTextBack, 197 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight());
			TileMap.drawImageClipped(this.graphics, this.softKey, 31 - (this.softKey.getWidth() >> 1), 297, 0, 26, this.softKey.getWidth(), 13);
			TileMap.drawImageClipped(this.graphics, this.softKey, 209 - (this.softKey.getWidth() >> 1), 297, 0, 39, this.softKey.getWidth(), 13);
			break;
		case 9:
			TileMap.drawImageRotatedClipped(this.graphics, this.cornerTextBack, 23 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight(), (byte) 4);
			TileMap.drawImageClipped(this.graphics, this.cornerTextBack, 197 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight());
			TileMap.drawImageClipped(this.graphics, this.softKey, 31 - (this.softKey.getWidth() >> 1), 297, 0, 52, this.softKey.getWidth(), 13);
			TileMap.drawImageClipped(this.graphics, this.softKey, 209 - (this.softKey.getWidth() >> 1), 297, 0, 39, this.softKey.getWidth(), 13);
			break;
		case 10:
		case 11:
			TileMap.drawImageRotatedClipped(this.graphics, this.cornerTextBack, 23 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight(), (byte) 4);
			TileMap.drawImageClipped(this.graphics, this.cornerTextBack, 197 - (this.softKey.getWidth() >> 1), 295, 0, 0, this.cornerTextBack.getWidth(), this.cornerTextBack.getHeight());
			// Help and about show the page number instead of a left label; for example, cursor 0
			// of 3 pages prints 1/3.
			TileMap.drawOutlinedText(this.graphics, this.game.cursor + 1 + "/" + this.game.pageCount, 20, 297, 15856442, 8599592, 0);
			TileMap.drawImageClipped(this.graphics, this.softKey, 209 - (this.softKey.getWidth() >> 1), 297, 0, 39, this.softKey.getWidth(), 13);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws the current page of helpLines, shifted up by scrollOffset, inside the text box. A line
	 * at y is drawn only if it fits entirely: with marginY 100, textHeight 120 and fontHeight 16,
	 * lines from y 100 to 204 are shown. The full-screen clip is restored on exit.
	 */
	private void drawTextPage() {
		this.graphics.setClip(this.game.marginX, this.game.marginY, this.game.textWidth, this.game.textHeight);
		for (int line = 0; line < this.game.helpLines[this.game.cursor].length; line++) {
			int y = this.game.offsetY + (GameCanvas2.fontHeight * line) - this.scrollOffset;
			if (y >= this.game.marginY && y <= this.game.marginY + this.game.textHeight - GameCanvas2.fontHeight) {
				TileMap.drawText(this.graphics, this.game.helpLines[this.game.cursor][line], this.game.offsetX, y, 7484953, 0);
			}
		}
		this.graphics.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Draws the overlay of the active transition at transitionTick. Forward passes grow black
	 * shapes until the screen is covered, and reverse passes shrink them.
	 */
	private void drawTransition() {
		if (this.transitionActive) {
			switch (this.transitionType) {
			// Horizontal bands every transitionTileW pixels, each growing transitionTileH taller
			// per tick. With 16 and 2 that gives 20 bands, fully closed at tick 8.
			case 1: {
				int count = 320 / this.transitionTileW;
				int size;
				if (this.transitionReverse) {
					size = this.transitionTileW - this.transitionTick * this.transitionTileH;
				} else {
					size = this.transitionTick * this.transitionTileH;
				}
				for (int index = 0; index < count; index++) {
					TileMap.fillRect(this.graphics, 0, index * this.transitionTileW, 240, size, 0);
				}
				return;
			}
			// Vertical stripes every transitionSpanH pixels, growing by transitionSpanV per tick:
			// 15 stripes of up to 16 pixels, closed at tick 8.
			case 2: {
				int count = 240 / this.transitionSpanH;
				int size;
				if (this.transitionReverse) {
					size = this.transitionSpanH - this.transitionTick * this.transitionSpanV;
				} else {
					size = this.transitionTick * this.transitionSpanV;
				}
				for (int index = 0; index < count; index++) {
					TileMap.fillRect(this.graphics, index * this.transitionSpanH, 0, size, 320, 0);
				}
				return;
			}
			// Staggered bands. Band i grows only after tick i and is centred in its slot, so the
			// fill sweeps up from the bottom when covering and down from the top when uncovering.
			// With 32 and 8, band i is full at tick i + 4, so the last of 10 bands fills at tick
			// 13.
			case 3: {
				int count = 320 / this.transitionTileW;
				if (this.transitionReverse) {
					int start = this.transitionTileW / 2;
					for (int index = 0; index < count; index++) {
						int size = this.transitionTileW - (this.transitionTick - index) * this.transitionTileH;
						TileMap.fillRect(this.graphics, 0, start + index * this.transitionTileW - size / 2, 240, size, 0);
					}
					break;
				}
				int start = 320 - this.transitionTileW / 2;
				for (int index = 0; index < count; index++) {
					int size = (this.transitionTick - index) * this.transitionTileH;
					TileMap.fillRect(this.graphics, 0, start - index * this.transitionTileW - size / 2, 240, size, 0);
				}
				return;
			}
			// Column version of effect 3: 8 stripes of 30 pixels growing by 6 per tick. Stripe i
			// is full at tick i + 5, and the last one at tick 12.
			case 4: {
				int count = 240 / this.transitionSpanH;
				if (this.transitionReverse) {
					int start = this.transitionSpanH / 2;
					for (int index = 0; index < count; index++) {
						int size = this.transitionSpanH - (this.transitionTick - index) * this.transitionSpanV;
						TileMap.fillRect(this.graphics, start + index * this.transitionSpanH - size / 2, 0, size, 320, 0);
					}
					break;
				}
				int start = 240 - this.transitionSpanH / 2;
				for (int index = 0; index < count; index++) {
					int size = (this.transitionTick - index) * this.transitionSpanV;
					TileMap.fillRect(this.graphics, start - index * this.transitionSpanH - size / 2, 0, size, 320, 0);
				}
				return;
			}
			// Grid effect. Stripes and bands are centred on the grid lines, with one extra of each
			// so the far edges are also covered. Widths grow by 3 and heights by 4 per tick,
			// reaching the 24 by 32 cell at tick 8.
			case 5: {
				int columns = 240 / this.transitionSpanH;
				int rows = 320 / this.transitionTileW;
				int width;
				int height;
				if (this.transitionReverse) {
					width = this.transitionSpanH - this.transitionTick * this.transitionSpanV;
					height = this.transitionTileW - this.transitionTick * this.transitionTileH;
				} else {
					width = this.transitionTick * this.transitionSpanV;
					height = this.transitionTick * this.transitionTileH;
				}
				for (int index = 0; index < columns + 1; index++) {
					TileMap.fillRect(this.graphics, -1 + index * this.transitionSpanH - width / 2, 0, width, 320, 0);
				}
				for (int index = 0; index < rows + 1; index++) {
					TileMap.fillRect(this.graphics, 0, -1 + index * this.transitionTileW - height / 2, 240, height, 0);
				}
				return;
			}
			// Fade to black. Alpha rises by 255 / transitionSteps per tick, which is 17 with 15
			// steps. It is clamped because update lets the tick reach steps + 1, and 16 × 17 =
			// 272.
			case 6: {
				int alpha;
				if (this.transitionReverse) {
					alpha = (this.transitionSteps - this.transitionTick) * (255 / this.transitionSteps);
				} else {
					alpha = this.transitionTick * (255 / this.transitionSteps);
				}
				if (alpha < 0) {
					alpha = 0;
				}
				if (alpha > 255) {
					alpha = 255;
				}
				// Black with the computed alpha; a fully opaque value is drawn as an ordinary
				// fill.
				int color = 0 | alpha << 24;
				if ((color & ~0xffffff) == -16777216) {
					TileMap.fillRect(this.graphics, 0, 0, 240, 320, color);
					return;
				}
				// Partly transparent: blend a full-screen ARGB buffer
				if ((color & ~0xffffff) != 0) {
					// One ARGB value per screen pixel (240 × 320), drawn with alpha processing;
					// alpha 0 skips drawing entirely.
					int[] pixels = new int[76800];
					for (int index = 0; index < pixels.length; index++) {
						pixels[index] = color;
					}
					this.graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Main menu: backdrop and board animation, then the menu rows once the board has stopped
	 * advancing, then any confirmation overlay. menuText holds ten label rows in two halves. Every
	 * item is drawn from the right half, and the selected one is drawn again from the left half.
	 */
	private void drawMenu() {
		this.graphics.setClip(0, 0, 240, 320);
		drawBackdrop();
		drawLoadAnim(true);
		// Rows appear only after drawLoadAnim(true) has let the board reach state 0. game.subState
		// is the row count.
		if (this.loadBoardSprite != null && this.loadBoardSprite.getState() == 0) {
			for (int item = 0; item < this.game.subState; item++) {
				TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + item * 24, this.menuText.getWidth() >> 1, item * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			}
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 24, 0, this.game.phase * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			// Both clouds follow the selected row, which moves 24 pixels per row.
			this.cloudSprite1.draw(this.graphics, 55, 79 + this.game.phase * 24);
			this.cloudSprite1.nextFrame();
			this.cloudSprite2.draw(this.graphics, 185, 79 + this.game.phase * 24);
			this.cloudSprite2.nextFrame();
		}
		if (this.confirmRestart) {
			drawFrame(30, 130, 176, 60);
			TileMap.drawOutlinedText(this.graphics, "\u91cd\u65b0\u5f00\u59cb\u5220\u9664\u6240\u6709\u8bb0\u5f55", 120, 135, 15856442, 8599592, 17);
			TileMap.drawOutlinedText(this.graphics, "\u662f", 37, 185, 15856442, 8599592, 36);
			TileMap.drawOutlinedText(this.graphics, "\u5426", 200, 185, 15856442, 8599592, 40);
		}
		if (this.confirmExit) {
			TileMap.fillRect(this.graphics, 0, 0, 240, 320, 20);
			TileMap.drawOutlinedText(this.graphics, "\u662f\u5426\u9000\u51fa?", 120, 160, 15856442, 8599592, 17);
			TileMap.drawOutlinedText(this.graphics, "\u662f", 5, 315, 15856442, 8599592, 36);
			TileMap.drawOutlinedText(this.graphics, "\u5426", 235, 315, 15856442, 8599592, 40);
		}
		if (this.confirmConnect) {
			TileMap.fillRect(this.graphics, 0, 0, 240, 320, 20);
			TileMap.drawOutlinedText(this.graphics, "\u662f\u5426\u9000\u51fa\u5e76\u8fde\u63a5\u7f51\u7edc?", 120, 160, 15856442, 8599592, 17);
			TileMap.drawOutlinedText(this.graphics, "\u662f", 5, 315, 15856442, 8599592, 36);
			TileMap.drawOutlinedText(this.graphics, "\u5426", 235, 315, 15856442, 8599592, 40);
		}
		if (this.promoShown) {
			// In expressions like 240 - w >> 1 the subtraction binds first, so this is (240 - w) /
			// 2, the x that centres the image. The same pattern is used throughout the class.
			TileMap.drawImage(this.graphics, this.exitBg, 240 - this.exitBg.getWidth() >> 1, 320 - this.exitBg.getHeight() >> 1);
			TileMap.drawText(this.graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, (320 - GameCanvas2.fontHeight >> 1) - GameCanvas2.fontHeight, 15856442, 17);
			TileMap.drawText(this.graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 320 - GameCanvas2.fontHeight >> 1, 15856442, 17);
			TileMap.drawText(this.graphics, "wap.games.example", 120, (320 - GameCanvas2.fontHeight >> 1) + GameCanvas2.fontHeight, 15856442, 17);
			TileMap.drawText(this.graphics, "\u786e\u8ba4", 5, 320 - GameCanvas2.fontHeight - 5, 15856442, 0);
			TileMap.drawText(this.graphics, "\u9000\u51fa", 235, 320 - GameCanvas2.fontHeight - 5, 15856442, 24);
		}
	}
	
	/**
	 * Level selection: panels, the grade of the selected level, a 5 × 5 grid of grades for all 25
	 * levels, and either a minimap preview or a lock. Grades compare levelProgress with the
	 * level's limit; with a limit of 200, 150 or more is the top grade, 100 to 149 the second and
	 * 50 to 99 the third.
	 */
	private void drawChooseLevel() {
		TileMap.fillRect(this.graphics, 0, 0, 240, 320, 16250766);
		TileMap.fillRect(this.graphics, 125, 33, 90, 70, 12164957);
		TileMap.drawRect(this.graphics, 125, 33, 90, 70, 0);
		TileMap.fillRect(this.graphics, 25, 108, 190, 175, 16711680);
		TileMap.drawRect(this.graphics, 25, 108, 190, 175, 0);
		TileMap.drawImageClipped(this.graphics, this.cloud, 24, 105, 0, 0, 23, 14);
		TileMap.drawImageClipped(this.graphics, this.cloud, 194, 271, 0, 14, 23, 16);
		TileMap.drawImageClipped(this.graphics, this.chooseText, 71, 46, 0, 0, 23, 11);
		TileMap.drawImageClipped(this.graphics, this.chooseText, 71, 71, 0, 11, 23, 11);
		TileMap.drawImageClipped(this.graphics, this.chooseText, 147, 19, 0, 22, 11, 11);
		TileMap.drawImageClipped(this.graphics, this.chooseText, 183, 19, 12, 22, 11, 11);
		TileMap.drawImageClipped(this.graphics, this.chooseText, 23, 290, 0, 33, 23, 11);
		TileMap.drawImageClipped(this.graphics, this.chooseText, 191, 290, 0, 44, 23, 11);
		TileMap.drawImageClipped(this.graphics, this.jingAndPan, 98, 41, 37, 0, 20, 20);
		// Grade icon of the selected level at three quarters, half or a quarter of the limit;
		// below a quarter nothing is drawn in this slot.
		if (this.game.levelProgress[this.game.levelIndex] >= this.game.timeLimits[this.game.levelIndex] * 3 >> 2) {
			TileMap.drawImageClipped(this.graphics, this.jingAndPan, 99, 42, 0, 0, 18, 18);
		} else if (this.game.levelProgress[this.game.levelIndex] < this.game.timeLimits[this.game.levelIndex] * 3 >> 2 && this.game.levelProgress[this.game.levelIndex] >= this.game.timeLimits[this.game.levelIndex] >> 1) {
			TileMap.drawImageClipped(this.graphics, this.jingAndPan, 99, 42, 18, 0, 18, 18);
		} else if (this.game.levelProgress[this.game.levelIndex] < this.game.timeLimits[this.game.levelIndex] >> 1 && this.game.levelProgress[this.game.levelIndex] >= this.game.timeLimits[this.game.levelIndex] >> 2) {
			TileMap.drawImageClipped(this.graphics, this.jingAndPan, 99, 42, 0, 18, 18, 18);
		}
		TileMap.drawImageClipped(this.graphics, this.jingAndPan, 99, 66, 18, 18, 19, 23);
		if (this.game.levelProgress[this.game.levelIndex] >= this.game.timeLimits[this.game.levelIndex] * 3 >> 2) {
			TileMap.drawImageClipped(this.graphics, this.jingAndPan, 100, 67, 38, 20, 17, 21);
		}
		TileMap.drawImage(this.graphics, this.head, 10, 25);
		// The grid cell for level L = level + 1 sits at column (L - 1) % 5 and row (L - 1) / 5,
		// with cells 36 by 33 pixels apart, so level 7 lands at x 72, y 150. levelProgress and
		// timeLimits are indexed from 1. Progress below a quarter but above 0, and exactly 0, use
		// their own medal frames.
		for (int level = 0; level < 25; level++) {
			if (this.game.levelProgress[level + 1] >= this.game.timeLimits[level + 1] * 3 >> 2) {
				this.game.extraSprite.draw(this.graphics, 36 + level % 5 * 36, 117 + level / 5 * 33);
			} else if (this.game.levelProgress[level + 1] < this.game.timeLimits[level + 1] * 3 >> 2 && this.game.levelProgress[level + 1] >= this.game.timeLimits[level + 1] >> 1) {
				TileMap.drawImageClipped(this.graphics, this.medal, 36 + level % 5 * 36, 117 + level / 5 * 33, 112, 0, 23, 24);
			} else if (this.game.levelProgress[level + 1] < this.game.timeLimits[level + 1] >> 1 && this.game.levelProgress[level + 1] >= this.game.timeLimits[level + 1] >> 2) {
				TileMap.drawImageClipped(this.graphics, this.medal, 36 + level % 5 * 36, 117 + level / 5 * 33, 135, 0, 23, 24);
			} else if (this.game.levelProgress[level + 1] < this.game.timeLimits[level + 1] >> 2 && this.game.levelProgress[level + 1] > 0) {
				TileMap.drawImageClipped(this.graphics, this.medal, 36 + level % 5 * 36, 117 + level / 5 * 33, 158, 0, 23, 24);
			} else if (this.game.levelProgress[level + 1] == 0) {
				TileMap.drawImageClipped(this.graphics, this.medal, 36 + level % 5 * 36, 117 + level / 5 * 33, 181, 0, 23, 24);
			}
		}
		// Number of the selected level; each digit is one tenth of the ui_number sheet wide.
		TileMap.drawNumber(this.graphics, this.uiNumber, this.game.levelIndex, 166, 19, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
		// Marker under the selected cell, using the same column and row formula.
		TileMap.drawImageClipped(this.graphics, this.medal, 32 + (this.game.levelIndex - 1) % 5 * 36, 138 + (this.game.levelIndex - 1) / 5 * 33, 204, 15, 31, 9);
		// A level with progress shows its map preview; a level with zero progress shows the lock
		// instead.
		if (this.game.levelProgress[this.game.levelIndex] != 0) {
			// Level 1's preview map is built here on first draw, because handleKey only builds
			// maps when the selection moves.
			if (this.game.levelIndex == 1 && this.game.map == null) {
				this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
			}
			// Five-pixel cells centred on x 170, so 10 columns span x 145 to 195. Cells are
			// coloured by collision value groups: 1, 2, 3 to 10, 11 to 14, 15, and 16 to 30. All
			// other cells are coloured by isPassable.
			for (int row = 0; row < this.game.map.getMapRows(); row++) {
				for (int col = 0; col < this.game.map.getMapColumns(); col++) {
					if (this.game.map.getCollision(col, row) == 1) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 16711680);
					} else if (this.game.map.getCollision(col, row) == 2) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 65280);
					} else if (this.game.map.getCollision(col, row) > 2 && this.game.map.getCollision(col, row) < 11) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 255);
						TileMap.drawRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 4, 4, 16777215);
					} else if (this.game.map.getCollision(col, row) > 10 && this.game.map.getCollision(col, row) < 15) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 16776960);
						TileMap.drawRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 4, 4, 16777215);
					} else if (this.game.map.getCollision(col, row) == 15) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 16711935);
						TileMap.drawRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 4, 4, 16777215);
					} else if (this.game.map.getCollision(col, row) > 15 && this.game.map.getCollision(col, row) <= 30) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 65535);
						TileMap.drawRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 4, 4, 16777215);
					} else if (this.game.isPassable((byte) 0, (byte) 1, 0, col, row)) {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 29036);
					} else {
						TileMap.fillRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 + col * 5, 44 + row * 5, 5, 5, 16777215);
					}
				}
			}
			TileMap.drawRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5, 44, 5 * this.game.map.getMapColumns(), 5 * this.game.map.getMapRows(), 16777215);
			TileMap.drawRect(this.graphics, 170 - (this.game.map.getMapColumns() >> 1) * 5 - 1, 43, 5 * this.game.map.getMapColumns() + 2, 5 * this.game.map.getMapRows() + 2, 16777215);
		} else if (this.game.levelProgress[this.game.levelIndex] == 0) {
			TileMap.drawImage(this.graphics, this.lockImage, 170 - (this.lockImage.getWidth() >> 1), 55);
		}
	}
	
	/**
	 * Loading screen of state 12: backdrop, title, the level's tutorial picture or its message
	 * lines, and a shrinking progress bar.
	 */
	private void drawTeach() {
		this.graphics.setClip(0, 0, 240, 320);
		drawBackdrop();
		drawLoadAnim(false);
		// Tutorial levels use loadTitle1 and all others use loadTitle. Both are checked for null,
		// since only one of them is loaded.
		if (this.loadTitle1 != null && (this.game.levelIndex == 1 || this.game.levelIndex == 7 || this.game.levelIndex == 10 || this.game.levelIndex == 18)) {
			TileMap.drawImage(this.graphics, this.loadTitle1, 240 - this.loadTitle1.getWidth() >> 1, 25);
		} else if (this.loadTitle != null) {
			TileMap.drawImage(this.graphics, this.loadTitle, 240 - this.loadTitle.getWidth() >> 1, 25);
		}
		switch (this.game.levelIndex) {
		case 1:
			if (this.teachImage1 != null) {
				TileMap.drawImage(this.graphics, this.teachImage1, 240 - this.teachImage1.getWidth() >> 1, 90);
			}
			break;
		case 7:
			if (this.teachImage2 != null) {
				TileMap.drawImage(this.graphics, this.teachImage2, 240 - this.teachImage2.getWidth() >> 1, 70);
			}
			break;
		case 10:
			if (this.teachImage4 != null) {
				TileMap.drawImage(this.graphics, this.teachImage4, 240 - this.teachImage4.getWidth() >> 1, 90);
			}
			break;
		case 18:
			if (this.teachImage3 != null) {
				TileMap.drawImage(this.graphics, this.teachImage3, 240 - this.teachImage3.getWidth() >> 1, 90);
			}
			break;
		default:
			break;
		}
		// Levels without a picture list messages, one per row, with 2 pixels between rows.
		if (this.game.levelIndex != 1 && this.game.levelIndex != 7 && this.game.levelIndex != 10 && this.game.levelIndex != 18 && this.messages != null) {
			for (int line = 0; line < this.messages.length; line++) {
				TileMap.drawShadowedText(this.graphics, this.messages[line], 60, 80 + line * (GameCanvas2.fontHeight + 2), 1, 1, 16772785, 6710886, 20);
			}
		}
		if (this.gameLoading != null) {
			TileMap.drawImageClipped(this.graphics, this.gameLoading, 77, 240, 0, 0, 86, this.gameLoading.getHeight());
			// Draws 10 - phase cells of 8 pixels, starting phase × 8 further right. The cells
			// therefore vanish from the left as update raises phase from 0 to 10, after which
			// state 3 begins.
			for (int cell = 0; cell < 10 - this.game.phase; cell++) {
				TileMap.drawImageClipped(this.graphics, this.gameLoading, 80 + (this.game.phase << 3) + (cell << 3), 243, 86, 3, 8, 6);
			}
		}
	}
	
	/**
	 * Draws a level, or the ending once gameOver is set. Order matters: map, objects, gates and
	 * hero at world position minus the camera, then the HUD, overlays, item animations, soft keys
	 * and dialogs on top.
	 */
	private void drawGame() {
		if (!this.game.gameOver && this.game.map != null) {
			this.graphics.setClip(0, 0, 240, 320);
			TileMap.fillRect(this.graphics, 0, 0, 240, 320, 13941130);
			this.game.map.setViewport(this.cameraX, this.cameraY);
			this.game.map.drawLayers(this.graphics);
			if (this.game.objects != null) {
				for (int index = 0; index < this.game.objects.length; index++) {
					this.game.objects[index].sprite.draw(this.graphics, this.game.objects[index].x - this.cameraX, this.game.objects[index].y - this.cameraY);
				}
			}
			if (this.game.entranceSprite != null) {
				this.game.entranceSprite.draw(this.graphics, this.game.entranceX - this.cameraX, this.game.entranceY - this.cameraY);
			}
			// The exit gate is not drawn on levels 7 and 21.
			if (this.game.exitSprite != null && this.game.levelIndex != 7 && this.game.levelIndex != 21) {
				this.game.exitSprite.draw(this.graphics, this.game.exitX - this.cameraX, this.game.exitY - this.cameraY);
			}
			if (this.game.hero != null) {
				this.game.hero.draw(this.graphics, this.game.hero.posX - this.cameraX, this.game.hero.posY - this.cameraY);
			}
			TileMap.drawImage(this.graphics, this.borderUp, 0, 0);
			TileMap.drawImage(this.graphics, this.head, 5, 5);
			// One column per pixel of a 130-pixel bar; timeLimit 100 of fullTime 200 draws 65
			// columns from x 72. The colour compares timeLimit with the level's stored limit, not
			// with fullTime.
			for (int bar = 0; bar < 130 * this.game.timeLimit / this.fullTime; bar++) {
				if (this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] * 3 >> 2) {
					TileMap.drawImage(this.graphics, this.greenBar, bar + 72, 35);
				} else if (this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] >> 1) {
					TileMap.drawImage(this.graphics, this.yellowBar, bar + 72, 35);
				} else if (this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] >> 2) {
					TileMap.drawImage(this.graphics, this.orangeBar, bar + 72, 35);
				} else {
					TileMap.drawImage(this.graphics, this.redBar, bar + 72, 35);
				}
			}
			if (this.game.break1Shown) {
				this.breakSprite1.draw(this.graphics, 169, 32);
			}
			if (this.game.break2Shown) {
				this.breakSprite2.draw(this.graphics, 138, 32);
			}
			if (this.game.break3Shown) {
				this.breakSprite3.draw(this.graphics, 104, 32);
			}
			// Two-digit level numbers start 5 pixels further left.
			if (this.game.levelIndex < 10) {
				TileMap.drawNumber(this.graphics, this.uiNumber, this.game.levelIndex, 217, 10, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
			} else {
				TileMap.drawNumber(this.graphics, this.uiNumber, this.game.levelIndex, 212, 10, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
			}
			// Grenade and bugle counts come from the shared inventory, which must exist while a
			// level is drawn.
			TileMap.drawNumber(this.graphics, this.uiNumber, GameLevel.inventory.getGrenades(), 90, 57, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
			TileMap.drawNumber(this.graphics, this.uiNumber, GameLevel.inventory.getBugles(), 150, 57, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
			// Minimap over the lower screen: 5-pixel cells centred horizontally, placed lineOffset
			// plus one text row above the bottom, using the same colour groups as level selection.
			// The hero's cell turns red on ticks where timeLimit % 4 is not 0, so it blinks.
			if (this.optionToggle) {
				for (int row = 0; row < this.game.map.getMapRows(); row++) {
					for (int col = 0; col < this.game.map.getMapColumns(); col++) {
						if (this.game.map.getCollision(col, row) == 2) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 65280);
						} else if (this.game.map.getCollision(col, row) > 2 && this.game.map.getCollision(col, row) < 11) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 255);
							TileMap.drawRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 4, 4, 16777215);
						} else if (this.game.map.getCollision(col, row) > 10 && this.game.map.getCollision(col, row) < 15) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 16776960);
							TileMap.drawRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 4, 4, 16777215);
						} else if (this.game.map.getCollision(col, row) == 15) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 16711935);
							TileMap.drawRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 4, 4, 16777215);
						} else if (this.game.map.getCollision(col, row) > 15 && this.game.map.getCollision(col, row) <= 30) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 65535);
							TileMap.drawRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 4, 4, 16777215);
						} else if (this.game.isPassable((byte) 0, (byte) 1, 0, col, row)) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 29036);
						} else {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 16777215);
						}
						if (this.game.hero.posX / this.game.map.getTileWidth() == col && this.game.hero.posY / this.game.map.getTileHeight() == row && this.game.timeLimit % 4 != 0) {
							TileMap.fillRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) + col * 5, 320 - GameCanvas2.fontHeight - this.game.map.getMapRows() * 5 - this.lineOffset + row * 5, 5, 5, 16711680);
						}
						TileMap.drawRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) - 1, 320 - this.lineOffset - this.game.map.getMapRows() * 5 - GameCanvas2.fontHeight, 5 * this.game.map.getMapColumns() + 1, 5 * this.game.map.getMapRows(), 16777215);
						TileMap.drawRect(this.graphics, (240 - 5 * this.game.map.getMapColumns() >> 1) - 2, 320 - this.lineOffset - this.game.map.getMapRows() * 5 - 1 - GameCanvas2.fontHeight, 5 * this.game.map.getMapColumns() + 3, 5 * this.game.map.getMapRows() + 2, 16777215);
					}
				}
			}
			// Grenade animation, advanced by update, which raises phase every tick. The image is
			// loaded on the first frame and phase reset; phases 0 to 3 and 4 to 8 show two
			// pictures. Phase 9 hands over to blastPending and drops the image.
			if (this.game.grenadeThrown) {
				if (GameLevel.inventory == null) {
					GameLevel.inventory = new Inventory();
				}
				if (this.jingImage == null) {
					this.jingImage = Utils.loadImage("jing");
					this.game.phase = 0;
				}
				switch (this.game.phase) {
				case 0:
				case 1:
				case 2:
				case 3:
					TileMap.drawImageClipped(this.graphics, this.jingImage, 51, 135, 125, 49, 133, 50);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					TileMap.drawImageClipped(this.graphics, this.jingImage, 65, 138, 140, 3, 118, 38);
					break;
				case 9:
				case 10:
				case 11:
					this.game.grenadeThrown = false;
					this.game.blastPending = true;
					this.game.phase = 0;
					this.jingImage = null;
					break;
				default:
					break;
				}
			}
			// Bugle animation with the same phase timing. At phase 9 the timer gets fullTime -
			// timeAtBugle back; update does not count down while bugleBlown is set, so a bugle
			// pressed at 30 of 200 returns the timer to 200. The cracks and the exit sprite switch
			// to action 1, and the gate and prompt flags are reset.
			if (this.game.bugleBlown) {
				if (GameLevel.inventory == null) {
					GameLevel.inventory = new Inventory();
				}
				if (this.jingImage == null) {
					this.jingImage = Utils.loadImage("jing");
					this.game.phase = 0;
				}
				switch (this.game.phase) {
				case 0:
				case 1:
				case 2:
				case 3:
					TileMap.drawImageClipped(this.graphics, this.jingImage, 48, 136, 0, 0, 139, 52);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					TileMap.drawImageClipped(this.graphics, this.jingImage, 58, 137, 0, 52, 125, 47);
					break;
				case 9:
				case 10:
				case 11:
					this.game.bugleBlown = false;
					this.game.timeLimit += this.fullTime - this.timeAtBugle;
					this.breakSprite3.setAction(1);
					this.breakSprite2.setAction(1);
					this.breakSprite1.setAction(1);
					this.game.exitSprite.setAction(1);
					this.game.exitClosing = false;
					this.game.canOpenMenu = true;
					this.game.timeoutPromptReady = true;
					this.timeAtBugle = 0;
					this.game.phase = 0;
					this.jingImage = null;
					if (this.game.levelIndex == 0) {
						this.game.showingMenu = false;
						this.game.menuReady = false;
					}
					break;
				default:
					break;
				}
			}
			// Effect sprite placed beside the hero according to dirState, offset by half or whole
			// tile sizes.
			if (blasting && this.game.effectSprite != null) {
				switch (this.dirState) {
				case 1:
					this.game.effectSprite.draw(this.graphics, this.game.hero.posX - this.cameraX + (this.game.map.getTileWidth() >> 1), this.game.hero.posY - this.cameraY);
					break;
				case 2:
					this.game.effectSprite.draw(this.graphics, this.game.hero.posX - this.cameraX + (this.game.map.getTileWidth() >> 1), this.game.hero.posY - this.cameraY + this.game.map.getTileHeight());
					break;
				case 3:
					this.game.effectSprite.draw(this.graphics, this.game.hero.posX - this.cameraX, this.game.hero.posY - this.cameraY + (this.game.map.getTileHeight() >> 1));
					break;
				case 4:
					this.game.effectSprite.draw(this.graphics, this.game.hero.posX - this.cameraX + this.game.map.getTileWidth(), this.game.hero.posY - this.cameraY + this.game.map.getTileHeight() - (this.game.map.getTileHeight() >> 1));
					break;
				default:
					break;
				}
			}
			// The in-game menu draws its own soft keys after calling drawGame, so they are skipped
			// here.
			if (GameLevel.currentState != 8) {
				drawSoftKeys();
			}
			// Number sprite position depends on its action: action 0, set when a bugle is earned,
			// sits at x 175; action 1, set when one is used, sits at x 115.
			if (this.game.effectNumberShown && this.game.effectNumberSprite != null) {
				switch (this.game.effectNumberSprite.getAction()) {
				case 0:
					this.game.effectNumberSprite.draw(this.graphics, 175, 45);
					break;
				case 1:
					this.game.effectNumberSprite.draw(this.graphics, 115, 50);
					break;
				default:
					break;
				}
			}
			// Warning frame around the time bar below a quarter of the limit. It is skipped on
			// every third tick, so it blinks.
			if (this.game.timeLimit < this.game.timeLimits[this.game.levelIndex] >> 2 && this.game.timeLimit % 3 != 0) {
				TileMap.drawRect(this.graphics, 69, 32, 132, 14, 14879242);
				TileMap.drawRect(this.graphics, 70, 33, 130, 12, 14879242);
			}
			if (this.game.levelIndex == 0) {
				this.game.drawMessages(this.game.levelIndex);
			}
			// Timeout prompt; its answers are handled in handleKey.
			if (this.game.timeItemPrompt) {
				drawFrame(30, 130, 176, 70);
				TileMap.drawOutlinedText(this.graphics, "\u662f\u5426\u4f7f\u7528\u52a0\u65f6\u9053\u5177", 120, 135, 15856442, 8599592, 17);
				TileMap.drawOutlinedText(this.graphics, "\u9009\u5426\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", 120, 135 + GameCanvas2.fontHeight, 15856442, 8599592, 17);
				TileMap.drawOutlinedText(this.graphics, "\u662f", 37, 195, 15856442, 8599592, 36);
				TileMap.drawOutlinedText(this.graphics, "\u5426", 200, 195, 15856442, 8599592, 40);
			}
			if (this.game.grenadesEmpty) {
				drawFrame(30, 130, 176, 60);
				TileMap.drawOutlinedText(this.graphics, "\u624b\u69b4\u5f39\u5df2\u7528\u5c3d", 120, 150, 15856442, 8599592, 17);
			}
			if (this.game.bugleEmpty) {
				drawFrame(30, 130, 176, 60);
				TileMap.drawOutlinedText(this.graphics, "\u51b2\u950b\u53f7\u5df2\u7528\u5c3d", 120, 150, 15856442, 8599592, 17);
			}
			if (this.game.blocked) {
				drawFrame(30, 130, 176, 60);
				TileMap.drawOutlinedText(this.graphics, "\u6b64\u4f4d\u7f6e\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd", 120, 150, 15856442, 8599592, 17);
			}
			// While paused the button animates at the screen centre; after clearing a level it
			// animates lower, at y 220.
			if (this.game.paused && this.buttonSprite != null) {
				this.buttonSprite.draw(this.graphics, 120, 160);
				this.buttonSprite.nextFrame();
			}
			// End-of-level badge. Its sheet column follows the remaining time grade: 0 for three
			// quarters, 210 for half, 140 for a quarter and 70 otherwise.
			if (this.game.stopped) {
				if (this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] * 3 >> 2) {
					TileMap.drawImageClipped(this.graphics, this.goldNiu, 85, 160 - this.congratulation.getHeight() - 5, 0, 0, 70, 69);
				} else if (this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] >> 1) {
					TileMap.drawImageClipped(this.graphics, this.goldNiu, 85, 160 - this.congratulation.getHeight() - 5, 210, 0, 70, 69);
				} else if (this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] >> 2) {
					TileMap.drawImageClipped(this.graphics, this.goldNiu, 85, 160 - this.congratulation.getHeight() - 5, 140, 0, 70, 69);
				} else {
					TileMap.drawImageClipped(this.graphics, this.goldNiu, 85, 160 - this.congratulation.getHeight() - 5, 70, 0, 70, 69);
				}
				TileMap.drawImage(this.graphics, this.congratulation, 240 - this.congratulation.getWidth() >> 1, 320 - this.congratulation.getHeight() >> 1);
			}
			if (this.game.levelCleared && this.buttonSprite != null) {
				this.buttonSprite.draw(this.graphics, 120, 220);
				this.buttonSprite.nextFrame();
			}
		} else if (this.game.gameOver) {
			// The ending image is loaded and the ending text wrapped to 200 pixels once, on the
			// first frame after gameOver.
			if (this.finalImage == null) {
				this.finalImage = Utils.loadImage("gamefinal");
				this.finalLines = Utils.wrapText("\u53ca\u65f6\u5f97\u5230\u5173\u952e\u7684\u60c5\u62a5\uff0c\u6839\u636e\u5730\u7684\u6218\u58eb\u4e0d\u8d39\u6467\u6bc1\u4e4b\u529b\u5305\u56f4\u4e86\u654c\u4eba\u7684\u636e\u70b9\uff0c\u6240\u6709\u654c\u4eba\u503c\u5f97\u7f34\u68b0\u6295\u964d\uff01", GameCanvas2.font, 200);
			}
			TileMap.drawImage(this.graphics, this.finalImage, 240 - this.finalImage.getWidth() >> 1, 30);
			for (int line = 0; line < this.finalLines.length; line++) {
				TileMap.drawText(this.graphics, this.finalLines[line], 120, 200 + line * GameCanvas2.fontHeight, 16777215, 17);
			}
		}
	}
	
	/**
	 * In-game menu drawn over the frozen level: six labels 27 pixels apart, taken from menuText
	 * rows 9, 1, 8, 3, 4 and 7. The row for phase is redrawn from the left half as the highlight.
	 */
	private void drawGameMenu() {
		drawGame();
		drawLoadAnim(false);
		TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84, this.menuText.getWidth() >> 1, 9 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
		TileMap.drawImageClipped(this.graphics, this.menuText, 77, 111, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
		TileMap.drawImageClipped(this.graphics, this.menuText, 77, 138, this.menuText.getWidth() >> 1, 8 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
		TileMap.drawImageClipped(this.graphics, this.menuText, 77, 165, this.menuText.getWidth() >> 1, 3 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
		TileMap.drawImageClipped(this.graphics, this.menuText, 77, 192, this.menuText.getWidth() >> 1, 4 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
		TileMap.drawImageClipped(this.graphics, this.menuText, 77, 219, this.menuText.getWidth() >> 1, 7 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
		switch (this.game.phase) {
		case 0:
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 27, 0, 9 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			break;
		case 1:
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 27, 0, this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			break;
		case 2:
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 27, 0, 8 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			break;
		case 3:
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 27, 0, 3 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			break;
		case 4:
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 27, 0, 4 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			break;
		case 5:
			TileMap.drawImageClipped(this.graphics, this.menuText, 77, 84 + this.game.phase * 27, 0, 7 * this.menuText.getHeight() / 10, this.menuText.getWidth() >> 1, this.menuText.getHeight() / 10);
			break;
		default:
			break;
		}
		// The clouds sit at x 170 and 70 here, closer together than on the main menu.
		this.cloudSprite1.draw(this.graphics, 170, 79 + this.game.phase * 27);
		this.cloudSprite1.nextFrame();
		this.cloudSprite2.draw(this.graphics, 70, 79 + this.game.phase * 27);
		this.cloudSprite2.nextFrame();
		drawSoftKeys();
		// In-game menu dialogs: restart, main-menu confirmation and the not-available hint.
		if (this.game.restartPrompt) {
			drawFrame(30, 130, 176, 60);
			TileMap.drawOutlinedText(this.graphics, "\u662f\u5426\u91cd\u65b0\u5f00\u59cb\u672c\u5173\u5361", 120, 135, 15856442, 8599592, 17);
			TileMap.drawOutlinedText(this.graphics, "\u662f", 37, 185, 15856442, 8599592, 36);
			TileMap.drawOutlinedText(this.graphics, "\u5426", 200, 185, 15856442, 8599592, 40);
		}
		if (this.confirmMainMenu) {
			drawFrame(30, 130, 176, 60);
			TileMap.drawOutlinedText(this.graphics, "\u786e\u5b9a\u8981\u56de\u5230\u4e3b\u83dc\u5355\uff1f", 120, 135, 15856442, 8599592, 17);
			TileMap.drawOutlinedText(this.graphics, "\u662f", 37, 185, 15856442, 8599592, 36);
			TileMap.drawOutlinedText(this.graphics, "\u5426", 200, 185, 15856442, 8599592, 40);
		}
		if (this.game.paintHint) {
			drawFrame(30, 130, 176, 60);
			TileMap.drawOutlinedText(this.graphics, "\u672c\u5173\u5361\u65e0\u6cd5\u4f7f\u7528\u6b64\u9879", 120, 150, 15856442, 8599592, 17);
		}
	}
	
	/**
	 * Settings are drawn over the level when opened from the in-game menu, otherwise over the menu
	 * backdrop. Rows are centred vertically; with one name and fontHeight 16, top is (320 - 21) /
	 * 2 + 5 = 154.
	 */
	private void drawSettings() {
		if (GameLevel.previousState == 8) {
			drawGame();
		} else {
			drawBackdrop();
		}
		drawLoadAnim(false);
		TileMap.drawOutlinedText(this.graphics, "\u6e38\u620f\u8bbe\u7f6e", 120, 80, 15856442, 8599592, 17);
		int top = (320 - (GameCanvas2.fontHeight + 5) * this.game.musicNames.length >> 1) + 5;
		// values[item] is the on/off label for the setting, chosen from musicOn.
		String[] values = {"\u5173\u95ed"};
		if (this.game.musicOn) {
			values[0] = "\u5f00\u542f";
		}
		for (int item = 0; item < this.game.musicNames.length; item++) {
			int textColor;
			int outlineColor;
			if (this.game.phase == item) {
				textColor = 15856442;
				outlineColor = 8599592;
			} else {
				textColor = 16777215;
				outlineColor = 0;
			}
			TileMap.drawOutlinedText(this.graphics, this.game.musicNames[item], 100, top + item * (GameCanvas2.fontHeight + 5), textColor, outlineColor, 24);
			TileMap.drawOutlinedText(this.graphics, values[item], 140, top + item * (GameCanvas2.fontHeight + 5), textColor, outlineColor, 0);
		}
		drawSoftKeys();
	}
	
	/**
	 * Help page, with arrows marked 4 and 6 for the keys that page and scroll in handleKey.
	 */
	private void drawHelp() {
		if (GameLevel.previousState == 8) {
			drawGame();
		} else {
			drawBackdrop();
		}
		drawLoadAnim(false);
		TileMap.drawOutlinedText(this.graphics, "\u6e38\u620f\u5e2e\u52a9", 120, 80, 15856442, 8599592, 17);
		drawTextPage();
		int bounce;
		// The arrows bounce by 2 pixels on two of every three ticks of frameCounter, which update
		// raises in state 10.
		if (this.game.frameCounter % 3 == 0) {
			bounce = 0;
		} else {
			bounce = 2;
		}
		// Back arrow whenever the view is not at the start of the first page.
		if (this.scrollOffset != 0 || this.game.cursor != 0) {
			TileMap.drawImage(this.graphics, this.arrow, 34 - bounce, 320 - this.arrow.getHeight() >> 1);
			TileMap.drawNumber(this.graphics, this.uiNumber, 4, 43 - bounce, 320 - this.uiNumber.getHeight() >> 1, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
		}
		// Forward arrow while another page follows or the current page can still scroll. The
		// scroll limit is the page height minus the box height.
		if (this.game.cursor != this.game.pageCount - 1 || this.scrollOffset < this.game.helpLines[this.game.cursor].length * GameCanvas2.fontHeight - this.game.textHeight) {
			TileMap.drawImageRotated(this.graphics, this.arrow, 208 - this.arrow.getWidth() - 2 + bounce, 320 - this.arrow.getHeight() >> 1, (byte) 4);
			TileMap.drawNumber(this.graphics, this.uiNumber, 6, 197 - this.uiNumber.getWidth() / 10 + bounce, 320 - this.uiNumber.getHeight() >> 1, this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
		}
		drawSoftKeys();
	}
	
	/**
	 * About reuses the help page drawing without arrows; its keys page and scroll in handleKey.
	 */
	private void drawAbout() {
		drawBackdrop();
		drawLoadAnim(false);
		TileMap.drawOutlinedText(this.graphics, "\u5173\u4e8e", 120, 80, 15856442, 8599592, 17);
		drawTextPage();
		drawSoftKeys();
	}
	
	/**
	 * With enable, the board is drawn and advanced while its state is above 0. Without it, an
	 * unfinished board is forced to frame 5 and advanced once, so screens after the menu show it
	 * without replaying it. The false branch needs loadBoardSprite to be non-null.
	 */
	private void drawLoadAnim(boolean enable) {
		if (enable) {
			if (this.loadBoardSprite != null) {
				this.loadBoardSprite.draw(this.graphics, 120, 160);
				if (this.loadBoardSprite.getState() > 0) {
					this.loadBoardSprite.nextFrame();
				}
			}
		} else {
			if (this.loadBoardSprite.getState() != 0) {
				this.loadBoardSprite.setFrame(5);
				this.loadBoardSprite.nextFrame();
			}
			this.loadBoardSprite.draw(this.graphics, 120, 160);
		}
	}
	
	/**
	 * Red fill, the cover centred vertically at both edges (the right copy with transform 4),
	 * flags in the bottom corners and the star at the bottom centre.
	 */
	private void drawBackdrop() {
		TileMap.fillRect(this.graphics, 0, 0, 240, 320, 16711680);
		TileMap.drawImage(this.graphics, this.cover, 0, 320 - this.cover.getHeight() >> 1);
		TileMap.drawImageRotated(this.graphics, this.cover, 240 - this.cover.getWidth(), 320 - this.cover.getHeight() >> 1, (byte) 4);
		TileMap.drawImage(this.graphics, this.flag, 240 - this.flag.getWidth(), 320 - this.flag.getHeight() + 20);
		TileMap.drawImageRotated(this.graphics, this.flag, 0, 320 - this.flag.getHeight() + 20, (byte) 4);
		TileMap.drawImage(this.graphics, this.star, 240 - this.star.getWidth() >> 1, 320 - this.star.getHeight());
	}
	
	// The left edge is fixed at 30; the x argument is not used.
	public final void drawFrame(int x, int y, int width, int height) {
		// Four nested one-pixel rings from x 30, each one pixel further in, with single pixels at
		// the corners to round them. The inner fill starts 4 pixels inside the outer edge.
		TileMap.drawLine(this.graphics, 31, y, 30 + width - 2, y, 0);
		TileMap.drawLine(this.graphics, 32, y + 1, width + 30 - 3, y + 1, 15724420);
		TileMap.drawLine(this.graphics, 33, y + 2, width + 30 - 4, y + 2, 3219728);
		TileMap.drawLine(this.graphics, 33, y + 3, width + 30 - 4, y + 3, 3219728);
		TileMap.drawLine(this.graphics, 31, y + height - 1, width + 30 - 2, y + height - 1, 0);
		TileMap.drawLine(this.graphics, 32, y + height - 2, width + 30 - 3, y + height - 2, 15724420);
		TileMap.drawLine(this.graphics, 33, y + height - 3, width + 30 - 4, y + height - 3, 3219728);
		TileMap.drawLine(this.graphics, 33, y + height - 4, width + 30 - 4, y + height - 4, 3219728);
		TileMap.drawLine(this.graphics, 30, y + 1, 30, y + height - 2, 0);
		TileMap.drawLine(this.graphics, 31, y + 2, 31, y + height - 3, 15724420);
		TileMap.drawLine(this.graphics, 32, y + 3, 32, y + height - 4, 3219728);
		TileMap.drawLine(this.graphics, 33, y + 3, 33, y + height - 4, 3219728);
		TileMap.drawLine(this.graphics, width + 30 - 1, y + 1, width + 30 - 1, y + height - 2, 0);
		TileMap.drawLine(this.graphics, width + 30 - 2, y + 2, width + 30 - 2, y + height - 3, 15724420);
		TileMap.drawLine(this.graphics, width + 30 - 3, y + 3, width + 30 - 3, y + height - 4, 3219728);
		TileMap.drawLine(this.graphics, width + 30 - 4, y + 3, width + 30 - 4, y + height - 4, 3219728);
		TileMap.drawLine(this.graphics, 31, y + 1, 31, y + 1, 0);
		TileMap.drawLine(this.graphics, 32, y + 2, 32, y + 2, 15724420);
		TileMap.drawLine(this.graphics, width + 30 - 2, y + 1, width + 30 - 2, y + 1, 0);
		TileMap.drawLine(this.graphics, width + 30 - 3, y + 2, width + 30 - 3, y + 2, 15724420);
		TileMap.drawLine(this.graphics, 31, y + height - 2, 31, y + height - 2, 0);
		TileMap.drawLine(this.graphics, 32, y + height - 3, 32, y + height - 3, 15724420);
		TileMap.drawLine(this.graphics, width + 30 - 2, y + height - 2, width + 30 - 2, y + height - 2, 0);
		TileMap.drawLine(this.graphics, width + 30 - 3, y + height - 3, width + 30 - 3, y + height - 3, 15724420);
		TileMap.fillRect(this.graphics, 34, y + 4, width - 8, height - 8, 9191936);
	}
	
	/**
	 * Starts a pass at tick 0 with sizes for each effect. Each effect's steps are the ticks it
	 * needs to cover the screen: 16-pixel bands growing 2 per tick need 8, and staggered 32-pixel
	 * bands growing 8 per tick need 9 + 4 = 13.
	 */
	private void startTransition(int type, boolean reverse) {
		this.transitionType = (byte) type;
		this.transitionReverse = reverse;
		this.transitionActive = true;
		this.transitionTick = 0;
		switch (type) {
		case 1:
			this.transitionSteps = 8;
			this.transitionTileW = 16;
			this.transitionTileH = 2;
			this.transitionPhase = 0;
			break;
		case 2:
			this.transitionSteps = 8;
			this.transitionSpanH = 16;
			this.transitionSpanV = 2;
			this.transitionPhase = 0;
			break;
		case 3:
			this.transitionSteps = 13;
			this.transitionTileW = 32;
			this.transitionTileH = 8;
			this.transitionPhase = 0;
			break;
		case 4:
			this.transitionSteps = 12;
			this.transitionSpanH = 30;
			this.transitionSpanV = 6;
			this.transitionPhase = 0;
			break;
		case 5:
			this.transitionSteps = 10;
			this.transitionSpanH = 24;
			this.transitionSpanV = 3;
			this.transitionTileW = 32;
			this.transitionTileH = 4;
			this.transitionPhase = 0;
			break;
		case 6:
			this.transitionSteps = 15;
			this.transitionPhase = 0;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the screen, then draws either the resume prompt or the current state, and finally the
	 * transition overlay on top. State 0 returns after its own drawTransition call.
	 */
	public final void paint(Graphics g) {
		this.graphics = g;
		// Sets the shared font only when it differs, so every text helper measures with
		// GameCanvas2.font.
		if (this.graphics.getFont() != GameCanvas2.font) {
			this.graphics.setFont(GameCanvas2.font);
		}
		TileMap.fillRect(this.graphics, 0, 0, 240, 320, 0);
		if (this.keyResume) {
			TileMap.fillRect(this.graphics, 0, 0, 240, 320, 0);
			TileMap.drawShadowedText(this.graphics, "5\u952e\u7ee7\u7eed\u6e38\u620f", 120, 320 - GameCanvas2.fontHeight >> 1, 0, 0, 15856442, 8599592, 17);
			return;
		}
		switch (GameLevel.currentState) {
		case 0:
			// Phase 0 waits for a choice in handleKey; phase 1 plays the logo, whose frames follow
			// game.frameCounter as update counts it up to 40.
			switch (this.game.phase) {
			case 0:
				TileMap.drawImage(this.graphics, this.logoGameName, 240 - this.logoGameName.getWidth() >> 1, 5);
				TileMap.drawImage(this.graphics, this.logoGame, 240 - this.logoGame.getWidth() >> 1, 50 + this.logoGameName.getHeight());
				TileMap.drawImage(this.graphics, this.logoAsk, 0, 320 - this.logoAsk.getHeight());
				drawTransition();
				return;
			case 1:
				// Frames below 5 drop the logo group: y 131 for frames 0 and 1, then 133, 143 and
				// 146. Frame 5 shows only the background.
				int logoY = 131;
				TileMap.drawImage(this.graphics, this.logoBg, 0, 0);
				if (this.game.frameCounter < 5) {
					if (this.game.frameCounter == 2) {
						logoY = 133;
					} else if (this.game.frameCounter == 3) {
						logoY = 143;
					} else if (this.game.frameCounter == 4) {
						logoY = 146;
					}
					TileMap.drawImage(this.graphics, this.logoMain, 44, logoY);
					TileMap.drawImage(this.graphics, this.logoText1, 97, logoY + 7);
					TileMap.drawImage(this.graphics, this.logoText2, 148, logoY + 7);
					drawTransition();
					return;
				}
				// Frames 6 to 34 each place pieces at fixed positions; from 35 on, the final
				// layout stays.
				if (this.game.frameCounter > 5) {
					if (this.game.frameCounter == 6 || this.game.frameCounter == 10) {
						TileMap.drawImage(this.graphics, this.logoDown, 95, 123);
					} else if (this.game.frameCounter == 7) {
						TileMap.drawImage(this.graphics, this.logoMiddle, 95, 122);
					} else if (this.game.frameCounter == 8) {
						TileMap.drawImage(this.graphics, this.logoUp, 95, 123);
					} else if (this.game.frameCounter == 11) {
						TileMap.drawImage(this.graphics, this.logoMiddle, 95, 122);
						TileMap.drawImage(this.graphics, this.logoUp, 147, 123);
					} else if (this.game.frameCounter == 12) {
						TileMap.drawImage(this.graphics, this.logoUp, 95, 122);
						TileMap.drawImage(this.graphics, this.logoMiddle, 147, 123);
					} else if (this.game.frameCounter == 13) {
						TileMap.drawImage(this.graphics, this.logoDown, 43, 123);
						TileMap.drawImage(this.graphics, this.logoUp, 147, 123);
					} else if (this.game.frameCounter == 14) {
						TileMap.drawImage(this.graphics, this.logoMiddle, 43, 122);
						TileMap.drawImage(this.graphics, this.logoDown, 95, 123);
					} else if (this.game.frameCounter == 15) {
						TileMap.drawImage(this.graphics, this.logoUp, 43, 123);
						TileMap.drawImage(this.graphics, this.logoMiddle, 95, 122);
						TileMap.drawImage(this.graphics, this.logoDown, 147, 123);
					} else if (this.game.frameCounter == 16) {
						TileMap.drawImage(this.graphics, this.logoUp, 95, 123);
						TileMap.drawImage(this.graphics, this.logoMiddle, 147, 122);
					} else if (this.game.frameCounter == 17) {
						TileMap.drawImage(this.graphics, this.logoDown, 43, 123);
						TileMap.drawImage(this.graphics, this.logoUp, 147, 123);
					} else if (this.game.frameCounter == 18) {
						TileMap.drawImage(this.graphics, this.logoMiddle, 43, 122);
						TileMap.drawImage(this.graphics, this.logoDown, 95, 123);
					} else if (this.game.frameCounter == 19) {
						TileMap.drawImage(this.graphics, this.logoUp, 43, 123);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 141);
						TileMap.drawImage(this.graphics, this.logoDown, 147, 123);
					} else if (this.game.frameCounter == 20) {
						TileMap.drawImage(this.graphics, this.logoMain, 97, 138);
						TileMap.drawImage(this.graphics, this.logoMiddle, 147, 122);
					} else if (this.game.frameCounter == 21) {
						TileMap.drawImage(this.graphics, this.logoDown, 43, 123);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 134);
						TileMap.drawImage(this.graphics, this.logoUp, 147, 123);
					} else if (this.game.frameCounter == 22) {
						TileMap.drawImage(this.graphics, this.logoMiddle, 43, 122);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
					} else if (this.game.frameCounter == 23) {
						TileMap.drawImage(this.graphics, this.logoUp, 43, 123);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoDown, 147, 123);
					} else if (this.game.frameCounter == 24) {
						TileMap.drawImage(this.graphics, this.logoMain, 97, 129);
						TileMap.drawImage(this.graphics, this.logoMiddle, 147, 122);
					} else if (this.game.frameCounter == 25) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 146);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoUp, 147, 123);
					} else if (this.game.frameCounter == 26) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 143);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
					} else if (this.game.frameCounter == 27) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 133);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoDown, 147, 123);
					} else if (this.game.frameCounter == 28) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 131);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoMiddle, 147, 122);
					} else if (this.game.frameCounter == 29) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 127);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoUp, 147, 123);
					} else if (this.game.frameCounter == 30) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 129);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
					} else if (this.game.frameCounter == 31) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 131);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoSub, 151, 153);
					} else if (this.game.frameCounter == 32) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 133);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoSub, 151, 150);
					} else if (this.game.frameCounter == 33) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 134);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoSub, 151, 143);
					} else if (this.game.frameCounter == 34) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 136);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoSub, 151, 136);
					} else if (this.game.frameCounter > 34) {
						TileMap.drawImage(this.graphics, this.logoCorner, 46, 138);
						TileMap.drawImage(this.graphics, this.logoMain, 97, 131);
						TileMap.drawImage(this.graphics, this.logoSub, 151, 138);
					}
				}
				drawTransition();
				return;
			default:
				drawTransition();
				return;
			}
		// Intro. The text is typed by paint itself, one character per repaint, so its speed
		// follows the repaint rate. After a page is typed, 20 more repaints pass before the next
		// page; after page 1 the state-12 loading screen is entered directly.
		case 1:
			TileMap.fillRect(this.graphics, 0, 0, 240, 320, 0);
			int firstLine = 0;
			switch (this.dialogPage) {
			case 0:
				TileMap.drawImage(this.graphics, this.cgBack1, 240 - this.cgBack1.getWidth() >> 1, 10);
				// textLines is first assigned in this branch on the first repaint, which relies on
				// the page text being non-empty.
				if (this.game.frameCounter < this.game.introTexts[0].length()) {
					this.textBuffer.append(this.game.introTexts[0].charAt(this.game.frameCounter));
					this.textLines = Utils.wrapText(String.valueOf(this.textBuffer), GameCanvas2.font, 200);
					this.game.frameCounter++;
				} else if (this.game.phase < 20) {
					this.game.phase++;
				} else {
					this.dialogPage = 1;
					this.game.frameCounter = 0;
					this.game.phase = 0;
					this.textBuffer = new StringBuffer();
				}
				if (this.textLines.length > 4) {
					firstLine = this.textLines.length - 4;
				}
				this.graphics.setClip(0, 200, 240, 120);
				for (int line = 0; line < this.textLines.length; line++) {
					TileMap.drawText(this.graphics, this.textLines[line], 20, 200 + (line - firstLine) * GameCanvas2.fontHeight, 16777215, 0);
				}
				break;
			case 1:
				TileMap.drawImage(this.graphics, this.cgBack2, 240 - this.cgBack2.getWidth() >> 1, 10);
				if (this.game.frameCounter < this.game.introTexts[1].length()) {
					this.textBuffer.append(this.game.introTexts[1].charAt(this.game.frameCounter));
					this.textLines = Utils.wrapText(String.valueOf(this.textBuffer), GameCanvas2.font, 200);
					this.game.frameCounter++;
				} else if (this.game.phase < 20) {
					this.game.phase++;
				} else {
					// applyState clears the text state of state 1; the lines below reset it again
					// for a later visit.
					applyState((byte) 12);
					if (this.game.musicOn) {
						this.game.pauseMusic();
						this.game.stopMusic();
					}
					this.game.frameCounter = 0;
					this.game.phase = 0;
					this.textBuffer = new StringBuffer();
					this.textLines = null;
				}
				// textLines is null right after the switch above, so the text is skipped on that
				// repaint.
				if (this.textLines != null) {
					if (this.textLines.length > 4) {
						firstLine = this.textLines.length - 4;
					}
					this.graphics.setClip(0, 200, 240, 120);
					for (int line = 0; line < this.textLines.length; line++) {
						TileMap.drawText(this.graphics, this.textLines[line], 20, 200 + (line - firstLine) * GameCanvas2.fontHeight, 16777215, 0);
					}
				}
				break;
			default:
				break;
			}
			// Skip hint in the bottom-right corner; key -7 performs the skip in handleKey.
			TileMap.drawText(this.graphics, "\u8df3\u8fc7", 230, 315, 8947848, 40);
			break;
		case 2:
			drawMenu();
			break;
		case 3:
			drawGame();
			break;
		case 8:
			drawGameMenu();
			break;
		case 9:
			drawSettings();
			break;
		case 10:
			drawHelp();
			break;
		case 11:
			drawAbout();
			break;
		case 12:
			drawTeach();
			break;
		case 15:
			drawChooseLevel();
			break;
		case 16:
			this.graphics.setClip(0, 0, 240, 320);
			TileMap.drawImage(this.graphics, this.coverBack, 0, 0);
			// The prompt is hidden on one of every six ticks, so it blinks.
			if (this.game.frameCounter % 6 != 1) {
				TileMap.drawOutlinedText(this.graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 280, 15856442, 8599592, 17);
			}
			break;
		default:
			break;
		}
		drawTransition();
	}
	
	/**
	 * Routes one key press by state. A state's dialogs are checked before its normal input, and
	 * each handled branch ends with break. Key codes -1 to -4 are paired with the digits 2, 8, 4
	 * and 6 as up, down, left and right.
	 */
	public final void handleKey(int key) {
		this.keyCode = key;
		if (this.keyCode == 0) {
			return;
		}
		// While waiting to resume, only -6, -5 and 5 act; music resumes only if a player exists.
		if (this.keyResume) {
			switch (this.keyCode) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				if (this.game.musicOn && this.game.player != null) {
					this.game.resumeMusic();
				}
				this.keyResume = false;
				break;
			default:
				break;
			}
			return;
		}
		switch (GameLevel.currentState) {
		case 0:
			// On the first splash screen, -7 continues with music off and -6 starts track 4; both
			// move on to the logo phase.
			if (this.game.phase == 0) {
				switch (this.keyCode) {
				case -7:
					this.game.musicOn = false;
					this.game.phase = 1;
					break;
				case -6:
					this.game.musicOn = true;
					this.game.startMusic((byte) 4);
					this.game.resumeMusic();
					this.game.phase = 1;
					break;
				default:
					break;
				}
			}
			break;
		case 1:
			// -7 skips the intro straight to the loading screen, without a transition, and stops
			// music.
			switch (this.keyCode) {
			case -7:
				applyState((byte) 12);
				if (this.game.musicOn) {
					this.game.pauseMusic();
					this.game.stopMusic();
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			// Main-menu dialogs take priority in this order: connect prompt, promotion screen,
			// exit prompt, restart prompt.
			if (this.confirmConnect) {
				switch (this.keyCode) {
				case -7:
					this.confirmConnect = false;
					break;
				case -6:
					// Opens the fixed web address through GameLevel; the prompt stays open.
					GameLevel.openUrl("http://portal.games.example/go/more");
					break;
				default:
					break;
				}
				break;
			}
			if (this.promoShown) {
				switch (this.keyCode) {
				case -7:
					try {
						// Ends the MIDlet through the shared instance; a refusal is only printed.
						_Project.instance.destroyApp(true);
					} catch (MIDletStateChangeException exception) {
						exception.printStackTrace();
					}
					break;
				case -6:
					GameLevel.openUrl("http://portal.games.example/go/more");
					break;
				default:
					break;
				}
				break;
			}
			if (this.confirmExit) {
				switch (this.keyCode) {
				case -7:
					this.confirmExit = false;
					this.game.phase = 0;
					break;
				case -6:
					// Confirming exit shows the promotion screen instead of quitting.
					this.promoShown = true;
					this.confirmExit = false;
					break;
				default:
					break;
				}
				break;
			}
			if (this.confirmRestart) {
				switch (this.keyCode) {
				case -7:
					this.confirmRestart = false;
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					if (this.canAct) {
						// Starting over erases progress, then moves to the intro with transition
						// kind Utils.nextRandom(5) + 1.
						this.game.resetProgress();
						changeState((byte) 1, Utils.nextRandom(5) + 1);
						this.confirmRestart = false;
						this.canAct = false;
						if (this.game.musicOn) {
							this.game.pauseMusic();
							this.game.stopMusic();
							this.game.startMusic((byte) 2);
							this.game.resumeMusic();
						}
					}
					break;
				default:
					break;
				}
				break;
			}
			// Menu rows accept input only after update has counted frameCounter to 3 in this
			// state.
			if (this.game.frameCounter == 3) {
				switch (this.keyCode) {
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					switch (this.game.phase) {
					case 0:
						// New game goes straight to the intro when level 1 has no progress;
						// otherwise the restart prompt asks first.
						if (this.game.levelProgress[1] == 0 && this.canAct) {
							changeState((byte) 1, Utils.nextRandom(5) + 1);
							this.canAct = false;
							if (this.game.musicOn) {
								this.game.pauseMusic();
								this.game.stopMusic();
								this.game.startMusic((byte) 2);
								this.game.resumeMusic();
							}
							break;
						}
						if (this.canAct) {
							this.confirmRestart = true;
						}
						break;
					case 1:
						applyState((byte) 15);
						if (this.game.musicOn) {
							this.game.pauseMusic();
							this.game.stopMusic();
							this.game.startMusic((byte) 3);
							this.game.resumeMusic();
						}
						break;
					case 2:
						this.confirmConnect = true;
						break;
					case 3:
						applyState((byte) 9);
						break;
					case 4:
						applyState((byte) 10);
						break;
					case 5:
						applyState((byte) 11);
						break;
					case 6:
						this.confirmExit = true;
						break;
					default:
						break;
					}
					break;
				// Selection wraps; with 7 rows, down from row 6 gives row 0 and up from row 0
				// gives row 6.
				case -2:
				case Canvas.KEY_NUM8:
					if (this.game.phase < this.game.subState - 1) {
						this.game.phase++;
					} else {
						this.game.phase = 0;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (this.game.phase > 0) {
						this.game.phase--;
					} else {
						this.game.phase = (byte) (this.game.subState - 1);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			// After a level is cleared, 5 or -5 completes it once; canAct stays false until the
			// next applyState.
			if (this.canAct && this.game.levelCleared) {
				switch (this.keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					this.canAct = false;
					this.game.completeLevel();
					this.game.levelCleared = false;
					this.game.effectNumberShown = false;
					this.game.releaseNumberSprite();
					break;
				default:
					break;
				}
				break;
			}
			// While paused, only 5 or -5 resume, which restores the button action saved when
			// pausing.
			if (this.game.paused) {
				switch (this.keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					this.game.paused = false;
					this.buttonSprite.setAction(this.game.savedButtonAction);
					this.game.frameCounter = 0;
					break;
				default:
					break;
				}
				break;
			}
			// Timeout prompt. -7 restarts the level; -6 spends a bugle if one is left, or restarts
			// like -7 when none are. timeAtBugle is not set on the bugle path, so if it is 0 the
			// animation adds the whole limit to the empty timer.
			if (this.game.timeItemPrompt) {
				switch (this.keyCode) {
				case -7:
					this.game.updateTriggers();
					this.game.restartLevel();
					this.game.timeoutPromptReady = true;
					this.game.timeItemPrompt = false;
					this.game.canOpenMenu = true;
					this.game.exitClosing = false;
					this.breakSprite1.setAction(0);
					this.breakSprite2.setAction(0);
					this.breakSprite3.setAction(0);
					this.game.break3Shown = false;
					this.game.break1Shown = false;
					this.game.break2Shown = false;
					break;
				case -6:
					if (GameLevel.inventory.getBugles() > 0) {
						this.game.timeItemPrompt = false;
						this.game.bugleBlown = true;
						this.game.loadNumberSprite();
						this.game.effectNumberSprite.setAction(1);
						this.game.effectNumberShown = true;
						this.fullTime = this.game.timeLimits[this.game.levelIndex];
						GameLevel.inventory.setBugles(GameLevel.inventory.getBugles() - 1);
						break;
					}
					this.game.timeItemPrompt = false;
					this.game.updateTriggers();
					this.game.restartLevel();
					this.game.timeoutPromptReady = true;
					this.game.canOpenMenu = true;
					this.game.exitClosing = false;
					this.breakSprite1.setAction(0);
					this.breakSprite2.setAction(0);
					this.breakSprite3.setAction(0);
					this.game.break3Shown = false;
					this.game.break1Shown = false;
					this.game.break2Shown = false;
					break;
				default:
					break;
				}
				break;
			}
			// Play input is ignored while a bugle, grenade, pending blast, scroll or blast effect
			// is running.
			if (!this.game.bugleBlown && !this.game.grenadeThrown && !this.game.blastPending && !this.game.scrolling && !blasting) {
				// The tutorial routes keys to its own handler once its timer is 0 or its dialog is
				// up.
				if (this.game.levelIndex == 0 && this.game.timeLimit == 0 || this.game.levelIndex == 0 && this.game.dialogReady) {
					this.game.handleKey(this.game.levelIndex, this.keyCode);
					break;
				}
				// Movement and actions are accepted only on the 32-pixel grid (posX 64 yes, 70
				// no), and not while the hero stands on the exit approach at exitX - slideX, exitY
				// - slideY.
				if ((this.game.levelIndex == 0 && this.game.inGame && !this.game.showCursor && !this.game.tutorialPause || this.game.levelIndex > 0) && this.game.hero.posX % 32 == 0
						&& this.game.hero.posY % 32 == 0
						&& (this.game.hero.posX != this.game.exitX - this.game.slideX || this.game.hero.posY != this.game.exitY - this.game.slideY)) {
					switch (this.keyCode) {
					case -7:
						// Pausing needs a running timer and no other overlay; in the tutorial the
						// button's action is saved and reset to 0.
						if (!this.game.paused && this.game.timeLimit > 0 && !this.game.bugleBlown && !this.game.grenadeThrown && !this.game.dialogReady && !this.game.blastPending
								&& !this.game.restartPrompt && !this.game.showCursor && !this.game.wasPaused) {
							if (this.game.levelIndex == 0) {
								this.game.savedButtonAction = this.buttonSprite.getAction();
								this.buttonSprite.setAction(0);
							}
							this.game.paused = true;
						}
						break;
					case -6:
						// Opens the in-game menu at once, keeping the level loaded.
						applyState((byte) 8);
						break;
					case -4:
					case Canvas.KEY_NUM6:
						// While onlyDownAllowed is set, only down moves the hero, and pressing
						// down clears the flag.
						if (!this.game.onlyDownAllowed) {
							this.game.hero.setAction(3);
							this.moveRight = true;
							this.moveUp = false;
							this.moveLeft = false;
							this.moveDown = false;
							this.dirState = 4;
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						if (!this.game.onlyDownAllowed) {
							this.game.hero.setAction(2);
							this.moveLeft = true;
							this.moveRight = false;
							this.moveUp = false;
							this.moveDown = false;
							this.dirState = 3;
						}
						break;
					case -2:
					case Canvas.KEY_NUM8:
						this.game.hero.setAction(0);
						this.moveDown = true;
						this.moveRight = false;
						this.moveLeft = false;
						this.moveUp = false;
						this.dirState = 2;
						if (this.game.onlyDownAllowed) {
							this.game.onlyDownAllowed = false;
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						if (!this.game.onlyDownAllowed) {
							this.game.hero.setAction(1);
							this.moveUp = true;
							this.moveRight = false;
							this.moveLeft = false;
							this.moveDown = false;
							this.dirState = 1;
						}
						break;
					// Bugle, outside the tutorial: snapshots the timer for the later refill, shows
					// number action 1 and pays bugleCost. With none left, the empty warning shows
					// instead.
					case Canvas.KEY_POUND:
						if (this.game.levelIndex != 0 && GameLevel.inventory.getBugles() > 0) {
							this.game.bugleBlown = true;
							this.game.loadNumberSprite();
							this.game.effectNumberSprite.setAction(1);
							this.game.effectNumberShown = true;
							this.fullTime = this.game.timeLimits[this.game.levelIndex];
							this.timeAtBugle = this.game.timeLimit;
							GameLevel.inventory.setBugles(GameLevel.inventory.getBugles() - this.game.bugleCost);
							break;
						}
						if (GameLevel.inventory.getBugles() == 0 && this.game.levelIndex != 0) {
							this.game.bugleEmpty = true;
						}
						break;
					// The grenade is handed to throwGrenade; with none left, the empty warning
					// shows.
					case Canvas.KEY_STAR:
						if (this.game.levelIndex != 0 && GameLevel.inventory != null && GameLevel.inventory.getGrenades() > 0) {
							this.game.throwGrenade();
							break;
						}
						if (this.game.levelIndex != 0 && GameLevel.inventory != null && GameLevel.inventory.getGrenades() == 0) {
							this.game.grenadesEmpty = true;
						}
						break;
					default:
						break;
					}
				}
			}
			break;
		case 8:
			// In-game menu dialogs come first: the main-menu confirmation, then the restart
			// prompt.
			if (this.confirmMainMenu) {
				switch (this.keyCode) {
				case -7:
					this.confirmMainMenu = false;
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					if (this.canAct) {
						this.confirmMainMenu = false;
						this.canAct = false;
						changeState((byte) 2, Utils.nextRandom(5) + 1);
						// Tutorial flags are reset later by update in state 8, while the covering
						// transition is still running.
						if (this.game.levelIndex == 0) {
							this.resetPending = true;
						}
						if (this.game.musicOn) {
							this.game.pauseMusic();
							this.game.stopMusic();
							this.game.startMusic((byte) 1);
							this.game.resumeMusic();
						}
					}
					break;
				default:
					break;
				}
				break;
			}
			if (this.game.restartPrompt && this.canAct) {
				switch (this.keyCode) {
				case -7:
					this.game.restartPrompt = false;
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					this.canAct = false;
					// Restart resets the triggers and the level, clears the cracks, then returns
					// to play through a transition.
					this.game.updateTriggers();
					this.game.restartLevel();
					this.breakSprite1.setAction(0);
					this.breakSprite2.setAction(0);
					this.breakSprite3.setAction(0);
					this.game.break3Shown = false;
					this.game.break1Shown = false;
					this.game.break2Shown = false;
					this.game.restartPrompt = false;
					this.game.exitClosing = false;
					changeState((byte) 3, Utils.nextRandom(5) + 1);
					break;
				default:
					break;
				}
				break;
			}
			// While the not-available hint shows, menu keys are ignored until update clears the
			// hint after 10 ticks.
			if (!this.game.paintHint) {
				switch (this.keyCode) {
				case -7:
					// -7 resumes play at once; applyState keeps the level loaded because it comes
					// from state 8.
					applyState((byte) 3);
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					switch (this.game.phase) {
					case 0:
						// Restart is offered only outside the tutorial; the tutorial shows the
						// hint instead.
						if (this.game.levelIndex != 0 && this.canAct) {
							this.game.restartPrompt = true;
						} else if (this.game.levelIndex == 0) {
							this.game.paintHint = true;
						}
						break;
					case 1:
						applyState((byte) 3);
						break;
					case 2:
						// Toggles the minimap drawn by drawGame and resumes play.
						if (this.optionToggle) {
							this.optionToggle = false;
						} else {
							this.optionToggle = true;
						}
						applyState((byte) 3);
						break;
					case 3:
						applyState((byte) 9);
						break;
					case 4:
						applyState((byte) 10);
						break;
					case 5:
						if (this.canAct) {
							this.confirmMainMenu = true;
						}
						break;
					default:
						break;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					if (this.game.phase < this.game.subState - 1) {
						this.game.phase++;
					} else {
						this.game.phase = 0;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (this.game.phase > 0) {
						this.game.phase--;
					} else {
						this.game.phase = (byte) (this.game.subState - 1);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 9:
			switch (this.keyCode) {
			case -7:
				// Leaving settings saves with code 1 and returns to the screen that opened it.
				this.game.saveProgress((byte) 1);
				applyState(GameLevel.previousState);
				this.game.phase = 0;
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Turning music on picks the play track 3 when settings were opened from the
				// in-game menu, otherwise track 1.
				this.game.musicOn = !this.game.musicOn;
				if (this.game.musicOn) {
					if (GameLevel.previousState == 8) {
						this.game.startMusic((byte) 3);
					} else {
						this.game.startMusic((byte) 1);
					}
					this.game.resumeMusic();
				} else {
					this.game.stopMusic();
				}
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (this.keyCode) {
			case -7:
				applyState(GameLevel.previousState);
				this.game.phase = 0;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				// Scrolls by one box height less one line, keeping one line of overlap; textHeight
				// 120 and fontHeight 16 scroll 104 pixels. At the end of a page it moves to the
				// next page and back to the top.
				if (this.scrollOffset < this.game.helpLines[this.game.cursor].length * GameCanvas2.fontHeight - this.game.textHeight) {
					this.scrollOffset += this.game.textHeight - GameCanvas2.fontHeight;
				} else if (this.game.cursor < this.game.pageCount - 1) {
					this.game.cursor++;
					this.scrollOffset = 0;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (this.scrollOffset > 0) {
					this.scrollOffset -= this.game.textHeight - GameCanvas2.fontHeight;
				} else if (this.game.cursor > 0) {
					this.game.cursor--;
					this.scrollOffset = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 11:
			switch (this.keyCode) {
			case -7:
				applyState(GameLevel.previousState);
				this.game.phase = 0;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				// About pages turn with left and right and scroll with up and down.
				if (this.game.cursor < this.game.pageCount - 1) {
					this.game.cursor++;
					this.scrollOffset = 0;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (this.game.cursor > 0) {
					this.game.cursor--;
					this.scrollOffset = 0;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				if (this.scrollOffset < this.game.helpLines[this.game.cursor].length * GameCanvas2.fontHeight - this.game.textHeight) {
					this.scrollOffset += this.game.textHeight - GameCanvas2.fontHeight;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (this.scrollOffset > 0) {
					this.scrollOffset -= this.game.textHeight - GameCanvas2.fontHeight;
				}
				break;
			default:
				break;
			}
			break;
		case 15:
			// All selection input waits on canAct, so a transition is not requested twice.
			if (this.canAct) {
				switch (this.keyCode) {
				case -7:
					if (this.canAct) {
						changeState((byte) 2, Utils.nextRandom(5) + 1);
						this.canAct = false;
						if (this.game.musicOn) {
							this.game.pauseMusic();
							this.game.stopMusic();
							this.game.startMusic((byte) 1);
							this.game.resumeMusic();
						}
					}
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// Only levels with progress can be started. Level 0 goes to the intro through
					// a transition; other levels go to the loading screen at once.
					if (this.game.levelProgress[this.game.levelIndex] != 0) {
						if (this.game.levelIndex == 0) {
							changeState((byte) 1, Utils.nextRandom(5) + 1);
						} else {
							applyState((byte) 12);
						}
						this.canAct = false;
						if (this.game.musicOn) {
							this.game.pauseMusic();
							this.game.stopMusic();
							this.game.startMusic((byte) 3);
							this.game.resumeMusic();
						}
					}
					break;
				// Right and left step one level within 1 to 25 and rebuild the preview map for the
				// new level.
				case -4:
				case Canvas.KEY_NUM6:
					if (this.game.levelIndex < 25) {
						this.game.levelIndex++;
						if (this.game.map != null) {
							this.game.map = null;
						}
						this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					if (this.game.levelIndex > 1) {
						this.game.levelIndex--;
						if (this.game.map != null) {
							this.game.map = null;
						}
						this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
					}
					break;
				// Down jumps a row of 5 up to level 25; from 21 to 25 it steps one level instead,
				// so 22 gives 23. The map is rebuilt even when level 25 cannot move.
				case -2:
				case Canvas.KEY_NUM8:
					if (this.game.levelIndex <= 20) {
						this.game.levelIndex += 5;
						if (this.game.map != null) {
							this.game.map = null;
						}
						this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
						break;
					}
					if (this.game.levelIndex < 25) {
						this.game.levelIndex++;
					}
					if (this.game.map != null) {
						this.game.map = null;
					}
					this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
					break;
				// Up jumps back a row from above level 5; in the first row it steps down one
				// level, to a minimum of 1.
				case -1:
				case Canvas.KEY_NUM2:
					if (this.game.levelIndex > 5) {
						this.game.levelIndex -= 5;
						if (this.game.map != null) {
							this.game.map = null;
						}
						this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
					} else if (this.game.levelIndex <= 5 && this.game.levelIndex > 1) {
						this.game.levelIndex--;
						if (this.game.map != null) {
							this.game.map = null;
						}
						this.game.map = new TileMap("map" + this.game.levelIndex + ".sce", "map0");
					}
					break;
				default:
					break;
				}
			}
			break;
		case 16:
			// Any key on the cover screen opens the main menu once.
			if (this.coverPending) {
				applyState((byte) 2);
				this.coverPending = false;
			}
			break;
		default:
			break;
		}
		// Cleared so the next call starts with no key.
		this.keyCode = 0;
	}
	
	/**
	 * Releases only matter in play, where they clear the flag of the released direction; other
	 * directions stay held.
	 */
	public final void handleKeyRelease(int key) {
		this.releaseKey = key;
		if (this.releaseKey == 0) {
			return;
		}
		switch (GameLevel.currentState) {
		case 3:
			switch (this.releaseKey) {
			case -4:
			case Canvas.KEY_NUM6:
				this.moveRight = false;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				this.moveLeft = false;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				this.moveDown = false;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				this.moveUp = false;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		this.releaseKey = 0;
	}
	
	/**
	 * One tick of game logic. When GameLevel.stateChanged is false, this tick only sets it back to
	 * true. Per-state logic runs only while no transition is active, and then the transition
	 * advances. A forward pass applies GameLevel.pendingState (unless it is -1) when done and
	 * turns around; a reverse pass resets the transition fields.
	 */
	public final void update() {
		if (GameLevel.stateChanged) {
			if (!this.keyResume) {
				if (!this.transitionActive) {
					switch (GameLevel.currentState) {
					case 0:
						// Logo phase: 40 ticks, then the cover screen with a reverse fade, which
						// starts fully black and clears.
						if (this.game.phase == 1) {
							if (this.game.frameCounter < 40) {
								this.game.frameCounter++;
							} else {
								applyState((byte) 16);
								startTransition(6, true);
							}
						}
						break;
					case 2:
						// Counts to 3, which unlocks main-menu input in handleKey.
						if (this.game.frameCounter < 3) {
							this.game.frameCounter++;
						}
						break;
					case 3:
						// Play logic runs only while the level is not cleared, paused or over; the
						// other branches only count ticks.
						if (!this.game.levelCleared) {
							if (!this.game.paused) {
								if (!this.game.gameOver) {
									// Reaching the exit approach with at least three quarters of
									// the time left, on a level whose best is still below that,
									// earns a bugle and shows number action 0.
									if (this.game.hero.posX == this.game.exitX - this.game.slideX && this.game.hero.posY == this.game.exitY - this.game.slideY
											&& this.game.timeLimit != 0 && this.game.levelProgress[this.game.levelIndex] < this.game.timeLimits[this.game.levelIndex] * 3 >> 2
											&& this.game.timeLimit >= this.game.timeLimits[this.game.levelIndex] * 3 >> 2 && this.game.levelIndex != 0) {
										this.game.loadNumberSprite();
										this.game.effectNumberSprite.setAction(0);
										this.game.effectNumberShown = true;
										GameLevel.inventory.setBugles(GameLevel.inventory.getBugles() + 1);
									}
									// Reaching the target ends play; wasPaused, stopped and
									// levelCleared freeze the timer and input until 5 is pressed.
									if (this.game.atTarget() && !this.game.timeItemPrompt && !this.game.bugleBlown) {
										this.game.wasPaused = true;
										this.game.stopped = true;
										this.game.levelCleared = true;
									}
									if (this.game.inGame) {
										// The timer counts down by one per tick only while nothing
										// else is on screen.
										if (this.game.timeLimit > 0 && !this.game.bugleBlown && !this.game.grenadeThrown && !this.game.dialogReady && !this.game.blastPending && !this.game.restartPrompt
												&& !this.game.showCursor && !this.game.wasPaused && !this.game.tutorialPause && !blasting) {
											this.game.timeLimit--;
										}
										// The timeout prompt opens once per time-out; restarting
										// or using a bugle sets timeoutPromptReady again.
										if (this.game.levelIndex != 0 && !this.game.wasPaused && this.game.timeLimit == 0 && this.game.timeoutPromptReady) {
											this.game.timeItemPrompt = true;
											this.game.timeoutPromptReady = false;
										}
									}
									// Held keys from GameCanvas2.keyMask start walking when no
									// overlay is active. Each direction has two mask values; any
									// other mask, such as -1 from resetInput, does nothing.
									if (this.keyReady && !this.game.introActive && !this.game.scrolling && !this.game.timeItemPrompt && !this.game.bugleBlown && !this.game.grenadeThrown
											&& !this.game.dialogReady && !this.game.blastPending && !this.game.restartPrompt && !this.game.showCursor && !this.game.wasPaused
											&& !this.game.stopped && !this.game.onlyDownAllowed && !this.game.showingMenu && !this.game.tutorialPause && !blasting) {
										switch (GameCanvas2.keyMask) {
										case 1:
										case 512:
											this.moveUp = true;
											this.game.hero.setAction(1);
											this.keyReady = false;
											break;
										case 2:
										case 32768:
											this.moveDown = true;
											this.game.hero.setAction(0);
											this.keyReady = false;
											break;
										case 4:
										case 2048:
											this.moveLeft = true;
											this.game.hero.setAction(2);
											this.keyReady = false;
											break;
										case 8:
										case 8192:
											this.moveRight = true;
											this.game.hero.setAction(3);
											this.keyReady = false;
											break;
										default:
											break;
										}
									}
									// With no direction held, the hero turns to the standing
									// action for dirState once; otherwise its walk animation
									// advances.
									if (!this.moveUp && !this.moveDown && !this.moveLeft && !this.moveRight) {
										if (this.keyReady) {
											switch (this.dirState) {
											case 1:
												this.game.hero.setAction(5);
												this.keyReady = false;
												break;
											case 2:
												this.game.hero.setAction(4);
												this.keyReady = false;
												break;
											case 3:
												this.game.hero.setAction(6);
												this.keyReady = false;
												break;
											case 4:
												this.game.hero.setAction(7);
												this.keyReady = false;
												break;
											default:
												break;
											}
										}
									} else {
										this.game.hero.nextFrame();
									}
									if (this.moveAllowed && this.game.map != null) {
										this.game.tryMove();
									}
									// updateHeroMove is skipped only in the tutorial, while its
									// menu is ready and the hero rests on the 32-pixel grid.
									if (this.game.levelIndex > 0 || !this.game.menuReady || this.game.hero.posX % 32 != 0 || this.game.hero.posY % 32 != 0) {
										this.game.updateHeroMove();
									}
									if (this.game.objects != null) {
										for (int index = 0; index < this.game.objects.length; index++) {
											this.game.updateObjectSprite(index);
										}
									}
									if (blasting) {
										this.game.updateEffect();
									}
									if (this.game.levelIndex == 0) {
										this.game.updateScene(this.game.levelIndex);
									}
									// Advances the bugle or grenade animation that drawGame draws.
									if (this.game.bugleBlown || this.game.grenadeThrown) {
										this.game.phase++;
									}
									// The entrance plays until frame 7. In the tutorial, frame 4
									// starts the intro, and afterwards enabled is cleared once.
									if (this.game.entranceSprite != null && this.game.entranceSprite.getFrame() != 7) {
										this.game.entranceSprite.nextFrame();
										if (this.game.entranceSprite.getFrame() == 4 && this.game.levelIndex == 0) {
											this.game.introActive = true;
										}
									} else if (this.game.levelIndex == 0 && this.game.enabled) {
										this.game.enabled = false;
									}
									// The exit gate plays its animation while closing; on action 0
									// it plays up to frame 7.
									if (this.game.exitClosing && this.game.exitSprite != null && this.game.exitSprite.getAction() != 0) {
										this.game.exitSprite.nextFrame();
									} else if (this.game.exitSprite.getAction() == 0 && this.game.exitSprite.getFrame() != 7) {
										this.game.exitSprite.nextFrame();
									}
									// The gate starts closing at half time. At zero it is set to
									// action 0 and updateExitGate(false) runs once, with
									// canOpenMenu used as the one-shot flag.
									if (this.game.timeLimit <= this.game.timeLimits[this.game.levelIndex] >> 1 && this.game.timeLimit > 0) {
										this.game.exitClosing = true;
									} else if (this.game.timeLimit == 0 && this.game.canOpenMenu) {
										this.game.exitSprite.setAction(0);
										this.game.updateExitGate(false);
										this.game.canOpenMenu = false;
									}
									// Each threshold (three quarters, half and a quarter of the
									// limit) shows its crack and plays it to the last frame.
									if (this.game.timeLimit < this.game.timeLimits[this.game.levelIndex] * 3 >> 2) {
										this.game.break1Shown = true;
										if (this.breakSprite1.getFrame() < this.breakSprite1.getFrameCount() - 1) {
											this.breakSprite1.nextFrame();
										}
									}
									if (this.game.timeLimit < this.game.timeLimits[this.game.levelIndex] >> 1) {
										this.game.break2Shown = true;
										if (this.breakSprite2.getFrame() < this.breakSprite2.getFrameCount() - 1) {
											this.breakSprite2.nextFrame();
										}
									}
									if (this.game.timeLimit < this.game.timeLimits[this.game.levelIndex] >> 2) {
										this.game.break3Shown = true;
										if (this.breakSprite3.getFrame() < this.breakSprite3.getFrameCount() - 1) {
											this.breakSprite3.nextFrame();
										}
									}
									// A crack on action 1, set after a bugle, plays to its end and
									// is then hidden and reset to action 0.
									if (this.game.break1Shown) {
										if (this.breakSprite1.getAction() == 1 && this.breakSprite1.getFrame() < this.breakSprite1.getFrameCount() - 1) {
											this.breakSprite1.nextFrame();
										} else if (this.breakSprite1.getAction() == 1) {
											this.game.break1Shown = false;
											this.breakSprite1.setAction(0);
										}
									}
									if (this.game.break2Shown) {
										if (this.breakSprite2.getAction() == 1 && this.breakSprite2.getFrame() < this.breakSprite2.getFrameCount() - 1) {
											this.breakSprite2.nextFrame();
										} else if (this.breakSprite2.getAction() == 1) {
											this.game.break2Shown = false;
											this.breakSprite2.setAction(0);
										}
									}
									if (this.game.break3Shown) {
										if (this.breakSprite3.getAction() == 1 && this.breakSprite3.getFrame() < this.breakSprite3.getFrameCount() - 1) {
											this.breakSprite3.nextFrame();
										} else if (this.breakSprite3.getAction() == 1) {
											this.game.break3Shown = false;
											this.breakSprite3.setAction(0);
										}
									}
									// The number sprite runs to frame 7 and is then released.
									if (this.game.effectNumberShown && this.game.effectNumberSprite != null) {
										if (this.game.effectNumberSprite.getFrame() != 7) {
											this.game.effectNumberSprite.nextFrame();
										} else {
											this.game.effectNumberShown = false;
											this.game.releaseNumberSprite();
										}
									}
									// The empty and blocked warnings stay for 10 ticks.
									if (this.game.bugleEmpty || this.game.grenadesEmpty || this.game.blocked) {
										this.game.animFrame++;
										if (this.game.animFrame == 10) {
											this.game.bugleEmpty = false;
											this.game.grenadesEmpty = false;
											this.game.blocked = false;
											this.game.animFrame = 0;
										}
									}
									this.game.updateBlastPending();
								} else if (this.game.frameCounter < 50) {
									this.game.frameCounter++;
								} else {
									changeState((byte) 2, Utils.nextRandom(5) + 1);
								}
							} else {
								this.game.frameCounter++;
							}
						} else {
							this.game.frameCounter++;
							if (this.game.effectNumberShown && this.game.effectNumberSprite != null) {
								if (this.game.effectNumberSprite.getFrame() != 7) {
									this.game.effectNumberSprite.nextFrame();
								} else {
									this.game.effectNumberShown = false;
									this.game.releaseNumberSprite();
								}
							}
						}
						break;
					case 8:
						// Deferred tutorial reset, requested when the tutorial was left for the
						// main menu.
						if (this.resetPending) {
							this.game.hintLines = null;
							this.game.dialogLines = null;
							this.game.showingMenu = true;
							this.game.dialogReady = false;
							this.game.menuReady = false;
							this.game.showCursor = false;
							this.game.canOpenMenu = true;
							this.game.scrolling = false;
							this.game.scrollBack = false;
							this.game.enabled = true;
							this.game.sceneStep = 0;
							this.game.dialogIndex = 0;
							this.game.animFrame = 0;
							this.resetPending = false;
						}
						// The not-available hint stays for 10 ticks.
						if (this.game.paintHint) {
							if (this.game.frameCounter < 10) {
								this.game.frameCounter++;
							} else {
								this.game.paintHint = false;
								this.game.frameCounter = 0;
							}
						}
						break;
					case 10:
						this.game.frameCounter++;
						break;
					case 12:
						// Loading: each of the 10 phases advances once frameCounter has counted to
						// 2, then play starts. changeState runs only once, because the transition
						// it starts keeps this switch from running again.
						if (this.game.phase < 10) {
							if (this.game.frameCounter < 2) {
								this.game.frameCounter++;
							} else {
								this.game.phase++;
								this.game.frameCounter = 0;
							}
						} else {
							changeState((byte) 3, Utils.nextRandom(5) + 1);
							this.game.enterLevel(this.game.levelIndex);
							if (this.game.musicOn) {
								this.game.startMusic((byte) 3);
								this.game.resumeMusic();
							}
						}
						break;
					case 15:
						if (this.game.extraSprite != null) {
							this.game.extraSprite.nextFrame();
						}
						break;
					case 16:
						this.game.frameCounter++;
						break;
					default:
						break;
					}
				}
				if (this.transitionActive) {
					// The tick runs from 0 to steps + 1; the next tick ends the pass.
					if (this.transitionTick <= this.transitionSteps) {
						this.transitionTick++;
					} else if (this.transitionReverse) {
						this.transitionActive = false;
						this.transitionTick = 0;
						this.transitionSteps = 0;
						this.transitionSpanH = 0;
						this.transitionTileW = 0;
						this.transitionSpanV = 0;
						this.transitionTileH = 0;
						this.transitionPhase = 0;
					} else {
						// The covering pass is done and the screen is fully covered, so the new
						// state is applied now and the same effect runs in reverse.
						if (GameLevel.pendingState != -1) {
							applyState(GameLevel.pendingState);
						}
						startTransition(this.transitionType, true);
					}
				}
			}
		} else {
			// Skips this tick; logic resumes on the next one.
			GameLevel.stateChanged = true;
		}
	}
}
