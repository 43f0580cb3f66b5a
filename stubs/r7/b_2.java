// Stands in for the shared_preferences plug-in's channel codec (outside code that no registry serves):
// the standard codec.
package r7;

import channel.BasicMessageCodec;

public final class b_2 extends BasicMessageCodec {
    public static final b_2 d = new b_2();
}
