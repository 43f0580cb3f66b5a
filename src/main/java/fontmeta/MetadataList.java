package fontmeta;

/** An emoji font's metadata: each emoji's id and the code points that make it. */
public final class MetadataList {
    public final int[] ids;
    public final int[][] codepoints;

    public MetadataList(int[] ids, int[][] codepoints) {
        this.ids = ids;
        this.codepoints = codepoints;
    }

    public int listLength() {
        return ids.length;
    }
}
