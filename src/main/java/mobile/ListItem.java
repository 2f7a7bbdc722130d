/*
 * Represents one entry of a ScrollList as a RichTextRenderer plus a sparse attribute array.
 * Attribute lookups fall back first to the owner's defaultAttributes and then to
 * DefaultAttributes.frameIndices. layout must run before the size getters give real values,
 * because it sets innerWidth and innerHeight. Attributes 10, 11, 12 and 13 act as left, right, top
 * and bottom insets around the text in layout, paint, getPreferredWidth and getOuterHeight.
 */
package mobile;

import javax.microedition.lcdui.Graphics;

import unnamed.DefaultAttributes;

public final class ListItem
{
    public int itemType;
    private RichTextRenderer renderer;
    private int innerWidth;
    private int innerHeight;
    private int[] attributes;
    /**
     * The owning list supplies the fallback attributes and the widths that sizing is measured
     * against.
     */
    private ScrollList owner;

    public ListItem( ScrollList owner, int itemType )
    {
        this.renderer = new RichTextRenderer();
        this.owner = owner;
        this.itemType = itemType;
    }

    public final void layout( int textId, int bookIndex, int itemIndex )
    {
        // The space left for text is the owner's inner width minus the left and right insets, for
        // example 200 - 4 - 6 = 190.
        this.innerWidth = this.owner.getInnerWidth() - this.getAttribute( 10 ) - this.getAttribute( 11 );
        int alignment = this.getAttribute( 18 );
        boolean spaced = this.getAttribute( 16 ) == 0 && this.getAttribute( 15 ) != 0;
        this.renderer.load( bookIndex, itemIndex, alignment, spaced );
        this.renderer.setText( GameScreen.getText( textId ) );
        // The renderer returns the width it actually used, and that value replaces the available
        // width. With attribute 19 at zero, getPreferredWidth then shrinks to fit the text.
        this.innerWidth = this.renderer.layout( this.innerWidth );
        this.innerHeight = this.renderer.getContentHeight();
        // Runs after innerWidth is final so the renderer is sized to the same width the list will
        // use for placement.
        this.renderer.setWidth( this.getPreferredWidth() );
    }

    public final void setShortAttribute( int index, short value )
    {
        this.renderer.setPaletteEntry( index, value );
    }

    public final void reset()
    {
        this.renderer.advance();
    }

    public final void paint( Graphics g, int x, int y, boolean selected )
    {
        this.renderer.setWidth( this.getPreferredWidth() );
        // Text is drawn inside the left and top insets.
        int x2 = x + this.getAttribute( 10 );
        int y2 = y + this.getAttribute( 12 );
        int textAlign = this.getAttribute( 14 );
        int graphicAlign = this.getAttribute( 15 );

        int textColor = this.getAttribute( 21 );
        boolean visible = this.getAttribute( 2 ) == 0;
        this.renderer.drawAligned( g, x2, y2, 0, this.renderer.lineCount, textColor, graphicAlign, textAlign, visible, false );
    }

    /**
     * Chooses among three sizing cases in order. With attribute 19 zero, the width is the content
     * width plus both insets. Otherwise, with attribute 8 zero, it fills the owner's inner width,
     * or is 0 without an owner. Otherwise it is the fixed attribute 9 when positive, else the
     * owner's full width.
     */
    public final int getPreferredWidth()
    {
        if ( this.getAttribute( 19 ) == 0 )
        {
            return this.innerWidth + this.getAttribute( 10 ) + this.getAttribute( 11 );
        }
        if ( this.getAttribute( 8 ) == 0 )
        {
            return this.owner == null ? 0 : this.owner.getInnerWidth();
        }
        int fixedWidth;
        return ( fixedWidth = this.getAttribute( 9 ) ) <= 0 ? this.owner.getWidth() : fixedWidth;
    }

    public final int getOuterHeight()
    {
        return this.innerHeight + this.getAttribute( 12 ) + this.getAttribute( 13 );
    }

    /**
     * Keys outside the defaults table are ignored. The array is created on first use with 22
     * slots, and its element 0 records which keys are set.
     */
    public final void setIntAttribute( int key, int value )
    {
        if ( key >= 0 && key < DefaultAttributes.frameIndices.length )
        {
            this.attributes = ScrollList.putAttribute( key, value, this.attributes, 1 );
            return;
        }
    }

    /**
     * Returns the item's own value when that key was set. Otherwise it returns the owner's
     * default, which in turn falls back to the global table. Out-of-range keys read as 0.
     */
    public final int getAttribute( int flag )
    {
        if ( flag >= 0 && flag < DefaultAttributes.frameIndices.length )
        {
            if ( ScrollList.hasAttribute( flag, this.attributes ) )
            {
                return ScrollList.getAttributeOrDefault( flag, this.attributes, 1 );
            }
            return ScrollList.getAttributeOrDefault( flag, this.owner.defaultAttributes, 1 );
        }
        return 0;
    }

    public final boolean isVisible()
    {
        return this.getAttribute( 2 ) == 0;
    }

    /**
     * Needs attribute 1 to be zero and the renderer to report content.
     */
    public final boolean isSelectable()
    {
        return this.getAttribute( 1 ) == 0 && this.renderer.hasContent();
    }

    /**
     * Only items with a type other than -1 can take the selection in ScrollList.
     */
    public final boolean hasItemType()
    {
        return this.itemType != -1;
    }
}
