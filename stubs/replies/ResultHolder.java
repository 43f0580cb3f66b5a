// Stands in for the Flutter embedding's resize result holder (outside code that no registry serves).
package replies;

import channel.MethodChannel;

public final class ResultHolder {
    public final MethodChannel.Result result;

    public ResultHolder(MethodChannel.Result result) {
        this.result = result;
    }
}
