// Backend replacement (stand-in for the app's server, which can't be had).
package stubserver;

final class Content {
    private Content() {
    }

    static void register() {
    }
}
