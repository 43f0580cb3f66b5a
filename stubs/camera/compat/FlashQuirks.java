// Stands in for the Flutter embedding's task queue options (outside code that no registry serves),
// under the name the code gives them: kind picks the queue's form.
package camera.compat;

public final class FlashQuirks {
    public final int kind;

    public FlashQuirks(int kind) {
        this.kind = kind;
    }
}
