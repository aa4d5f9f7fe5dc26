// Stand-in for the document engine's configuration keys.
package com.valrofen.tgv.lib.config;

public enum TGVConfigKeyString {
    DispmanPageBufferSize,
    Picsel_HQCacheWidth,
    Picsel_HQCacheHeight,
    PicselInt_wanderThreshold,
    Picsel_resourcePath,
    Picsel_settingsPath,
    Picsel_userDocumentsFolder,
    Picsel_inlineTextEntry,
    PicselConfig_emailSupported,
    PicselConfig_printingSupported,
    PicselConfig_docEditable,
    PicselConfig_saveAs,
    PicselConfig_allowSave,
    PicselConfig_allowUpload,
    PicselConfig_allowUploadAs,
    PicselConfig_allowPdfExport,
    PicselConfig_allowClipboard,
    PicselConfig_hasMenuButton,
    PicselConfig_appMarketUrl,
    PicselConfig_appMarketRateUrl,
    PicselConfig_cameraSupported,
    PicselConfig_startedWithTempFile
}
