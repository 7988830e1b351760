package com.valvitra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the firmware update server, which can't be had here. On 127.0.0.1 it answers
 * {root}{model path}/versions.php?... (mac and accesscode required) with the metadata of the newest
 * image it holds for that model path, "version=M.m" and "image=URL", and serves that image, bytes
 * it makes from the version.
 */
public class FirmwareServer {
    private static final String[][] IMAGES = {
            {"/sphero/current", "3.70"}, {"/sphero/current", "3.71"},
            {"/ollie/current", "2.5"}, {"/model-30/current", "1.2"}};

    private final HttpServer mServer;
    private final String mRoot;

    public FirmwareServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mRoot = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getRoot() {
        return mRoot;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The image of a version: 700 bytes. */
    public static byte[] image(String version) {
        byte[] image = new byte[700];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (version.hashCode() + i);
        }
        return image;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] body = null;
        for (String[] image : IMAGES) {
            if (path.equals(image[0] + "/versions.php") && query.contains("mac=") && query.contains("accesscode=")) {
                body = ("version=" + image[1] + "\nimage=" + mRoot + image[0] + "/main-" + image[1] + ".bin\n")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(image[0] + "/main-" + image[1] + ".bin")) {
                body = image(image[1]);
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
