/*
 * Runs a small game's screen flow through states 0 to 3, kept in the state field. handleCommand
 * takes numeric codes: it loads data-driven pages from binary streams into the shared InputMapper,
 * selects UI sets and paths, and moves between the splash (1), menu pages (2) and play (3).
 * handleAction and updateGame send input and ticks to the page while it is enabled, to Hud in
 * state 3, or to the splash in state 1. paintScene draws by state and page id, then the enabled
 * page and soft keys, or in frame 2 a centred text overlay. A static table saves each page's
 * selected row, so going back to a page restores its selection.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import mobile.RichTextRenderer;
import mobile.GameScreen;
import mobile.InputMapper;
import mobile.ListItem;
import mobile.MusicPlayer;
import mobile.ScrollList;

public final class AppController {
    /**
     * Shared text drawn by the frame-2 overlay; it is laid out once per constructor call, and its
     * width and height are cached in the next two fields for centring.
     */
    private static RichTextRenderer loadingText;
    private static int textWidth;
    private static int textHeight;
    /**
     * 0 until a command sets it; 1 while the splash runs (code 5000); 2 for data-driven pages
     * (5001, 3004); 3 for play under Hud control (3000, resetToMenu).
     */
    private int state;
    /**
     * Static, so it outlives any one controller; event 3 sets it only in state 3, and in the shown
     * code only code 3004 clears it.
     */
    private static boolean suspendedInPlay;
    /**
     * One page object reused for every page load; handleCommand resets it and sets its state to
     * the new page id before filling it from the stream.
     */
    private InputMapper game;
    /**
     * Maps a page id, as a decimal string, to that page's last selected index, also stored as a
     * string; it is shared by all instances.
     */
    private static Hashtable savedValues;
    /**
     * Holds the short read after the two slot values of the last loaded page; it stays -1 until a
     * page loads.
     */
    private int nextPageId;
    private SplashScreen splash;
    private String moreGamesUrl;

    public AppController() {
        this.game = new InputMapper();
        this.nextPageId = -1;
        this.splash = null;
        this.moreGamesUrl = "http://games.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID";
        (AppController.loadingText = new RichTextRenderer()).load(18, 0, 0, false);
        AppController.loadingText.setText("...\u52a0\u8f7d\u4e2d...");
        // layout returns the width the text takes when wrapped to the screen width, and
        // getContentHeight is read after it, so both describe the same layout.
        AppController.textWidth = AppController.loadingText.layout(GameScreen.getScreenWidth());
        AppController.textHeight = AppController.loadingText.getContentHeight();
    }
    
    /**
     * Looks up the current page id in savedValues. A page never left before gives null, parseInt
     * throws, the exception is caught, and the result is 0, the first row.
     */
    private int loadSavedValue() {
        if (this.game == null || this.game.getMenu() == null) {
            return 0;
        }
        final String pageVal = (String)AppController.savedValues.get(String.valueOf(this.game.getState()));
        int listPos = 0;
        try {
            listPos = Integer.parseInt(pageVal);
        }
        catch (Exception e) {}
        return listPos;
    }
    
    /**
     * Hands control to Hud. It disables the page, clears soft keys and held keys, and enters state
     * 3, where updateGame and handleAction call Hud instead of the page.
     */
    private void resetToMenu() {
        this.game.setEnabled(false);
        GameScreen.clearSoftKeys();
        GameScreen.resetKeys();
        this.state = 3;
    }
    
    /**
     * Code 5001 goes to handleCommand, which moves to state 2 and either initialises resources or
     * loads page 8, depending on arg1.
     */
    public static void onSplashDone() {
        GameScreen.requestLoad(5001);
    }
    
    private static void drawHeader(final Graphics g) {
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(31), g, GameScreen.getHalfWidth(), 0, Graphics.HCENTER | Graphics.TOP);
    }
    
    private static void drawMainMenu(final Graphics g) {
        GraphicsUtil.resetClip(g);
        // Fills the whole screen with black before the centred image 30, so nothing from the
        // previous frame shows around it.
        GraphicsUtil.fillColorRect(g, 0, 0, GameScreen.w, GameScreen.h, 0);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(30), g, GameScreen.getHalfWidth(), GameScreen.getHalfHeight(), Graphics.HCENTER | Graphics.VCENTER);
    }
    
    private static void drawPageBackground(final Graphics g) {
        GraphicsUtil.resetClip(g);
        // Paints one solid colour, then stacks images 33 to 36 down the screen: 34 is drawn under
        // 33 and again under the half-height point, and tile set 8 is drawn over the whole screen
        // last.
        GraphicsUtil.fillColorRect(g, 0, 0, GameScreen.w, GameScreen.h, 16772968);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(33), g, GameScreen.getHalfWidth(), 0, Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(34), g, GameScreen.getHalfWidth(), GameScreen.getImageHeight(33), Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(35), g, GameScreen.getHalfWidth(), GameScreen.getHalfHeight(), Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(36), g, GameScreen.getHalfWidth(), GameScreen.getScreenHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        GraphicsUtil.drawAlignedImage(GameScreen.getImage(34), g, GameScreen.getHalfWidth(), GameScreen.getHalfHeight() + GameScreen.getImageHeight(33), Graphics.HCENTER | Graphics.TOP);
        FrameTable.drawTiles(g, FrameTable.images, 8, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
    
    private static void drawMusicLabel(final Graphics g) {
        // Label 8 is shown while music is on and label 9 while it is off, so the page shows the
        // setting that code 3007 toggles.
        Hud.drawLabel(g, MusicPlayer.isMusicEnabled() ? 8 : 9, GameScreen.getHalfWidth(), GameScreen.getHalfHeight());
    }
    
    public static void showScreen(final int framesetId) {
        GameScreen.requestLoad(framesetId);
    }
    
    public final int getState() {
        return this.state;
    }
    
    public final void handleEvent(final int event) {
        switch (event) {
            // Event 1 (start) requests code 5000, which handleCommand turns into state 1 with the
            // splash overlay.
            case 1: {
                GameScreen.requestLoad(5000);
                break;
            }
            // Event 3 (the end of a suspend) is only noted, and only in state 3. Other states
            // ignore it.
            case 3: {
                if (this.state == 3) {
                    AppController.suspendedInPlay = true;
                    break;
                }
                break;
            }
            case 2: {
                break;
            }
        }
    }
    
    /**
     * The step argument is not read; the result is 0 unless state 3 hands back the value of
     * Hud.tick.
     */
    public final int updateGame(final int step) {
        // After a suspend in play, the page does not tick even if enabled. In state 3 the Hud
        // tick result is returned instead.
        if (this.game.isEnabled() && !AppController.suspendedInPlay) {
            this.game.applySlots();
            this.game.tick();
        }
        else if (this.state == 3) {
            return Hud.tick();
        }
        return 0;
    }
    
    /**
     * The page gets input first when enabled; otherwise Hud gets it in state 3, and the splash
     * only while its phase is 24.
     */
    public final void handleAction() {
        if (this.game.isEnabled()) {
            this.game.dispatchKeys();
            this.game.handleKey();
        }
        else if (this.state == 3) {
            Hud.updateGame();
        }
        else if (this.state == 1 && this.splash.phase == 24) {
            // Key 5 moves the splash past phase 24, turns music on and plays sound 2; key 2 moves
            // it on with music left as it is.
            if (GameScreen.isPressed(5)) {
                ++this.splash.phase;
                MusicPlayer.setMusicEnabled(true);
                GameScreen.playSound(2, 1);
            }
            if (GameScreen.isPressed(2)) {
                ++this.splash.phase;
            }
        }
    }
    
    /**
     * Always returns 0. Frame 1 draws the scene and frame 2 draws the text overlay; the overlay is
     * skipped in states 0 and 1.
     */
    public final int paintScene(final int step, final int frame) {
        final Graphics g = GameScreen.getGraphics();
        if (frame == 1) {
            switch (this.state) {
                case 1: {
                    // Returns early, so the splash frame draws no page and no soft keys.
                    this.splash.paint(g);
                    return 0;
                }
                case 2: {
                    switch (this.game.getState()) {
                        case 1: {
                            drawPageBackground(g);
                            Hud.paint(g);
                            GraphicsUtil.drawAlignedImage(GameScreen.getImage(48), g, GameScreen.getHalfWidth(), 8, Graphics.HCENTER | Graphics.TOP);
                            Hud.drawLabel(g, 10, GameScreen.getHalfWidth(), 14);
                            Hud.drawSideIcons(g, 19, 20);
                            break;
                        }
                        case 4: {
                            drawPageBackground(g);
                            drawMusicLabel(g);
                            break;
                        }
                        case 2: {
                            drawPageBackground(g);
                            GraphicsUtil.resetClip(g);
                            GraphicsUtil.drawAlignedImage(GameScreen.getImage(48), g, GameScreen.getHalfWidth(), 8, Graphics.HCENTER | Graphics.TOP);
                            Hud.drawLabel(g, 16, GameScreen.getHalfWidth(), 14);
                            GraphicsUtil.resetClip(g);
                            // Lays out four cells in a 2 by 2 grid centred on the screen: the
                            // column is gIndex % 2 and the row is gIndex / 2, and the second row
                            // moves down by another half of image 37's height. For gIndex 3, x =
                            // halfWidth and y = halfHeight + gapHeight2.
                            final int unitWidth = GameScreen.getImageWidth(62);
                            final int unitHeight = GameScreen.getImageHeight(62);
                            final int gapHeight = GameScreen.getImageHeight(37) >> 2;
                            final int gapHeight2 = GameScreen.getImageHeight(37) >> 1;
                            for (int gIndex = 0; gIndex < 4; ++gIndex) {
                                final int offsetX = unitWidth * (gIndex % 2);
                                final int offsetY = unitHeight * (gIndex / 2);
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(62 + gIndex), g, GameScreen.getHalfWidth() - unitWidth + offsetX, GameScreen.getHalfHeight() - unitHeight + offsetY + gapHeight2 * (gIndex / 2), Graphics.TOP | Graphics.LEFT);
                                // Image 91 marks only the cell that matches Hud.playerSide, drawn
                                // 3 pixels inside that cell's top-left corner.
                                if (gIndex == Hud.playerSide) {
                                    GraphicsUtil.drawAlignedImage(GameScreen.getImage(91), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (Hud.playerSide % 2) + 3, GameScreen.getHalfHeight() - unitHeight + unitHeight * (Hud.playerSide / 2) + gapHeight2 * (Hud.playerSide / 2) + 3, Graphics.TOP | Graphics.LEFT);
                                }
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(90), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (gIndex % 2) + unitWidth - 8, GameScreen.getHalfHeight() - unitHeight + unitHeight * (gIndex / 2) + gapHeight2 * (gIndex / 2) + unitHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(59), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (gIndex % 2) + unitWidth / 2 - 4, GameScreen.getHalfHeight() - unitHeight + unitHeight * (gIndex / 2) + gapHeight2 * (gIndex / 2) + unitHeight / 2 - 4, Graphics.HCENTER | Graphics.VCENTER);
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(37 + gIndex), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (gIndex % 2), GameScreen.getHalfHeight() - unitHeight + unitHeight * (gIndex / 2) + gapHeight + gapHeight2 * (gIndex / 2), 5);
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(86 + gIndex), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (gIndex % 2) + (unitWidth >> 1) - 5, GameScreen.getHalfHeight() - unitHeight + unitHeight * (gIndex / 2) + unitHeight - 10 + gapHeight2 * (gIndex / 2), Graphics.LEFT | Graphics.BOTTOM);
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(59), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (gIndex % 2) + unitWidth - 4, GameScreen.getHalfHeight() - unitHeight + unitHeight * (gIndex / 2) + gapHeight2 * (gIndex / 2) + unitHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
                                GraphicsUtil.drawAlignedImage(GameScreen.getImage(59), g, GameScreen.getHalfWidth() - unitWidth + unitWidth * (gIndex % 2) + unitWidth / 4 - 4, GameScreen.getHalfHeight() - unitHeight + unitHeight * (gIndex / 2) + gapHeight2 * (gIndex / 2) + unitHeight - 14, Graphics.LEFT | Graphics.BOTTOM);
                            }
                            Hud.drawSideIcons(g, 19, 20);
                            break;
                        }
                        case 0: {
                            drawMainMenu(g);
                            drawHeader(g);
                            // Shifts the two arrow images outward by 0 to 2 pixels, based on the
                            // clock, so they jitter slightly.
                            final int delta = (int)(System.currentTimeMillis() % 3L);
                            final int btnY = GameScreen.getScreenHeight() - 26;
                            final int dx = GameScreen.getImageWidth(66);
                            // Image 66 is cut into eight equal rows, and Hud.mainMenuChoice picks the row,
                            // so it must stay within 0 to 7.
                            final int dy = GameScreen.getImageHeight(66) / 8;
                            GraphicsUtil.drawAlignedImage(GameScreen.getImage(60), g, GameScreen.getHalfWidth(), btnY, Graphics.HCENTER | Graphics.BOTTOM);
                            // Copies one row of image 66, taken from y = mainMenuChoice * dy, into
                            // a slot whose top is one and a half rows above the button's bottom
                            // edge. For example, with a 160-pixel image, dy is 20 and choice 3
                            // copies rows 60 to 79.
                            GraphicsUtil.drawImageRegion(GameScreen.getHalfWidth() - (dx >> 1), btnY - dy - (dy >> 1), dx, dy, 0, Hud.mainMenuChoice * dy, GameScreen.getImage(66), g, 0);
                            GraphicsUtil.resetClip(g);
                            // The two copies of image 61 sit symmetrically around the centre, each
                            // dx/2 + delta from it: the first anchored by its right edge and the
                            // second starting at that left offset.
                            GraphicsUtil.drawAlignedImage(GameScreen.getImage(61), g, GameScreen.getHalfWidth() - (dx >> 1) - delta, btnY, Graphics.RIGHT | Graphics.BOTTOM);
                            GraphicsUtil.drawImageRegion(GameScreen.getHalfWidth() + (dx >> 1) + delta, btnY - GameScreen.getImageHeight(61), GameScreen.getImageWidth(61), GameScreen.getImageHeight(61), 0, 0, GameScreen.getImage(61), g, 1);
                            break;
                        }
                        case 13: {
                            drawPageBackground(g);
                            Hud.drawLabel(g, 7, GameScreen.getHalfWidth(), GameScreen.getHalfHeight());
                            break;
                        }
                        case 8: {
                            drawMainMenu(g);
                            drawHeader(g);
                            GraphicsUtil.resetClip(g);
                            // Prompt string 39 is drawn in red, PROMPT_MARGIN pixels up from the
                            // bottom of the screen.
                            GraphicsUtil.drawAlignedString(GameScreen.getString(39), g, GameScreen.getHalfWidth(), GameScreen.getScreenHeight() - Hud.PROMPT_MARGIN, 16711680, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 7: {
                            GraphicsUtil.resetClip(g);
                            GraphicsUtil.fillColorRect(g, 0, 0, GameScreen.w, GameScreen.h, 0);
                            break;
                        }
                        case 9: {
                            // Painting page 9 asks for page 8 to load, so page 9 is never drawn
                            // itself.
                            GameScreen.requestLoad(8);
                            break;
                        }
                        case 15: {
                            break;
                        }
                        default: {
                            drawPageBackground(g);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // Hud draws the play scene first; while Hud.selecting is set, backgrounds and
                    // a label for page 11, 12 or 14 are drawn over it.
                    Hud.render();
                    if (Hud.selecting) {
                        GraphicsUtil.resetClip(g);
                        Hud.drawBackground(g);
                        drawPageBackground(g);
                        switch (this.game.getState()) {
                            case 12: {
                                Hud.drawLabel(g, 34, GameScreen.getHalfWidth(), GameScreen.getHalfHeight());
                                break;
                            }
                            case 14: {
                                Hud.drawLabel(g, 31, GameScreen.getHalfWidth(), GameScreen.getHalfHeight());
                                break;
                            }
                            case 11: {
                                drawMusicLabel(g);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // The enabled page is drawn over whatever background its state drew, except page 15,
            // which draws nothing at all.
            if (this.game.isEnabled() && this.game.getState() != 15) {
                this.game.render(g);
            }
            GameScreen.drawSoftKeys(g);
        }
        else if (frame == 2 && this.state != 0 && this.state != 1) {
            GraphicsUtil.fillColorRect(g, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0);
            // Minus binds before shift, so this is (screenWidth - textWidth) / 2. For example, a
            // 240-pixel screen and 100-pixel text give x = 70.
            AppController.loadingText.drawText(g, GameScreen.getScreenWidth() - AppController.textWidth >> 1, GameScreen.getScreenHeight() - AppController.textHeight >> 1, 16777215);
            // Moves the text on by one step after each overlay frame.
            AppController.loadingText.advance();
        }
        return 0;
    }
    
    public final int handleCommand(final int code, final int arg1) {
        int result = 0;
        // Every command, even an unknown one, clears Hud.timeLimit to -1.
        Hud.timeLimit = -1;
        // Codes are split by range: below 1000 loads a page from its data stream, 1000 to 1999
        // selects a UI by code % 1000, 2000 to 2999 a path by code % 2000, and everything
        // else, including 3000 to 4999 and 5000 upward, falls through to the switch. For example,
        // 1002 calls setUi(2).
        if (code < 5000) {
            if (code < 1000) {
                try {
                    final int pageId = code;
                    final DataInputStream in = GameScreen.openPage(pageId);
                    if (in == null) {
                        // Result 1 is returned only when the page has no stream; any exception
                        // while reading is printed and leaves result at 0.
                        result = 1;
                    }
                    else {
                        // Remember the selection of the page being left
                        if (this.game != null && this.game.getMenu() != null) {
                            // This must run before reset and setState, because the key is the id
                            // of the page being left. For example, leaving page 4 on row 2 stores
                            // "4" to "2", and loading page 4 again restores row 2.
                            final int pageVal = this.game.getMenu().getSelectedIndex();
                            AppController.savedValues.put(String.valueOf(this.game.getState()), String.valueOf(pageVal));
                        }
                        this.game.reset();
                        this.game.setState(pageId);
                        // Stream order: a skipped byte, an extra flag, two slot shorts, the next
                        // id, then a count byte and that many byte/short pairs. Each read depends
                        // on the one before, so the order must match the data exactly.
                        in.readByte();
                        final int hasExtra = in.readByte();
                        final short valA = in.readShort();
                        final short valB = in.readShort();
                        this.game.setSlot(0, valA);
                        this.game.setSlot(1, valB);
                        final int nextId = in.readShort();
                        this.nextPageId = nextId;
                        final int keyCount = in.readByte();
                        for (int ki = 0; ki < keyCount; ++ki) {
                            final byte val5 = in.readByte();
                            final short val6 = in.readShort();
                            this.game.putValue(val5, val6);
                        }
                        final ScrollList list = this.game.getMenu();
                        if (hasExtra > 0) {
                            // The extra section, read only when the flag is positive, has list
                            // attribute pairs, default attribute pairs, a title record, then a
                            // count of item records. Counts are signed bytes, so a stored value
                            // above 127 reads as negative and its loop does not run.
                            final int attrCount = in.readByte();
                            for (int ai = 0; ai < attrCount; ++ai) {
                                final int attrKey = in.readInt();
                                final int attrVal = in.readInt();
                                list.setAttribute(attrKey, attrVal);
                            }
                            final int defCount = in.readByte();
                            for (int di = 0; di < defCount; ++di) {
                                final int defKey = in.readInt();
                                final int defVal = in.readInt();
                                list.defaultAttributes = ScrollList.putAttribute(defKey, defVal, list.defaultAttributes, 1);
                            }
                            // Each record holds a text id, an animation book and item and an item
                            // type as shorts, then count-prefixed int attribute pairs, then
                            // count-prefixed shorts stored by their position. Int attributes are
                            // set before layout and short attributes after it.
                            final short titleText = in.readShort();
                            final short titleBook = in.readShort();
                            final short titleItem = in.readShort();
                            final short titleType = in.readShort();
                            final ListItem title = new ListItem(list, titleType);
                            final int titleAC = in.readByte();
                            for (int tai = 0; tai < titleAC; ++tai) {
                                final int tak = in.readInt();
                                final int tav = in.readInt();
                                title.setIntAttribute(tak, tav);
                            }
                            title.layout(titleText, titleBook, titleItem);
                            final int titleSC = in.readByte();
                            for (int tsi = 0; tsi < titleSC; ++tsi) {
                                final short tsv = in.readShort();
                                title.setShortAttribute(tsi, tsv);
                            }
                            // Records that are not selectable are still read in full, which keeps
                            // the stream aligned, but they are not added to the list.
                            if (title.isSelectable()) {
                                list.setTitleItem(title);
                            }
                            final int itemCnt = in.readByte();
                            for (int i = 0; i < itemCnt; ++i) {
                                final short itemText = in.readShort();
                                final short itemBook = in.readShort();
                                final short itemIndex = in.readShort();
                                final short itemType = in.readShort();
                                final ListItem item = new ListItem(list, itemType);
                                final int iAC = in.readByte();
                                for (int ii = 0; ii < iAC; ++ii) {
                                    final int iak = in.readInt();
                                    final int iav = in.readInt();
                                    item.setIntAttribute(iak, iav);
                                }
                                item.layout(itemText, itemBook, itemIndex);
                                final int iSC = in.readByte();
                                for (int isi = 0; isi < iSC; ++isi) {
                                    final short isv = in.readShort();
                                    item.setShortAttribute(isi, isv);
                                }
                                if (item.isSelectable()) {
                                    list.addItem(item);
                                }
                            }
                        }
                        in.close();
                        // The slots are applied and the page enabled only after the whole stream
                        // is read, and the saved selection is restored after that, once the list
                        // holds its items.
                        this.game.applySlots();
                        this.game.setEnabled(true);
                        final int selidx = this.loadSavedValue();
                        this.game.getMenu().setSelectedIndex(selidx);
                        GameScreen.resetKeys();
                        switch (this.game.getState()) {
                            case 2: {
                                // Entering page 2 sets playerSide to 0, so that page always opens
                                // with the first grid cell marked.
                                Hud.playerSide = 0;
                                Hud.spawnCount = 0;
                                break;
                            }
                            case 9: {
                                GameScreen.getImage(31);
                                break;
                            }
                        }
                    }
                }
                catch (Exception v) {
                    System.out.println("activatePage has error:" + v);
                }
                return result;
            }
            if (code < 2000) {
                final int pageId = code % 1000;
                GameScreen.releaseAll();
                // setUi comes after releaseAll and before resetToMenu, so the new UI is in place
                // by the time state 3 hands ticks to Hud.
                GameScreen.setUi(pageId);
                Hud.clearFlags();
                this.resetToMenu();
                return result;
            }
            // code % 2000 keeps this range's offset, so 2005 selects path 5.
            if (code < 3000) {
                final int pageId = code % 2000;
                GameScreen.releaseAll();
                GameScreen.setPath(pageId, false);
                Hud.clearFlags();
                this.resetToMenu();
                return result;
            }
        }
        switch (code) {
            case 3002: {
                MusicPlayer.setMusicEnabled(true);
                GameScreen.playSound(0, -1);
                GameScreen.requestLoad(8);
                break;
            }
            case 3001: {
                try {
                    // Whether or not the request fails, the loop is stopped after it.
                    GameScreen.midlet.platformRequest(this.moreGamesUrl);
                }
                catch (Exception e) {
                    System.out.println("ERROR requesting Moregames' URL");
                }
                GameScreen.stopLoop();
                break;
            }
            case 3008:
            case 3005: {
                GameScreen.stopLoop();
                break;
            }
            case 3007: {
                // Flips the music setting. In state 2 sound 0 plays, as code 3004 does, and
                // otherwise sound 1, as code 3000 does, so the track matches the current state.
                MusicPlayer.setMusicEnabled(!MusicPlayer.isMusicEnabled());
                if (this.state == 2) {
                    GameScreen.playSound(0, -1);
                    break;
                }
                GameScreen.playSound(1, -1);
                break;
            }
            // onSplashDone requests this code; arg1 0 initialises resources and returns 1, and any
            // other value loads page 8 instead.
            case 5001: {
                if (arg1 == 0) {
                    GameScreen.initResources();
                    GameScreen.releaseAll();
                    this.state = 2;
                    result = 1;
                    break;
                }
                this.state = 2;
                GameScreen.requestLoad(8);
                break;
            }
            case 5000: {
                this.state = 1;
                // The strings and a new SplashScreen are set up here, so state 1 always has a
                // splash for paintScene and handleAction.
                GameScreen.loadStrings("/font.bin");
                result = 0;
                this.splash = new SplashScreen(this);
                break;
            }
            case 3003: {
                this.game.setEnabled(false);
                GameScreen.clearSoftKeys();
                Hud.selecting = false;
                break;
            }
            case 3006: {
                Hud.setMenu(Hud.pauseMenuItems);
                Hud.showPauseMenu();
                break;
            }
            case 3004: {
                GameScreen.releaseAll();
                // Leaving play clears suspendedInPlay, so the menu pages tick again.
                AppController.suspendedInPlay = false;
                this.state = 2;
                // Page 0 is the main menu that paintScene draws under page state 0.
                GameScreen.requestLoad(0);
                Hud.selecting = false;
                Hud.paused = false;
                GameScreen.playSound(0, -1);
                break;
            }
            case 3000: {
                Hud.selecting = false;
                Hud.paused = false;
                GameScreen.releaseAll();
                // Play starts for the side marked on page 2. Requesting 1000 + playerMode comes
                // back through handleCommand's 1000 range, which selects the UI and calls
                // resetToMenu.
                Hud.setActiveSide(Hud.playerSide);
                this.state = 3;
                GameScreen.requestLoad(1000 + Hud.playerMode);
                GameScreen.playSound(1, -1);
                break;
            }
            default: {
                System.out.println("未实现的动作[" + code + "]");
                break;
            }
        }
        return result;
    }
    
    static {
        AppController.suspendedInPlay = false;
        // Created once per class load, so saved selections survive new AppController instances.
        AppController.savedValues = new Hashtable();
    }
}
