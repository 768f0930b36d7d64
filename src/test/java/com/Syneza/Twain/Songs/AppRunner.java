/*
 * Uses Host to build the app, serve a folder over HTTP, launch the screen and tap a row, printing
 * each result instead of asserting it, and then stops the host and the server.
 */
package com.Syneza.Twain.Songs;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

/**
 * Starts the app under Robolectric, its host here, and prints the rows the screen shows, then taps
 * the remote playlist and prints what the screen shows next, with the song server's stand-in,
 * stubs/songs, served at the built-in list's address. Not a test: run it with
 * `mvn -B -ntp test -Dtest=AppRunner`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        String[] files = host.app.getResources().getStringArray(R.array.files);
        // The server takes the port of files[0]'s URI, so the addresses in the built-in list reach
        // it.
        HttpServer server = Host.serve(new File("stubs/songs"), URI.create(files[0]).getPort());
        Audio514837 screen = host.launch();
        System.out.println("Screen rows: " + Host.rows(screen));
        // The last row is the remote playlist; with the three built-in rows, that is index 2.
        int remote = Host.rows(screen).size() - 1;
        System.out.println("Tapping \"" + Host.rows(screen).get(remote) + "\"");
        host.tap(screen, remote, false);
        System.out.println("Screen rows: " + Host.rows(screen));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        host.stop();
        server.stop(0);
    }
}
