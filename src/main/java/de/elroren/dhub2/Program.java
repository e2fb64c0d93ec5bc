/*
 * Plain mutable record with public fields, so libGDX Json can fill it by name. A new Program has
 * an empty id and path, is enabled and has no inputs.
 */
package de.elroren.dhub2;

import java.util.LinkedHashMap;

/**
 * A program of the service: the jar or .dhr file it runs and its stored input values.
 */
public class Program {
    public String id = "";
    public String path = "";
    public boolean enabled = true;
    public int maxSteps = 100000;
    /**
     * Port id to "TYPE:value", in the order of the descriptor's inputs. Declared as a
     * LinkedHashMap so that libGDX's Json can create it and the order survives the wire.
     */
    public LinkedHashMap<String, String> inputs = new LinkedHashMap<>();
}
