/*
 * Gives a table from barcode format names to scanner mode strings, and keeps the mode names as
 * constants in the inner ScanCodeModes class. getMappedScanCodes is static and builds a new map on
 * every call, so it never uses the singleton from getInstance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2;

import java.util.HashMap;

public class ScanCodeModeMap
{
  private static ScanCodeModeMap instance = null;

  protected ScanCodeModeMap()
  {
  }

  public static ScanCodeModeMap getInstance()
  {
    if (instance == null) {
      instance = new ScanCodeModeMap();
    }
    return instance;
  }

  public static HashMap<String, String> getMappedScanCodes() {
    HashMap mapScanModes = new HashMap();

    mapScanModes.put("QRCODE", "QR_CODE_MODE");

    mapScanModes.put("EAN2", "PRODUCT_MODE");
    mapScanModes.put("EAN5", "PRODUCT_MODE");
    mapScanModes.put("EAN8", "PRODUCT_MODE");
    mapScanModes.put("EAN13", "PRODUCT_MODE");
    mapScanModes.put("EAN8", "PRODUCT_MODE");
    mapScanModes.put("UPCE", "PRODUCT_MODE");
    mapScanModes.put("UPCA", "PRODUCT_MODE");

    // Later puts overwrite earlier ones. So EAN13, EAN8 and UPCA end up as ONE_D_MODE, while EAN2,
    // EAN5 and UPCE keep PRODUCT_MODE.
    mapScanModes.put("EAN13", "ONE_D_MODE");
    mapScanModes.put("EAN8", "ONE_D_MODE");
    mapScanModes.put("UPCA", "ONE_D_MODE");
    mapScanModes.put("CODE128", "ONE_D_MODE");
    mapScanModes.put("CODE39", "ONE_D_MODE");
    mapScanModes.put("EAN13", "ONE_D_MODE");

    mapScanModes.put("PDF417", "PDF417_MODE");

    return mapScanModes;
  }

  /**
   * Constant mode names that match the map's values.
   */
  public class ScanCodeModes
  {
    public static final String QR_CODE_MODE = "QR_CODE_MODE";
    public static final String ONE_D_MODE = "ONE_D_MODE";
    public static final String PRODUCT_MODE = "PRODUCT_MODE";
    public static final String DATA_MATRIX_MODE = "DATA_MATRIX_MODE";
    public static final String AZTEC_MODE = "AZTEC_MODE";
    public static final String PDF417_MODE = "PDF417_MODE";

    public ScanCodeModes()
    {
    }
  }
}
