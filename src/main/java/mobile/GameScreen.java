/*
 * Runs the game's screen: one thread loop checks for a resize, hands queued events to the
 * controller, applies pending resource loads and unloads, renders a frame, then advances game
 * logic, sleeping so that each pass lasts about 30 ms. Key and pointer callbacks collect bit masks
 * between frames, and resetKeyUpCount turns them into a per-frame snapshot before logic runs.
 * Resources sit in packed ".bin" files whose headers hold record end offsets. They are requested
 * through addLoad/addUnload as Integer keys (type in the high 16 bits, id in the low 16) and
 * applied by checkFile while a second thread keeps repainting. The class also owns the 135-slot
 * sprite pool with swap-remove release, y-ordered drawing, and a cinema script interpreter.
 */
package mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.FrameTable;
import unnamed.GraphicsUtil;
import unnamed.Hud;
import unnamed.ResourceUtil;

/**
 * All state is static. The instance kept in canvas serves as the drawing surface and as the
 * Runnable for both the main loop and the repaint thread that checkFile starts.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * checkResize overwrites these from getWidth/getHeight each frame and queues event 2 when they
     * change after the controller exists.
     */
    public static int w = 240, h = 320;
    /**
     * Set at the start of paint and nulled at its end, so getGraphics returns non-null only while
     * a paint is running, for example inside the controller's paintScene callbacks.
     */
    private static Graphics g = null;
    /**
     * The mode handed to paintScene: 1 from the main loop, 2 from the repaint thread used during
     * loads, and 0 outside renderFrame.
     */
    private static int g_Draw = 0;
    /**
     * The first run() sets this. A later run() on another thread sees it set and takes the
     * pause-repaint branch instead of starting a second game loop.
     */
    private static boolean g_Run = false;
    /**
     * Set by stopLoop. The main loop then leaves and tears down the game.
     */
    private static boolean g_StopThread = false;
    /**
     * True while checkFile works through the load queues. The helper thread repaints in mode 2
     * every 50 ms for as long as it stays set.
     */
    private static boolean g_Pause = false;
    /**
     * Looping song to resume after a suspend, or -1 for none. While set, and while m_bOpend is
     * false, the main loop calls playSound with it. When not suspended, playSound resets it to -1,
     * so the resume plays once.
     */
    private static int g_SusPlayID = -1;
    /**
     * Fixed array of 20 event codes plus a count. queueEvent drops events that arrive while it is
     * full.
     */
    private static int[] g_EventList;
    private static int g_EventCount;
    /**
     * True from hideNotify until showNotify. While it is set, suspend blocks on g_SusSync.
     */
    private static boolean g_SusPlaySet = false;
    /**
     * Set by changeState(2). suspend clears it only once no loads are pending.
     */
    private static boolean g_Suspend = false;
    /**
     * Monitor for the pause handshake: the repaint thread waits on it, and checkFile notifies it
     * when loading ends.
     */
    private static Object g_Sync = new Object();
    /**
     * Guards the suspend flags and every sound start or stop, so a hide event cannot interleave
     * with playSound.
     */
    private static Object g_SusSync = new Object();
    /**
     * Load command IDs for controller.handleCommand, at most 40. checkFile consumes all of them
     * and then resets the count.
     */
    private static int[] g_LoadList;
    private static int g_LoadCount;
    // 本帧内按下的键（累积）
    private static int g_KeyNow = 0;
    // 当前按住的键（累积）
    private static int g_KeyNow_Press = 0;
    // 上一帧结算后的按下键
    private static int g_KeyPressed = 0;
    // 上一帧结算后的按住键
    private static int g_KeyHeld = 0;
    // 本帧内松开的键（累积）
    private static int g_KeyNow_Press2 = 0;
    // 上一次按下的键，用于连按判断
    private static int g_KeyLast = 0;
    /**
     * Frames since the last key press. A press sets it to 0 and each frame adds one. isKeyActive
     * treats a held key as repeating once it passes 8.
     */
    private static int g_KeyUpCount = 0;
    /**
     * Frames since the last press that resetKeyUpCount accepted as new. Compared with 6 when the
     * same key is pressed again.
     */
    private static int g_DrawCount = 0;
    /**
     * Last drag position. -1 means no active drag; pointerReleased and resetKeys restore -1.
     */
    public static int ms_iTouchX = -1, ms_iTouchY = -1;
    /**
     * hasKeyInput counts touch input only when both of these differ from -1.
     */
    private static int m_iStartTouchX = -1, m_iStartTouchY = -1;
    private static Font g_Font;
    private static int g_FontHight;
    /**
     * Pending resource keys. addLoad and addUnload keep any key in at most one of the two queues.
     */
    private static Vector fileToLoad, fileToUnload;
    /**
     * Start time of the current loop pass, used to pace the pass to 30 ms.
     */
    private static long g_CtrlTimeu;
    private static TileMap map = null;
    /**
     * Created in run() and nulled when the loop ends. Events, commands, painting and game updates
     * all go through it.
     */
    private static AppController controller;
    private static Hud hud;
    /**
     * MIDlet引用。
     */
    public static MIDlet midlet;
    /**
     * Created by changeState(1). checkFile starts a second thread on this same instance.
     */
    private static GameScreen canvas = null;
    private static String[] m_txtData;
    /**
     * Set when the canvas is hidden. While it is true, paint draws only a prompt, the saved song
     * is not resumed, and the next key press is swallowed and clears it.
     */
    public static boolean m_bOpend = false;
    /**
     * m_strSoft holds the labels requested by game code. m_strSoft2 holds the copy drawSoftKeys
     * reads; it is synced once per frame before rendering and cleared while loads run.
     */
    private static String[] m_strSoft;
    private static String[] m_strSoft2;
    /**
     * Keys of resources currently held. doLoadFile skips keys found here, and doUnloadFile acts
     * only on keys found here.
     */
    private static Vector loadedFiles = new Vector();
    private static boolean m_bVibrate = true;
    /**
     * uiData holds the raw layout record. uiOff[i] is the offset of entry i's payload within it,
     * just past that entry's length field.
     */
    private static byte[] uiData;
    private static int[] uiOff;
    private static String[] m_strDlg;
    /**
     * 22 animation slots, filled on demand. Every bitset scan for animations covers ids 0 to 21.
     */
    private static SpriteData[] animations = null;
    /**
     * One slot per entry of the image table, sized in loadImageTable and filled lazily by
     * loadImage.
     */
    private static Image[] images = null;
    /**
     * 精灵实例数组。
     */
    public static Unit[] sprites = null;
    /**
     * 精灵索引映射表。
     */
    private static short[] spriteSlots = null;
    /**
     * 当前场景中精灵数量。
     */
    public static short spriteCount = 0;
    /**
     * Per entry, four shorts for each item counted in the file, laid out flat.
     */
    public static short[][] modData;
    /**
     * Byte blobs that loadImage passes to ResourceUtil.loadPngWithData together with a base PNG.
     */
    private static byte[][] imgModData;
    /**
     * Per image: the high byte selects the PNG file number, and the low byte is the blob index
     * plus one, where 0 means no blob.
     */
    private static short[] imgINfo;
    /**
     * Per ui id, bitsets of the animations and images that ui needs, read from the addi record.
     * setUi loads and unloads by them.
     */
    private static long[][] ui_anim_bit;
    private static long[][] ui_path_pic_bit;
    /**
     * Per ui id, the map record number and the tile argument given to TileMap.load.
     */
    private static short[] ui_map_record;
    private static short[][] ui_map_tiles;
    /**
     * Per path id: its ui id and the bitsets of the animations and images it needs, read by
     * setPath.
     */
    private static short[] path_ui_id;
    private static long[][] path_anim_bit;
    private static long[][] path_pic_bit;
    /**
     * Per text page request: the high 16 bits are a page id and the low 16 bits an entry index in
     * that page's layout.
     */
    private static int[] text_off;
    /**
     * Per page id, the bitsets of images and animations that openPage loads for the page.
     */
    private static long[][] text_anim_bit;
    private static long[][] text_pic_bit;
    /**
     * sceneData holds the raw scene record. sceneOffsets[i] points at record i's length field, and
     * sceneCount is the number of records.
     */
    private static byte[] sceneData = null;
    private static int[] sceneOffsets = null;
    public static int sceneCount;
    private static String[] m_strNormal;
    /**
     * Current ui id, path id and text page id. Each is -1 when none is set, and releaseAll resets
     * all three.
     */
    private static int playingID = -1;
    private static int m_iTmpScriptID = -1;
    private static int iTmpFileID = -1;
    /**
     * Raw cinema record. Segment offsets in cineOff index into it.
     */
    private static byte[] cineData;
    /**
     * 电影指令段数量。
     */
    private static int cineRecordNum;
    /**
     * 电影指令段时间标签表。
     */
    private static short[] cineTimes;
    /**
     * 电影指令段数据偏移表。
     */
    private static int[] cineOff;
    /**
     * 电影对话字符串。
     */
    private static String[] cineText;
    /**
     * cinePlayID counts cinema ticks, and cinePlayTmp is the index of the next segment to run.
     */
    private static int cinePlayID = 0;
    private static int cinePlayTmp = 0;
    /**
     * Starting bit for the bitset tests. Kept as a long so shifts up to 63 stay within 64 bits.
     */
    private static long LOWEST_BIT = 1;
    /**
     * Header of the record file opened last: record_max entries of 4 bytes each. openRecord fills
     * it, getLength reads it, and closeRecord drops it.
     */
    private static byte[] dataBuffer;
    private static int record_max;
    private static Unit newSprite;
    /**
     * Scratch values that refreshScene uses while testing each scene record.
     */
    private static int iOff;
    private static int recordFlags;
    /**
     * Work arrays for drawSprites, sized to the 135-slot sprite pool.
     */
    private static int[] drawOrder = new int[135];
    private static int[] drawKeys = new int[135];
    /**
     * Main and side task lists, filled by loadTasks.
     */
    private static Vector tasks;
    private static Vector sideTasks;
    private static String[] titleData;

    /**
     * Returns the text "null" and logs when the id is out of range. m_txtData must already be
     * loaded by loadStrings, since its length is read on every call.
     */
    public static String getString(int strID) {
        if (strID >= 0 && strID < m_txtData.length) {
            return m_txtData[strID];
        } else {
            System.out.println("m_txtData ID 越界! strID: " + strID + " , length: " + m_txtData.length);
        }
        return "null";
    }

    /**
     * Skips a 6-byte header, then reads exactly 44 UTF strings. If a read fails, the array is
     * already assigned, so the entries not yet reached stay null.
     */
    public static void loadStrings(String path_data) {
        System.out.println("---loadString");
        try {
            // The lookup is done through the String class, so path_data must be an absolute
            // resource path.
            DataInputStream dis = new DataInputStream(path_data.getClass().getResourceAsStream(path_data));
            dis.skip(6L);
            int length = 44;
            m_txtData = new String[length];
            for (int i = 0; i < length; i++) {
                m_txtData[i] = dis.readUTF();
            }
            dis.close();
            return;
        }
        catch (Exception e) {
            System.out.println("loadNormalString error!!!");
            e.printStackTrace();
        }
    }

    public static int getScreenWidth() {
        return w;
    }

    public static int getHalfWidth() {
        return w >> 1;
    }

    public static int getScreenHeight() {
        return h;
    }

    public static int getHalfHeight() {
        return h >> 1;
    }

    public static int getFontHeight() {
        return g_FontHight;
    }

    public static int getStringWidth(String str) {
        return g_Font.stringWidth(str);
    }

    /**
     * One text line is the font height plus 2 pixels of spacing.
     */
    public static int getLineHeight() {
        return g_FontHight + 2;
    }

    /**
     * State 1 creates the canvas and starts its thread. State 2 suspends, and state 3 resumes.
     * States 2 and 3 are ignored before the canvas exists, and every call clears the key state.
     */
    public static void changeState(int state) {
        synchronized (g_SusSync) {
            resetKeys();
            if (state == 1) {
                canvas = new GameScreen();
                new Thread(canvas).start();
                return;
            }
            if (canvas == null) {
                return;
            }
            if (state == 2) {
                if (!g_SusPlaySet) {
                    g_SusPlaySet = true;
                    g_Suspend = true;
                    // The looping song is read before stopSound stops it, so it can be resumed
                    // later. It is kept only when the controller is in state 2 or 3.
                    int tmp_SusPlayID = MusicPlayer.getLoopingSong();
                    stopSound();
                    if (controller.getState() == 2 || controller.getState() == 3) {
                        g_SusPlayID = tmp_SusPlayID;
                    }
                }
            } else if (state == 3 && g_SusPlaySet) {
                g_SusPlaySet = false;
                g_SusSync.notifyAll();
            }
        }
    }

    /**
     * run() has two roles, chosen by g_Run: the first call is the game loop, and any later call
     * (from checkFile) keeps the screen repainting while loads run.
     */
    public final void run() {
        if (g_Run) {
            // Waits up to 500 ms, or less if checkFile notifies first. It then repaints in mode 2
            // every 50 ms until g_Pause drops. Each g_Sync.wait releases the monitor, so checkFile
            // can enter it to notify.
            synchronized (g_Sync) {
                try {
                    g_Sync.wait(500L);
                    while (g_Pause) {
                        checkResize();
                        renderFrame(2);
                        g_Sync.wait(50L);
                    }
                }
                catch (InterruptedException e) {
                }
            }
            return;
        }
        g_Run = true;

        g_EventList = new int[20];
        g_EventCount = 0;
        g_LoadList = new int[40];
        g_LoadCount = 0;
        m_strSoft = new String[2];
        m_strSoft2 = new String[2];

        // Makes this canvas the visible screen before the size is read, so the first checkResize
        // sees full-screen dimensions.
        Display.getDisplay(midlet).setCurrent(this);
        setFullScreenMode(true);

        checkResize();
        g_Font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g_FontHight = g_Font.getHeight();
        fileToLoad = new Vector();
        fileToUnload = new Vector();
        animations = new SpriteData[22];
        controller = new AppController();

        // Event 1 is the first event the controller handles.
        queueEvent(1);
        resetKeys();

        while (!g_StopThread) {
            try {
                g_CtrlTimeu = System.currentTimeMillis();

                checkResize();

                // Drains every queued event in order under the list's lock, then empties the
                // queue.
                if (g_EventCount > 0) {
                    synchronized (g_EventList) {
                        for (int i = 0; i < g_EventCount; i++) {
                            controller.handleEvent(g_EventList[i]);
                            g_EventList[i] = 0;
                        }
                        g_EventCount = 0;
                    }
                }

                // Retries the song saved during a suspend until playSound succeeds in clearing it.
                // m_bOpend holds it off while the continue prompt is up.
                synchronized (g_SusSync) {
                    if (g_SusPlayID != -1 && !m_bOpend) {
                        playSound(g_SusPlayID, -1);
                    }
                }

                // Before loading, the drawn soft key labels are cleared so stale labels are not
                // shown by the repaint thread. checkFile then blocks this thread until every queue
                // is empty.
                if (fileIsLoad()) {
                    for (int i = 0; i < m_strSoft.length; i++) {
                        m_strSoft2[i] = null;
                    }
                    checkFile();
                }

                // Suspend is checked here, after rendering and before the delay, so a hide that
                // arrives mid-frame stops the loop before game logic runs.
                if (g_Suspend) {
                    suspend();
                    continue;
                }

                // Syncs the drawn labels with the requested ones. When the texts are equal but are
                // different objects, m_strSoft takes m_strSoft2's reference, so later frames
                // compare equal by reference. Otherwise the new label is copied across.
                for (int i = 0; i < m_strSoft.length; i++) {
                    if (m_strSoft2[i] != m_strSoft[i]) {
                        if (m_strSoft2[i] != null) {
                            if (m_strSoft2[i].equals(m_strSoft[i])) {
                                m_strSoft[i] = m_strSoft2[i];
                                continue;
                            }
                        }
                        m_strSoft2[i] = m_strSoft[i];
                    }
                }
                renderFrame(1);
                if (g_Suspend) {
                    suspend();
                    continue;
                }

                // Input snapshot and the game update run after rendering, so a frame shows the
                // state left by the previous update.
                resetKeyUpCount();

                if (!g_StopThread) {
                    if (g_Suspend) {
                        suspend();
                        continue;
                    }
                    // Sleeps for whatever is left of 30 ms. Example: a pass that took 12 ms sleeps
                    // 18 ms. A pass of 30 ms or more gives t2 <= 0 and does not sleep.
                    int t2 = (int)(30L + g_CtrlTimeu - System.currentTimeMillis());
                    if (t2 > 0) {
                        Thread.sleep(t2);
                    }
                    continue;
                }
            }
            catch (Throwable e) {
                // Any Throwable in a pass is printed and the loop goes on, so one failing frame
                // does not end the game.
                e.printStackTrace();
                continue;
            }
            // Reached only when g_StopThread is set, because every other path ends in continue.
            break;
        }

        controller = null;
        hud = null;
        stopSound();
        // releaseAll queues every loaded key for unload, and doUnloadFile then frees them before
        // the MIDlet is told it is destroyed.
        releaseAll();
        doUnloadFile();
        midlet.notifyDestroyed();
    }

    /**
     * Silently drops the event once 20 are queued.
     */
    private static void queueEvent(int evt) {
        if (g_EventCount == 20) {
            return;
        }
        g_EventList[g_EventCount] = evt;
        g_EventCount++;
    }

    /**
     * Silently drops the request once 40 are queued. The list is run by checkFile in order.
     */
    public static void requestLoad(int loadID) {
        if (g_LoadCount == 40) {
            return;
        }
        g_LoadList[g_LoadCount] = loadID;
        g_LoadCount++;
    }

    /**
     * Turns a device key code into one bit of the game's key mask, or 0 for unknown keys. Digit
     * keys 2, 4, 5, 6 and 8 give the same masks as the UP, LEFT, FIRE, RIGHT and DOWN game
     * actions, so either set of keys drives the same input.
     */
    private int translateKey(int keyCode) {
        // Three raw codes map to mask 1, three to mask 2, and -8 to mask 8. These are checked
        // first, before the standard key constants and game actions.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 1;
        } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 2;
        } else if (keyCode == -8) {
            return 8;
        }

        switch (keyCode) {
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 256;
            case KEY_NUM1:
                return 512;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 2048;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 4;
            case KEY_NUM6:
                return 32;
            case KEY_NUM7:
                return 32768;
            case KEY_NUM8:
                return 128;
            case KEY_NUM9:
                return 131072;
        }
        int gameCode = 0;
        try {
            // getGameAction rejects codes that are not valid keys with IllegalArgumentException,
            // and such keys map to 0.
            gameCode = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {
            return 0;
        }

        switch (gameCode) {
            case UP:
                return 64;
            case LEFT:
                return 16;
            case RIGHT:
                return 32;
            case DOWN:
                return 128;
            case FIRE:
                return 4;
        }

        return 0;
    }

    /**
     * keyState 1 is a press and 2 a release, and a zero mask is ignored. Example: mask 64 pressed
     * and released before the next frame leaves 64 in g_KeyNow but not in g_KeyNow_Press, so that
     * frame sees the key as pressed but not held.
     */
    private static void updateKeys(int keyCode, int keyState) {
        if ((keyState & 1) == 1) {
            if (keyCode != 0) {
                g_KeyNow_Press = g_KeyNow_Press | keyCode;
                g_KeyNow = g_KeyNow | keyCode;
                g_KeyUpCount = 0;
            }
        } else if ((keyState & 2) == 2) {
            if (keyCode != 0) {
                g_KeyNow_Press2 = g_KeyNow_Press2 | keyCode;
                // XOR with 0xFFFFFFFF is the bitwise complement, so only the released bits are
                // cleared from the held mask.
                g_KeyNow_Press = g_KeyNow_Press & (keyCode ^ 0xFFFFFFFF);
            }
        }
    }

    /**
     * Reads the per-frame snapshot, not the live accumulators, so input that arrives mid-frame
     * shows up only after the next resetKeyUpCount.
     */
    public static boolean hasKeyInput() {
        if (g_KeyPressed != 0 || g_KeyHeld != 0 || (m_iStartTouchX != -1 && m_iStartTouchY != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Clears every key, touch and counter field except g_KeyLast.
     */
    public static void resetKeys() {
        g_KeyNow = 0;
        g_KeyNow_Press = 0;
        g_KeyPressed = 0;
        g_KeyHeld = 0;
        g_KeyNow_Press2 = 0;
        g_KeyUpCount = 0;
        g_DrawCount = 0;
        ms_iTouchX = -1;
        ms_iTouchY = -1;
        m_iStartTouchX = -1;
        m_iStartTouchY = -1;
    }

    protected final void keyPressed(int keyCode) {
        // The first press after the canvas was hidden only dismisses the continue prompt and never
        // reaches the game.
        if (m_bOpend) {
            m_bOpend = false;
            return;
        }
        // The * key opens the debug log screen, which no page or game state reads.
        if (keyCode == KEY_STAR) {
            DebugLog.show();
            return;
        }
        updateKeys(translateKey(keyCode), 1);
    }

    /**
     * Releases are not filtered by m_bOpend, so releasing a swallowed key just clears bits that
     * were never set.
     */
    protected final void keyReleased(int keyCode) {
        updateKeys(translateKey(keyCode), 2);
    }

    /**
     * True if any bit of keyMask was pressed during the last frame.
     */
    public static boolean isPressed(int keyMask) {
        if ((g_KeyPressed & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any bit of keyMask was still held at the last frame's snapshot.
     */
    public static boolean isHeld(int keyMask) {
        if ((g_KeyHeld & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives auto-repeat: true on the press frame, then true on every frame once the key has been
     * held past 8 frames. Example: a press resets the count to 0 and the first snapshot makes it
     * 1, so the frames that follow report false while the count is 2 to 8 and true from 9 on.
     */
    public static boolean isKeyActive(int keyMask) {
        if (isPressed(keyMask)) {
            return true;
        }
        if (!isHeld(keyMask) || g_KeyUpCount <= 8) {
            return false;
        }
        return true;
    }

    protected final void pointerPressed(int x, int y) {
        // Two 40x17 touch zones, 2 pixels in from the bottom-left and bottom-right corners, act as
        // the keys for masks 1 and 2. Lifting the touch releases them, like a key release.
        if (ResourceUtil.hitTest(x, y, 2, h - 2 - 17, 40, 17)) {
            updateKeys(1, 1);
        } else if (ResourceUtil.hitTest(x, y, w - 42, h - 2 - 17, 40, 17)) {
            updateKeys(2, 1);
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Any lift releases both masks, wherever it happens, and ends the drag.
        updateKeys(1 | 2, 2);
        ms_iTouchX = -1;
        ms_iTouchY = -1;
    }

    protected final void pointerDragged(int x, int y) {
        ms_iTouchX = x;
        ms_iTouchY = y;
    }

    /**
     * Becoming visible resumes a suspended game.
     */
    protected final void showNotify() {
        changeState(3);
    }

    public final void hideNotify() {
        // The flag is set before suspending, so the first paint after the canvas returns shows the
        // prompt.
        m_bOpend = true;
        changeState(2);
    }

    public final void paint(Graphics ng) {
        g = ng;

        ng.setFont(g_Font);
        // The whole canvas is cleared to black first, so areas the scene leaves untouched do not
        // keep stale pixels.
        ng.setClip(0, 0, getWidth(), getHeight());

        ng.setColor(0);
        ng.fillRect(0, 0, getWidth(), getHeight());

        // While the flag is set, nothing but the prompt is drawn.
        if (m_bOpend) {
            GraphicsUtil.resetClip(ng);
            GraphicsUtil.fillColorRect(ng, 0, 0, w, h, 0);
            GraphicsUtil.drawAlignedString("任意键继续", ng, w >> 1, h >> 1, 16777215, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // Before the controller exists, and after the loop ends, the screen is filled white.
        if (controller == null) {
            GraphicsUtil.fillColorRect(ng, 0, 0, w, h, 16777215);
        } else {
            // paintScene is called repeatedly, each time with the value it last returned, until it
            // returns 0. This lets the controller draw in several passes within one paint.
            for (int drawKey = controller.paintScene(0, g_Draw); drawKey != 0; drawKey = controller.paintScene(drawKey, g_Draw)) {
            }
        }
        ng.setColor(16777215);
        g = null;
    }

    /**
     * serviceRepaints blocks until paint returns, so g_Draw holds the requested mode for that
     * whole paint and is reset afterwards.
     */
    private void renderFrame(int mode) {
        g_Draw = mode;
        repaint();
        serviceRepaints();
        g_Draw = 0;
    }

    public static Graphics getGraphics() {
        return g;
    }

    public static AppController getController() {
        return controller;
    }

    public static Hud getHud() {
        return hud;
    }

    public static TileMap getMap() {
        return map;
    }

    /**
     * Takes effect at the end of the current pass, when the loop checks the flag.
     */
    public static void stopLoop() {
        g_StopThread = true;
    }

    private static boolean fileIsLoad() {
        if (fileToLoad.size() > 0 || fileToUnload.size() > 0 || g_LoadCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Holds the main thread here until every unload, load and load command has run. g_Pause plus a
     * second thread on this canvas keep the screen repainting meanwhile.
     */
    private void checkFile() {
        int idx = 0, iFileID = 0;

        g_Pause = true;
        new Thread(canvas).start();

        // Each round unloads first, then loads, then gives one step to the current command. Loads
        // queued by a command step, for example through setUi, are picked up in a later round.
        while (idx < g_LoadCount || !fileToLoad.isEmpty() || !fileToUnload.isEmpty()) {
            if (!fileToUnload.isEmpty()) {
                doUnloadFile();
                // Collecting right after an unload frees that memory before the next load
                // allocates.
                System.gc();
            }

            if (!fileToLoad.isEmpty()) {
                doLoadFile();
                System.gc();
            }

            // Example: handleCommand(7, 0) returns 3, so the next call is handleCommand(7, 3).
            // When that returns 0, idx moves on to the next ID, which starts from 0.
            if (idx < g_LoadCount) {
                // handleCommand is driven until it returns 0. A nonzero value is passed back in to
                // resume the same load ID, and the next ID starts from 0.
                iFileID = controller.handleCommand(g_LoadList[idx], iFileID);
                if (iFileID == 0) {
                    idx++;
                }
            }
        }

        // notify runs under the g_Sync monitor, as Java requires, and wakes the repaint thread so
        // it sees g_Pause false and returns.
        synchronized (g_Sync) {
            g_Pause = false;
            g_Sync.notify();
        }

        g_LoadCount = 0;
        // Input that arrived during loading is discarded.
        resetKeys();
    }

    /**
     * Takes the per-frame input snapshot, then runs one game update. Example of repeat tracking:
     * key k pressed with g_DrawCount at 7 stores k in g_KeyLast and resets the count. Pressing k
     * again when the count is 3 (below 6) sets g_KeyLast to 0 and leaves the count running.
     */
    private static void resetKeyUpCount() {
        g_KeyPressed = g_KeyNow;
        g_KeyHeld = g_KeyNow_Press;
        int releasedKeys = g_KeyNow_Press2;
        g_KeyUpCount++;
        g_DrawCount++;
        if (g_KeyNow != 0) {
            if (g_DrawCount < 6 && g_KeyNow == g_KeyLast) {
                g_KeyLast = 0;
            } else {
                g_DrawCount = 0;
                g_KeyLast = g_KeyNow;
            }
        }
        // handleAction runs once. updateGame is then fed its own return value until it returns 0,
        // the same chaining used for paintScene.
        controller.handleAction();
        for (int key = controller.updateGame(0); key != 0; key = controller.updateGame(key)) {
        }
        // Only the per-frame accumulators are cleared. Held keys stay in g_KeyNow_Press until
        // their release arrives.
        g_KeyNow = 0;
        g_KeyNow_Press2 = 0;
    }

    /**
     * While loads are pending, g_Suspend stays set, so the main loop runs checkFile first and
     * calls suspend again later. Once no loads remain, event 3 is queued. The thread then waits
     * until changeState(3) clears g_SusPlaySet, and wait releases g_SusSync so that changeState
     * can enter.
     */
    public static void suspend() {
        synchronized (g_SusSync) {
            if (!fileIsLoad()) {
                g_Suspend = false;
                queueEvent(3);
            }
            if (g_SusPlaySet) {
                try {
                    g_SusSync.wait();
                }
                catch (InterruptedException ex) {
                }
            }
        }
        resetKeys();
    }

    /**
     * Compares the live canvas size with the stored one every pass. Before the controller exists,
     * the size is updated without queueing an event.
     */
    private void checkResize() {
        int curW = getWidth();
        int curH = getHeight();
        if (w != curW || h != curH) {
            w = curW;
            h = curH;
            if (controller != null) {
                queueEvent(2);
            }
        }
    }

    /**
     * kind must be 0 or 1, since the label array holds two entries.
     */
    public static void setSoftKey(int kind, String text) {
        m_strSoft[kind] = text;
    }

    public static void clearSoftKeys() {
        m_strSoft[0] = null;
        m_strSoft[1] = null;
    }

    /**
     * Draws the synced labels, not the requested ones. Two specific label texts are drawn as side
     * icons (19 for the first, 20 for the second) instead of as text.
     */
    public static final void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, w, h);
        for (int i = 0; i < 2; i++) {
            String s = m_strSoft2[i];
            if (s != null) {
                if (m_strSoft2[i].equals("\u786e\u5b9a")) {
                    Hud.drawSideIcons(g, 19, -1);
                } else if (m_strSoft2[i].equals("\u8fd4\u56de")) {
                    Hud.drawSideIcons(g, -1, 20);
                } else {
                    Hud.drawText(g, i, s);
                }
            }
        }
    }

    private static void addLoad(int fileType, int fileID) {
        // A negative id means no resource and is skipped.
        if (fileID < 0) {
            return;
        }
        // The type constants are multiples of 65536, so OR packs type and id into one value as
        // long as the id stays below 65536. Example: 917504 | 5 = 917509. Vector.contains compares
        // with equals, so equal Integer values match.
        Integer b = new Integer(fileType | fileID);
        if (!fileToLoad.contains(b)) {
            fileToLoad.addElement(b);
        }
        // A key queued for unload in the same batch is taken off that queue, so a resource that is
        // both released and requested stays loaded.
        fileToUnload.removeElement(b);
    }

    /**
     * Mirrors addLoad: a pending load of the same key is cancelled.
     */
    private static void addUnload(int fileType, int fileID) {
        if (fileID < 0) {
            return;
        }
        Integer b = new Integer(fileType | fileID);
        if (!fileToUnload.contains(b)) {
            fileToUnload.addElement(b);
        }
        fileToLoad.removeElement(b);
    }

    /**
     * Keys may end up in fileToUnload twice. doUnloadFile handles only the first copy, because it
     * removes the key from loadedFiles.
     */
    public static void releaseAll() {
        for (int i = 0; i < loadedFiles.size(); i++) {
            fileToUnload.addElement(loadedFiles.elementAt(i));
        }

        playingID = -1;
        m_iTmpScriptID = -1;
        iTmpFileID = -1;
    }

    /**
     * Handles each queued key once per pass. Keys already in loadedFiles are skipped, so a
     * repeated request does not reread the file.
     */
    private void doLoadFile() {
        System.out.println("size=" + fileToLoad.size());
        for (int i = 0; i < fileToLoad.size(); i++) {
            Integer fb = (Integer) fileToLoad.elementAt(i);
            if (!loadedFiles.contains(fb)) {
                try {
                    // 高16位为文件类型，低16位为文件ID
                    int mask = fb & 0xFFFF0000;
                    int targetID = fb & 0xFFFF;
                    switch (mask) {
                        // Each case constant is a type number shifted left by 16 (65536 is type 1,
                        // 131072 type 2, and so on), matching the masks passed to addLoad.
                        case 65536:
                            loadAddi();
                            break;
                        case 131072:
                            loadAnimation(targetID);
                            break;
                        case 196608:
                            runCinema(targetID);
                            break;
                        case 262144:
                            loadCinemaText(targetID);
                            break;
                        case 327680:
                            loadImageTable();
                            break;
                        case 393216: {
                            // The map record number and tile value come from the addi tables, so
                            // loadAddi must have run before a map is loaded.
                            InputStream is = openRecord("map", ui_map_record[targetID], true);
                            TileMap.load(is, ui_map_tiles[targetID]);
                            closeRecord(is);
                            break;
                        }
                        case 458752:
                            loadMod();
                            break;
                        case 524288:
                            // The scene is parsed and its visible sprites created before
                            // Hud.startGame runs.
                            loadScene(targetID);
                            Hud.startGame();
                            break;
                        case 655360:
                            loadAudio(targetID);
                            break;
                        case 720896:
                            loadText(targetID);
                            break;
                        case 786432:
                            loadLayout(targetID);
                            break;
                        case 851968:
                            loadTalk(targetID);
                            break;
                        case 917504:
                            loadImage(targetID);
                            break;
                        case 983040:
                            loadTasks();
                            break;
                        case 1048576:
                            loadTitleText();
                            break;
                    }
                    // Only a load that did not throw is recorded, so a later request tries again.
                    loadedFiles.addElement(fb);
                }
                catch (Exception e) {
                    System.out.println("LoadFile " + fb + " has error: " + e);
                }
            }
        }
        // The whole queue is cleared after one pass, including keys whose load failed.
        fileToLoad.removeAllElements();
    }

    /**
     * Errors from an unload are swallowed, and the key still leaves loadedFiles. Types with no
     * case here, such as the addi, image table, mod, task and title tables, are only dropped from
     * loadedFiles.
     */
    private void doUnloadFile() {
        for (int i = 0; i < fileToUnload.size(); i++) {
            Integer b = (Integer) fileToUnload.elementAt(i);
            if (loadedFiles.contains(b)) {
                try {
                    int mask = b & 0xFFFF0000;
                    int targetID = b & 0xFFFF;
                    switch (mask) {
                        case 131072:
                            unloadAnimation(targetID);
                            break;
                        case 196608:
                            unloadCinema();
                            break;
                        case 262144:
                            unloadCinemaText();
                            break;
                        case 393216:
                            unloadMap();
                            break;
                        case 524288:
                            unloadScene();
                            break;
                        case 655360:
                            unLoadAudio(targetID);
                            break;
                        case 720896:
                            unloadText();
                            break;
                        case 786432:
                            unloadLayout();
                            break;
                        case 851968:
                            unloadTalk();
                            break;
                        case 917504:
                            unloadImage(targetID);
                            break;
                    }
                }
                catch (Exception e) {
                }
                loadedFiles.removeElement(b);
            }
        }
        fileToUnload.removeAllElements();
    }

    private static void loadAudio(int iID) throws IOException {
        // The sound record's bytes are handed whole to MusicPlayer under the same id.
        InputStream is = openRecord("sound", iID, true);
        // The length is read from the header while dataBuffer is still set, before closeRecord clears
        // it.
        int w = getLength(iID, true);
        byte[] data = new byte[w];
        ResourceUtil.readFully(is, data, 0, data.length);
        closeRecord(is);
        MusicPlayer.setSong(iID, data);
    }

    /**
     * When suspended, a looping request (loop -1) is saved for the resume and any other request is
     * dropped. If the song is already the looping one, it is not restarted. Audio not yet held by
     * MusicPlayer is loaded first. Errors are logged to DebugLog.
     */
    public static void playSound(int scriptID, int loop) {
        synchronized (g_SusSync) {
            try {
                if (g_Suspend) {
                    if (loop == -1) {
                        g_SusPlayID = scriptID;
                    } else {
                        g_SusPlayID = -1;
                    }
                    return;
                }
                g_SusPlayID = -1;
                if (scriptID == MusicPlayer.getLoopingSong()) {
                    return;
                }
                if (MusicPlayer.isEmpty(scriptID)) {
                    loadAudio(scriptID);
                }
                MusicPlayer.play(scriptID, loop);
            }
            catch (Exception e) {
                DebugLog.log("playSound has error: " + e);
            }
        }
    }

    /**
     * Also forgets any song saved for resume, so a later resume stays silent.
     */
    public static void stopSound() {
        synchronized (g_SusSync) {
            g_SusPlayID = -1;
            MusicPlayer.stop();
        }
    }

    /**
     * The record is a short entry count followed by entries, each a short length and its bytes.
     * Example: count 2 with lengths 10 and 4 gives uiOff = {4, 16}, since the first payload starts
     * after the 2-byte count and its 2-byte length, and the second after 4 + 10 + 2.
     */
    private static void loadLayout(int iID) throws IOException {
        InputStream is = openRecord("ui", iID, true);
        int w = getLength(iID, true);
        uiData = new byte[w];
        ResourceUtil.readFully(is, uiData, 0, uiData.length);
        closeRecord(is);
        int iOff = 0;
        int iShort = ResourceUtil.readShortAt(uiData, 0);
        uiOff = new int[iShort];
        iOff += 2;
        for (int i = 0; i < iShort; i++) {
            int iLen = ResourceUtil.readShortAt(uiData, iOff);
            iOff += 2;
            uiOff[i] = iOff;
            iOff += iLen;
        }
    }

    /**
     * A short count, then that many UTF strings. The DataInputStream wraps the same stream, which
     * already sits just past the count.
     */
    private static void loadTalk(int iID) throws IOException {
        InputStream is = openRecord("utext", iID, true);
        int iCount = ResourceUtil.readShort(is);
        m_strDlg = new String[iCount];
        DataInputStream dis = new DataInputStream(is);
        for (int i = 0; i < iCount; i++) {
            m_strDlg[i] = dis.readUTF();
        }
        closeRecord(is);
    }

    /**
     * Returns an empty string when no dialog is loaded or the id is out of range.
     */
    public static String getText(int strID) {
        if (m_strDlg != null && strID >= 0 && strID < m_strDlg.length) {
            return m_strDlg[strID];
        }
        return "";
    }

    /**
     * This takes two calls. When the request's page is not the current one, it queues that page's
     * resources and returns null, and the caller must retry after checkFile has loaded them. Once
     * the page is current, it returns a stream positioned at the entry's payload. Example:
     * text_off value 0x00010003 is page 1, entry 3.
     */
    public static DataInputStream openPage(int iParam) {
        int fendui = (text_off[iParam] >> 16) & 0xFFFF;
        if (fendui != iTmpFileID) {
            releasePage(iTmpFileID);
            int iTmpUIIndex = fendui;
            if (iTmpFileID != -1) {
                releasePage(iTmpFileID);
            }
            for (int i = 0; i < 94; i++) {
                // Bit i lives in word i / 64 at position i % 64, and LOWEST_BIT is 1. Example: image
                // 70 is word 1, bit 6. Images are 0 to 93 and animations 0 to 21.
                if ((text_pic_bit[iTmpUIIndex][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                    addLoad(917504, i);
                }
            }
            for (int i = 0; i < 22; i++) {
                if ((text_anim_bit[iTmpUIIndex][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                    addLoad(131072, i);
                }
            }
            addLoad(786432, iTmpUIIndex);
            addLoad(851968, iTmpUIIndex);
            iTmpFileID = iTmpUIIndex;
            return null;
        }
        // On the second call the low 16 bits pick the entry inside the loaded layout.
        iParam = text_off[iParam] & 0xFFFF;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(uiData));
        ResourceUtil.skipBytes(dis, uiOff[iParam]);
        return dis;
    }

    /**
     * Fills the 135-slot sprite pool and queues the five global tables (image table, mod, addi,
     * tasks, title text). They are read on the next checkFile, not here.
     */
    public static void initResources() {
        sprites = new Unit[135];
        for (int i = 0; i < 135; i++) {
            sprites[i] = new Unit();
        }
        hud = new Hud();
        map = new TileMap();

        tasks = new Vector();
        sideTasks = new Vector();
        FrameTable.init();

        addLoad(327680, 0);
        addLoad(458752, 0);
        addLoad(65536, 0);
        addLoad(983040, 0);
        addLoad(1048576, 0);
    }

    /**
     * The count is one unsigned byte, so at most 255 strings.
     */
    private static void loadText(int iID) throws IOException {
        DataInputStream dis;
        int iCount = (dis = new DataInputStream(openRecord("str", iID, true))).readUnsignedByte();
        m_strNormal = new String[iCount];
        for (int i = 0; i < iCount; i++) {
            m_strNormal[i] = dis.readUTF();
        }
        closeRecord(dis);
    }

    /**
     * A short count and that many info shorts, then a short blob count and the blobs, each
     * prefixed by a short length. The images array matches the info count and starts all null.
     */
    private static void loadImageTable() throws IOException {
        InputStream is;
        imgINfo = new short[ResourceUtil.readShort(is = openRecord("img", 0,
                true))];
        images = new Image[imgINfo.length];
        for (int i = 0; i < imgINfo.length; i++) {
            imgINfo[i] = (short) ResourceUtil.readShort(is);
        }
        imgModData = new byte[ResourceUtil.readShort(is)][];
        for (int i = 0; i < imgModData.length; i++) {
            int iLen = ResourceUtil.readShort(is);
            imgModData[i] = new byte[iLen];
            ResourceUtil.readFully(is, imgModData[i], 0, iLen);
        }
        closeRecord(is);
    }

    /**
     * Each entry is a short n followed by 4n shorts. Example: n = 3 gives 12 shorts.
     */
    private static void loadMod() throws IOException {
        InputStream is;
        modData = new short[ResourceUtil.readShort(is = openRecord("mod", 0,
                true))][];
        for (int i = 0; i < modData.length; i++) {
            int iShort = ResourceUtil.readShort(is);
            modData[i] = new short[iShort << 2];
            for (int j = 0; j < (iShort << 2); j++) {
                modData[i][j] = (short) ResourceUtil.readShort(is);
            }
        }
        closeRecord(is);
    }

    /**
     * After one skipped byte come the number of 64-bit words per image bitset and per animation
     * bitset. The scans test images up to 93 and animations up to 21, which use words 0 and 1 and
     * word 0, so the counts must be at least 2 and 1.
     */
    private static void loadAddi() throws IOException {
        InputStream is = openRecord("addi", 0, true);
        ResourceUtil.readByte(is);
        int iImgCount = ResourceUtil.readByte(is);
        int iEventCount = ResourceUtil.readByte(is);
        ui_path_pic_bit = new long[2][iImgCount];
        ui_map_record = new short[2];
        ui_map_tiles = new short[2][1];
        ui_anim_bit = new long[2][iEventCount];
        // For each of the two ui ids: image words, animation words, the map record and one tile
        // short.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < iImgCount; j++) {
                ui_path_pic_bit[i][j] = ResourceUtil.readLong(is);
            }
            for (int j = 0; j < iEventCount; j++) {
                ui_anim_bit[i][j] = ResourceUtil.readLong(is);
            }
            ui_map_record[i] = (short) ResourceUtil.readShort(is);
            for (int j = 0; j <= 0; j++) {
                ui_map_tiles[i][j] = (short) ResourceUtil.readShort(is);
            }
        }
        // The path tables are made empty, so setPath indexes them only after something else
        // fills them.
        path_ui_id = new short[0];
        path_pic_bit = new long[0][iImgCount];
        path_anim_bit = new long[0][iEventCount];
        // 17 text page requests, then image and animation bitsets for two page ids.
        text_off = new int[17];
        for (int i = 0; i < 17; i++) {
            text_off[i] = ResourceUtil.readInt(is);
        }
        text_pic_bit = new long[2][iImgCount];
        text_anim_bit = new long[2][iEventCount];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < iImgCount; j++) {
                text_pic_bit[i][j] = ResourceUtil.readLong(is);
            }
            for (int j = 0; j < iEventCount; j++) {
                text_anim_bit[i][j] = ResourceUtil.readLong(is);
            }
        }
        closeRecord(is);
    }

    /**
     * Loads synchronously, outside checkFile, when a slot is empty, and records the key so a later
     * unload can free it. If the load fails, the error is printed and the slot's current content
     * is returned.
     */
    public static SpriteData getAnimation(int iAnimationIndex) {
        if (animations[iAnimationIndex] == null) {
            try {
                loadAnimation(iAnimationIndex);
                Integer b = new Integer(131072 | iAnimationIndex);
                if (!loadedFiles.contains(b)) {
                    loadedFiles.addElement(b);
                }
            }
            catch (Exception e) {
                System.out.println("LoadAnimation has error: " + e);
            }
        }

        return animations[iAnimationIndex];
    }

    private static void loadAnimation(int animationIndex) throws IOException {
        // A filled slot is never reread.
        if (animations[animationIndex] != null) {
            return;
        }
        InputStream is = openRecord("anim", animationIndex, true);
        animations[animationIndex] = new SpriteData();
        SpriteData a = animations[animationIndex];
        // A byte part count, then a rect short and an image short for each part.
        int partCount = ResourceUtil.readByte(is);
        a.partRects = new short[partCount];
        a.partImages = new short[partCount];

        for (int i = 0; i < partCount; i++) {
            a.partRects[i] = (short) ResourceUtil.readShort(is);
            a.partImages[i] = (short) ResourceUtil.readShort(is);
        }

        // For each frame: a byte part count, 5 shorts per part, and 4 bytes each of flags, masks
        // and anchors. Example: frame 3's flags are frameFlags[12] to frameFlags[15].
        int frameCount = ResourceUtil.readShort(is);
        a.framePartLists = new short[frameCount][];
        // Flags, masks and anchors hold 4 entries per frame, and part data holds 5 shorts per part.
        // Per animation there are count*2 bytes, 7 bytes and 4 shorts.
        a.frameFlags = new byte[frameCount << 2];
        a.frameMasks = new byte[frameCount << 2];
        a.frameAnchors = new byte[frameCount << 2];

        for (int i = 0; i < frameCount; i++) {
            int nParts = ResourceUtil.readByte(is);
            a.framePartLists[i] = new short[nParts * 5];

            for (int j = 0; j < nParts * 5; j++) {
                a.framePartLists[i][j] = (short) ResourceUtil.readShort(is);
            }

            for (int j = 0; j < 4; j++) {
                a.frameFlags[(i << 2) + j] = (byte) ResourceUtil.readByte(is);
            }

            for (int j = 0; j < 4; j++) {
                a.frameMasks[(i << 2) + j] = (byte) ResourceUtil.readByte(is);
            }

            for (int j = 0; j < 4; j++) {
                a.frameAnchors[(i << 2) + j] = (byte) ResourceUtil.readByte(is);
            }
        }

        // For each animation: a byte entry count, twice that many entry bytes, 7 motion bytes and
        // 4 bound shorts.
        int animationCount = ResourceUtil.readShort(is);
        a.frameEntryCounts = new byte[animationCount];
        a.motions = new byte[animationCount * 7];
        a.frameEntries = new byte[animationCount][];
        a.frameBounds = new short[animationCount << 2];

        for (int i = 0; i < animationCount; i++) {
            int count = ResourceUtil.readByte(is);
            int iSize = count << 1;
            a.frameEntryCounts[i] = (byte) count;
            a.frameEntries[i] = new byte[iSize];
            int k = i * 7;

            for (int j = 0; j < iSize; j++) {
                a.frameEntries[i][j] = (byte) ResourceUtil.readByte(is);
            }

            for (int j = 0; j < 7; j++) {
                a.motions[k + j] = (byte) ResourceUtil.readByte(is);
            }

            k = i << 2;

            for (int j = 0; j < 4; j++) {
                a.frameBounds[k + j] = (short) ResourceUtil.readShort(is);
            }
        }

        closeRecord(is);
    }

    /**
     * Expects a filled slot, since its fields are written. Clearing the fields as well as the slot
     * means anything else holding this SpriteData also sees them empty.
     */
    private static void unloadAnimation(int iID) {
        SpriteData a = animations[iID];
        a.partRects = null;
        a.partImages = null;
        a.frameEntries = null;
        a.frameEntryCounts = null;
        a.motions = null;
        a.framePartLists = null;
        a.frameFlags = null;
        a.frameMasks = null;
        a.frameAnchors = null;
        a.frameBounds = null;
        animations[iID] = null;
    }

    /**
     * Same length-prefixed table as loadLayout, but each offset points at an entry's length field,
     * not past it. Every record starts without a live sprite (-1), and refreshScene then creates
     * the ones in view.
     */
    private static void loadScene(int iFileID) throws IOException {
        InputStream is = openRecord("scn", iFileID, true);
        int w = getLength(iFileID, true);
        sceneData = new byte[w];
        ResourceUtil.readFully(is, sceneData, 0, sceneData.length);
        closeRecord(is);
        int iOff = 0;
        int iColNum = ResourceUtil.readShortAt(sceneData, 0);
        sceneOffsets = new int[iColNum];
        spriteSlots = new short[iColNum];
        for (int i = 0; i < iColNum; i++) {
            spriteSlots[i] = -1;
        }
        iOff += 2;
        for (int i = 0; i < iColNum; i++) {
            sceneOffsets[i] = iOff;
            int iLen = ResourceUtil.readShortAt(sceneData, iOff);
            iOff += 2;
            iOff += iLen;
        }
        sceneCount = iColNum;

        refreshScene();
    }

    /**
     * Resets all 135 pooled units, not just the live ones, and empties the record-to-slot map.
     */
    private void unloadScene() {
        sceneData = null;
        if (spriteSlots != null) {
            for (int i = 0; i < spriteSlots.length; i++) {
                spriteSlots[i] = -1;
            }
        }
        for (int i = 0; i < 135; i++) {
            sprites[i].reset();
        }
        spriteCount = 0;
    }

    /**
     * Example: info 0x0302 loads "i3.png" with blob index 1. A low byte of 0 gives index -1, and
     * the PNG is loaded as is.
     */
    private static void loadImage(int imageIndex) {
        if (images[imageIndex] != null) {
            return;
        }
        int iPath = (imgINfo[imageIndex] >> 8) & 0xFF;
        int iID = (imgINfo[imageIndex] & 0xFF) - 1;
        String s = "i" + iPath + ".png";
        if (iID < 0) {
            images[imageIndex] = ResourceUtil.loadImage(s);
        } else {
            images[imageIndex] = ResourceUtil.loadPngWithData(s, imgModData[iID]);
        }
    }

    /**
     * Out-of-range or empty slots are left alone.
     */
    private static void unloadImage(int imageIndex) {
        if (imageIndex < images.length && images[imageIndex] != null) {
            images[imageIndex] = null;
        }
    }

    /**
     * Loads on demand and records the key, so an unload can free it later.
     */
    public static Image getImage(int imageIndex) {
        if (images[imageIndex] == null) {
            loadImage(imageIndex);
            Integer b = new Integer(917504 | imageIndex);
            if (!loadedFiles.contains(b)) {
                loadedFiles.addElement(b);
            }
        }
        return images[imageIndex];
    }

    public static int getImageWidth(int imageIndex) {
        return getImage(imageIndex).getWidth();
    }

    public static int getImageHeight(int imageIndex) {
        return getImage(imageIndex).getHeight();
    }

    /**
     * After a skipped byte and a short segment count, each segment is a short length, a short time
     * and a body. The length includes the time field. Example: a segment at offset 3 with length
     * 10 has its time at 5 and its body at 7, and the next segment starts at 15.
     */
    private void runCinema(int iFileID) throws IOException {
        InputStream is = openRecord("cinema", iFileID, true);
        int w = getLength(iFileID, true);
        cineData = new byte[w];
        ResourceUtil.readFully(is, cineData, 0, cineData.length);
        closeRecord(is);
        int iOff = 0;
        ResourceUtil.unsignedByteAt(cineData, 0);
        iOff++;
        cineRecordNum = ResourceUtil.readShortAt(cineData, 1);
        cineTimes = new short[cineRecordNum];
        cineOff = new int[cineRecordNum];
        iOff += 2;
        for (int i = 0; i < cineRecordNum; i++) {
            int iLen = ResourceUtil.readShortAt(cineData, iOff);
            iOff += 2;
            cineTimes[i] = (short) ResourceUtil.readShortAt(cineData, iOff);
            iOff += 2;
            cineOff[i] = iOff;
            iOff += iLen - 2;
        }
        // Playback restarts at tick 0 with the first segment, which is run at once.
        cinePlayID = 0;
        cinePlayTmp = 0;
        playCinemaAction();
    }

    /**
     * A short count followed by UTF strings, the same layout as loadTalk.
     */
    private static void loadCinemaText(int iID) throws IOException {
        InputStream is = openRecord("ctext", iID, true);
        int iCount = ResourceUtil.readShort(is);
        cineText = new String[iCount];
        DataInputStream dis = new DataInputStream(is);
        for (int i = 0; i < iCount; i++) {
            cineText[i] = dis.readUTF();
        }
        closeRecord(is);
    }

    private static void unloadCinemaText() {
        cineText = null;
    }

    /**
     * An empty string stands in for missing text.
     */
    private static String getCinemaText(int index) {
        if (cineText != null && index >= 0 && index < cineText.length) {
            return cineText[index];
        }
        return "";
    }

    private static void unloadAudio(int iID) {
        MusicPlayer.clearSong(iID);
    }

    // 文件头：记录数，随后为各记录的结束偏移（每项4字节）
    private static InputStream openRecord(String name, int index, boolean flag) {
        // The number of 4-byte entries comes first, then the entries. After the header, the stream
        // skips to the end offset of the previous record. Record 0 starts right after the header.
        // Example: end offsets {120, 300} put record 2 at 300 bytes past the header.
        String path = "/" + name + ".bin";
        InputStream is = path.getClass().getResourceAsStream(path);
        dataBuffer = new byte[(record_max = ResourceUtil.readShort(is)) << 2];

        ResourceUtil.readFully(is, dataBuffer, 0, record_max << 2);

        int iOff = 0;
        if (index > 0) {
            iOff = ResourceUtil.readIntAt(dataBuffer, (index - 1) << 2);
        }

        ResourceUtil.skipBytes(is, iOff);
        return is;
    }

    /**
     * This uses the header that the last openRecord left in dataBuffer, so call it after openRecord and
     * before closeRecord, which nulls that buffer. Example: end offsets 120 and 300 give record 1 a
     * length of 300 - 120 = 180 bytes.
     */
    private static int getLength(int index, boolean flag) {
        int iOff = 0;
        if (index > 0) {
            iOff = ResourceUtil.readIntAt(dataBuffer, (index - 1) << 2);
        }
        return ResourceUtil.readIntAt(dataBuffer, index << 2) - iOff;
    }

    /**
     * Every open must be paired with this, after any getLength call.
     */
    private static void closeRecord(InputStream dataInputStream) throws IOException {
        dataInputStream.close();
        dataBuffer = null;
    }

    /**
     * Only records without a live sprite are tested. After spawning, every live sprite is updated
     * from the last slot down, and the camera is refreshed.
     */
    public static void refreshScene() {
        for (int i = 0; i < sceneCount; i++) {
            if (spriteSlots[i] == -1) {
                boolean canPlayInterface = true;
                if (i < 10000) {
                    iOff = sceneOffsets[i];
                    // Bit 0x10 marks the record as a sprite to create. Bit 0x8 skips the view
                    // test. Otherwise the record's bounds (+10 to +16) must overlap the view
                    // rectangle from viewX, viewY by viewportWidth, viewportHeight.
                    recordFlags = sceneData[iOff + 4];
                    canPlayInterface = ((recordFlags & 0x10) != 0);
                    if (canPlayInterface) {
                        if ((recordFlags & 0x8) == 0) {
                            int leftOff = ResourceUtil.readShortAt(sceneData, iOff + 10);
                            int topOff  = ResourceUtil.readShortAt(sceneData, iOff + 12);
                            if (TileMap.viewX + TileMap.viewportWidth  < leftOff || TileMap.viewY + TileMap.viewportHeight < topOff) {
                                canPlayInterface = false;
                            } else {
                                int rightOff  = ResourceUtil.readShortAt(sceneData, iOff + 14);
                                int bottomOff = ResourceUtil.readShortAt(sceneData, iOff + 16);
                                if (TileMap.viewX > rightOff || TileMap.viewY > bottomOff) {
                                    canPlayInterface = false;
                                } else {
                                    canPlayInterface = true;
                                }
                            }
                        }
                    }
                }

                if (canPlayInterface) {
                    loadSprite(i);
                }
            }
        }

        // Counting down means that if a sprite's update releases it, the swap-remove moves an
        // already-updated sprite into its slot.
        for (int m1x = spriteCount - 1; m1x >= 0; m1x--) {
            sprites[m1x].update();
        }

        TileMap.updateCamera(true);
    }

    /**
     * Ids below 10000 are scene records and are loaded on demand. Other ids are looked up by team
     * over the whole pool, dead slots included.
     */
    public static Unit getSprite(int i) {
        if (i < 10000) {
            return loadSprite(i);
        } else {
            for (int j = 0; j < sprites.length; j++) {
                if (sprites[j].team == i) {
                    return sprites[j];
                }
            }
        }
        return null;
    }

    public static Unit loadSprite(int id) {
        if (id < 0 || id >= sceneCount) {
            return null;
        }

        // spriteSlots maps a script record to its slot in sprites, with -1 meaning no live sprite. A
        // second request for the same record returns the existing sprite instead of creating a
        // duplicate.
        if (spriteSlots[id] == -1) {
            int scriptID = id;

            // This sets bit 0x10 in byte 4 of the sprite's script record, the same bit refreshScene
            // tests. A record loaded once stays a candidate for later scene loads.
            sceneData[sceneOffsets[scriptID] + 4] |= 16;
            // The new sprite takes the first free slot, since the live sprites fill
            // sprites[0..spriteCount).
            newSprite = sprites[spriteCount];
            newSprite.index = spriteCount;
            newSprite.team = scriptID;

            newSprite.load(sceneData, sceneOffsets[scriptID]);

            spriteSlots[scriptID] = spriteCount;
            spriteCount++;
            return newSprite;
        } else {
            return sprites[spriteSlots[id]];
        }
    }

    /**
     * Returns null when all 135 slots are in use. The id becomes the team, and ids of 10000 or
     * more keep releaseSprite from touching scene records.
     */
    public static Unit createSprite(int style, int x, int y, int dir, boolean canPlaySound, int group, int id) {
        if (spriteCount >= 135) {
            return null;
        }
        newSprite = sprites[spriteCount];
        newSprite.index = spriteCount;
        newSprite.team = id;
        newSprite.spawn(style, x, y, dir, false);
        spriteCount++;
        return newSprite;
    }

    /**
     * Example: with 5 live sprites, releasing index 1 drops the count to 4, moves the sprite from
     * slot 4 into slot 1, sets its index to 1, and parks the released object in slot 4.
     */
    public static void releaseSprite(Unit e) {
        int scriptID;
        // Only sprites backed by a script record (id below 10000) write their state back and free
        // their spriteSlots entry. Spawned sprites have no record.
        if ((scriptID = e.team) < 10000) {
            e.save(sceneData, sceneOffsets[scriptID]);
            spriteSlots[scriptID] = -1;
        }
        spriteCount--;
        // This is a swap-remove. The last live sprite moves into the freed slot, so
        // sprites[0..spriteCount) stays dense. Its index and its spriteSlots entry are rewritten to
        // match. The released object is parked at the old end so the array keeps the same set of
        // objects.
        if (e.index != spriteCount) {
            short i = e.index;
            sprites[i] = sprites[spriteCount];
            sprites[i].index = i;
            sprites[spriteCount] = e;
            if (sprites[i].team < 10000) {
                spriteSlots[sprites[i].team] = i;
            }
        }
        // Reset comes last, after save has written the sprite's state into its record.
        e.reset();
    }

    public static boolean isInside(int x1, int y1, int x2, int y2) {
        // This is the same overlap test as in refreshScene: false when the box lies fully right of
        // or below the view, or fully left of or above it.
        if (TileMap.viewX + TileMap.viewportWidth < x1 || TileMap.viewY + TileMap.viewportHeight < y1) {
            return false;
        } else if (TileMap.viewX > x2 || TileMap.viewY > y2) {
            return false;
        }
        return true;
    }

    // 按 z 升序快速排序，同时调换 drawOrder 中的索引
    private static void sort(int x, int y, int[] z) {
        // This quicksort orders z ascending using z[y] as the pivot. Every swap in z is mirrored
        // in drawOrder, so drawOrder ends up as sprite indices sorted by the key. The j != x test
        // keeps the downward scan from running below the range.
        if (y <= x) {
            return;
        }

        int i = x - 1;
        int j = y;
        int a = z[y];
        while (true) {
            do {
                i++;
            } while (z[i] < a);

            do {
                j--;
            } while (a < z[j] && j != x);

            if (j == x || (i >= j)) {
                break;
            }
            swap(z, i, j);
            swap(drawOrder, i, j);
        }

        swap(z, i, y);
        swap(drawOrder, i, y);
        sort(x, i - 1, z);
        sort(i + 1, y, z);
    }

    /**
     * Exchanges two entries in place. sort calls it on both the key array and drawOrder.
     */
    private static void swap(int[] index, int m, int n) {
        int swap = index[m];
        index[m] = index[n];
        index[n] = swap;
    }

    public static void drawSprites() {
        // Sprites are drawn in order of posY, so lower sprites are painted over higher ones.
        // drawOrder starts as the identity mapping and is reordered together with the keys.
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[i] = i;
            drawKeys[i] = sprites[i].y;
        }
        sort(0, spriteCount - 1, drawKeys);
        // The first pass draws every sprite except kinds 11, 13 to 16, 18 and 19. The second pass
        // draws those kinds on top, so both groups are in y order but that group always covers the
        // first.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[drawOrder[i]].kind != 17) {
                if (sprites[drawOrder[i]].kind < 13 || sprites[drawOrder[i]].kind > 16) {
                    if (sprites[drawOrder[i]].kind != 18) {
                        if (sprites[drawOrder[i]].kind != 19) {
                            if (sprites[drawOrder[i]].kind != 11) {
                                sprites[drawOrder[i]].draw(g, TileMap.viewX, TileMap.viewY);
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[drawOrder[i]].kind >= 13 && sprites[drawOrder[i]].kind <= 16 || sprites[drawOrder[i]].kind == 18 || sprites[drawOrder[i]].kind == 19 || sprites[drawOrder[i]].kind == 11) {
                sprites[drawOrder[i]].draw(g, TileMap.viewX, TileMap.viewY);
            }
        }
    }

    /**
     * Queues the unload of a page's images, animations, layout and dialog text, then marks no page
     * as current.
     */
    private static void releasePage(int pageID) {
        if (pageID != -1) {
            for (int i = 0; i < 94; i++) {
                if ((text_pic_bit[pageID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                    addUnload(917504, i);
                }
            }
            for (int i = 0; i < 22; i++) {
                if ((text_anim_bit[pageID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                    addUnload(131072, i);
                }
            }
            addUnload(786432, pageID);
            addUnload(851968, pageID);
        }
        iTmpFileID = -1;
    }

    /**
     * The previous ui's resources are queued for unload and the new ui's for load. A resource in
     * both sets has its unload cancelled by addLoad and is kept. Example: animation 4 used by both
     * uis stays loaded. The HUD is switched to mode 0.
     */
    public static void setUi(int iID) {
        if (playingID != -1) {
            int iPlayingID = playingID;
            if (playingID != -1) {
                for (int i = 0; i < 22; i++) {
                    if ((ui_anim_bit[iPlayingID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                        addUnload(131072, i);
                    }
                }
                for (int i = 0; i < 94; i++) {
                    if ((ui_path_pic_bit[iPlayingID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                        addUnload(917504, i);
                    }
                }
                addUnload(720896, iPlayingID);
                addUnload(393216, iPlayingID);
                addUnload(524288, iPlayingID);
            }
            playingID = -1;
        }
        for (int i = 0; i < 22; i++) {
            if ((ui_anim_bit[iID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                addLoad(131072, i);
            }
        }
        for (int i = 0; i < 94; i++) {
            if ((ui_path_pic_bit[iID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                addLoad(917504, i);
            }
        }
        addLoad(720896, iID);
        addLoad(393216, iID);
        addLoad(524288, iID);
        playingID = iID;
        Hud.setMode(0);
    }

    public static void setPath(int iID, boolean loadGameMap) {
        if (m_iTmpScriptID != -1) {
            int iTmpIndex = m_iTmpScriptID;
            if (m_iTmpScriptID != -1) {
                for (int i = 0; i < 22; i++) {
                    if ((path_anim_bit[iTmpIndex][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                        addUnload(131072, i);
                    }
                }
                for (int i = 0; i < 94; i++) {
                    if ((path_pic_bit[iTmpIndex][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                        addUnload(917504, i);
                    }
                }
                addUnload(262144, iTmpIndex);
                addUnload(196608, iTmpIndex);
            }
            m_iTmpScriptID = -1;
        }
        // The ui is switched when this path needs a different one, or when loadGameMap is false.
        if (path_ui_id[iID] != playingID || !loadGameMap) {
            setUi(path_ui_id[iID]);
        }
        for (int i = 0; i < 22; i++) {
            if ((path_anim_bit[iID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                addLoad(131072, i);
            }
        }
        for (int i = 0; i < 94; i++) {
            if ((path_pic_bit[iID][i / 64] & (LOWEST_BIT << (i % 64))) != 0) {
                addLoad(917504, i);
            }
        }
        // The path's cinema text and cinema record are queued. Loading the cinema record starts
        // playback through runCinema.
        addLoad(262144, iID);
        addLoad(196608, iID);
        m_iTmpScriptID = iID;
        Hud.setMode(1);
    }

    private void unloadLayout() {
        uiData = null;
        uiOff = null;
    }

    private void unloadMap() {
        TileMap.unload();
    }

    private void unloadText() {
        m_strNormal = null;
    }

    private void unLoadAudio(int iID) {
        unloadAudio(iID);
    }

    private void unloadTalk() {
        m_strDlg = null;
    }

    private void unloadCinema() {
        cineData = null;
        cineTimes = null;
        cineOff = null;
        cinePlayID = 0;
        cinePlayTmp = 0;
    }

    /**
     * Runs the segment whose time equals the current tick. A segment holds a byte count of general
     * events, each a type byte and arguments, then a byte count of sprite events, each a short
     * sprite id, a type byte and arguments. General types 15 to 18 return at once without
     * advancing the segment or the tick. Otherwise the segment index advances, and the tick
     * advances on every completed call.
     */
    private void playCinemaAction() {
        if (cinePlayID == cineTimes[cinePlayTmp]) {
            int index = cinePlayTmp;
            int iOff = cineOff[index];
            int nSprites = ResourceUtil.unsignedByteAt(cineData, iOff);
            iOff++;
            int iSpriteStartIndex = 0;
            while (true) {
                // 为 true 时本段中止，段号与时间均不推进
                boolean stopped;
                if (iSpriteStartIndex < nSprites) {
                    int spriteID = ResourceUtil.unsignedByteAt(cineData, iOff);
                    iOff++;
                    switch (spriteID) {
                        case 0: {
                            int eid = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            int textID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            Hud.showMessage(eid, getCinemaText(textID));
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 1: {
                            int frameID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            int style = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            int x = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            int y = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            int dir = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            Unit cineSprite = createSprite(style, x, y, dir, false, 0, frameID);
                            // Sprites created or touched by the cinema have flag 3 set.
                            cineSprite.flags[3] = true;
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 5: {
                            int idx = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            int style = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            boolean loadGameMap = ResourceUtil.unsignedByteAt(cineData, iOff) == 1;
                            iOff++;
                            boolean canPlaySound = ResourceUtil.unsignedByteAt(cineData, iOff) == 1;
                            iOff++;
                            FrameTable.spawnByType(idx, style, loadGameMap, canPlaySound);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 6: {
                            int frameID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            int dx = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            int iW = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            // A stored width or height of -1 stands for the current screen size.
                            if (iW == -1) {
                                iW = w;
                            }
                            int iH = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            if (iH == -1) {
                                iH = h;
                            }
                            int y = ResourceUtil.readIntAt(cineData, iOff);
                            iOff += 4;
                            int c1 = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            FrameTable.addEntry(frameID, dx, iW, iH, y, c1);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 7: {
                            int hid = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            int xa = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            boolean ax = ResourceUtil.unsignedByteAt(cineData, iOff) == 1;
                            iOff++;
                            boolean ay = ResourceUtil.unsignedByteAt(cineData, iOff) == 1;
                            iOff++;
                            boolean az = ResourceUtil.unsignedByteAt(cineData, iOff) == 1;
                            iOff++;
                            FrameTable.spawnEmpty(hid, xa, ax, ay, az);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 8: {
                            int gid = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            TileMap.handleEvent(gid);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 9: {
                            int time = ResourceUtil.readIntAt(cineData, iOff);
                            iOff += 4;
                            if (m_bVibrate) {
                                Display.getDisplay(midlet).vibrate(time);
                            }
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 10: {
                            int iSoundID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            // Read as a signed byte, so a stored 0xFF gives -1, which playSound
                            // treats as looping.
                            int iLoop = cineData[iOff];
                            iOff++;
                            playSound(iSoundID, iLoop);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 11: {
                            int iSoundID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            iOff++;
                            stopSound();
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 12: {
                            int x = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            int y = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            int m = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            int maxTime = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            TileMap.setTargetPosition(x, y, m == 0);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 13: {
                            int lockID = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            // The lock id becomes a one-bit mask. Example: 3 gives 8.
                            Hud.activate(1 << lockID);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 14: {
                            boolean show = ResourceUtil.unsignedByteAt(cineData, iOff) == 1;
                            iOff++;
                            Hud.setTickPending(show);
                            iSpriteStartIndex++;
                            continue;
                        }

                        case 18: {
                            int iID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            requestLoad(iID);
                            stopped = true;
                            break;
                        }

                        case 17: {
                            int iPathID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            setPath(iPathID, true);
                            stopped = true;
                            break;
                        }

                        case 15: {
                            int key = ResourceUtil.unsignedByteAt(cineData, iOff);
                            Hud.setMode(0);
                            stopped = true;
                            break;
                        }

                        case 16: {
                            int iID = ResourceUtil.readShortAt(cineData, iOff);
                            iOff += 2;
                            setUi(iID);
                            stopped = true;
                            break;
                        }

                        default:
                            DebugLog.log("普通事件[" + spriteID + "]未处理！");
                            iSpriteStartIndex++;
                            continue;
                    }
                } else {
                    // After all general events run, the sprite events follow in the same segment.
                    int nSpriteEvents = ResourceUtil.unsignedByteAt(cineData, iOff);
                    iOff++;

                    for (int i = 0; i < nSpriteEvents; i++) {
                        int sID = ResourceUtil.readShortAt(cineData, iOff);
                        iOff += 2;
                        // Ids below 10000 create the sprite from its scene record if it is not yet
                        // live.
                        Unit sprite = getSprite(sID);
                        if (sprite == null) {
                            System.out.println("error 精灵ID: " + sID);
                        } else {
                            sprite.flags[3] = true;
                            int byteID = ResourceUtil.unsignedByteAt(cineData, iOff);
                            iOff++;
                            switch (byteID) {
                                case 0: {
                                    int eid = ResourceUtil.unsignedByteAt(cineData, iOff);
                                    iOff++;
                                    int textID = ResourceUtil.readShortAt(cineData, iOff);
                                    iOff += 2;
                                    Hud.showMessage(eid, getCinemaText(textID));
                                    break;
                                }
                                case 1: {
                                    int action = ResourceUtil.unsignedByteAt(cineData, iOff);
                                    iOff++;
                                    sprite.setAnimation(action, true);
                                    break;
                                }

                                case 2: {
                                    byte style = cineData[iOff];
                                    iOff++;
                                    sprite.setFlagBits(style);
                                    break;
                                }

                                case 3:
                                    // This reads exactly spriteIds.length shorts, so the record must
                                    // match the sprite's parameter count.
                                    for (int k = 0; k < sprite.spriteIds.length; k++) {
                                        sprite.spriteIds[k] = (short) ResourceUtil.readShortAt(cineData, iOff);
                                        iOff += 2;
                                    }
                                    break;

                                case 4: {
                                    int iMode = ResourceUtil.unsignedByteAt(cineData, iOff);
                                    iOff++;
                                    int iAngle = ResourceUtil.readShortAt(cineData, iOff);
                                    iOff += 2;
                                    break;
                                }

                                case 5: {
                                    iOff++;
                                    sprite.setIdle(true);
                                    break;
                                }

                                case 6: {
                                    int posX = ResourceUtil.readShortAt(cineData, iOff);
                                    iOff += 2;
                                    int posY = ResourceUtil.readShortAt(cineData, iOff);
                                    iOff += 2;
                                    sprite.x = posX;
                                    sprite.y = posY;
                                    break;
                                }

                                case 7: {
                                    // Signed bytes, so speeds and accelerations may be negative.
                                    int speedX = cineData[iOff];
                                    iOff++;
                                    int speedY = cineData[iOff];
                                    iOff++;
                                    sprite.velocityX = speedX;
                                    sprite.velocityY = speedY;
                                    break;
                                }

                                case 8: {
                                    int shakeX = cineData[iOff];
                                    iOff++;
                                    int shakeY = cineData[iOff];
                                    iOff++;
                                    sprite.accelX = shakeX;
                                    sprite.accelY = shakeY;
                                    break;
                                }

                                case 9: {
                                    // Skips the number of bytes given by the count.
                                    int ip = cineData[iOff];
                                    iOff++;

                                    for (int j = 0; j < ip; j++) {
                                        iOff++;
                                    }
                                    break;
                                }

                                case 10: {
                                    // Only a stored 1 sets flag 4. Any other value clears it.
                                    boolean visible = (cineData[iOff] == 1);
                                    iOff++;
                                    sprite.flags[4] = visible;
                                    break;
                                }

                                default:
                                    DebugLog.log("精灵事件[" + byteID + "]未处理！");
                                    break;
                            }
                        }
                    }
                    stopped = false;
                }
                if (!stopped) {
                    cinePlayTmp++;
                    break;
                }
                return;
            }
        }

        cinePlayID++;
    }

    private static void loadTasks() throws IOException {
        DataInputStream taskFile;
        // Both lists are appended to, not replaced, so loading again adds duplicates.
        short tasksCount = (taskFile = new DataInputStream(openRecord("task", 0, true))).readShort();
        for (int i = 0; i < tasksCount; i++) {
            LevelReader task = LevelReader.read(taskFile);
            tasks.addElement(task);
        }
        short sideTasksCount = taskFile.readShort();
        for (int i = 0; i < sideTasksCount; i++) {
            LevelReader task = LevelReader.read(taskFile);
            sideTasks.addElement(task);
        }
        closeRecord(taskFile);
    }

    /**
     * A short count followed by UTF strings, kept as the title texts.
     */
    private static void loadTitleText() throws IOException {
        InputStream is;
        int iCount = ResourceUtil.readShort(is = openRecord("ttext", 0, true));
        titleData = new String[iCount];
        DataInputStream dis = new DataInputStream(is);
        for (int i = 0; i < iCount; i++) {
            titleData[i] = dis.readUTF();
        }
        closeRecord(is);
    }
}
