package emoji;

import android.util.SparseArray;

/** A node of the emoji trie: one child per next code point, and the emoji that ends here. */
public final class MetadataNode {
    public final SparseArray<MetadataNode> children;
    public EmojiMetadata data;

    public MetadataNode(int capacity) {
        this.children = new SparseArray<>(capacity);
    }

    /** Puts the emoji under its code points from start to end (inclusive). */
    public void put(EmojiMetadata metadata, int start, int end) {
        int codepoint = metadata.getCodepointAt(start);
        MetadataNode child = children.get(codepoint);
        if (child == null) {
            child = new MetadataNode(1);
            children.put(codepoint, child);
        }
        if (end > start) {
            child.put(metadata, start + 1, end);
        } else {
            child.data = metadata;
        }
    }
}
