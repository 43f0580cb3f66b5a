// Stands in for a coroutine channel's marker values (kotlinx.coroutines' internal symbol, whose
// constructor the program calls in another form): a named marker, compared by identity.
package camera.compat;

public final class TaggedValue {
    public final String name;
    public final int tag;

    public TaggedValue(String name, int tag) {
        this.name = name;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return '<' + name + '>';
    }
}
