// Plain stand-in for the Flutter engine's PlatformViewsController: the engine itself is not
// rebuilt here, so its internal step b does nothing.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    public static void b(PlatformViewsController controller) {
    }
}
