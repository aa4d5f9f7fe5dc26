// Stand-in for the document engine's request listener: one callback per request kind.
package com.valrofen.tgv.lib.request;

public interface TGVRequestEventListener {
    void onSearchNextPage(TGVRequestSearchNextPageEvent event);

    void onDocumentPassword(TGVRequestDocumentPasswordEvent event);

    void onTransition(TGVRequestTransitionEvent event);

    void onString(TGVRequestString event);

    void onGetClipboard(TGVRequestGetClipboard event);

    void onGetSavePath(TGVRequestGetSavePath event);

    void onGetImage(TGVRequestGetImage event);

    void onExcelCellEdit(TGVRequestExcelCellEdit event);

    void onMessageEdit(TGVRequestMessageEdit event);

    void onUploadDocument(TGVRequestUploadDocument event);
}
