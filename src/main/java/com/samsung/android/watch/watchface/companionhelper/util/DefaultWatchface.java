/*
 * Finds the device model and SKU from a system property and picks a default watch face component
 * from a bundled XML table. The first constructed instance does the lookup and stores the results
 * in static fields, so later instances share them through the getters. The product code is cut at
 * fixed offsets, and the XML is scanned in document order for the first match element whose model
 * prefix and SKU fit. The text inside that element is parsed as a component name.
 */
package com.samsung.android.watch.watchface.companionhelper.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.SemSystemProperties;

import com.samsung.android.watch.watchface.companionhelper.R;
import com.samsung.android.watch.watchface.companionhelper.WFLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DefaultWatchface {
  private static final String TAG = "DefaultWatchface";

  private static final String XML_TAG_MATCH = "match";
  private static final String XML_ATTRIBUTE_MODEL_PREFIX = "model_prefix";
  private static final String XML_ATTRIBUTE_SKU = "sku";
  private static final String XML_ATTRIBUTE_VALUE_SKU_ANY = "*";

  /**
   * The flag is set after the first lookup even if it failed, so the lookup never runs a second
   * time and the getters keep returning null.
   */
  private static boolean initialized = false;
  private static String model;
  private static String sku;
  private static ComponentName componentName;
  private Context context;

  public DefaultWatchface(Context context) {
    this.context = context;
    if (!initialized) {
      getModelSkuAndDefaultWatchface();
      initialized = true;
    }
  }

  public String getModel() {
    return model;
  }

  public String getSku() {
    return sku;
  }

  public ComponentName getComponentName() {
    return componentName;
  }

  /**
   * Leaves model, sku and componentName null whenever the property is missing, too short or has no
   * matching XML entry.
   */
  private void getModelSkuAndDefaultWatchface() {
    WFLog.i(TAG, "check model and sku!!");
    String productCode = SemSystemProperties.get("ril.product_code");
    if (productCode == null || productCode.isEmpty()) {
      WFLog.e(TAG, "failed to get the Model & SKU code!!");
      return;
    }

    try {
      // The model is characters 3 to 7 and the SKU characters 8 and 9; for a code "ABCDEFGHIJ"
      // that gives model "DEFGH" and sku "IJ". A code shorter than 10 characters throws, and both
      // values are cleared.
      model = productCode.substring(3, 8);
      sku = productCode.substring(8, 10);
    } catch(StringIndexOutOfBoundsException e) {
      WFLog.e(TAG, "failed to get the Model & SKU code!!");
      model = null;
      sku = null;
    }

    if (model == null || sku == null || model.isEmpty() || sku.isEmpty()) {
      return;
    }

    WFLog.i(TAG, "model:" + model + " sku:" + sku);
    XmlResourceParser parser = context.getResources().getXml(R.xml.default_watchface);
    try {
      int eventType = parser.getEventType();
      boolean matchTagFound = false;
      boolean needToFindText = false;
      String defaultWatchface = null;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          if (parser.getName().equals(XML_TAG_MATCH)) {
            String matchModel = parser.getAttributeValue(null, XML_ATTRIBUTE_MODEL_PREFIX);
            String matchSku = parser.getAttributeValue(null, XML_ATTRIBUTE_SKU);
            WFLog.d(TAG, "matchModel:" + matchModel + " matchSku:" + matchSku);
            // The model only needs to start with the model_prefix attribute. A sku of "*" matches
            // any SKU; for model "DEFGH" an entry with prefix "DEF" and sku "*" matches.
            if (model.startsWith(matchModel) &&
                    (matchSku.equals(XML_ATTRIBUTE_VALUE_SKU_ANY) || matchSku.equals(sku))) {
              WFLog.i(TAG, "model & sku matched!!");
              matchTagFound = true;
              needToFindText = true;
            }
          }
        } else if (eventType == XmlPullParser.TEXT) {
          // Only the first text event after a matching start tag is kept, which is the element's
          // content.
          if (needToFindText) {
            defaultWatchface = parser.getText();
            needToFindText = false;
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          // The first end tag after a match stops the scan, so later entries never override the
          // first match; an empty match element ends with no text and no component.
          if (matchTagFound) {
            break;
          }
        }
        eventType = parser.next();
      }

      if (matchTagFound && defaultWatchface != null) {
        defaultWatchface = defaultWatchface.trim();
        WFLog.i(TAG, "defaultWatchface:" + defaultWatchface);
        // The trimmed text is expected in the "package/class" form that unflattenFromString
        // accepts; other text gives a null component.
        componentName = ComponentName.unflattenFromString(defaultWatchface);
      }
    } catch (XmlPullParserException | IOException e) {
      e.printStackTrace();
    } finally {
      parser.close();
    }
  }

}
