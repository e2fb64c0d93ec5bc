/*
 * Mutable record whose type is a plain string, so its value is not checked. A new Trigger is an
 * enabled TIMER with interval 60000 and an empty program, hotfolder and condition.
 */
package de.elroren.dhub2;

/**
 * Starts a program: every interval (TIMER), on files in a hotfolder (HOTFOLDER) or after another
 * program ran (AFTER_EXECUTION).
 */
public class Trigger {
    public String id = "";
    public String programId = "";
    public String type = "TIMER";
    public boolean enabled = true;
    public long interval = 60000L;
    public String hotfolder = "";
    public String condition = "";
    /** The after-program id of an AFTER_EXECUTION trigger. ServiceManager reads and writes it by this name. */
    public String f = "";
}
