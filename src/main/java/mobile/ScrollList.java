/*
 * Lays out, scrolls and paints a vertical list of ListItem entries, with an optional title item
 * and scroll indicators. Items either flow one after another, separated by attribute 11, or sit at
 * an absolute y when their attribute 3 is 1. getItemY, getContentHeight and getMetric recompute
 * geometry on every call instead of caching it, so changes to items or attributes take effect at
 * the next paint. Selection only lands on items whose itemType is not -1. scrollSelection moves
 * either the selection or the scroll offset by the step in attribute 12, and wraps around the ends
 * when attribute 13 is zero.
 */
package mobile;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.DefaultAttributes;
import unnamed.DefaultStyles;

public final class ScrollList
{
    private Vector items;
    /**
     * Pixels of content hidden above the viewport; the key handlers keep it between 0 and content
     * height minus viewport height.
     */
    private int scrollOffset;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private int previousIndex = -1;
    /**
     * Fallback table for every item's attributes; getItemY also reads key 5 from it as the
     * vertical alignment.
     */
    public int[] defaultAttributes;
    private ListItem titleItem;
    /**
     * The list's own sparse style values (15 slots), falling back to DefaultStyles.layoutValues.
     */
    private int[] styleAttributes;

    public ScrollList()
    {
        this.previousIndex = -1;
        this.items = new Vector();
    }

    /**
     * Also drops both attribute arrays, so styles and defaults must be set again before the list
     * is reused.
     */
    public final void clear()
    {
        this.items.removeAllElements();
        this.selectedIndex = -1;
        this.previousIndex = -1;
        this.scrollOffset = 0;
        this.titleItem = null;
        this.defaultAttributes = this.styleAttributes = null;
    }

    /**
     * When nothing is selected yet, the new item is offered the selection. An item with type -1
     * refuses it, so the offer repeats on each later addItem until a selectable item arrives.
     */
    public final void addItem( final ListItem listItem )
    {
        final int size = this.items.size();
        this.items.insertElementAt( listItem, size );
        if ( this.selectedIndex == -1 )
        {
            this.setSelectedIndex( size );
        }
    }

    public final void setTitleItem( final ListItem titleItem )
    {
        this.titleItem = titleItem;
    }

    /**
     * Accepts -1 or an index whose item has a type and ignores anything else. It then scrolls by
     * the least amount that brings the whole item into view. For example, with itemY 120, outer
     * height 30, viewport 100 and offset 0, bottom 150 exceeds 100, so the offset becomes 50.
     */
    public final void setSelectedIndex( final int selectedIndex )
    {
        if ( selectedIndex == this.selectedIndex )
        {
            return;
        }
        if ( selectedIndex == -1 || ( (ListItem) this.items.elementAt( selectedIndex ) ).hasItemType() )
        {
            this.selectedIndex = selectedIndex;
            if ( this.selectedIndex != -1 )
            {
                final int itemY = this.getItemY( this.selectedIndex );
                final int bottom = itemY + ( (ListItem) this.items.elementAt( this.selectedIndex ) ).getOuterHeight();
                final int viewportHeight = this.getViewportHeight();
                if ( itemY < this.scrollOffset )
                {
                    this.scrollOffset = itemY;
                }
                else if ( bottom > this.scrollOffset + viewportHeight )
                {
                    this.scrollOffset = bottom - viewportHeight;
                }
            }
        }
    }

    /**
     * Handles one step of vertical navigation. With key flag 64 active, the selection moves toward
     * earlier items; with key flag 128 active, it moves toward later items. Each direction first
     * looks for a selectable neighbour within one scroll step (attribute 12) of the viewport.
     * Failing that, it either wraps to the other end or scrolls one step and clears a selection
     * that has left the view.
     */
    public final void scrollSelection()
    {
        int i = -1;
        int j = 0;
        int viewportHeight;
        int index;
        int itemY;
        if ( GameScreen.isKeyActive( 64 ) )
        {
            if ( this.items.size() == 0 )
            {
                return;
            }
            if ( this.selectedIndex != -1 )
            {
                for ( int k = this.selectedIndex - 1; k >= 0; --k )
                {
                    if ( ( (ListItem) this.items.elementAt( k ) ).hasItemType() )
                    {
                        i = k;
                        break;
                    }
                }
                if ( i != -1 )
                {
                    final int bottom = this.getItemY( i ) + ( (ListItem) this.items.elementAt( i ) ).getOuterHeight();
                    // A previous item whose bottom is more than one step above the viewport is too
                    // far away, so the list scrolls instead of jumping to it.
                    if ( bottom < this.scrollOffset - this.getAttribute( 12 ) )
                    {
                        i = -1;
                    }
                }
            }
            else
            {
                // With no selection, the last selectable item that starts above the viewport but
                // ends within one step of its top is chosen.
                while ( j < this.items.size() )
                {
                    final ListItem listItem = (ListItem) this.items.elementAt( j );
                    itemY = this.getItemY( j );
                    final int bottom = itemY + listItem.getOuterHeight();
                    if ( itemY < this.scrollOffset && listItem.hasItemType() && bottom > this.scrollOffset - this.getAttribute( 12 ) )
                    {
                        i = j;
                    }
                    ++j;
                }
            }
            if ( i == -1 )
            {
                // Wrapping is allowed only when attribute 13 is zero and the list is already at
                // the top.
                if ( this.getAttribute( 13 ) == 0 && this.scrollOffset <= 0 )
                {
                    // wrap around to the end of the list
                    this.scrollOffset = this.getContentHeight() - this.getViewportHeight();
                    // Content shorter than the item area never scrolls, so the offset returns to
                    // 0.
                    if ( this.getContentHeight() < this.getMetric( 3 ) )
                    {
                        this.scrollOffset = 0;
                    }
                    // Walking back from the end, the first selectable item met is selected.
                    // Meeting an item outside the view first leaves nothing selected.
                    for ( int l = this.items.size() - 1; l > 0; --l )
                    {
                        if ( !this.isItemVisible( l ) )
                        {
                            this.setSelectedIndex( -1 );
                            break;
                        }
                        if ( ( (ListItem) this.items.elementAt( l ) ).hasItemType() )
                        {
                            this.setSelectedIndex( l );
                            break;
                        }
                    }
                }
                else
                {
                    // One step up, clamped at 0. For example, an offset of 8 with a step of 20
                    // becomes 0.
                    this.scrollOffset -= this.getAttribute( 12 );
                    if ( this.scrollOffset < 0 )
                    {
                        this.scrollOffset = 0;
                    }
                    if ( this.selectedIndex != -1 && !this.isItemVisible( this.selectedIndex ) )
                    {
                        this.setSelectedIndex( -1 );
                    }
                }
            }
            else
            {
                this.setSelectedIndex( i );
            }
        }
        else if ( GameScreen.isKeyActive( 128 ) )
        {
            if ( this.items.size() == 0 )
            {
                return;
            }
            // j is reused here to hold the total content height.
            j = this.getContentHeight();
            viewportHeight = this.getViewportHeight();
            if ( this.selectedIndex != -1 )
            {
                for ( index = this.selectedIndex + 1; index < this.items.size(); ++index )
                {
                    if ( ( (ListItem) this.items.elementAt( index ) ).hasItemType() )
                    {
                        i = index;
                        break;
                    }
                }
                if ( i != -1 )
                {
                    itemY = this.getItemY( i );
                    // A next item starting more than one step below the viewport is too far away,
                    // so the list scrolls instead.
                    if ( itemY > this.scrollOffset + viewportHeight + this.getAttribute( 12 ) )
                    {
                        i = -1;
                    }
                }
            }
            else
            {
                // The loop runs downward from the end and keeps overwriting i. The match it ends
                // with is therefore the lowest-index selectable item whose bottom lies between the
                // viewport bottom and one step below it.
                for ( index = this.items.size() - 1; index >= 0; --index )
                {
                    final ListItem listItem2 = (ListItem) this.items.elementAt( index );
                    itemY = this.getItemY( index );
                    final int bottom = itemY + listItem2.getOuterHeight();
                    if ( bottom >= this.scrollOffset + viewportHeight && listItem2.hasItemType() && bottom <= this.scrollOffset + viewportHeight + this.getAttribute( 12 ) )
                    {
                        i = index;
                    }
                }
            }
            if ( i == -1 )
            {
                // Wraps only when attribute 13 is zero and the offset has reached the maximum,
                // content height minus viewport height.
                if ( this.getAttribute( 13 ) == 0 && this.scrollOffset >= j - viewportHeight )
                {
                    // wrap around to the start of the list
                    this.scrollOffset = 0;
                    for ( int first = 0; first < this.items.size() - 1; ++first )
                    {
                        if ( !this.isItemVisible( first ) )
                        {
                            this.setSelectedIndex( -1 );
                            break;
                        }
                        if ( ( (ListItem) this.items.elementAt( first ) ).hasItemType() )
                        {
                            this.setSelectedIndex( first );
                            break;
                        }
                    }
                }
                else
                {
                    this.scrollOffset += this.getAttribute( 12 );
                    // Clamps to the valid range. For example, with content 300, viewport 100, step
                    // 20 and offset 190, the offset rises to 210 and is then clamped to 200.
                    // Content that fits the viewport always stays at 0.
                    if ( j <= viewportHeight )
                    {
                        this.scrollOffset = 0;
                    }
                    else if ( this.scrollOffset > j - viewportHeight )
                    {
                        this.scrollOffset = j - viewportHeight;
                    }
                    if ( this.selectedIndex != -1 && !this.isItemVisible( this.selectedIndex ) )
                    {
                        this.setSelectedIndex( -1 );
                    }
                }
            }
            else
            {
                this.setSelectedIndex( i );
            }
        }
    }

    /**
     * Calls reset on the title and every item, which advances each renderer.
     */
    public final void resetAll()
    {
        if ( this.titleItem != null )
        {
            this.titleItem.reset();
        }
        for ( int i = 0; i < this.items.size(); ++i )
        {
            ( (ListItem) this.items.elementAt( i ) ).reset();
        }
    }

    public final void paint( final Graphics clip )
    {
        final int metric = this.getMetric( 1 );
        // With attribute 6 at zero, the list is centred. x is half the spare screen width, and y
        // is half of the screen height minus the HUD line and the total list height (metric 0).
        // Otherwise attributes 1 and 2 give the position.
        int x = this.getAttribute( 6 ) == 0 ? ( GameScreen.getScreenWidth() - this.getWidth() >> 1 ) : this.getAttribute( 1 );
        int y = this.getAttribute( 6 ) == 0 ? ( GameScreen.getScreenHeight() - GameScreen.getHud().getLineHeight() - this.getMetric( 0 ) >> 1 ) : this.getAttribute( 2 );
        final int width = this.getWidth();
        this.getMetric( 0 );
        // The title is drawn only when it has height, in its own clipped band above the body.
        if ( metric > 0 )
        {
            this.paintSpecial( clip, 1, this.titleItem, x, y, width, metric );
        }
        final int viewportHeight = this.getViewportHeight();
        final int contentHeight = this.getContentHeight();
        // Attributes 7 and 8 inset the item area horizontally and attribute 9 insets it from the
        // top.
        final int innerWidth = width - this.getAttribute( 7 ) - this.getAttribute( 8 );
        final int left = x + this.getAttribute( 7 );
        int top = y + metric + this.getAttribute( 9 );
        // The top indicator appears only when content is hidden above.
        if ( this.scrollOffset > 0 )
        {
            this.paintSpecial( clip, 4, null, left, top, innerWidth, this.getMetric( 4 ) );
        }
        // When content overflows, items start below the top indicator's height; getViewportHeight
        // has already subtracted both indicators.
        if ( viewportHeight < contentHeight )
        {
            top += this.getMetric( 4 );
        }
        // The bottom indicator appears only when content remains below, placed just under the
        // viewport.
        if ( this.scrollOffset < contentHeight - viewportHeight )
        {
            this.paintSpecial( clip, 5, null, left, top + viewportHeight, innerWidth, this.getMetric( 5 ) );
        }
        for ( int i = 0; i < this.items.size(); ++i )
        {
            final ListItem listItem = (ListItem) this.items.elementAt( i );
            final int itemY;
            // Items wholly below or above the visible range are skipped.
            if ( ( itemY = this.getItemY( i ) ) > this.scrollOffset + viewportHeight )
            {
                continue;
            }
            final int preferredWidth = listItem.getPreferredWidth();
            final int outerHeight = listItem.getOuterHeight();
            if ( itemY + outerHeight < this.scrollOffset )
            {
                continue;
            }
            int align = listItem.getAttribute( 3 );
            // Items with attribute 3 set to 1 take attribute 6 as their x offset. Otherwise
            // attribute 4 chooses the alignment: 2 is right, 0 is centred and anything else is
            // left. For example, centring 120 within 200 gives an x offset of 40.
            final int itemX = left + ( ( ( align == 1 ) ? listItem.getAttribute( 6 ) : ( ( ( align = listItem.getAttribute( 4 ) ) == 2 ) ? ( innerWidth - listItem.getPreferredWidth() ) : ( ( align == 0 ) ? ( ( innerWidth - listItem.getPreferredWidth() ) >> 1 ) : 0 ) ) ) );
            // Converts the content y to a screen y by removing the scroll offset.
            final int itemTop = top + itemY - this.scrollOffset;
            // Restricts drawing to the viewport so partly visible items are cut at its edges.
            clip.setClip( left, top, innerWidth, viewportHeight );
            if ( listItem.hasItemType() )
            {
                GameScreen.getHud().drawSelection( clip, itemX, itemTop, preferredWidth, outerHeight, i == this.selectedIndex );
            }
            // Set again so the item itself is drawn within the viewport clip, whatever clip
            // drawSelection leaves behind.
            clip.setClip( left, top, innerWidth, viewportHeight );
            listItem.paint( clip, itemX, itemTop, i == this.selectedIndex );
        }
    }

    /**
     * Sets the clip to the given band and then dispatches on type. Type 1 draws the given item
     * after calling onShow. Types 0, 2 and 3 only notify the HUD, and types 4 to 7 draw a
     * highlight band. paint passes types 1, 4 and 5.
     */
    private void paintSpecial( final Graphics graphics, final int type, final ListItem listItem, final int x, final int y, final int width, final int height )
    {
        graphics.setClip( x, y, width, height );
        switch ( type )
        {
            case 1:
                GameScreen.getHud().onShow();
                listItem.paint( graphics, x + this.getAttribute( 7 ), y, false );
                break;
            case 0:
                GameScreen.getHud().onPause();
                break;
            case 2:
                GameScreen.getHud().onResume();
                break;
            case 3:
                GameScreen.getHud().onHide();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                GameScreen.getHud().drawHighlight( graphics, type, x, y, width, height );
                break;
        }
    }

    /**
     * Returns an item's top within the content. Items with attribute 3 equal to 1 use attribute 7
     * directly. Flowing items sum the outer heights plus spacing of all earlier items. Then, when
     * the item area (metric 3) is taller than the content, they shift by the alignment in default
     * key 5: 0 centres and 2 aligns to the bottom. For example, with area 200, content 140 and
     * centring, 30 is added.
     */
    private int getItemY( final int index )
    {
        if ( ( (ListItem) this.items.elementAt( index ) ).getAttribute( 3 ) == 1 )
        {
            return ( (ListItem) this.items.elementAt( index ) ).getAttribute( 7 );
        }
        int y = 0;
        int verticalAlign = ScrollList.getAttributeOrDefault( 5, this.defaultAttributes, 1 );
        final int attribute3 = this.getAttribute( 11 );
        final int metric = this.getMetric( 3 );
        final int contentHeight = this.getContentHeight();
        for ( int i = 0; i < index; ++i )
        {
            y += ( (ListItem) this.items.elementAt( i ) ).getOuterHeight() + attribute3;
        }
        if ( verticalAlign == 0 )
        {
            if ( metric > contentHeight )
            {
                y += metric - contentHeight >> 1;
            }
        }
        else if ( verticalAlign == 2 && metric > contentHeight )
        {
            y += metric - contentHeight;
        }
        return y;
    }

    /**
     * A positive attribute 3 is used with a minimum of 50, so 30 gives 50. Otherwise the list
     * spans the screen.
     */
    public final int getWidth()
    {
        final int width;
        if ( ( width = this.getAttribute( 3 ) ) > 0 )
        {
            return Math.max( width, 50 );
        }
        return GameScreen.getScreenWidth();
    }

    public final int getInnerWidth()
    {
        return this.getWidth() - this.getAttribute( 7 ) - this.getAttribute( 8 );
    }

    /**
     * Flowing items each add their height plus spacing. Absolute items only raise the total to
     * their own bottom when that is lower, and they clear the trailing-spacing flag. For example,
     * heights 20 and 30 with spacing 4 give 20 + 4 + 30 + 4 - 4 = 54.
     */
    private int getContentHeight()
    {
        int height = 0;
        final int attribute = this.getAttribute( 11 );
        int endsWithSpacing = 0;
        for ( int i = 0; i < this.items.size(); ++i )
        {
            final ListItem listItem = (ListItem) this.items.elementAt( i );
            final int outerHeight = listItem.getOuterHeight();
            if ( listItem.getAttribute( 3 ) == 1 )
            {
                final int attribute2 = listItem.getAttribute( 7 );
                if ( attribute2 + listItem.getOuterHeight() > height )
                {
                    height = attribute2 + listItem.getOuterHeight();
                    endsWithSpacing = 0;
                }
            }
            else
            {
                height += outerHeight + attribute;
                endsWithSpacing = 1;
            }
        }
        // Removes the spacing after the last flowing item, so the spacing only sits between items.
        if ( endsWithSpacing != 0 )
        {
            height -= attribute;
        }
        return height;
    }

    /**
     * When content overflows the item area, room is taken for both indicators.
     */
    private int getViewportHeight()
    {
        final int metric = this.getMetric( 3 );
        if ( this.getContentHeight() > metric )
        {
            return metric - this.getMetric( 4 ) - this.getMetric( 5 );
        }
        return metric;
    }

    /**
     * Computes layout metrics. Metric 0 is the total list height, capped at the screen height
     * minus the HUD line. Metric 1 is the title height, metric 2 is the body below the title, and
     * metric 3 is the body without the attribute 9 and 10 insets. Metrics 4 and 5 are indicator
     * heights, and any other value gives 0.
     */
    private int getMetric( final int which )
    {
        switch ( which )
        {
            case 0:
                final int available = GameScreen.getScreenHeight() - GameScreen.getHud().getLineHeight();
                int height;
                // Attribute 14 at zero sizes the list to fit its title, content and insets.
                // Otherwise attribute 4 fixes the height, or the screen height is used when
                // attribute 4 is not positive.
                if ( this.getAttribute( 14 ) == 0 )
                {
                    height = this.getMetric( 1 ) + this.getContentHeight() + this.getAttribute( 9 ) + this.getAttribute( 10 );
                }
                else if ( ( height = this.getAttribute( 4 ) ) <= 0 )
                {
                    height = GameScreen.getScreenHeight();
                }
                return Math.min( height, available );
            case 2:
                return this.getMetric( 0 ) - this.getMetric( 1 );
            case 1:
                return ( this.titleItem == null ) ? 0 : this.titleItem.getOuterHeight();
            case 3:
                return this.getMetric( 2 ) - this.getAttribute( 9 ) - this.getAttribute( 10 );
            case 4:
            case 5:
                return GameScreen.getHud().getIndicatorHeight();
            default:
                return 0;
        }
    }

    public final void setAttribute( final int key, final int value )
    {
        this.styleAttributes = putAttribute( key, value, this.styleAttributes, 0 );
    }

    private int getAttribute( final int key )
    {
        return getAttributeOrDefault( key, this.styleAttributes, 0 );
    }

    /**
     * Bit n of element 0 marks key n as set. A null array is replaced by a new one of 15 slots for
     * kind 0 or 22 otherwise, and an existing array is changed in place. For example, key 5 with
     * value 10 on null kind 0 gives element 0 = 32 and element 5 = 10.
     */
    public static int[] putAttribute( final int key, final int value, final int[] array, final int kind )
    {
        // element 0 holds a bit mask of the keys that have been set
        final int[] result = ( array == null ) ? new int[( kind == 0 ) ? 15 : 22] : array;
        result[0] |= 1 << key;
        result[key] = value;
        return result;
    }

    /**
     * Unset keys read the same index from the default table chosen by kind.
     */
    public static int getAttributeOrDefault( final int key, final int[] array, final int kind )
    {
        final int[] result = hasAttribute( key, array ) ? array : ( ( kind == 0 ) ? DefaultStyles.layoutValues : DefaultAttributes.frameIndices );
        return result[key];
    }

    /**
     * A null array counts as having no keys set.
     */
    public static boolean hasAttribute( final int key, final int[] array )
    {
        return array != null && ( array[0] & 1 << key ) != 0x0;
    }

    private boolean isItemVisible( final int index )
    {
        final ListItem listItem = (ListItem) this.items.elementAt( index );
        final int itemY = this.getItemY( index );
        // The test is inclusive, so an item that only touches either edge of the viewport counts
        // as visible.
        return itemY + listItem.getOuterHeight() >= this.scrollOffset && itemY <= this.scrollOffset + this.getViewportHeight();
    }

    /**
     * Returns null when nothing is selected or the selected item is hidden by its attribute 2.
     */
    public final ListItem getSelectedItem()
    {
        ListItem listItem = null;
        if ( this.selectedIndex != -1 )
        {
            listItem = (ListItem) this.items.elementAt( this.selectedIndex );
        }
        if ( listItem != null )
        {
            if ( listItem.isVisible() )
            {
                return listItem;
            }
        }
        return null;
    }

    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }
}
