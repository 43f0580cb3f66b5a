package emoji;

import app.controller.MultiController;
import fontmeta.MetadataList;

/** One emoji of a metadata repository (a kind-8 controller), by its index in the repository's list. */
public final class EmojiMetadata {
    public final MultiController repo;
    public final int index;

    public EmojiMetadata(MultiController repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    public int getId() {
        return ((MetadataList) repo.first).ids[index];
    }

    public int getCodepointsLength() {
        return ((MetadataList) repo.first).codepoints[index].length;
    }

    public int getCodepointAt(int i) {
        return ((MetadataList) repo.first).codepoints[index][i];
    }
}
