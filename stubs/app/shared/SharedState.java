// Stands in for the Flutter embedding's mouse cursor plug-in's table (outside code that no registry
// serves): the Dart app's cursor kinds and the Android pointer icon types they show.
package app.shared;

import java.util.HashMap;

public class SharedState extends HashMap<String, Integer> {
    public SharedState() {
        put("alias", 1010);
        put("allScroll", 1013);
        put("basic", 1000);
        put("cell", 1006);
        put("click", 1002);
        put("contextMenu", 1001);
        put("copy", 1011);
        put("forbidden", 1012);
        put("grab", 1020);
        put("grabbing", 1021);
        put("help", 1003);
        put("move", 1013);
        put("none", 0);
        put("noDrop", 1012);
        put("precise", 1007);
        put("text", 1008);
        put("resizeColumn", 1014);
        put("resizeDown", 1015);
        put("resizeUpLeft", 1016);
        put("resizeDownRight", 1017);
        put("resizeLeft", 1014);
        put("resizeLeftRight", 1014);
        put("resizeRight", 1014);
        put("resizeRow", 1015);
        put("resizeUp", 1015);
        put("resizeUpDown", 1015);
        put("resizeUpRight", 1017);
        put("resizeDownLeft", 1016);
        put("verticalText", 1009);
        put("wait", 1004);
        put("zoomIn", 1018);
        put("zoomOut", 1019);
    }
}
