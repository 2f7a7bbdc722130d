/*
 * Keeps an in-memory list of up to 100 timestamped messages, echoes each one to standard output,
 * and offers one lazily created form for reviewing them on the device. show() saves the current
 * screen and swaps in the form. commandAction clears the form and then acts on the command: it
 * lists the entries that pass the filters, empties the log, deletes the "debug" record store, or
 * opens a text box whose Apply command parses comma-separated filters. Entries and filters are
 * static, so log() works before any screen exists. show() and the commands need GameScreen.midlet
 * to be set.
 */
package mobile;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class DebugLog implements CommandListener {

    private        Command applyCommand;
    private        Command exitCommand;
    private        Command showCommand;
    private        Command clearCommand;
    private        Command clearRmsCommand;
    private        Command filterCommand;

    /**
     * Each element is an Object[] of the message String and a Long time in milliseconds, oldest
     * first.
     */
    private static Vector  logEntries;
    /**
     * A "-" prefix excludes entries starting with the rest, a "?" prefix includes entries
     * containing the rest, and any other pattern includes entries starting with it; an empty array
     * shows everything.
     */
    private static String[] logFilters;

    private Form form;

    /**
     * Created on the first show() and reused after that, so there is only ever one form and one
     * set of commands.
     */
    private static DebugLog screen;
    /** What was shown before the log screen; the exit command goes back to it. */
    private Displayable previous;

    static {
        DebugLog.logEntries = new Vector();
        DebugLog.logFilters = new String[0];
    }

    private DebugLog() {
        this.showCommand = new Command("Show", Command.SCREEN, 1);
        this.clearCommand = new Command("Clear", Command.SCREEN, 2);
        this.clearRmsCommand = new Command("Clear RMS", Command.SCREEN, 3);
        this.filterCommand = new Command("Filter", Command.SCREEN, 4);
        this.exitCommand = new Command("Exit", Command.EXIT, 5);
        this.applyCommand = new Command("Apply", Command.OK, 1);
        this.form = new Form("Debug log");
        this.form.addCommand(this.showCommand);
        this.form.addCommand(this.clearCommand);
        this.form.addCommand(this.clearRmsCommand);
        this.form.addCommand(this.filterCommand);
        this.form.addCommand(this.exitCommand);
        this.form.setCommandListener(this);
    }

    /** Shows the log screen in place of the game */
    public static void show() {
        if (DebugLog.screen == null) {
            DebugLog.screen = new DebugLog();
        }
        Display display = Display.getDisplay(GameScreen.midlet);
        DebugLog.screen.previous = display.getCurrent();
        display.setCurrent(DebugLog.screen.form);
    }

    /** Adds a log entry with the timestamp */
    public static void log(String message) {
        System.out.println(DebugLog.formatTime(System.currentTimeMillis()) + "> " + message);
        // The clock is read again here, so the stored time can differ slightly from the printed
        // one.
        DebugLog.logEntries.addElement(new Object[] { message, new Long(System.currentTimeMillis()) });
        // Adding the 101st entry drops the oldest, so the list never holds more than 100 entries.
        if (DebugLog.logEntries.size() > 100) {
            DebugLog.logEntries.removeElementAt(0);
        }
    }

    /** Formats a millisecond timestamp for the log output */
    private static String formatTime(long time) {
        String s = String.valueOf(time);
        int length = s.length();
        // Padding to ten digits keeps the substring indices valid for small values; 5 becomes
        // "0000000005" and prints as "0000.00".
        while (length < 10) {
            s = "0" + s;
            length++;
        }
        // Shows four digits of seconds and two of hundredths; for 1234567890123 this gives
        // "7890.12".
        return s.substring(s.length() - 7, s.length() - 3) + "." + s.substring(s.length() - 3, s.length() - 1);
    }

    /**
     * Return whether or not the log should contain this entry
     * @param string Entry string
     * @return true if entry should be shown
     */
    private static boolean matchesFilter(String string) {
        if (DebugLog.logFilters.length == 0) {
            return true;
        }
        // Counts include patterns that failed to match. With filters {"-net", "ui"}, "net x" is
        // rejected, "ui draw" is accepted and "game" leaves the count at 1, so it is rejected.
        // With only {"-net"}, "game" leaves the count at 0 and is accepted.
        int includeCount = 0;
        for (int i = 0; i < DebugLog.logFilters.length; i++) {
            if (DebugLog.logFilters[i].startsWith("-")) {
                // Patterns are checked in order, so an include that matches earlier returns true
                // before a later exclusion is reached.
                if (!string.startsWith(DebugLog.logFilters[i].substring(1))) continue;
                return false;
            }
            if (DebugLog.logFilters[i].startsWith("?")) {
                if (string.indexOf(DebugLog.logFilters[i].substring(1)) >= 0) {
                    return true;
                }
            } else if (string.startsWith(DebugLog.logFilters[i])) {
                return true;
            }
            ++includeCount;
        }
        return includeCount == 0;
    }

    /** Handles the commands */
    public void commandAction(Command command, Displayable displayable) {
        if (command != this.exitCommand) {
            // Every command except exit empties the form first, so the form shows only that
            // command's output.
            while (this.form.size() > 0) {
                this.form.delete(0);
            }

            if (command == this.showCommand) { // Show the logs
                StringBuffer buffer = new StringBuffer();
                int skip = 0;
                if (DebugLog.logEntries.size() > 100) {
                    skip = DebugLog.logEntries.size() - 100;
                }

                Enumeration enumeration = DebugLog.logEntries.elements();
                while (enumeration.hasMoreElements()) {
                    if (skip > 0) {
                        --skip;
                    } else {
                        Object[] objects = (Object[]) enumeration.nextElement();
                        String string = DebugLog.formatTime(((Long) objects[1]).longValue()) + "> " + objects[0].toString() + "\n";
                        boolean filtered = DebugLog.matchesFilter(objects[0].toString());
                        if (filtered) {
                            buffer.append(string);
                        }
                    }
                }
                // Insert it into the debug screen
                this.form.append(buffer.toString());
            } else if (command == this.clearCommand) { // Clear the logs
                this.form.append("Debug log cleared!");
                // Replaces the list instead of emptying it; the next log() call adds to the new
                // list.
                DebugLog.logEntries = new Vector();
            } else if (command == this.clearRmsCommand) { // Clear the logs from the storage
                this.form.append("Debug log in RMS cleared!");
                try {
                    // Any failure is ignored, for example when no such store exists, and the
                    // message above is shown anyway.
                    RecordStore.deleteRecordStore("debug");
                } catch (Exception e) { }
            } else if (command == this.filterCommand) { // Set filter for outputting to terminal
                String str = "";
                // Joins the filters with ", " so the text box shows them in the same form that
                // Apply parses back.
                if (DebugLog.logFilters.length > 0) {
                    str = DebugLog.logFilters[0];
                    for (int i = 1; i < DebugLog.logFilters.length; i++) {
                        str = str + ", " + DebugLog.logFilters[i];
                    }
                }
                TextBox textbox = new TextBox("Set log filters", str, 100, TextField.ANY);
                textbox.addCommand(this.applyCommand);
                textbox.setCommandListener(this);
                Display.getDisplay(GameScreen.midlet).setCurrent(textbox);
            } else if (command == this.applyCommand) {
                // Apply is added only to the filter text box, so the displayable here is always
                // that TextBox.
                TextBox textBox = (TextBox) displayable;
                String str = textBox.getString().trim();
                if (str.length() <= 0) {
                    DebugLog.logFilters = new String[0];
                } else {
                    Vector vector = new Vector();
                    // Split the filters at the commas
                    for (int i = 0; i < str.length(); i++) {
                        int tokenStart = i;
                        // 44 is the comma character. For "net, ?ui" the tokens are "net" and
                        // "?ui". A trailing comma ends the loop without adding a token. In "a,,b"
                        // the empty middle token is kept, and as a prefix pattern it matches every
                        // entry.
                        if ((i = str.indexOf(44, i)) == -1) {
                            i = str.length();
                        }
                        String string = str.substring(tokenStart, i).trim();
                        vector.addElement(string);
                    }
                    int n = 0;
                    DebugLog.logFilters = new String[vector.size()];
                    Enumeration enumeration = vector.elements();
                    while (enumeration.hasMoreElements()) {
                        DebugLog.logFilters[n] = (String) enumeration.nextElement();
                        ++n;
                    }
                }
                // Goes back to the log form, which stays empty until another command fills it.
                Display.getDisplay(GameScreen.midlet).setCurrent(this.form);
            }
        } else {
            // Exit goes back to whatever screen was current when show() last ran.
            Display.getDisplay(GameScreen.midlet).setCurrent(this.previous);
        }
    }
}
