package verifytask;

import java.util.concurrent.CopyOnWriteArrayList;

import ossupload.UploadItem;

/** A verification's files to upload, and the extra files that go when includeExtra is set. */
public final class UploadContent {
    public final CopyOnWriteArrayList<UploadItem> files = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<UploadItem> extraFiles = new CopyOnWriteArrayList<>();
    public boolean includeExtra;
}
