// Replaces torsarel_api's main class: its logger and its API object.
package org.torsarel.torsarel_api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Torsarel_api {
    public static final Logger LOGGER = LoggerFactory.getLogger("torsarel_api");
    private static final torsarel_api_main API = new torsarel_api_main();

    public static torsarel_api_main getAPI() {
        return API;
    }
}
