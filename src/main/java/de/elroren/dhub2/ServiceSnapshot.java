/*
 * Mutable holder. A new instance has an empty host, port 0 and empty program and trigger lists
 * rather than null ones.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a DHub service as the Service Manager edits it: its config and its programs and
 * triggers. A new instance is the empty, not-connected state.
 */
public class ServiceSnapshot {
    public String host = "";
    public int port;
    public List<Program> programs = new ArrayList<>();
    public List<Trigger> triggers = new ArrayList<>();
}
