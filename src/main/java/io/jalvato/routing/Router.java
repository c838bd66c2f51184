/*
 * Lazily created singleton map from path to handler, with every access synchronized on the
 * instance.
 */
package io.jalvato.routing;

import java.util.HashMap;
import java.util.Map;

/**
 * Deep link handlers by path, as given by Uri.getPath(). The first handler registered for a path
 * keeps it.
 */
public class Router {

    private static Router instance = null;

    /**
     * A plain HashMap, kept safe across threads only by the synchronized methods below.
     */
    private final Map<String, DeepLinkHandler> routes = new HashMap<>();

    public static synchronized Router getInstance() {
        if (instance == null) {
            instance = new Router();
        }
        return instance;
    }

    public synchronized void register(String path, DeepLinkHandler handler) {
        // A later registration for the same path is ignored: after register("/a", h1) and
        // register("/a", h2), getHandler("/a") returns h1.
        if (!routes.containsKey(path)) {
            routes.put(path, handler);
        }
    }

    public synchronized DeepLinkHandler getHandler(String path) {
        // Null when no route matches; LinkHandler then falls back.
        return routes.get(path);
    }
}
