/*
 * Runs the whole game on one canvas: start launches a thread whose run loop wakes about every 62
 * ms, advances the behaviour of the current gameState from key flags set by keyPressed and
 * keyReleased, and repaints, while paint draws by the same gameState. Most changes go through
 * setState, which also resets scrolling and handles music and freed images; a few transitions
 * assign gameState directly to skip those steps. Startup goes from state 108 (logo images) through
 * the fades in 112 and 115 to 116 (interface images and music), then to the menu in state 1.
 * Choosing a level calls enterLevel, which reads images from a pak file in a fixed block order,
 * reads the level map and dialog script, and spawns the sprites, tiles and pickups that tickWorld
 * updates and drawGame draws. Key flags act as one-shot events: each state clears a flag once it
 * has acted on it.
 */
package unnamed;

import Container.GameMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so start can hand this object to the game thread; run changes the same public fields
 * that paint and the key handlers use on the UI thread.
 */
public final class GameScreen
        extends FullCanvas
        implements Runnable, Layout {

    /**
     * Kept only for the quit call in the exit confirmation state.
     */
    private GameMIDlet midlet = null;

    /**
     * settings[0] is the sound switch (0 off, 100 on as toggled in the menu) and settings[2] the
     * highest unlocked level; names and scores hold a five-entry table.
     */
    public SaveData saveData;

    /**
     * run keeps looping only while the running thread is the one stored here, so setting it to
     * null or to a new thread ends the old loop.
     */
    public Thread gameThread = null;

    private boolean stopRequested = false;

    /**
     * When true, keyPressed drops the next FIRE press and clears this flag.
     */
    public boolean fireLocked = false;

    /**
     * Set when FIRE is pressed at the exit; from then on play input only opens the closing dialog.
     */
    public boolean levelFinished = false;

    /**
     * Checked by run after each pass: from level 0 it enters level 4, from level 4 level 6, and
     * otherwise it returns to the menu.
     */
    public boolean restartRequested = false;

    public int gameState;

    public int level = 0;

    /**
     * Static so randomInt can use it; the constructor reseeds it.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public PakLoader loader = new PakLoader();

    /**
     * Mode argument passed to every loader.open call.
     */
    public byte pakMode = 1;

    /**
     * Holds a block only while readImage or readImageLater decodes it.
     */
    public byte[] pakBuffer;

    /**
     * While true, FIRE in play ends the level and drawHud shows the exit prompt.
     */
    public boolean exitReady = false;

    public final TextRenderer font = new TextRenderer();

    /**
     * Five sound slots filled by loadMidi; slot 0 is played on entering the menu and slot 1 by the
     * delayed timer in run.
     */
    public SoundPlayer sound;

    /**
     * Absolute time in milliseconds at which run plays sound slot 1; -1 means nothing is
     * scheduled.
     */
    public long soundTimeout = 0L;

    public boolean paused = false;

    public int mapHeightPx = 0;

    /**
     * Indexed [column][row]; each byte is the tile code read from the level file, and the scan
     * helpers treat '~' as a boundary.
     */
    public byte[][] map;

    /**
     * Time at which play was suspended for a dialog or pause; shiftTimers adds now minus this
     * value to every timer.
     */
    public long lastFrameTime;

    /**
     * Current dialog text wrapped to 150 pixels, one byte array per line.
     */
    public byte[][] dialogText;

    /**
     * Top-left corner of the view in world pixels; updateCamera forces cameraX to 0.
     */
    public int cameraX = 0;

    public int cameraY = 0;

    /**
     * cameraY from the previous frame; tickWorld moves bgOffsetY by the difference.
     */
    public int prevCameraY = 0;

    // width and height in tiles of each level
    public int[] levelSizes = {
        9, 40,
        9, 40,
        9, 80,
        9, 50,
        9, 60,
        9, 40,
        9, 40,
        9, 70
    };

    /**
     * Defaults that enterLevel overwrites from levelSizes.
     */
    public int mapWidth = 9;

    public int mapHeight = 40;

    /**
     * Set to 1 when level 0 starts and back to -1 after the first play frame.
     */
    public int flashState = -1;

    /**
     * Y of the menu label; the arrow images sit 8 pixels above and 11 pixels below it.
     */
    public int menuY = 183;

    /**
     * Position in this list is what menuIndex counts; each item's type picks the action in
     * activateMenuItem.
     */
    public Vector menuItems = new Vector();

    /**
     * Milliseconds between frames; 62 ms gives about 16 frames per second.
     */
    public long frameDelay = 62L;

    public long now = 0L;

    public long sleepTime = 0L;

    /**
     * Time at which the next frame is due; run advances it by frameDelay each frame.
     */
    public long nextFrameAt = 0L;

    /**
     * Remaining bonus seconds, counted down once per second in drawGame; while above 0 jumps are
     * stronger and a coin icon is shown.
     */
    public long bonusTimer = 0L;

    /**
     * Direction and fire flags set by keyPressed; keyReleased clears them, and many states also
     * clear them after one use so a press acts once.
     */
    public boolean leftHeld = false;

    public boolean upHeld = false;

    public boolean downHeld = false;

    public boolean rightHeld = false;

    public boolean fireHeld = false;

    /**
     * Soft key flags; keyReleased never clears these, so each state clears them after acting.
     */
    public boolean softLeftPressed = false;

    public boolean softRightPressed = false;

    /**
     * Set when the closing dialog of level 7 ends; selects the win text on the end screen.
     */
    public boolean gameWon = false;

    /**
     * Selected position in menuItems, wrapping at both ends.
     */
    public int menuIndex = 0;

    public long tickCount = 0L;

    public String resPath = "res/res.pak";

    public String interfacePak = "res/interface.pak";

    public String midiPak = "res/midi.pak";

    /**
     * Filled from res/menuStr.utf; strings[0] is the character set for name entry and for encoding
     * stored names.
     */
    public String[] strings = new String[32];

    public Image background;

    public Image arrowIcon;

    public Image backIcon;

    public Image menuIcon;

    /**
     * Digit strip with 14-pixel cells, drawn through a clip by drawNumber.
     */
    public Image digitImages;

    public Image logoFrameA;

    public Image logoFrameB;

    public Image logoFlash;

    public Image loadingBack;

    public Image loadingFill;

    public Image skyImage;

    public Image hillImage;

    public Image cloudImage;

    public Image forestImage;

    public Image farBackImage;

    public Image platformImage;

    public Image bonusImage;

    public Image treeImage;

    public Image wallImage;

    /**
     * Four player frames read by loadLevel; freeImages replaces this array on return to the menu.
     */
    public Image[] playerImages = new Image[4];

    public Image[] followerImages = new Image[2];

    public Image birdImage;

    public Image[] springImages = new Image[2];

    public Image serpentImage;

    public Image[] stoneTiles = new Image[3];

    public Image boxImage = null;

    public Image luntikImage;

    public Image coinImage = null;

    public Image heartImage = null;

    public Image flagImage = null;

    public Image starImage = null;

    public Image doorImage = null;

    public Image keyImage = null;

    public Image bombImage = null;

    /**
     * Read only for levels 5 and above.
     */
    public Image[] extraImages = new Image[4];

    /**
     * Seconds left on a timed level; drawHud shows it as mm:ss.
     */
    public long timeLeft;

    /**
     * Counts decoded images; loadInterface resets it.
     */
    public int loadedCount = 0;

    public int fadeAlpha = 0;

    /**
     * Logo screen counter advanced in paint; fadeAlpha is derived from it.
     */
    public int fadeTicks;

    /**
     * 0 to 100; the loading screen's fill clip grows with it.
     */
    public int loadPercent = 0;

    /**
     * A 1 at an index makes loadLevel read the matching optional image group instead of skipping
     * it.
     */
    public byte[] levelFlags = new byte[6];

    /**
     * Index in dialogLines of the speaker marker for the shown line; its text sits at the next
     * index.
     */
    public int lineIndex = 0;

    /**
     * Portrait drawn in the dialog box; only a LUNTIK marker changes it, so other speakers keep
     * the last one set.
     */
    public Image portraitImage = null;

    public String currentLine = "";

    /**
     * Index of the shown dialog; compared with dialogCount to detect the closing dialog of a
     * level.
     */
    public int currentDialog = -1;

    /**
     * Counts paints up to 5; its low bit moves the portrait down one pixel, so it bobs for the
     * first paints and then stays one pixel low at 5.
     */
    public int typeProgress = 0;

    /**
     * Scroll marker state shared by the dialog box and drawText: scrollPos counts scroll steps and
     * scrollSpeed is the marker travel per step in hundredths of a pixel.
     */
    public int scrollPos = 0;

    public int scrollSpeed = 0;

    /**
     * Pairs in order: the text gathered before each // line, then that line, so every marker sits
     * at an odd index and its own text right after it.
     */
    public Vector dialogLines = new Vector();

    public int dialogCount = 0;

    /**
     * Sprites updated and painted in list order; spawnObjects moves the player to the end so it
     * goes last.
     */
    public Vector objects = new Vector();

    public Player player = null;

    /**
     * Tiles from the map; findBlockAt returns the first one containing a point.
     */
    public Vector blocks = new Vector();

    /**
     * Last Tile created by spawnObjects.
     */
    public Tile currentBlock = null;

    /**
     * Pickups, removed by tickWorld once done.
     */
    public Vector pickups = new Vector();

    /**
     * Items, removed by tickWorld once gone.
     */
    public Vector items = new Vector();

    public int lives = 0;

    /**
     * Score on screen; it climbs toward score one point per play frame.
     */
    public int shownScore = 0;

    public int score = 0;

    /**
     * Set when timeLeft reaches 0; once the timeout dialog closes it leads to the end screen.
     */
    public boolean timeOut = false;

    /**
     * True only for levels 3, 4 and 5.
     */
    public boolean timedLevel = false;

    public long lastMoveTick = 0L;

    /**
     * Time of the last countdown step in tickWorld.
     */
    public long lastSecondTick = 0L;

    /**
     * Top-left tile of the walked window, one tile above and left of the view.
     */
    public int tileX = 0;

    public int tileY = 0;

    /**
     * Background offset, kept between minus the background image height and 0.
     */
    public int bgOffsetY = 0;

    /**
     * Time after which drawGame takes the next second off bonusTimer.
     */
    public long lastBonusTick = 0L;

    /**
     * Three star layers of 20 stars each, x and y in screen pixels; drawGame moves layers 0, 1 and
     * 2 down by 1, 2 and 3 pixels per paint.
     */
    public int[][][] starPositions = new int[3][20][2];

    /**
     * HUD timer text, zero-padded to two digits.
     */
    public String minutesText;

    public String secondsText;

    /**
     * Runs 50, 100 ... 350 and wraps to 0 on reaching 400.
     */
    public int bgTimer = 0;

    /**
     * Vertical offset of the dialog text, from 0 down to minus the hidden lines times lineHeight.
     */
    public int dialogOffset;

    /**
     * Name typed on the name entry screen, at most 10 characters.
     */
    public String typedName = "";

    /**
     * Level highlighted on the level select screen, wrapping over 0 to 7.
     */
    public int menuSelection = 0;

    /**
     * 0 draws the portrait at the left of the dialog box, any other value at the right.
     */
    public int facing = 0;

    /**
     * Name entry cursor cell in a grid 10 columns wide.
     */
    public int cursorCol = 0;

    public int cursorRow = 0;

    /**
     * Last row of the name entry grid, recomputed each time drawNameEntry runs; state 201 bounds
     * cursorRow by it.
     */
    public int maxRow = 0;

    public int cellCol = 0;

    public int portraitWidth = 0;

    public int portraitHeight = 0;

    /**
     * Graphics of the current paint call, handed to TextRenderer.begin.
     */
    public Graphics currentGraphics;

    /**
     * Slot 0 holds the rules, 2 the about text and 3 the win text, each a newline-joined block.
     */
    public String[] textBlocks = new String[20];

    /**
     * Six-entry arrays that resetLanes restores to fixed starting values.
     */
    public int[] lanePositions = new int[6];

    public int[] laneVelocities = new int[6];

    public int[] laneCounts = new int[6];

    /**
     * While non-zero, up and down in the main menu do not step menuIndex.
     */
    public int menuLock = 0;

    public int fadeStep = 0;

    /**
     * Cycles 50, 100, 150, 200, 250, 0; animPhase / 100 is at most 1 on four of those six frames,
     * which blinks the exit prompt.
     */
    public int animPhase = 0;

    /**
     * First visible line on the text screens; setState resets it.
     */
    public int textScroll = 0;

    /**
     * Lines that fit in the 146-pixel text area, set by drawText.
     */
    public int visibleLines = 0;

    /**
     * Set by drawText on each paint and read by the scroll handling in run.
     */
    public boolean canScrollDown;

    public boolean canScrollUp;

    /**
     * Highest level the player may select; read from settings[2] when the level select opens.
     */
    public int maxLevel;

    /**
     * Wrapped lines shown on text screens 103, 104 and 500.
     */
    public byte[][] textLines;

    /**
     * 0 draws text at x 18, any other value at x 86 with a different alignment setting.
     */
    public int textMode = 0;

    /**
     * Particle slots, 100 of each array; updateParticles moves live ones and retires them when
     * their life runs out.
     */
    public int[] particleX = new int[100];

    public int[] particleY = new int[100];

    public int[] particleVX = new int[100];

    public int[] particleVY = new int[100];

    public boolean[] particleAlive = new boolean[100];

    public int[] particleLife = new int[100];

    /**
     * Random velocity steps drawn per slot on each particle update: x from -2 to 2, y from -1 to
     * 3.
     */
    public int randomY = 10;

    public int randomX = 5;

    /**
     * Velocity is scaled by particleForce / particleDivisor, 15/100, when added to position.
     */
    public int particleDivisor = 100;

    public int particleForce = 15;

    /**
     * Save data is loaded before the sound player because the player takes settings[0], and
     * strings before the menu items because their labels come from strings. Item types map to
     * actions in run and activateMenuItem: 0 level select, 1 rules, 2 sound switch, 7 score table,
     * 4 about text, 5 exit prompt.
     */
    public GameScreen(GameMIDlet parent) {

        midlet = parent;

        random.setSeed(System.currentTimeMillis());

        saveData = new SaveData();
        saveData.load();

        sound = new SoundPlayer(5, saveData.settings[0]);

        try {
            font.load("font");

            loadStrings();

            menuItems.addElement(new MenuItem(this, strings[2], 0));
            menuItems.addElement(new MenuItem(this, strings[3], 1));
            menuItems.addElement(new MenuItem(this, strings[4], 2));
            menuItems.addElement(new MenuItem(this, strings[21], 7));
            menuItems.addElement(new MenuItem(this, strings[6], 4));
            menuItems.addElement(new MenuItem(this, strings[7], 5));

            // State 108 makes the first run frame call loadInterface.
            setState(108);

        } catch (Exception e) {

            System.out.println("" + e);
            // State 109 draws nothing and has no input handling in run, so the screen stays blank.
            setState(109);
        }

        GameMIDlet.getInstance().setDisplayable(this);
    }

    /**
     * Paints right away; loading runs on the game thread, so this is how progress appears before
     * loading returns.
     */
    private void repaintNow() {

        repaint();
        serviceRepaints();
    }

    /**
     * stopRequested is cleared before the thread starts so an earlier stopGame does not end the
     * new loop at once.
     */
    public final void start() {

        gameThread = new Thread(this);
        stopRequested = false;
        gameThread.start();
    }

    /**
     * Clearing gameThread ends the run loop at its next check, after its current sleep.
     */
    private void stopGame() {

        stopRequested = true;
        gameThread = null;

        setState(100);
    }

    /**
     * Blocks 0 to 4 of midi.pak go into sound slots 0 to 4 in that order, so the pak layout fixes
     * which slot holds which sound.
     */
    private void loadMidi() {

        loader.open(midiPak, pakMode);

        sound.load(loader.readBlock(), 0);
        sound.load(loader.readBlock(), 1);
        sound.load(loader.readBlock(), 2);
        sound.load(loader.readBlock(), 3);
        sound.load(loader.readBlock(), 4);

        loader.close();

        sound.setVolume(50);
    }

    /**
     * Reads only the first three images of interface.pak for the logo screens, then starts the
     * logo fade in state 112.
     */
    private void loadInterface() {

        loadedCount = 0;

        loader.open(interfacePak, pakMode);

        logoFrameA = readImage();

        logoFrameB = readImage();

        logoFlash = readImage();

        loader.close();

        fadeAlpha = 0;
        setState(112);
    }

    /**
     * Drops the logo frames, shows the loading screen and reads interface blocks 3 to 9,
     * repainting between reads so the bar advances, then loads the sounds. The menu state is
     * entered even when an exception stops loading part way.
     */
    private void loadImages() {

        try {
            logoFrameA = null;
            logoFrameB = null;

            System.gc();

            setState(117);

            loader.open(interfacePak, pakMode);

            logoFlash = null;

            // Blocks 0 to 2 are the logo images that loadInterface already read.
            loader.skip(3);

            loadingBack = readImage(); // interface.pak:3
            loadPercent = 0;

            repaintNow();
            loadingFill = readImage(); // interface.pak:4
            loadPercent = 15;

            repaintNow();
            background = readImage(); // interface.pak:5
            loadPercent = 30;

            repaintNow();
            digitImages = readImage(); // interface.pak:6
            loadPercent = 35;

            repaintNow();
            arrowIcon = readImage(); // interface.pak:7
            loadPercent = 40;

            repaintNow();
            backIcon = readImage(); // interface.pak:8
            loadPercent = 50;

            repaintNow();
            menuIcon = readImage(); // interface.pak:9
            loadPercent = 75;

            loadPercent = 100;

            repaintNow();

            // The pak is closed before loadMidi, which opens another pak through the same loader.
            loader.close();
            loadMidi();

        } catch (Exception e) {
            System.out.println("catched " + e);
        }

        setState(1);
    }

    private void skipResource(int count) {

        loader.skip(count);
    }

    /**
     * Reads the next pak block and decodes it as an image; the loader moves one block per call, so
     * call order must match the pak layout.
     */
    private Image readImage() {

        Image image = null;
        pakBuffer = loader.readBlock();

        image = Image.createImage(pakBuffer, 0, pakBuffer.length);

        loadedCount++;

        pakBuffer = null;

        return image;
    }

    /**
     * Same steps as readImage; loadLevel uses this one.
     */
    private Image readImageLater() {

        Image image = null;
        pakBuffer = loader.readBlock();

        image = Image.createImage(pakBuffer, 0, pakBuffer.length);

        loadedCount++;

        pakBuffer = null;

        return image;
    }

    /**
     * Stores the value and paints at once so the loading bar shows it.
     */
    private void setLoadPercent(int percent) {

        loadPercent = percent;

        repaintNow();
    }

    /**
     * Builds a level: sets image flags, shows the loading screen, reads images from res.pak in
     * block order, fills the map from /levels/<level>.lvl, then loads the dialog script and spawns
     * objects. Each optional group is either read or skipped, so later images keep their block
     * positions. mapWidth, mapHeight and level must already be set by enterLevel.
     */
    private void loadLevel() {

        // Fresh array on every load, so flags from the previous level never carry over. Index 1
        // selects the bird image, 2 follower, 3 serpent, 4 spring. Level 0 uses none.
        levelFlags = new byte[6];

        switch (level) {

            case 1:
                levelFlags[4] = 1;
                break;

            case 2:
                levelFlags[4] = 1;
                levelFlags[1] = 1;
                break;

            case 3:
                levelFlags[2] = 1;
                levelFlags[4] = 1;
                break;

            case 4:
                levelFlags[2] = 1;
                levelFlags[1] = 1;
                break;

            case 5:
                levelFlags[4] = 1;
                levelFlags[1] = 1;
                break;

            case 6:
                levelFlags[4] = 1;
                levelFlags[3] = 1;
                break;

            case 7:
                levelFlags[2] = 1;
                levelFlags[1] = 1;
                levelFlags[3] = 1;
                levelFlags[4] = 1;
                break;

        }

        objects = new Vector();

        setState(117);

        loader.open(resPath, pakMode);

        // Background blocks 0 to 8 are handled by level range and always end at block 9: levels 0
        // to 2 read block 0 and skip 8; levels 3 to 5 skip 1, read 5 and skip 3; levels 6 and 7
        // skip 6 and read 3.
        if (level >= 0 && level < 3) {

            setLoadPercent(0);

            skyImage = readImageLater();

            loader.skip(8);

            setLoadPercent(5);

            setLoadPercent(20);

            setLoadPercent(22);

            setLoadPercent(27);

            setLoadPercent(30);
        }

        if (level > 2 && level <= 5) {

            loader.skip(1);

            hillImage = readImageLater();
            cloudImage = readImageLater();
            platformImage = readImageLater();
            bonusImage = readImageLater();
            treeImage = readImageLater();

            loader.skip(3);
        }

        if (level > 5) {

            loader.skip(6);

            forestImage = readImageLater();
            farBackImage = readImageLater();
            wallImage = readImageLater();
        }

        // Blocks 9 to 12 are the player frames; then 13 bird, 14 and 15 follower, 16 serpent, 17
        // and 18 spring, 19 and 20 stone tiles, 21 to 29 the shared item images and from 30 the
        // extras.
        playerImages[0] = readImageLater();
        playerImages[1] = readImageLater();
        playerImages[2] = readImageLater();
        playerImages[3] = readImageLater();

        setLoadPercent(35);

        setLoadPercent(40);

        setLoadPercent(42);

        setLoadPercent(50);
        if (levelFlags[1] == 1) {

            birdImage = readImageLater();

        } else {

            skipResource(1);
        }

        setLoadPercent(60);
        if (levelFlags[2] == 1) {

            followerImages[0] = readImageLater();
            followerImages[1] = readImageLater();

        } else {

            skipResource(2);
        }

        setLoadPercent(75);
        if (levelFlags[3] == 1) {

            serpentImage = readImageLater();

        } else {

            skipResource(1);
        }

        setLoadPercent(80);
        if (levelFlags[4] == 1) {

            springImages[0] = readImageLater();
            springImages[1] = readImageLater();

        } else {

            skipResource(2);
        }

        setLoadPercent(85);

        stoneTiles[1] = readImageLater();
        stoneTiles[2] = readImageLater();

        boxImage = readImageLater();
        luntikImage = readImageLater();
        coinImage = readImageLater();
        heartImage = readImageLater();
        starImage = readImageLater();
        doorImage = readImageLater();
        keyImage = readImageLater();
        flagImage = readImageLater();
        bombImage = readImageLater();

        if (level >= 5) {

            for (int i = 0; i < 4; i++) {

                extraImages[i] = readImageLater();
            }
        }

        // Random positions within the 176 by 208 screen for the three star layers.
        for (int layer = 0; layer < 20; layer++) {

            starPositions[0][layer][0] = randomInt(176);
            starPositions[0][layer][1] = randomInt(208);

            starPositions[1][layer][0] = randomInt(176);
            starPositions[1][layer][1] = randomInt(208);

            starPositions[2][layer][0] = randomInt(176);
            starPositions[2][layer][1] = randomInt(208);
        }

        try {

            // A fresh map sized by enterLevel; cells an exception leaves unread stay 0, which
            // spawnObjects ignores.
            map = new byte[mapWidth][mapHeight];

            // Each row in the file is mapWidth tile bytes followed by two bytes that are read and
            // dropped; a 9-wide, 40-row level reads 440 bytes.
            DataInputStream dataStream = new DataInputStream(("/levels/" + level + ".lvl").getClass().getResourceAsStream("/levels/" + level + ".lvl"));

            for (int y = 0; y < mapHeight; y++) {

                for (int x = 0; x < mapWidth; x++) {

                    map[x][y] = dataStream.readByte();
                }

                dataStream.readByte();
                dataStream.readByte();
            }

            dataStream.close();

        } catch (Exception e) {

            System.out.println("LoadLevel: " + e);
        }

        loader.close();

        loadDialogs();

        spawnObjects();

        setLoadPercent(90);

        setLoadPercent(100);
    }

    /**
     * Finds the dialog by counting markers that start with "// -" in dialogLines, so dialogId 2
     * means the third such marker. Direction and soft flags are cleared so a held key does not act
     * on the new dialog, and lastFrameTime records when play stopped for shiftTimers.
     */
    public final void showDialog(int dialogId) {

        upHeld = false;
        downHeld = false;
        softLeftPressed = false;
        softRightPressed = false;

        lastFrameTime = now;
        currentDialog = dialogId;

        setState(120);

        dialogOffset = 0;

        int matched = 0;

        for (int i = 0; i < dialogLines.size(); i++) {

            String line = (String) dialogLines.elementAt(i);

            if (line.startsWith("// -")) {

                if (dialogId == matched) {

                    // i is the dialog header, i + 1 its own text, which is skipped, and i + 2 the
                    // first speaker marker.
                    lineIndex = i + 2;
                    break;
                }

                matched++;
            }
        }

        advanceLine(0);
    }

    /**
     * Moves direction * 2 entries to the next speaker marker and loads its text; returns false
     * when that entry is the next dialog header, which ends the dialog. The marker step is 6000 /
     * (lines - 6): 10 lines give 1500, so each of the 4 scroll steps moves the marker 15 pixels; 6
     * lines or fewer give 0 and no marker.
     */
    private boolean advanceLine(int direction) {

        typeProgress = 0;

        lineIndex += direction * 2;

        String marker = (String) dialogLines.elementAt(lineIndex);

        if (marker.startsWith("// -")) {

            return false;
        }

        currentLine = (String) dialogLines.elementAt(lineIndex + 1);

        dialogText = font.wrap(currentLine, 150);

        scrollSpeed = dialogText.length - 6;
        scrollPos = 0;

        scrollSpeed = scrollSpeed > 0 ? 6000 / scrollSpeed : 0;

        // currentLine ends up holding the speaker marker, not the text.
        currentLine = (String) dialogLines.elementAt(lineIndex);

        if (currentLine.startsWith("// LUNTIK")) {

            portraitImage = luntikImage;
        }

        return true;
    }

    /**
     * Reads the level script with readUTF until an exception ends the loop, normally at end of
     * file. Lines starting with "//" are markers: each stores the text gathered since the previous
     * marker and then itself, while other lines join that text with newlines. Text after the last
     * marker is never stored. Only "// - DIALOG" lines raise dialogCount, while showDialog counts
     * every "// -" line.
     */
    private void loadDialogs() {

        // Starts at -1 so that after loading it holds the index of the last dialog. The game
        // states compare currentDialog with it to detect the closing dialog of a level.
        dialogCount = -1;
        dialogLines.removeAllElements();

        DataInputStream stream = new DataInputStream(("/levels/" + level + ".utf").getClass().getResourceAsStream("/levels/" + level + ".utf"));

        try {

            String buffer = "";

            String line;
            while (true) {

                line = stream.readUTF();

                if (line.startsWith("// - DIALOG")) {

                    dialogCount++;
                }

                if (line.startsWith("//")) {

                    dialogLines.addElement(buffer);
                    dialogLines.addElement(line);

                    buffer = "";

                } else {

                    if (buffer.length() > 0) {

                        buffer += '\n';
                    }

                    buffer += line;
                }
            }

        } catch (Exception e) {

            System.out.println("Dialogs " + e);
        }

        try {

            stream.close();

        } catch (Exception e) {
        }
    }

    /**
     * Compares the distance between the two points on each axis with the sum of the sizes, so the
     * points act as centres and the sizes as half-extents; an equal distance counts as overlap.
     * Example: x 10 and 30 with widths 10 and 10 give dx 20, which is not above 20, so the x test
     * passes.
     */
    public static boolean overlaps(int ax1, int ay1, int width1, int height1, int ax2, int ay2, int width2, int height2) {

        int dx = Math.abs(ax1 - ax2);
        int dy = Math.abs(ay1 - ay2);

        if (dx <= width1 + width2 && dy <= height1 + height2) {

            return true;
        }

        return false;
    }

    /**
     * Walks the map row by row from the top, left to right, creating one object per recognised
     * tile code. Sprites get pixel positions at the centre of their column and the bottom of their
     * row (col * 20 + 10, row * 20 + 20), while tiles and pickups take cell coordinates.
     */
    private void spawnObjects() {

        for (int row = 0; row < mapHeight; row++) {

            for (int col = 0; col < mapWidth; col++) {

                int tile = map[col][row];

                switch (tile) {

                    case -113: {

                        currentBlock = new Tile(col, row, 0, 0, 0, 6);
                        blocks.addElement(currentBlock);

                        // Needs platformImage, which loadLevel reads only for levels 3 to 5.
                        Item item = new Item(-27, row * 20 + (platformImage.getHeight() - 4), 1, this);
                        items.addElement(item);

                        break;
                    }
                    // These codes are empty cells.
                    case 32:
                    case 47:
                        break;
                    case 35: {

                        Bird bird = new Bird(col * 20 + 10, row * 20 + 20, this);
                        objects.addElement(bird);

                        break;
                    }
                    case 36: {

                        Follower follower = new Follower(col * 20 + 10, row * 20 + 20, this);
                        objects.addElement(follower);

                        // The follower patrols between the nearest '~' cells, or the map edges, on
                        // its row, stored as centre x values.
                        int leftEdge = scanLeft(col, row);
                        int rightEdge = scanRight(col, row);

                        follower.minX = leftEdge * 20 + 10;
                        follower.maxX = rightEdge * 20 + 10;

                        break;
                    }
                    case 38: {

                        Serpent serpent = new Serpent(col * 20 + 10, row * 20 + 20, this);
                        objects.addElement(serpent);

                        break;
                    }
                    case 43: {

                        player = new Player(col * 20 + 10, row * 20 + 20, 0, this);
                        player.imageIndex = 1;
                        objects.addElement(player);

                        break;
                    }
                    case 45: {

                        currentBlock = new Tile(col, row, 0, 0, 0, 0);
                        blocks.addElement(currentBlock);

                        break;
                    }
                    case 49: {

                        Pickup pickup = new Pickup(col, row, 1, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 50: {

                        Pickup pickup = new Pickup(col, row, 2, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 51: {

                        Pickup pickup = new Pickup(col, row, 3, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 52: {

                        Pickup pickup = new Pickup(col, row, 4, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 53: {

                        Pickup pickup = new Pickup(col, row, 5, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 54: {

                        Pickup pickup = new Pickup(col, row, 6, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 55: {

                        Pickup pickup = new Pickup(col, row, 7, this);
                        pickups.addElement(pickup);

                        break;
                    }
                    case 61: {

                        currentBlock = new Tile(col, row, 0, 0, 0, 2);
                        blocks.addElement(currentBlock);

                        break;
                    }
                    case 64: {

                        int startCol = scanLeft(col, row);
                        int endCol = scanRight(col, row);

                        currentBlock = new Tile(col, row, startCol, endCol, 3, 1);
                        blocks.addElement(currentBlock);

                        break;
                    }
                    case 94: {

                        Spring spring = new Spring(col * 20 + 10, row * 20 + 20, this);
                        objects.addElement(spring);

                        // In level 1 the spring that is the fourth object spawned in scan order
                        // has canShoot cleared.
                        if (level == 1 && objects.size() == 4) {

                            spring.canShoot = false;
                        }

                        // Vertical travel runs between the nearest '~' cells, or the map edges,
                        // above and below in its column.
                        int topTerrain = scanUp(col, row);
                        int bottomTerrain = scanDown(col, row);

                        spring.minY = topTerrain * 20 + 10;
                        spring.maxY = bottomTerrain * 20 + 10;

                        break;
                    }
                    case 125: {

                        int topTerrain = scanUp(col, row);
                        int bottomTerrain = scanDown(col, row);

                        // The range passed starts one row above the upper boundary.
                        currentBlock = new Tile(col, row, topTerrain - 1, bottomTerrain, 2, 3);
                        blocks.addElement(currentBlock);

                        break;
                    }

                    default: {

                        // Codes 65 to 90 give a pickup carrying dialog index code - 65, so code 67
                        // carries dialog 2.
                        if (tile >= 65 && tile < 91) {

                            Pickup pickup = new Pickup(col, row, 0, this);
                            pickup.dialog = tile - 65;
                            pickups.addElement(pickup);
                        }

                        break;
                    }
                }
            }
        }

        // Moving the player to the end makes it update and paint after every other sprite.
        objects.removeElement(player);
        objects.addElement(player);
    }

    /**
     * Returns the first row at or above row whose cell is '~', or 0 if there is none; the start
     * cell itself counts. Example: start 10 with '~' at row 7 gives 7.
     */
    private int scanUp(int col, int row) {

        int result = row;

        for (int y = row; y >= 0; y--) {

            result = y;

            if (map[col][y] == '~') {

                break;
            }
        }

        return result;
    }

    /**
     * Same search downward; returns the last row when no '~' is found.
     */
    private int scanDown(int col, int row) {

        int result = row;

        for (int y = row; y < map[0].length; y++) {

            result = y;

            if (map[col][y] == '~') {

                break;
            }
        }

        return result;
    }

    /**
     * Leftward search along a row; returns 0 when no '~' is found.
     */
    private int scanLeft(int col, int row) {

        int result = col;

        for (int x = col; x >= 0; x--) {

            result = x;

            if (map[x][row] == '~') {

                break;
            }
        }

        return result;
    }

    /**
     * map.length is the width because map is indexed by column first; returns the last column when
     * no '~' is found.
     */
    private int scanRight(int col, int row) {

        int result = col;
        int limit = map.length;

        for (int x = col; x < limit; x++) {

            result = x;

            if (map[x][row] == '~') {

                break;
            }
        }

        return result;
    }

    /**
     * Linear search in blocks order, so overlapping tiles resolve to the earliest one; null when
     * no tile contains the point.
     */
    public final Tile findBlockAt(int x, int y) {

        for (int i = 0; i < blocks.size(); i++) {

            Tile block = (Tile) blocks.elementAt(i);

            // Kind 2 blocks whose phase is running are ignored once phaseStart has passed. Bounds are
            // inclusive on all four edges.
            if ((block.kind != 2 || block.phase <= 0 || block.phaseStart >= now)
                    && x >= block.left && y >= block.top && x <= block.left + block.w && y <= block.top + block.h) {

                return block;
            }
        }

        return null;
    }

    /**
     * Adds the length of the pause, now - lastFrameTime, to the timestamps of phased tiles,
     * sprites and pickup cooldowns so they resume where they stopped. Example: suspended at 5000
     * ms and resumed at 8000 ms moves each stamp 3000 ms later. lastFrameTime must have been set
     * when play stopped.
     */
    private void shiftTimers() {

        for (int i = 0; i < blocks.size(); i++) {

            Tile block = (Tile) blocks.elementAt(i);

            if (block.phase != 0) {

                block.phaseStart += now - lastFrameTime;
            }
        }

        for (int i = 0; i < objects.size(); i++) {

            Sprite sprite = (Sprite) objects.elementAt(i);
            sprite.timeStamp += now - lastFrameTime;
        }

        for (int i = 0; i < pickups.size(); i++) {

            Pickup pickup = (Pickup) pickups.elementAt(i);
            pickup.cooldownEnd += now - lastFrameTime;
        }
    }

    /**
     * Sets the map size from levelSizes, e.g. level 2 gives 9 by 80 tiles and mapHeightPx 1600,
     * clears every object list and loads the level before switching to play. Level 0 also
     * positions the camera and turns on flashState.
     */
    private void enterLevel(int levelNumber) {

        mapWidth = levelSizes[levelNumber * 2];
        mapHeight = levelSizes[levelNumber * 2 + 1];

        mapHeightPx = mapHeight * 20;

        gameWon = false;
        timedLevel = false;

        // Levels 3 and 4 get 240 seconds and level 5 gets 120; every other level has no countdown.
        if (levelNumber == 5) {

            timedLevel = true;
            timeLeft = 120L;
        }

        if (levelNumber == 3) {

            timedLevel = true;
            timeLeft = 240L;
        }

        if (levelNumber == 4) {

            timedLevel = true;
            timeLeft = 240L;
        }

        timeOut = false;

        // -1 disables the delayed sound in run. scheduleSound arms it.
        soundTimeout = -1L;
        levelFinished = false;

        level = levelNumber;

        objects.removeAllElements();
        blocks.removeAllElements();
        pickups.removeAllElements();
        items.removeAllElements();

        loadLevel();

        if (level == 0) {

            updateCamera();
        }

        setState(2);

        // Raises the unlocked level in settings[2]; this does not call saveData.save.
        if (levelNumber > maxLevel) {

            maxLevel = levelNumber;
            saveData.settings[2] = (byte) maxLevel;
        }

        flashState = -1;

        if (level == 0) {

            flashState = 1;
        }
    }

    private MenuItem getMenuItem(int index) {

        return (MenuItem) menuItems.elementAt(index);
    }

    /**
     * Runs a frame once nextFrameAt is reached, then sleeps until the next one, for as long as
     * this thread is gameThread and no stop was requested.
     */
    public final void run() {

        // Static links so Sprite and Tile code can reach this screen.
        Sprite.game = this;
        Tile.game = this;

        Thread current = Thread.currentThread();

        while (current == gameThread && !stopRequested) {

            now = System.currentTimeMillis();

            // Only the frame work waits for nextFrameAt; the restart check and the sleep run on
            // every pass.
            if (now >= nextFrameAt) {

                nextFrameAt = now + frameDelay;
                tickCount++;

                // The delayed sound fires only during play, and it is disarmed even when sound is
                // off.
                if (gameState == 2 && soundTimeout >= 0L && soundTimeout < now) {

                    soundTimeout = -1L;

                    if (saveData.settings[0] != 0) {

                        sound.play(1);
                    }
                }

                // Update game state
                switch (gameState) {
                    case 1: {

                        if (downHeld) {

                            downHeld = false;

                            if (menuLock == 0) {

                                menuIndex++;
                            }

                            if (menuIndex == menuItems.size()) {

                                menuIndex = 0;
                            }
                        }

                        if (upHeld) {

                            upHeld = false;

                            if (menuLock == 0) {

                                menuIndex--;
                            }

                            if (menuIndex < 0) {

                                menuIndex = menuItems.size() - 1;
                            }
                        }

                        if (fireHeld) {

                            // Type 2 toggles sound in place between 0 and 100 and saves at once;
                            // other types go through activateMenuItem.
                            if (getMenuItem(menuIndex).type == 2) {

                                if (saveData.settings[0] == 0) {

                                    saveData.settings[0] = 100;

                                    sound.play(0);

                                } else {

                                    saveData.settings[0] = 0;

                                    sound.stop();
                                }

                                saveData.save();

                            } else {

                                activateMenuItem();
                            }

                            fireHeld = false;
                        }

                        break;
                    }

                    case 2: {

                        // dir is reset each frame, so the player moves only while left or right is
                        // held; player state 6 ignores steering.
                        player.dir = 0;

                        if (!levelFinished) {

                            if (player.state != 6) {

                                if (leftHeld) {

                                    player.dir = -1;
                                }

                                if (rightHeld) {

                                    player.dir = 1;
                                }
                            }

                            if (fireHeld && exitReady && !levelFinished) {

                                levelFinished = true;
                                fireHeld = false;

                                // Finishing adds level * 10 points, e.g. 30 on level 3, and ends
                                // the bonus.
                                score += level * 10;
                                bonusTimer = 0L;
                            }

                            if (player.state != 4 && upHeld) {

                                // The jump uses -15 during a bonus and -10 otherwise; upHeld is
                                // cleared so a held key jumps once.
                                player.jump(bonusTimer > 0L ? -15 : -10);
                                upHeld = false;
                            }

                        } else {

                            if (fireHeld) {

                                // After the exit, FIRE opens the closing dialog, whose index is
                                // dialogCount.
                                showDialog(dialogCount);
                                fireHeld = false;
                            }

                            if (player.state == 1) {

                                player.jump(-5);
                            }
                        }

                        tickWorld();
                        updateParticles();

                        // The displayed shownScore climbs one point per frame toward score, so
                        // gains count up on screen.
                        if (score > shownScore) {

                            shownScore++;
                        }

                        if (softRightPressed && gameState != 119) {

                            // Entering pause sets gameState directly, not through setState, so
                            // textScroll and the music stay as they are. lastFrameTime marks the
                            // start of the pause for shiftTimers.
                            lastFrameTime = now;
                            gameState = 119;
                            softRightPressed = false;
                        }

                        if (flashState == 1) {

                            flashState = -1;
                        }

                        break;
                    }

                    case 103:
                    case 104: {

                        // These flags are not cleared here, so holding a key scrolls one line per
                        // frame; canScrollUp and canScrollDown come from the previous drawText.
                        if (upHeld && canScrollUp) {

                            textScroll--;
                        }

                        if (downHeld && canScrollDown) {

                            textScroll++;

                            // Keeps textScroll from running past the bottom: with 20 lines and 10
                            // visible, a value above 11 is set back to 9.
                            if (textScroll + visibleLines > textLines.length + 1) {

                                textScroll = textLines.length - visibleLines - 1;
                            }
                        }

                        if (softRightPressed || fireHeld) {

                            setState(1);
                            softRightPressed = false;
                            fireHeld = false;
                        }

                        break;
                    }

                    case 108: {

                        // Runs on the game thread; loadInterface moves to state 112 itself.
                        loadInterface();

                        break;
                    }

                    case 110: {

                        if (softRightPressed) {

                            softRightPressed = false;

                            setState(1);

                            resetLanes();
                        }

                        if (softLeftPressed || fireHeld) {

                            softLeftPressed = false;
                            fireHeld = false;

                            // Levels above maxLevel can be highlighted but not started.
                            if (menuSelection <= maxLevel) {

                                enterLevel(menuSelection);
                            }
                        }

                        if (downHeld) {

                            downHeld = false;
                            menuSelection++;
                        }

                        if (upHeld) {

                            upHeld = false;
                            menuSelection--;
                        }

                        if (menuSelection == 8) {

                            menuSelection = 0;
                        }

                        if (menuSelection == -1) {

                            menuSelection = 7;
                        }

                        break;
                    }

                    case 116: {

                        // Loads the interface images and music, then leaves for the menu.
                        loadImages();

                        break;
                    }

                    case 118: {

                        repaintNow();

                        break;
                    }

                    case 119: {

                        // Resuming assigns gameState directly so setState leaves scrolling and
                        // music alone; timers are first moved past the pause.
                        if (softRightPressed) {

                            shiftTimers();

                            gameState = 2;

                            softRightPressed = false;
                        }

                        if (softLeftPressed) {

                            softLeftPressed = false;
                            // The left soft key asks whether to quit to the menu, in state 333.
                            setState(333);
                        }

                        break;
                    }

                    case 120: {

                        // dialogOffset is the vertical text offset. It stays
                        // between 0 and -(lines - 6) * lineHeight. scrollPos counts the same steps
                        // for the scroll marker.
                        int prevOffset = dialogOffset;

                        if (upHeld) {

                            dialogOffset += font.lineHeight;

                            if (dialogOffset >= 0) {

                                dialogOffset = 0;
                            }

                            upHeld = false;
                        }

                        if (downHeld) {

                            if (dialogText.length > 6) {

                                dialogOffset -= font.lineHeight;

                                if (dialogOffset <= -((dialogText.length - 6) * font.lineHeight)) {

                                    dialogOffset = -(dialogText.length - 6) * font.lineHeight;
                                }
                            }

                            downHeld = false;
                        }

                        if (prevOffset > dialogOffset) {

                            scrollPos++;
                        }

                        if (prevOffset < dialogOffset) {

                            scrollPos--;
                        }

                        // The right soft key closes the whole dialog at once.
                        if (softRightPressed) {

                            softRightPressed = false;

                            // currentDialog == dialogCount means the closing dialog of the level
                            // was shown. This leads to the next level, or to the win screen after
                            // level 7.
                            if (currentDialog == dialogCount && level < 7) {

                                enterLevel(level + 1);

                            } else if (currentDialog == dialogCount && level == 7) {

                                setState(121);

                                gameWon = true;

                                System.out.println("hey");

                            } else if (!timeOut) {

                                // Otherwise play resumes with timers moved past the time spent in
                                // the dialog.
                                setState(2);
                                shiftTimers();
                            }

                            // A timeout sends the player to the end screen, overriding the
                            // branches above.
                            if (timeOut) {

                                setState(121);

                                System.out.println("hoy");
                            }
                        }

                        if (softLeftPressed || fireHeld) {

                            // advanceLine returns false once the dialog has no more lines; the
                            // same choices as the right soft key then apply, plus scheduleSound.
                            if (!advanceLine(1)) {

                                if (currentDialog == dialogCount && level < 7) {

                                    enterLevel(level + 1);

                                } else if (currentDialog == dialogCount && level == 7) {

                                    setState(121);

                                    gameWon = true;

                                } else {

                                    setState(2);
                                    shiftTimers();

                                    scheduleSound();
                                }

                                if (timeOut) {

                                    setState(121);
                                }
                            }

                            // Each step shows the new line from its top.
                            dialogOffset = 0;
                            softLeftPressed = false;
                            fireHeld = false;
                        }

                        break;
                    }

                    case 121: {

                        if (softLeftPressed && !gameWon) {

                            // Name entry opens when the score is at least scores[4], e.g. 500
                            // against a stored 500; otherwise the score table shows.
                            setState(score >= saveData.scores[4] ? 201 : 202);

                            softLeftPressed = false;
                        }

                        if (softLeftPressed && gameWon) {

                            setState(500);

                            textScroll = 0;
                            // setState resets textScroll, so the win text is set up after it.
                            textLines = font.wrap(textBlocks[3], 140);

                            softLeftPressed = false;
                        }

                        break;
                    }

                    case 201: {

                        int x = cursorCol;
                        int y = cursorRow;

                        if (upHeld) {

                            y--;
                            upHeld = false;
                        }

                        if (downHeld) {

                            y++;
                            downHeld = false;
                        }

                        if (leftHeld) {

                            x--;
                            leftHeld = false;
                        }

                        if (rightHeld) {

                            x++;
                            rightHeld = false;
                        }

                        // A move is kept only if it stays within 10 columns and rows 0 to maxRow,
                        // which drawNameEntry sets.
                        if (x >= 0 && x < 10 && y >= 0 && y <= maxRow) {

                            cursorCol = x;
                            cursorRow = y;
                        }

                        if (fireHeld) {

                            typeLetter();

                            fireHeld = false;
                        }

                        if (softRightPressed) {

                            softRightPressed = false;

                            if (typedName.length() > 0) {

                                typedName = typedName.substring(0, typedName.length() - 1);
                            }
                        }

                        if (softLeftPressed) {

                            softLeftPressed = false;

                            // The stored score uses the full score even if the on-screen count has
                            // not caught up.
                            if (shownScore < score) {

                                shownScore = score;
                            }

                            if (typedName.length() == 0) {

                                // An empty name is saved as a single space.
                                typedName = " ";
                            }

                            saveData.saveScore(shownScore, encodeText(typedName));

                            setState(202);
                        }

                        break;
                    }

                    case 202: {

                        if (softRightPressed || fireHeld) {

                            softRightPressed = false;
                            fireHeld = false;

                            resetLanes();

                            setState(1);
                        }

                        break;
                    }

                    case 203: {

                        if (softRightPressed) {

                            // Assigns gameState directly, so setState's menu steps do not run.
                            gameState = 1;
                            softRightPressed = false;
                        }

                        if (softLeftPressed) {

                            // Saves settings and scores, stops the loop and closes the
                            // application.
                            saveData.save();
                            stopGame();
                            midlet.quit();
                        }

                        break;
                    }

                    case 333: {

                        if (softRightPressed) {

                            shiftTimers();

                            gameState = 2;

                            softRightPressed = false;
                        }

                        if (softLeftPressed) {

                            // Returns to the menu without setState, so the music start, freeImages
                            // and resetLanes are skipped.
                            gameState = 1;

                            softLeftPressed = false;
                        }

                        break;
                    }

                    case 500: {

                        if (upHeld && canScrollUp) {

                            textScroll--;
                        }

                        if (downHeld && canScrollDown) {

                            textScroll++;

                            if (textScroll + visibleLines > textLines.length + 1) {

                                textScroll = textLines.length - visibleLines - 1;
                            }
                        }

                        if (softRightPressed || fireHeld) {

                            // Leaving the win text goes to name entry or the score table by the
                            // same score test as state 121.
                            setState(score >= saveData.scores[4] ? 201 : 202);

                            softRightPressed = false;
                            fireHeld = false;
                        }

                        break;
                    }

                }

                // No repaint after stopGame.
                if (!stopRequested) {

                    repaintNow();
                }
            }

            // Handled outside the frame test, so it is seen on the first pass after the flag is
            // set.
            if (restartRequested) {

                restartRequested = false;

                if (level == 0) {

                    enterLevel(4);

                } else if (level == 4) {

                    enterLevel(6);

                } else {

                    setState(1);
                }
            }

            now = System.currentTimeMillis();
            sleepTime = nextFrameAt - now;

            // Sleeping at least 1 ms lets other threads run even when a frame overran.
            if (sleepTime < 1L) {

                sleepTime = 1L;
            }

            try {

                Thread.sleep(sleepTime);

            } catch (Exception e) {

                System.out.println("Run timing" + e);
            }
        }
    }

    /**
     * Arms the delayed sound three seconds ahead, and only after dialog 17 of level 0.
     */
    private void scheduleSound() {

        if (level != 0 || currentDialog != 17) {

            return;
        }

        soundTimeout = now + 3000L;
    }

    /**
     * Centres the view on the player (half of 176 by 208) and clamps it to the map. Example: in a
     * 40-row level (800 px) a player at y 700 gives 596, clamped to 800 - 208 = 592.
     */
    public final void updateCamera() {

        cameraX = player.posX - 88;
        cameraY = player.posY - 104;

        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapWidth * 20 - 176) {
            cameraX = mapWidth * 20 - 176;
        }

        // Levels are 9 tiles (180 px) wide, so the clamp above allows 0 to 4; x is then fixed at
        // 0.
        cameraX = 0;

        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapHeight * 20 - 208) {
            cameraY = mapHeight * 20 - 208;
        }
    }

    /**
     * Advances one play frame: the countdown, the blink phase, sprites, items and pickups
     * (dropping finished ones), the camera, the background offset and the tiles, in that order.
     */
    private void tickWorld() {

        // Steps once after more than 1000 ms; reaching 0 sets timeOut and opens dialog 1.
        if (now - lastSecondTick > 1000L && timedLevel) {

            lastSecondTick = now;
            timeLeft--;

            if (timeLeft == 0L) {

                timeOut = true;
                showDialog(1);
            }
        }

        animPhase += 50;

        if (animPhase / 100 == 3) {

            animPhase = 0;
        }

        prevCameraY = cameraY;

        for (int i = 0; i < objects.size(); i++) {

            Sprite sprite = (Sprite) objects.elementAt(i);
            sprite.update();

            if (sprite.finished) {

                objects.removeElementAt(i);
                // Stepping back keeps the element that slid into this index from being skipped.
                i--;
            }
        }

        for (int i = 0; i < items.size(); i++) {

            Item item = (Item) items.elementAt(i);
            item.update();

            if (item.gone) {

                items.removeElementAt(i);
                i--;
            }
        }

        for (int i = 0; i < pickups.size(); i++) {

            Pickup pickup = (Pickup) pickups.elementAt(i);
            pickup.update();

            if (pickup.done) {

                pickups.removeElementAt(i);
                i--;
            }
        }

        bgTimer += 50;

        if (bgTimer == 400) {

            bgTimer = 0;
        }

        updateCamera();

        // The background offset moves opposite to the camera.
        bgOffsetY -= cameraY - prevCameraY;

        for (int i = 0; i < blocks.size(); i++) {

            Tile block = (Tile) blocks.elementAt(i);
            block.update();
        }
    }

    /**
     * Draws value right-aligned so its last digit's cell starts at x: each digit gets a 14 by 16
     * clip and the strip is shifted left by digit * 14. Example: 42 at x 160 draws '2' with the
     * clip at 160 and the strip at 132, then '4' with the clip at 146 and the strip at 90.
     */
    private void drawNumber(Graphics g, int value, int x, int y) {

        String text = "" + value;

        for (int i = text.length() - 1; i >= 0; i--) {

            char ch = text.charAt(i);
            int digit = ch - '0';

            g.setClip(x - (text.length() - 1 - i) * 14, y, 14, 16);
            g.drawImage(digitImages, x - (text.length() - 1 - i) * 14 - digit * 14, y, 0);
        }
    }

    /**
     * Draws play: a background chosen by level range, then tiles, items, pickups and sprites, then
     * the HUD and menu icon. This paint also counts bonusTimer down once per second during play.
     */
    private void drawGame(Graphics g) {

        if (lastBonusTick < now && gameState == 2) {

            lastBonusTick = now + 1000L;

            if (bonusTimer > 0L) {

                bonusTimer--;
            }
        }

        g.setClip(0, 0, 176, 208);

        if (level > 2 && level <= 5) {

            while (bgOffsetY > 0) {

                bgOffsetY -= hillImage.getHeight();
            }

            while (bgOffsetY < -hillImage.getHeight()) {

                bgOffsetY += hillImage.getHeight();
            }

            // The background scrolls at half the camera speed: startY is half the distance from
            // the view top to the map bottom, wrapped by the image height. Example: map 800 px and
            // cameraY 592 give 104, and with a 208-pixel image the offset is 104.
            int startY = (mapHeight * 20 - cameraY) / 2;
            int parallax = startY % hillImage.getHeight();

            g.setColor(0);
            g.fillRect(0, 0, 176, 208);

            // Each layer moves down 1, 2 or 3 pixels per paint and wraps once past 208.
            for (int i = 0; i < 20; i++) {

                g.setColor(50, 50, 50);
                g.fillRect(starPositions[0][i][0], starPositions[0][i][1], 2, 2);

                starPositions[0][i][1]++;

                if (starPositions[0][i][1] > 208) {

                    starPositions[0][i][1] -= 208;
                }
            }

            for (int i = 0; i < 20; i++) {

                g.setColor(130, 130, 130);
                g.fillRect(starPositions[1][i][0], starPositions[1][i][1], 2, 2);

                starPositions[1][i][1] += 2;

                if (starPositions[1][i][1] > 208) {

                    starPositions[1][i][1] -= 208;
                }
            }

            for (int i = 0; i < 20; i++) {

                g.setColor(220, 220, 220);
                g.fillRect(starPositions[2][i][0], starPositions[2][i][1], 2, 2);

                starPositions[2][i][1] += 3;

                if (starPositions[2][i][1] > 208) {

                    starPositions[2][i][1] -= 208;
                }
            }

            for (int i = 0; i < 3; i++) {

                g.drawImage(hillImage, 88, parallax - hillImage.getHeight() + hillImage.getHeight() * i, 0);
            }
        }

        if (level <= 2) {

            while (bgOffsetY > 0) {

                bgOffsetY -= skyImage.getHeight();
            }

            while (bgOffsetY < -skyImage.getHeight()) {

                bgOffsetY += skyImage.getHeight();
            }

            int startY = (mapHeight * 20 - cameraY) / 2;
            int parallax = startY % skyImage.getHeight();

            // Two copies, one above the other, cover the screen.
            g.drawImage(skyImage, 0 - cameraX, parallax, 0);
            g.drawImage(skyImage, 0 - cameraX, parallax - skyImage.getHeight(), 0);
        }

        if (level > 5 && level <= 8) {

            g.drawImage(farBackImage, 0, 0, 0);

            int startY = (mapHeight * 20 - cameraY) / 2;
            int parallax = startY % forestImage.getHeight();

            for (int i = 0; i < 3; i++) {

                g.drawImage(forestImage, 0, parallax - forestImage.getHeight() + forestImage.getHeight() * i, 0);
            }
        }

        tileX = cameraX / 20 - 1;
        tileY = cameraY / 20 - 1;

        int maxX = 9;
        int maxY = 11;

        // Walks the visible tile window plus two cells beyond it, from bottom-right to top-left,
        // skipping cells outside the map.
        for (int y = tileY + maxY + 2; y >= tileY; y--) {

            for (int x = tileX + maxX + 2; x >= tileX; x--) {

                if (x < 0 || x >= map.length || y < 0 || y >= map[0].length) {

                    continue;
                }

                switch (map[x][y]) {

                    case 45:

                        g.setClip(0, 0, 176, 208);
                        break;
                }
            }
        }

        g.setClip(0, 0, 176, 208);

        for (int i = 0; i < blocks.size(); i++) {

            Tile block = (Tile) blocks.elementAt(i);
            block.draw(g);
        }

        for (int i = 0; i < items.size(); i++) {

            Item item = (Item) items.elementAt(i);
            item.draw(g);
        }

        for (int i = 0; i < pickups.size(); i++) {

            Pickup pickup = (Pickup) pickups.elementAt(i);
            pickup.draw(g);
        }

        for (int i = 0; i < objects.size(); i++) {

            Sprite sprite = (Sprite) objects.elementAt(i);
            sprite.paint(g);
        }

        g.setClip(0, 0, 176, 208);

        drawHud(g);
        drawMenuIcon(g);
    }

    /**
     * Bonus coin, meter bar, score, countdown and exit prompt. The bar width is 50 * meter / 100,
     * so meter 60 fills 30 pixels.
     */
    private void drawHud(Graphics g) {

        if (bonusTimer > 0L) {

            g.drawImage(coinImage, 148, 25, 0);
        }

        g.setColor(0x00FF00);
        g.fillRect(62, 5, 52, 6);
        g.setColor(0xFEC931);
        g.fillRect(63, 6, 50 * player.meter / 100, 4);

        drawNumber(g, shownScore, 160, 5);

        if (timedLevel) {

            // Example: 125 seconds shows as 02:05.
            minutesText = "" + timeLeft / 60L;

            if (minutesText.length() == 1) {

                minutesText = "0" + minutesText;
            }

            secondsText = "" + timeLeft % 60L;

            if (secondsText.length() == 1) {

                secondsText = "0" + secondsText;
            }

            font.draw("" + minutesText + ":" + secondsText, 5, 5, 0);
        }

        // The prompt blinks with animPhase and is hidden during dialogs and after a timeout.
        if (exitReady && animPhase / 100 <= 1 && gameState != 120 && !timeOut) {

            font.draw("Вот и выход!", 88, 173, 17);
            font.draw("Нажми ОГОНЬ!", 88, 188, 17);
        }
    }

    /**
     * Appends the grid character under the cursor, at index cursorRow * 10 + cursorCol of
     * strings[0]. Cells past the end of strings[0] make substring throw, and a space is added
     * instead.
     */
    private void typeLetter() {

        if (typedName.length() == 10) {

            return;
        }

        try {

            typedName += strings[0].substring(cursorRow * 10 + cursorCol, cursorRow * 10 + cursorCol + 1);

        } catch (Exception e) {

            typedName += " ";
        }
    }

    /**
     * Stores each character as its index in strings[0], one byte per character; decodeText
     * reverses it.
     */
    private byte[] encodeText(String value) {

        byte[] text = new byte[value.length()];

        for (int i = 0; i < text.length; i++) {

            String letter = value.substring(i, i + 1);
            text[i] = (byte) strings[0].indexOf(letter);
        }

        return text;
    }

    /**
     * Each byte must be a valid index into strings[0].
     */
    private String decodeText(byte[] value) {

        String text = "";

        for (int i = 0; i < value.length; i++) {

            text += strings[0].substring(value[i], value[i] + 1);
        }

        return text;
    }

    /**
     * Score table: five names at 17-pixel steps from y 70, each decoded from its stored bytes,
     * with its score at the right.
     */
    private void drawStats(Graphics g) {

        g.drawImage(background, 0, 0, 0);

        g.setColor(0);
        g.fillRect(5, 44, 166, 150);

        g.setColor(0, 156, 255);
        g.drawRect(7, 46, 161, 145);

        for (int i = 0; i < 5; i++) {

            font.draw(decodeText(saveData.names[i]), 20, 70 + i * 17, 0);
            font.draw("" + saveData.scores[i], 156, 70 + i * 17, 24);
        }

        font.draw(strings[21], 88, 50, 17);
        drawBackIcon(g);
    }

    /**
     * Lists eight levels, showing "---" for those above maxLevel, and outlines the selected row at
     * 13-pixel steps. The start label shows only for an unlocked selection.
     */
    private void drawLevelSelect(Graphics g) {

        g.drawImage(background, 0, 0, 0);

        g.setColor(0);
        g.fillRect(5, 44, 166, 150);

        g.setColor(0, 156, 255);
        g.drawRect(7, 46, 161, 145);

        for (int i = 0; i < 8; i++) {

            String text = "---";

            if (i <= maxLevel) {

                text = strings[24 + i];
            }

            font.draw(text, 88, 65 + i * 13, 17);
        }

        g.setColor(0, 156, 255);
        g.drawRect(10, 63 + 13 * menuSelection, 156, 14);

        font.draw(strings[23], 88, 50, 17);
        drawBackIcon(g);

        if (menuSelection <= maxLevel) {

            font.draw(strings[2], 1, 208 - font.lineHeight - 3, 20);
        }
    }

    /**
     * Draws strings[0] as a grid of 10 characters per row at 14-pixel steps, then the typed name
     * and the cursor box.
     */
    private void drawNameEntry(Graphics g) {

        g.drawImage(background, 0, 0, 0);

        g.setColor(0);
        g.fillRect(5, 44, 166, 150);

        g.setColor(0, 156, 255);
        g.drawRect(7, 46, 161, 145);

        for (int i = 0; i < strings[0].length(); i++) {

            // maxRow is left at the last grid row, which state 201 uses as the cursor limit, so
            // the limit comes from painting this screen.
            maxRow = i / 10;
            cellCol = i - maxRow * 10;

            font.draw(strings[0].substring(i, i + 1), 18 + cellCol * 14, 70 + maxRow * 14, 0);
        }

        font.draw(strings[20], 88, 50, 17);
        font.draw(typedName, 88, 172, 17);
        font.draw(strings[1], 1, 208 - font.lineHeight - 3, 20);
        font.draw("<<", 175, 208 - font.lineHeight - 3, 24);

        g.setColor(0, 156, 255);
        g.drawRect(18 + cursorCol * 14 - 3, 70 + cursorRow * 14 - 3, 15, 15);
    }

    /**
     * Draws the dialog box with the portrait, the wrapped text under it shifted by dialogOffset,
     * and a scroll marker when the text is longer than six lines.
     */
    private void drawDialog(Graphics g) {

        portraitWidth = portraitImage.getWidth();
        portraitHeight = portraitImage.getHeight();

        g.setColor(0);
        g.fillRect(5, 5, 166, 150);
        g.setColor(0, 156, 255);
        g.drawRect(7, 7, 161, 145);

        font.drawLines(
                dialogText,
                12,
                20 + portraitHeight,
                60,
                dialogOffset,
                20,
                true);

        if (scrollSpeed > 0) {

            g.setColor(0, 156, 255);
            g.drawLine(161, 15 + portraitHeight, 161, 13 + portraitHeight + 6 * font.lineHeight);

            // The marker's y grows by scrollPos * scrollSpeed / 100.
            font.draw("*", 160, 15 + portraitHeight - 3 + scrollPos * scrollSpeed / 100, 3);
        }

        g.setColor(0x00FF00);
        g.setColor(15239683);

        if (facing == 0) {

            g.drawImage(portraitImage, 15, 15 + (typeProgress & 1), 0);
            g.drawRect(14, 14, portraitImage.getWidth() + 1, portraitImage.getHeight() + 1);

        } else {

            g.drawImage(portraitImage, 161, 15 + (typeProgress & 1), 24);
            g.drawRect(162 - portraitWidth, 14, portraitImage.getWidth() + 1, portraitImage.getHeight() + 1);
        }

        if (typeProgress < 5) {

            typeProgress++;
        }

        drawSecondIcon(g);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Dispatches on gameState; play, pause, dialog, end and quit screens draw here, and all other
     * states go to drawState.
     */
    public final void paint(Graphics g) {

        currentGraphics = g;

        TextRenderer.begin(currentGraphics);

        switch (gameState) {

            case 2: {

                drawGame(g);

                break;
            }

            case 119:
            case 120: {

                drawGame(g);
                g.setClip(0, 0, 176, 208);

                // In 119 the pause box and labels are drawn over the game; 120 draws the dialog
                // box instead.
                if (gameState != 120) {

                    drawPauseFrame(g);
                    font.draw(strings[12], 88, 99, 3);
                    font.draw(strings[1], 175, 208 - font.lineHeight - 3, 24);
                    font.draw(strings[7], 1, 208 - font.lineHeight - 3, 20);

                    break;

                } else {

                    drawDialog(g);
                    drawBackIconLeft(g);

                    break;
                }
            }

            case 121: {

                drawPauseFrame(g);

                font.draw(gameWon ? strings[19] : strings[18], 88, 99, 3);
                font.draw(strings[1], 1, 208 - font.lineHeight - 3, 20);

                break;
            }

            case 203: {

                g.setClip(0, 0, 176, 208);

                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                g.setColor(0, 156, 255);
                g.drawRect(29, 90, 117, 27);

                font.draw("выход?", 88, 99, 3);
                font.draw("нет", 175, 208 - font.lineHeight - 3, 24);
                font.draw("да", 1, 208 - font.lineHeight - 3, 20);

                break;
            }

            case 333: {

                drawGame(g);
                g.setClip(0, 0, 176, 208);

                if (gameState != 120) {

                    drawPauseFrame(g);

                    font.draw("выход?", 88, 99, 3);
                    font.draw("нет", 175, 208 - font.lineHeight - 3, 24);
                    font.draw("да", 1, 208 - font.lineHeight - 3, 20);

                    break;

                } else {

                    drawDialog(g);
                    drawBackIconLeft(g);

                    break;
                }

            }
            default:
                drawState(currentGraphics);
                break;
        }
    }

    /**
     * Redraws the game and then the framed box used by the pause and end screens.
     */
    private void drawPauseFrame(Graphics g) {

        drawGame(g);
        g.setClip(0, 0, 176, 208);

        g.setColor(83, 27, 34);
        g.fillRect(28, 89, 120, 30);

        g.setColor(0, 156, 255);
        g.drawRect(29, 90, 117, 27);
    }

    /**
     * Reads the menu strings and three text blocks from UTF files: 8 lines of rules, 13 of about
     * text and 6 of win text, each line ended with a newline. An exception leaves the remaining
     * entries null.
     */
    private void loadStrings() {

        try {

            DataInputStream stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/menuStr.utf"));

            for (int i = 0; i < strings.length; i++) {

                strings[i] = stream.readUTF();
            }

            stream.close();

            stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/rulesStr.utf"));

            for (int i = 0; i < 8; i++) {

                textBlocks[0] += stream.readUTF() + '\n';
            }

            stream.close();

            // drop the leading "null" left by appending to an empty slot
            textBlocks[0] = textBlocks[0].substring(4);

            stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/aboutStr.utf"));

            for (int i = 0; i < 13; i++) {

                textBlocks[2] += stream.readUTF() + '\n';
            }

            stream.close();

            textBlocks[2] = textBlocks[2].substring(4);

            stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/winStr.utf"));

            for (int i = 0; i < 6; i++) {

                textBlocks[3] += stream.readUTF() + '\n';
            }

            stream.close();

            textBlocks[3] = textBlocks[3].substring(4);

        } catch (Exception e) {

            System.out.println("hey2 " + e);
        }
    }

    /**
     * Replaces the sprite image arrays with empty ones and requests garbage collection; other
     * image fields keep their images.
     */
    private void freeImages() {

        playerImages = new Image[4];
        stoneTiles = new Image[3];
        followerImages = new Image[2];
        springImages = new Image[2];

        System.gc();
    }

    /**
     * Restores the six-entry arrays and unlocks menu stepping.
     */
    private void resetLanes() {

        menuLock = 0;

        lanePositions[0] = -90;
        lanePositions[1] = -100;
        lanePositions[2] = -110;
        lanePositions[3] = -120;
        lanePositions[4] = -130;
        lanePositions[5] = -140;

        laneVelocities[0] = 0;
        laneVelocities[1] = 0;
        laneVelocities[2] = 0;
        laneVelocities[3] = 0;
        laneVelocities[4] = 0;
        laneVelocities[5] = 0;

        laneCounts[0] = 0;
        laneCounts[1] = 0;
        laneCounts[2] = 0;
        laneCounts[3] = 0;
        laneCounts[4] = 0;
        laneCounts[5] = 0;
    }

    /**
     * Draws the states that paint does not handle itself: menu, text screens, level select, logos,
     * loading, name entry, score table and win text. State 109 draws nothing.
     */
    private void drawState(Graphics g) {

        g.setClip(0, 0, 176, 208);

        switch (gameState) {

            case 1: {

                g.setClip(0, 0, 176, 208);
                g.drawImage(background, 0, 0, 0);

                String text = "";
                MenuItem menuItem = (MenuItem) menuItems.elementAt(menuIndex);

                // For the sound item the label gets strings[11] when sound is off and strings[10]
                // when on.
                if (menuItem.type == 2) {

                    switch (saveData.settings[0]) {

                        case 0:
                            text = strings[11];
                            break;

                        default:
                            text = strings[10];
                            break;
                    }
                }

                menuItem.draw(g, 88, menuY, text);

                // Each arrow is a 16 by 8 clip of the same image: the first shows its left part,
                // the second, drawn 16 pixels further left, the part next to it.
                g.setClip(80, menuY - 8, 16, 8);
                g.drawImage(arrowIcon, 80, menuY - 8, 0);

                g.setClip(80, menuY + 11, 16, 8);
                g.drawImage(arrowIcon, 64, menuY + 11, 0);

                break;
            }

            case 103:
            case 104: {

                drawText(g, textLines);
                drawBackIcon(g);

                break;
            }

            case 109: {

                break;
            }

            case 110: {

                drawLevelSelect(g);
                break;
            }

            case 112: {

                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logoFrameA, 88, 104, 3);

                // fadeTicks grows by 8 per paint. Over the first 32 paints fadeAlpha falls toward
                // 0; from 556 it rises again, and at 808 it passes 245, is set to 255, and the
                // screen moves to state 115.
                fadeTicks += 8;

                if (fadeTicks >= 0 && fadeTicks < 256) {

                    fadeAlpha = 255 - fadeTicks;
                }

                if (fadeTicks >= 556 && fadeTicks < 850) {

                    fadeAlpha = fadeTicks - 556;
                }

                if (fadeAlpha < 8) {

                    fadeAlpha = 0;
                }

                if (fadeAlpha >= 245) {

                    fadeAlpha = 255;
                }

                if (fadeTicks >= 300 && fadeTicks < 850 && fadeAlpha >= 255) {

                    setState(115);

                    return;
                }

                break;
            }

            case 115: {

                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(logoFrameB, 88, 104, 3);

                // After setState(115) fadeTicks starts at 0 and grows by 8 until it reaches 272
                // after 34 paints, then by 1 per paint until 345. fadeStep therefore runs from 7
                // to 79, and the flash image shows at steps 16 to 17, 20 to 21 and from 34 on,
                // before state 116.
                if (fadeTicks >= 265) {

                    fadeStep = fadeTicks - 265;

                    if (fadeStep > 33
                            || fadeStep > 15 && fadeStep < 18
                            || fadeStep >= 20 && fadeStep < 22
                            || fadeStep > 3 && fadeStep <= 4) {

                        g.drawImage(logoFlash, 88, 104, 3);
                    }

                    fadeTicks++;

                    if (fadeTicks >= 345) {

                        setState(116);
                    }

                } else {

                    fadeTicks += 8;

                }

                if (fadeTicks >= 0 && fadeTicks < 256) {

                    fadeAlpha = 255 - fadeTicks;

                }

                break;
            }

            case 117: {

                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(loadingBack, 63, 72, 0);

                // The fill clip top rises with progress, 136 - loadPercent / 3 * 2: 0% starts it
                // at 136 and 100% at 70.
                g.setClip(63, 136 - (loadPercent / 3 * 2), 49, 64);

                if (loadingFill != null) {

                    g.drawImage(loadingFill, 63, 72, 0);
                }

                font.draw(strings[17] + " " + loadPercent + "%", 88, 134, 17);

                break;
            }

            case 201: {

                drawNameEntry(g);
                break;
            }

            case 202: {

                drawStats(g);
                break;
            }

            case 500: {

                drawText(g, textLines);
                drawSecondIcon(g);

                break;
            }
        }
    }

    /**
     * backIcon is a strip of 15-pixel cells and each helper shows one through a 15 by 15 clip;
     * this one shows the cell at offset 15.
     */
    private void drawBackIcon(Graphics g) {

        g.setClip(156, 191, 15, 15);
        g.drawImage(backIcon, 141, 191, 0);
    }

    /**
     * Shows the cell at offset 30 in the same place.
     */
    private void drawSecondIcon(Graphics g) {

        g.setClip(156, 191, 15, 15);
        g.drawImage(backIcon, 126, 191, 0);
    }

    /**
     * Shows the first cell at the bottom left.
     */
    private void drawBackIconLeft(Graphics g) {

        g.setClip(10, 191, 15, 15);
        g.drawImage(backIcon, 10, 191, 0);
    }

    /**
     * Only during play.
     */
    private void drawMenuIcon(Graphics g) {

        if (gameState != 2) {

            return;
        }

        g.setClip(0, 0, 176, 208);
        g.drawImage(menuIcon, 156, 191, 0);
    }

    /**
     * Draws wrapped text scrolled by textScroll lines and updates the scroll flags that run reads.
     * When lines overflow, the marker travels 125 pixels over the full range: 12500 / (lines -
     * visible) hundredths per line, so 20 lines with 10 visible give 1250 and textScroll 10 puts
     * the marker at y 174.
     */
    private void drawText(Graphics g, byte[][] lines) {

        g.drawImage(background, 0, 0, 0);
        g.setColor(0);
        g.fillRect(5, 44, 166, 150);
        g.setColor(0, 156, 255);
        g.drawRect(7, 46, 161, 145);

        visibleLines = 146 / font.lineHeight;

        if (textMode == 0) {

            font.drawLines(lines, 18, 48, 146, -textScroll * font.lineHeight, 68, true);

        } else {

            font.drawLines(lines, 86, 48, 146, -textScroll * font.lineHeight, 1, true);
        }

        canScrollUp = false;

        if (textScroll > 0) {

            canScrollUp = true;
        }

        canScrollDown = false;

        if (textScroll + visibleLines < lines.length) {

            canScrollDown = true;
        }

        if (lines.length > visibleLines) {

            scrollSpeed = 12500 / (lines.length - visibleLines);
            scrollPos = textScroll;

            g.setClip(0, 0, 176, 208);
            g.setColor(0, 156, 255);
            g.drawLine(164, 54, 164, 179);

            font.draw("*", 163, 49 + scrollPos * scrollSpeed / 100, 65);
        }
    }

    /**
     * Returns 0 to bound - 1 for a positive bound; the remainder is smaller than bound in
     * magnitude, so Math.abs cannot overflow.
     */
    public static int randomInt(int bound) {

        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Changes state and applies its entry steps: textScroll reset for every state, menu music
     * started if sound is on and slot 0 is not playing, the music loop stopped for play and level
     * select, maxLevel reloaded for level select, images freed and flags reset for the menu, and
     * the fade counter reset for the logo screens. Callers that set textScroll must do so after
     * this call.
     */
    public final void setState(int newState) {

        textScroll = 0;

        if (newState == 1
                && sound.players[0].getState() != javax.microedition.media.Player.STARTED
                && saveData.settings[0] != 0) {

            sound.play(0);
        }

        if (newState == 2 || newState == 110) {

            sound.stopLoop(0);
        }

        gameState = newState;

        if (gameState == 110) {

            maxLevel = saveData.settings[2];
            menuSelection = 0;
        }

        if (newState == 1) {

            freeImages();

            resetLanes();

            restartRequested = false;
        }

        if (gameState == 115 || gameState == 112) {

            fadeTicks = 0;
        }
    }

    /**
     * Any key skips a logo screen. Soft keys (-6, -7) and '*' or '#' set the soft flags; '1' and
     * '3' set up together with left or right, which in play jumps while steering; other keys go
     * through getGameAction.
     */
    public final void keyPressed(int key) {

        switch (gameState) {

            case 112:
                setState(115);
                fireHeld = false;
                upHeld = false;
                downHeld = false;
                break;

            case 115:
                setState(116);
                fireHeld = false;
                upHeld = false;
                downHeld = false;
                break;
        }

        if (key == -6) {

            softLeftPressed = true;
        }

        if (key == -7) {

            softRightPressed = true;
        }

        if (key == '*') {

            softLeftPressed = true;
        }

        if (key == '#') {

            softRightPressed = true;
        }

        if (key == '1') {

            leftHeld   = true;
            upHeld     = true;
        }

        if (key == '3') {

            rightHeld   = true;
            upHeld      = true;
        }

        if (getGameAction(key) == LEFT) {

            leftHeld = true;
        }

        if (getGameAction(key) == RIGHT) {

            rightHeld = true;
        }

        if (getGameAction(key) == UP) {

            upHeld = true;
        }

        if (getGameAction(key) == DOWN) {

            downHeld = true;
        }

        if (getGameAction(key) == FIRE) {

            fireHeld = true;

            if (fireLocked) {
                fireHeld = false;
                fireLocked = false;
            }
        }
    }

    /**
     * Clears direction and fire flags; soft key flags stay set until a state consumes them.
     */
    public final void keyReleased(int key) {

        if (getGameAction(key) == LEFT) {

            leftHeld = false;
        }

        if (getGameAction(key) == RIGHT) {

            rightHeld = false;
        }

        if (getGameAction(key) == UP) {

            upHeld = false;
        }

        if (getGameAction(key) == DOWN) {

            downHeld = false;
        }

        if (getGameAction(key) == FIRE) {

            fireHeld = false;
        }

        if (key == '1') {

            leftHeld   = false;
            upHeld     = false;
        }

        if (key == '3') {

            rightHeld   = false;
            upHeld      = false;
        }
    }

    /**
     * Runs the chosen menu item by type: 0 resets the score and opens level select, 1 and 4 show
     * the rules and about texts, 5 opens the exit prompt, 6 returns to play and 7 shows the score
     * table.
     */
    private void activateMenuItem() {

        switch (getMenuItem(menuIndex).type) {

            case 0: {

                shownScore = 0;
                score = 0;

                setState(110);

                break;
            }

            case 1: {

                setState(103);

                textScroll = 0;
                textLines = font.wrap(textBlocks[0], 140);
                textMode = 0;

                break;
            }

            case 4: {

                setState(104);

                textScroll = 0;
                textLines = font.wrap(textBlocks[2], 140);
                textMode = 1;

                break;
            }

            case 5: {

                // Set directly so setState's steps are skipped; the soft flags are cleared so an
                // earlier press does not answer the prompt at once.
                gameState = 203;

                softLeftPressed = false;
                softRightPressed = false;

                break;
            }

            case 6: {

                setState(2);

                break;
            }

            case 7: {

                setState(202);

                break;
            }
        }
    }

    /**
     * Moves each live particle by its velocity scaled 15/100, so vx 20 moves 3 pixels, then adds
     * random jitter to the velocity and counts its life down. Random numbers are drawn for every
     * slot, live or not.
     */
    private void updateParticles() {

        for (int i = 0; i < 100; i++) {

            randomX = randomInt(5) - 2;
            randomY = randomInt(5) - 1;

            if (particleAlive[i]) {

                particleX[i] += particleVX[i] * particleForce / particleDivisor;
                particleY[i] += particleVY[i] * particleForce / particleDivisor;

                particleVX[i] += randomX;
                particleVY[i] += randomY;

                particleLife[i]--;

                if (particleLife[i] <= 0) {

                    particleAlive[i] = false;
                }
            }
        }
    }

    /**
     * When the canvas is hidden during play, the game returns to the menu with the first item
     * selected.
     */
    public final void hideNotify() {

        if (gameState == 2) {

            setState(1);

            if (saveData.settings[0] != 0) {

                sound.play(0);
            }

            menuIndex = 0;
        }
    }

}
