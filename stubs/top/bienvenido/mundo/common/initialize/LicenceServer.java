package top.bienvenido.mundo.common.initialize;

/**
 * Stand-in for the licence server, which can't be had here: it refuses every activation, whatever
 * key it is given.
 */
final class LicenceServer {
    private LicenceServer() {
    }

    /**
     * Returns the reason for the refusal; an accepted key would give null.
     */
    static String activate(String key) {
        return "The license server refused this SDK license key.";
    }
}
