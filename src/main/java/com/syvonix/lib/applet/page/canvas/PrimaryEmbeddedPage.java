package com.syvonix.lib.applet.page.canvas;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.view.EditorView;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PrimaryEmbeddedPage extends CanvasPage {

    public PrimaryEmbeddedPage(
        @NotNull PageCore pageCore,
        @NotNull Map<String, String> paramsMap,
        @NotNull IEmbeddedWidget embeddedWidget
    ) {
        super(pageCore, paramsMap, embeddedWidget);
    }

    /**
     * Looks the editor up with getPage on the given pageId. SecondaryEmbeddedPage differs only
     * by using getPageById. Null means no editor was found.
     */
    @Nullable
    @Override
    public EditorView createEditor(@NotNull String pageId) {
        return getTextEditorManager().getPage(pageId);
    }
}
