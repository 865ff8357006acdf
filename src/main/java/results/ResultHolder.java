package results;

import io.flutter.plugin.common.MethodChannel;

/** A method-channel reply that is still pending. */
public final class ResultHolder {
    public MethodChannel.Result result;

    public ResultHolder(MethodChannel.Result result) {
        this.result = result;
    }
}
