// Stands in for the path_provider plug-in's channel codec (outside code that no registry serves): the
// standard codec.
package q7;

import channel.BasicMessageCodec;

public final class b_2 extends BasicMessageCodec {
    public static final b_2 d = new b_2();
}
