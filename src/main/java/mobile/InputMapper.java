/*
 * Maps key bit masks to load requests and soft-key labels, and routes key input by a screen state
 * number. putValue stores each mapping under the mask 1 << key, and dispatchKeys walks the stored
 * masks, sending the mapped value, or the selected ScrollList item's type, to
 * GameScreen.requestLoad. Two slots gate masks 1, 2, 4 and 8, and applySlots labels the two soft
 * keys from those same slots. handleKey works apart from the mappings and acts on the state set by
 * setState, including main menu navigation held in Hud.
 */
package mobile;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import unnamed.Hud;

public final class InputMapper
{

    public InputMapper()
    {
        // -1 means no state; handleKey falls to its default branch and does nothing for it.
        state = -1;
        // One slot per soft key, as applySlots pairs slot i with soft key i; -1 marks a slot as
        // unset.
        slots = new int[2];
        // Keys and values are both stored as decimal strings of ints.
        values = new Hashtable();
        menu = new ScrollList();
    }

    /**
     * After this, dispatchKeys ignores masks 1, 2, 4 and 8 until setSlot sets their slot again.
     */
    public final void reset()
    {
        values.clear();
        menu.clear();
        for(int i = 0; i < 2; i++)
        {
            slots[i] = -1;
        }

    }

    public final void render(Graphics g)
    {
        menu.paint(g);
    }

    public final void dispatchKeys()
    {
        String k;
        for(Enumeration keys = values.keys(); keys.hasMoreElements(); )
        {
            // Each stored key is a mask string written by putValue; only masks that
            // GameScreen.isPressed reports are handled.
            if(!GameScreen.isPressed(Integer.parseInt(k = (String)keys.nextElement())))
            {
                continue;
            }
            int value = getValue(Integer.parseInt(k));
            int mask = Integer.parseInt(k);
            switch(mask)
            {
            default:
                GameScreen.requestLoad(value);
                break;

            case 1:
            case 2:
            case 4:
            case 8:
                // Masks 1 and 4 share slot 0, masks 2 and 8 share slot 1; an unset slot (-1) drops
                // the key.
                boolean isPrimarySlot = mask == 4 || mask == 1;
                if(slots[isPrimarySlot ? 0 : 1] == -1)
                {
                    break;
                }
                ListItem item;
                // A stored value of -1 defers to the menu: the selected item's itemType is loaded
                // instead, and nothing happens with no selection.
                if(value == -1)
                {
                    if((item = selectedItem()) != null)
                    {
                        GameScreen.requestLoad(item.itemType);
                    }
                    break;
                }
                GameScreen.requestLoad(value);
                break;
            }
        }

        // Runs once per call after all keys are checked, whether or not any key was pressed.
        menu.scrollSelection();
    }

    private int getValue(int key)
    {
        String value;
        // Takes the mask itself, not the bit index: putValue(0, v) is read back by getValue(1). A
        // missing key yields -1.
        return (value = (String)values.get(String.valueOf(key))) == null ? -1 : Integer.parseInt(value);
    }

    public final void tick()
    {
        menu.resetAll();
    }

    public final void setSlot(int slotIndex, int action)
    {
        slots[slotIndex] = action;
    }

    public final void putValue(int key, int value)
    {
        // Example: putValue(3, 12) stores "8" -> "12", so pressing mask 8 loads 12 when slot 1 is
        // set.
        values.put(String.valueOf(1 << key), String.valueOf(value));
    }

    public final void applySlots()
    {
        for(int i = 0; i < 2; i++)
        {
            // Soft key 0 checks mask 1 and soft key 1 checks mask 2. A label is cleared only when
            // that mask is unmapped and no menu item is selected; otherwise it shows the text for
            // slots[i].
            boolean unmapped = getValue(i != 0 ? 2 : 1) == -1;
            ListItem item = selectedItem();
            if(unmapped && item == null)
            {
                GameScreen.setSoftKey(i, null);
                continue;
            }
            GameScreen.setSoftKey(i, GameScreen.getText(slots[i]));
        }

    }

    private ListItem selectedItem()
    {
        if(menu != null)
        {
            return menu.getSelectedItem();
        } else
        {
            return null;
        }
    }

    public final ScrollList getMenu()
    {
        return menu;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean en)
    {
        enabled = en;
    }

    public final int getState()
    {
        return state;
    }

    public final void setState(int newState)
    {
        state = newState;
    }

    /**
     * States 4, 7 and 11 return without acting, and states 1 and 2 both hand input to
     * Hud.handleMenuInput.
     */
    public final void handleKey()
    {
        switch(state)
        {
        default:
            break;

        case 8:
            // In state 8 any key input loads 0 and plays sound 0 with -1 as its second argument.
            if(GameScreen.hasKeyInput())
            {
                GameScreen.requestLoad(0);
                GameScreen.playSound(0, -1);
                return;
            }
            break;

        case 7:
            return;

        case 4:
        case 11:
            return;

        case 13:
            if(GameScreen.isPressed(5))
            {
                GameScreen.requestLoad(15);
            }
            break;

        case 0:
            if(GameScreen.isPressed(5))
            {
                // Choices 1 and 2 have no case here, and the navigation below never lands on them.
                switch(Hud.mainMenuChoice)
                {
                default:
                    break;

                case 0:
                    GameScreen.requestLoad(1);
                    Hud.setMenu(Hud.modeMenuItems);
                    break;

                case 3:
                    GameScreen.requestLoad(4);
                    break;

                case 4:
                    GameScreen.requestLoad(3);
                    break;

                case 5:
                    GameScreen.requestLoad(5);
                    break;

                case 6:
                    GameScreen.requestLoad(6);
                    break;

                case 7:
                    GameScreen.requestLoad(13);
                    break;
                }
            }
            if(GameScreen.isPressed(16))
            {
                // Stepping back skips choices 2 and 1: from 3 it goes to 2, then 1, then 0. Below
                // 0 it wraps to the last index of Hud.sequence.
                Hud.mainMenuChoice--;
                if(Hud.mainMenuChoice == 2)
                {
                    Hud.mainMenuChoice--;
                }
                if(Hud.mainMenuChoice == 1)
                {
                    Hud.mainMenuChoice--;
                }
                if(Hud.mainMenuChoice < 0)
                {
                    Hud.mainMenuChoice = Hud.sequence.length - 1;
                }
            }
            if(GameScreen.isPressed(32))
            {
                // Stepping forward from 0 passes 1 and 2 and lands on 3; past the last index of
                // Hud.sequence it wraps to 0.
                Hud.mainMenuChoice++;
                if(Hud.mainMenuChoice == 1)
                {
                    Hud.mainMenuChoice++;
                }
                if(Hud.mainMenuChoice == 2)
                {
                    Hud.mainMenuChoice++;
                }
                if(Hud.mainMenuChoice > Hud.sequence.length - 1)
                {
                    Hud.mainMenuChoice = 0;
                }
            }
            break;

        case 1:
            Hud.handleMenuInput();
            return;

        case 2:
            Hud.handleMenuInput();
            break;
        }
    }

    private boolean enabled;
    private int slots[];
    private Hashtable values;
    private ScrollList menu;
    private int state;
}
