package app.crash;

import io.flutter.plugin.common.MethodChannel;

/** Records what a method-channel handler answered, as the Dart side would see it. */
final class Reply implements MethodChannel.Result {
    Object value;
    String errorCode;
    boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
