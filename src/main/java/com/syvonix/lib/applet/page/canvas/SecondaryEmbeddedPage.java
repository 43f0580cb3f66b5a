/*
 * Canvas page whose createEditor resolves the editor by id, asking the text editor manager's
 * getPageById for pageId and returning its result, which may be null.
 */
package com.syvonix.lib.applet.page.canvas;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.view.EditorView;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SecondaryEmbeddedPage extends CanvasPage {

    public SecondaryEmbeddedPage(
        @NotNull PageCore pageCore,
        @NotNull Map<String, String> paramsMap,
        @NotNull IEmbeddedWidget embeddedWidget
    ) {
        super(pageCore, paramsMap, embeddedWidget);
    }

    @Nullable
    @Override
    public EditorView createEditor(@NotNull String pageId) {
        return getTextEditorManager().getPageById(pageId);
    }
}
