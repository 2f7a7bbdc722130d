package mobile;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GraphicsUtil;

public final class RichTextRenderer {

    private static final int TAG_OPEN_LEN  = "<c ".length();
    private static final int TAG_END_LEN   = ">".length();
    private static final int TAG_CLOSE_LEN = "</c>".length();

    // Maps an alignment mode (0-7) to transform flags: 1 mirrors horizontally, 2 mirrors vertically,
    // 4 swaps the frame's width and height
    private static final int[] ALIGNMENTS = { 0, 1, 2, 3, 4, 7, 5, 6 };

    private int width;

    private String text;
    private int[] lineBounds;
    public  int lineCount;

    private int    bookIndex;
    private int    itemIndex;
    private short[] paletteIndices;

    private int    alignment;
    private int    blockWidth;
    private int    extraSpace;
    private boolean spaced;

    private int    wrappedLines = 0;
    private int    maxWidth;

    private boolean hasTags;
    private short[] tagRanges;
    private int[]   tagColors;
    private int     tagCount;

    private int revealed;
    private int revealLimit;

    private int frame;

    public int frameIndex;

    private byte frameTicks;
    private boolean finished = false;

    /**
     * Creates a rich text renderer.
     * The renderer is reset after creation.
     */
    public RichTextRenderer() {
        this.paletteIndices = new short[2];
        this.tagRanges      = new short[40];
        this.tagColors      = new int[20];
        this.reset();
    }

    /**
     * Sets up and clears member variables with the default values.
     */
    public void reset() {
        this.bookIndex  = -1; // No animGroup/bank specified
        this.itemIndex  = -1; // No animID/frameGroupID specified
        this.alignment  = 0;
        this.blockWidth = 0;
        this.extraSpace = 0;
        this.spaced     = false;
        this.text       = "";
        this.tagCount   = 0;
        this.finished   = false;

        // Clear the palette entries
        for (int i = 0; i < 2; i++) {
            paletteIndices[i] = -1;
        }
    }

    /**
     * Restarts the text reveal from the start of the first line up to the end of the fifth line
     * (or the last line, if there are fewer).
     *
     * @param top   Unused
     * @param limit Unused
     */
    public void setRevealRange(int top, int limit) {
        this.revealed    = this.lineBounds[0];
        // lineBounds holds two ints per line (start, end), so index (n << 1 | 1) is the end of
        // line n; with 8 lines the limit is the end of line 4, with 3 lines the end of line 2,
        // and with no lines it is 0. Requires layout() to have run first.
        this.revealLimit = this.lineBounds[Math.max(0, Math.min(4, this.lineCount - 1)) << 1 | 1];
    }

    /**
     * Returns whether the renderer has any content to render.
     * Checks if a valid animation is loaded, or if there is any text specified.
     */
    public boolean hasContent() {
        // Content exists when either non-empty text or both animation indices are set; a null text
        // with a loaded animation still counts.
        return (this.text != null && !this.text.equals("")) || (this.bookIndex != -1 && this.itemIndex != -1);
    }

    /**
     * Loads content to render.
     * Loads an animID/frameGroupID to show (the item's first frame), and the graphics to use (animGroup/bank).
     * This animation is rendered above the text.
     *
     * @param bookIndex Animation group/bank to load
     * @param itemIndex Animation ID/frame group ID to show
     * @param alignment Alignment (0-7) for rendering
     * @param spaced    Whether the text may wrap beside the graphic instead of below it.
     */
    public void load(int bookIndex, int itemIndex, int alignment, boolean spaced) {
        if (bookIndex == -1 || itemIndex == -1) {
            this.bookIndex = -1;
            this.itemIndex = -1;
            this.blockWidth = 0;
            this.extraSpace = 0;
        } else {
            try {
                // Set the specified bank and animID/frameGroupID
                this.bookIndex = bookIndex;
                this.itemIndex = itemIndex;
                // The alignment argument must be 0-7 or the table lookup throws, which the catch
                // below swallows and leaves the indices set but the frame data unloaded.
                this.alignment = RichTextRenderer.ALIGNMENTS[alignment];

                // Load frame/sprite data
                this.finished = false;
                this.frameIndex = 0;
                this.frameTicks = 0;
                this.frame = GameScreen.getAnimation(this.bookIndex).getFrameEntry(this.itemIndex, this.frameIndex);

                // Load color swapping data
                for (int i = 0; i < GameScreen.getAnimation(this.bookIndex).partImages.length; i++) {
                    // Assumes partImages has at most two entries, the size of paletteIndices; a longer
                    // array throws and is silently caught.
                    this.paletteIndices[i] = GameScreen.getAnimation(this.bookIndex).partImages[i];
                }

                // Load positioning data
                if ((this.alignment & 4) != 0) {
                    this.blockWidth = GameScreen.getAnimation(this.bookIndex).getFrameHeight(this.itemIndex) + 6;
                    this.extraSpace = GameScreen.getAnimation(this.bookIndex).getFrameWidth(this.itemIndex);
                } else {
                    this.blockWidth = GameScreen.getAnimation(this.bookIndex).getFrameWidth(this.itemIndex) + 6;
                    this.extraSpace = GameScreen.getAnimation(this.bookIndex).getFrameHeight(this.itemIndex);
                }
            } catch (Exception e) { }
        }
        // Stored even when no graphic is loaded; layout() later clears it when the width leaves no
        // room beside the graphic.
        this.spaced = spaced;
    }

    /** Sets the color swaps for this animation. */
    public void setPaletteEntry(int index, short color) {
        this.paletteIndices[index] = color;
    }

    /**
     * Sets the text to render, calculating color tags.
     */
    public void setText(String text) {
        // Clear tag/color data
        for (int i = 0; i < tagRanges.length; i++) {
            tagRanges[i] = 0;
        }
        for (int i = 0; i < tagColors.length; i++) {
            tagColors[i] = 0;
        }
        this.hasTags = text != null && text.indexOf("<c ") != -1;
        if (!this.hasTags) { // No tags in this text
            this.text = text;
            return;
        }
        // Strip tag data and store it
        int length = text.length();
        int start = 0, openTag;
        Vector substrings = new Vector();
        // Splits the text into plain runs and whole "<c ...>...</c>" tags. A tag without a closing
        // "</c>" makes closeTag -1 and the substring call throws.
        while (start < length) {
            openTag = text.indexOf("<c ", start);
            int closeTag = text.indexOf("</c>", start);
            if (openTag > start) {
                substrings.addElement(text.substring(start, openTag));
            }
            if (openTag >= 0) {
                // Uses the first "</c>" after start, so tags cannot nest.
                substrings.addElement(text.substring(openTag, closeTag + RichTextRenderer.TAG_CLOSE_LEN));
            }
            if (closeTag >= 0) {
                start = closeTag + RichTextRenderer.TAG_CLOSE_LEN;
            } else {
                if (length > start) { // A section of normal text remains
                    substrings.addElement(text.substring(start, length));
                }
                break;
            }
        }
        this.text = "";
        tagCount = 0;
        // Concatenate each extracted string to the actual text
        int size = substrings.size();
        String s;
        for (int i = 0; i < size; i++) {
            s = (String) substrings.elementAt(i);
            // Tagged pieces are detected again here because the plain runs and tags were flattened
            // into one list.
            if ((openTag = s.indexOf("<c ", 0)) != -1) { // Tag found
                int tagEnd  = s.indexOf(">", 0);
                int tagLast = s.indexOf("</c>", 0);
                // Extract the color value
                tagColors[tagCount] = Integer.parseInt(s.substring(openTag + RichTextRenderer.TAG_OPEN_LEN, tagEnd).substring(2), 16);
                s = s.substring(tagEnd + RichTextRenderer.TAG_END_LEN, tagLast);
                // Get this tag's character range within the text
                tagRanges[tagCount << 1]  =(short)this.text.length();
                tagRanges[tagCount << 1 | 1] = (short)(this.text.length() + s.length());
                tagCount++;
            }
            this.text += s;
        }
    }

    /**
     * Calculates where the text should wrap to fit the display.
     * Both '|' and '\n' end a line.
     *
     * @param width The maximum width of the text
     * @return The maximum width of the entire text (including wrapping)
     */
    public int layout(int width) {
        this.width    = width;
        // Text may only sit beside the graphic when the width exceeds the graphic block; otherwise
        // all lines go below it.
        this.spaced   = width > this.blockWidth && this.spaced;
        this.lineCount = 0;
        this.wrappedLines = 0;
        this.maxWidth = this.blockWidth;
        int largestLine     = this.maxWidth;
        int start;
        int end             = 0;
        int lineEnd;
        int lineAvailableWidth;
        int boundary;
        int lineWidth;
        int sectionCount;
        int len = this.text.length();
        this.lineBounds = new int[20];
        while (end < len) {
            // Lines are placed beside the graphic while their total height is still less than the
            // graphic height (extraSpace); wrappedLines counts those lines for drawAligned.
            boolean optimizeWidth = (this.spaced && GameScreen.getLineHeight() * this.lineCount < this.extraSpace);
            if (optimizeWidth) { // There is available space beside the graphic (allotted by blockWidth)
                lineAvailableWidth = width - this.blockWidth;
                this.wrappedLines++;
            } else {
                lineAvailableWidth = width;
            }
            sectionCount = 0;
            start = end;
            lineEnd = len;
            while (end < len) {
                boundary = len;
                // Calculate the location of the next line break
                for (int pos = end; pos < len; pos++) {
                    if (this.text.charAt(pos) == '|' || this.text.charAt(pos) == '\n') {
                        boundary = pos;
                        break;
                    }
                }
                // The whole segment up to the next break is tried first; if it fits, the line ends
                // at that break.
                if (GameScreen.getStringWidth(this.text.substring(start, boundary)) < lineAvailableWidth) {
                    // Advance to the line break
                    lineEnd = boundary;
                    end = boundary;
                    sectionCount++;
                    if (lineEnd < len && (this.text.charAt(lineEnd) == '|' || this.text.charAt(lineEnd) == '\n')) {
                        break;
                    }
                    for (; end < len && this.text.charAt(end) != '|' && this.text.charAt(end) != '\n'; end++) { }
                    continue;
                }
                // Cut the text off where it no longer fits
                if (sectionCount == 0) {
                    int pos = start;
                    while (GameScreen.getStringWidth(this.text.substring(start, pos + 1)) < lineAvailableWidth) {
                        pos++;
                    }
                    lineEnd = pos;
                    end = pos;
                }
                break;
            }

            lineWidth = GameScreen.getStringWidth(this.text.substring(start, lineEnd));
            if (optimizeWidth) {
                this.maxWidth = Math.max(this.maxWidth, lineWidth + this.blockWidth);
                largestLine = Math.max(largestLine, lineWidth + this.blockWidth);
            } else {
                largestLine = Math.max(largestLine, lineWidth);
            }
            // Store the line boundaries
            boolean storageFull = this.lineBounds.length <= (this.lineCount << 1);
            int[] storage = this.lineBounds;
            if (storageFull) {
                storage = new int[this.lineBounds.length + 10];
                System.arraycopy(this.lineBounds, 0, storage, 0, this.lineBounds.length);
            }
            storage[this.lineCount << 1]     = start;
            storage[this.lineCount << 1 | 1] = lineEnd;
            this.lineBounds = storage;
            this.lineCount++;
            // The '|' or '\n' terminator is consumed here so it is never drawn and the next line
            // starts after it.
            if (end < len && (this.text.charAt(end) == '\n' || this.text.charAt(end) == '|')) {
                end++;
            }
            try {
                // Briefly yields while laying out long text.
                Thread.sleep(5);
            } catch (InterruptedException e) { }
        }
        return Math.max(largestLine, this.blockWidth);
    }

    /**
     * Returns the total height of the text/(text and graphic) in pixels.
     * If not spaced, the text height is added onto the graphic height. Else, the larger of the two is returned.
     */
    public int getContentHeight() {
        // Beside-graphic layout overlaps text and graphic, so the taller one wins; otherwise the
        // text sits below the graphic and the heights add up.
        return this.spaced ? Math.max(
                                this.lineCount * GameScreen.getLineHeight(),
                                this.extraSpace
                              ) : this.lineCount * GameScreen.getLineHeight() + this.extraSpace;
    }

    /** Sets the width without recalculating the line wrapping. */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Advances timers for animation sequences and reveals text in small, single increments.
     */
    public void advance() {
        if (this.bookIndex != -1 && this.itemIndex != -1) {
            // Advance the frame
            this.frameTicks++;
            // frameEntries stores two values per frame, and the odd entry is the frame's duration
            // in ticks; after the last frame the sequence loops to 0 and marks finished.
            if (this.itemIndex >= 0 && this.frameIndex >= 0 && this.frameTicks >= GameScreen.getAnimation(this.bookIndex).frameEntries[this.itemIndex][(this.frameIndex << 1) | 1]) {
                if ((++this.frameIndex) > GameScreen.getAnimation(this.bookIndex).frameEntryCounts[this.itemIndex] - 1) {
                    this.frameIndex = 0;
                    this.finished = true;
                }
                this.frame = GameScreen.getAnimation(this.bookIndex).getFrameEntry(this.itemIndex, this.frameIndex);
                this.frameTicks = 0;
            }
        }
        // Advance the text
        if (this.revealed < this.revealLimit) {
            // Reveals one character per tick, stopping at the limit set by setRevealRange.
            this.revealed++;
        }
    }

    /**
     * Draws the current frame to the graphics object.
     */
    public void drawFrame(Graphics g, int x, int y) {
        boolean flippedX = (this.alignment & 1) != 0;
        boolean flippedY = (this.alignment & 2) != 0;
        GameScreen.getAnimation(this.bookIndex).drawFrameParts(g, x, y, flippedX, flippedY, this.frame, GameScreen.getAnimation(this.bookIndex).partImages, false);
    }

    /**
     * Renders the entire text to the graphics object.
     */
    public void drawText(Graphics g, int x, int y, int colour) {
        this.drawLines(g, x, y, 0, this.lineCount, 0xFFFFFF, false);
    }

    /**
     * Renders specified lines to the graphics object.
     * This is used to draw only the visible portion of longer text.
     */
    public void drawLines(Graphics g, int x, int y, int top, int bottom, int base, boolean bounding) {
        this.drawAligned(g, x, y, top, bottom, base, 1, 1, true, bounding);
    }

    /**
     * Renders the specified lines to the graphics object as per the alignment settings.
     * {@code half} aligns the graphic and {@code col} aligns the text (0 centre, 1 left, 2 right).
     */
    public void drawAligned(Graphics g, int x, int y, int top, int bottom, int colour, int half, int col, boolean force, boolean colored) {
        int fontColour = force ? colour : 0x888888;
        int anchor = Graphics.TOP | Graphics.LEFT;
        int imageX = 999;

        if (this.bookIndex != -1 && this.itemIndex != -1) {
            // Offset of the whole block when the text is centred
            int centreX = col == 0 ? this.width - this.maxWidth >> 1 : 0;
            switch(half) {
                case 0: // Centre the graphic on the display
                    imageX = this.width - this.blockWidth >> 1;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    break;
                case 1: // Left
                    imageX = centreX;
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
                case 2: // Right
                    imageX = this.width - centreX - this.blockWidth;
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int left   = GameScreen.getAnimation(this.bookIndex).getFrameLeft(this.itemIndex);
            int top_sp = GameScreen.getAnimation(this.bookIndex).getFrameTop(this.itemIndex);
            int width  = GameScreen.getAnimation(this.bookIndex).getFrameWidth(this.itemIndex);
            int height = GameScreen.getAnimation(this.bookIndex).getFrameHeight(this.itemIndex);
            boolean flipped1  = (this.alignment & 1) != 0;
            boolean flipped2  = (this.alignment & 2) != 0;
            // Mirror the frame offsets when flipped
            int offsetX = left;
            // When mirrored, the frame's left offset maps to the opposite edge, so the offset
            // becomes the negation of left plus width.
            if (flipped1) {
                offsetX = -(left + width);
            }
            int offsetY = top_sp;
            if (flipped2) {
                offsetY = -(top_sp + height);
            }
            // Render the frame
            GameScreen.getAnimation(this.bookIndex).drawFrameParts(g, x + imageX - offsetX, y - offsetY, flipped1, flipped2, this.frame, this.paletteIndices, true);
            // Text starts below the graphic when not beside it; otherwise it is centred vertically
            // against the graphic when the graphic is taller.
            if (!this.spaced) {
                y += this.extraSpace;
            } else if (this.extraSpace > this.lineCount * GameScreen.getLineHeight()) {
                y += this.extraSpace - this.wrappedLines * GameScreen.getLineHeight() >> 1;
            }
            // drawFrameParts may change the clip, so the caller's clip is restored before drawing
            // text.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        int xOffset     = 0;
        int wrappedLineX= 0;
        boolean lineSpace = half == 1; // True if the graphic is on the left
        switch(col) {
            case 0: // Centre
                xOffset = this.width >> 1;
                anchor = Graphics.HCENTER | Graphics.TOP;
                wrappedLineX = lineSpace ? xOffset + (this.blockWidth >> 1) : xOffset - (this.blockWidth >> 1);
                break;
            case 1: // Left
                xOffset = 0;
                anchor = Graphics.TOP | Graphics.LEFT;
                wrappedLineX = lineSpace ? this.blockWidth : 0;
                break;
            case 2: // Right
                xOffset = this.width;
                wrappedLineX = xOffset;
                anchor = Graphics.TOP | Graphics.RIGHT;
                wrappedLineX = lineSpace ? wrappedLineX : wrappedLineX - this.blockWidth;
                break;
        }
        int lineY = 0;
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int lineCount = Math.min(bottom, this.lineCount);
        boolean lastLineSpace;
        for (int line = top; line < lineCount; line++) {
            int lineBaseY = 0;
            int lineX = 0;
            // Lines wholly outside the clip are skipped but still advance lineY so later lines
            // stay in place.
            if (y + lineY < clipTop - GameScreen.getLineHeight() || y + lineY > clipBottom) { // Clip the line if it is out of view
                lineY += GameScreen.getLineHeight();
            } else {
                // Offset lines that wrap beside the graphic
                lastLineSpace = line < this.wrappedLines;
                // Only lines with index below wrappedLines sit beside the graphic and use the
                // shifted x.
                lineBaseY = lastLineSpace ? wrappedLineX : xOffset;
                String textString = this.text.substring(this.lineBounds[line << 1], this.lineBounds[line << 1 | 1]);
                lineX = x + lineBaseY + GraphicsUtil.alignOffsetX(textString, anchor);
                lineBaseY = y + lineY + GraphicsUtil.alignOffsetY(anchor);
                // In reveal mode characters at or beyond revealed are not drawn; lines starting
                // past it are skipped entirely.
                if (colored) { // Only draw the part of the text revealed so far
                    if (this.revealed > this.lineBounds[line << 1]) {
                        this.drawSegment(g, this.lineBounds[line << 1], Math.min(this.lineBounds[line << 1 | 1], this.revealed), lineX, lineBaseY, fontColour);
                    }
                } else {
                    this.drawSegment(g, this.lineBounds[line << 1], this.lineBounds[line << 1 | 1], lineX, lineBaseY, fontColour);
                }
                lineY += GameScreen.getLineHeight();
            }
        }
    }

    /**
     * Returns the rendered frame's horizontal offset
     *
     * @return Frame's x offset
     */
    public int getOffsetX() {
        return (this.bookIndex == -1 || this.itemIndex == -1) ? 0 : GameScreen.getAnimation(this.bookIndex).getFrameLeft(this.itemIndex);
    }

    /**
     * Returns the rendered frame's vertical offset
     *
     * @return Frame's y offset
     */
    public int getOffsetY() {
        return (this.bookIndex == -1 || this.itemIndex == -1) ? 0 : GameScreen.getAnimation(this.bookIndex).getFrameTop(this.itemIndex);
    }

    public boolean isFinished() {
        return this.finished;
    }

    public int getItemIndex() {
        return this.itemIndex;
    }

    public int getBookIndex() {
        return this.bookIndex;
    }

    /**
     * Draws the specified section of text to the display as per the arguments.
     * Segments the text so that text colors can be used
     */
    private void drawSegment(Graphics g, int start, int end, int x, int y, int colour) {
        while (true) {
            if (!this.hasTags) {
                GraphicsUtil.drawAlignedString(this.text.substring(start, end), g, x, y, colour, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Find the color tag corresponding to the current character range
            int lastTagIndex = this.findRange(start);
            int i = start;
            // Extends the run while every character maps to the same tag (or none), so each colour
            // run is drawn in one call; an empty range (an empty line) draws nothing.
            while (i < end && lastTagIndex == this.findRange(i)) {
                i++;
            }
            int runColour = lastTagIndex == -1 ? colour : this.tagColors[lastTagIndex];
            String textString;
            GraphicsUtil.drawAlignedString(textString = this.text.substring(start, i), g, x, y, runColour, Graphics.TOP | Graphics.LEFT);
            if (i >= end) {
                return;
            }
            // Each run is drawn left anchored, so x moves by the run's width to place the next
            // run.
            x += GameScreen.getStringWidth(textString);
            start = i;
        }
    }

    private int findRange(int n) {
        int i = 0;
        while (i < this.tagRanges.length) {
            // Returns the tag number for the pair holding n; ranges are half-open, so n equal to
            // an end belongs to the next range.
            if (n >= this.tagRanges[i] && n < this.tagRanges[i + 1]) {
                return i >> 1;
            }
            i += 2;
        }
        return -1;
    }
}
