/*
 * Configures a 1280x800 window titled "DHub Service Manager" and runs a new ServiceManager in it;
 * the Lwjgl3Application constructor runs the render loop and returns only when the window closes.
 */
package de.elroren.dhub2.servicemanager;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the Service Manager window.
 */
public class ServiceManagerLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("DHub Service Manager");
        config.setWindowedMode(1280, 800);
        new Lwjgl3Application(new ServiceManager(), config);
    }
}
