package com.example.myandroid;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

//**************************************************************************  
//class CellTracker
//**************************************************************************
public class CellTracker extends FragmentActivity
  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
             e {

  private static final String[] spinnerFrames = {" |", " /", " -", " \\"};
  private static boolean debugLogging = false;
  private static boolean autoStart2 = true;
  private static boolean cdmaMode = false;

  private static boolean fineLocationGranted = false;
  private static boolean coarseLocationGranted = false;

  private static boolean fileLogging = true;
  private static boolean soundEnabled = false;
  private static boolean logMmap = true;
  private static double cdmaRefLat = 0.0;
  private static double cdmaRefLon = 0.0;

  public static File crashDir = null;

  private static final String[] mmapCodeNames =
    {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT",
     "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE"};

  Menu optionsMenu;

  private double bsLat;
  private double bsLon;
  private boolean decimalCoords;
  private double mmapLatitude;
  private double mmapLongitude;
  private int circleRadius;
  private int batteryPlugged;
  private int batteryLevel;
  private float batteryVoltage;
  private float batteryTemperature;
  private String batteryInfo;

  private TextView textMessage1 = null;
  private TextView textMessage2 = null;
  private TextView textMessage3 = null;
  private TextView statusText = null;
  private TextView textMessage5 = null;
  private TextView textMessage6 = null;
  private TextView textMessage7 = null;
  private TextView textMessage8 = null;
  private TextView textMessage9 = null;
  private TextView textMessage10 = null;
  private TextView textMessage11 = null;

  private int cellType = TelephonyManager.PHONE_TYPE_NONE;
  private int altMcc = -1;
  private int altMnc = -1;
  private int simMcc = -1;
  private int simMnc = -1;

  private boolean hasCell = false;
  private boolean hasSensor = false;

  private int cdmaSid = 0;
  private int cdmaNetworkId = 0;
  private int cdmaBaseStationId = 0;
  private int baseLatitude = Integer.MAX_VALUE;
  private int baseLongitude = Integer.MAX_VALUE;
  private int cdmaDbm = -120;
  private int cdmaEcio = -160;

  private int gsmLac = 0;
  private int gsmCid = 0;
  private int gsmPsc = -1;
  private int timingAdvance = -1;
  private int bestRssi = 99;
  private int bitErrorRate = 99;

  private int evdoDbm = -120;
  private int evdoEcio = -160;
  private int evdoSnr = -1;

  private int arfcn = -1;
  private int bestUarfcn = -1;
  private int auxCellValue = -1;
  private int bestLevel = -1;

  private String localIp = null;
  private String ipNote = null;

  private LogTrigger lastLogTrigger = LogTrigger.NOREASON;

  private int mcc = 310;
  private int mnc = -1;

  private int lteTac = 0;
  private int lteCi = 0;
  private int ltePci = 0;
  private int cellLac = -1;
  private int lteRsrp = -1;
  private int lteRsrq = -1;
  private int lteRssnr = Integer.MAX_VALUE;
  private int lteCqi = -1;
  private int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

  private String cellText = null;

  private double altitude = -1.0;
  private float accuracy = -1.0f;
  private float bearingA = -1.0f;
  private float bearing = -1.0f;
  private String providerName = "none";

  private long lastUpdateTime = 0L;
  private long cdtTime = 0L;
  private long lastSaveTime = 0L;
  private long lastAlertTime = 0L;
  private long gdtTime = 0L;

  private FileOutputStream logStream = null;
  private FileOutputStream gpsStream = null;
  private FileOutputStream crashFile2 = null;

  private int dataCountA = 0;
  private int cellLineCount = 0;
  private int dataCountC = 0;
  private int dataCountD = 0;
  private int batterySpinner = 0;
  private int dataCountL = 0;
  private int dataCountM = 0;
  private int dataCountN = 0;
  private int dataCountO = 0;
  private int dataCountS = 0;
  private int dataCountT = 0;
    private boolean cellWriteBusy = false;
    private boolean flagN = false;
  private String lteLine = "";

  DecimalFormat coordFormat = new DecimalFormat("##0.00000");
  DecimalFormat altFormat = new DecimalFormat("##0.00000");

  private Method cellInfoMethod = null;
  private Method getEarfcnMethod = null;
  private Method getUarfcn = null;

  MarkerOptions cellMarkerOptions = new MarkerOptions();
  CircleOptions circleOptions = new CircleOptions();

  com.google.android.gms.maps.model.c circle = null;

//**************************************************************************  
//showMmapLine(int, int)
//**************************************************************************
  private void showMmapLine (int mmapCode, int networkType) {
    StringBuilder sb = new StringBuilder ("MMAP ");

    if (mmapCode == 0) {
      if (mmapLatitude == 0.0d && mmapLongitude == 0.0d) {
        return;
      }
      sb.append (coordFormat.format (mmapLatitude));
      sb.append (" ").append (altFormat.format (mmapLongitude));
      sb.append (" s ").append (circleRadius);

    } else {
      // Codes 0..9 index mmapCodeNames. Any other code is printed as a number.
      if (mmapCode >= 0 && mmapCode <= 9) {
        sb.append (mmapCodeNames [mmapCode]);
      } else {
        sb.append (mmapCode).append (" (").append (mmapCode).append (")");
      }

      sb.append (" for ");

        switch (networkType) {
          case TelephonyManager.PHONE_TYPE_CDMA:
            sb.append ("CDMA ");
            sb.append (cdmaSid).append (":");
            sb.append (cdmaNetworkId).append (":");
            sb.append (cdmaBaseStationId);
            break;
          case TelephonyManager.PHONE_TYPE_GSM:
            sb.append ("GSM ");
            // The MCC:MNC prefix appears only when both of the main mcc and mnc are positive, but
            // the values printed are altMcc/altMnc.
            if (mcc > 0 && mnc > 0) {
              sb.append (altMcc).append (":").append (altMnc).append (" ");
            }
            sb.append (gsmLac).append (":").append (gsmCid);
            break;
          case 4:  // LTE
            sb.append ("LTE ");
            if (mcc > 0 && mnc > 0) {
              sb.append (altMcc).append (":").append (altMnc).append (" ");
            }
            sb.append (lteTac).append (":").append (lteCi);
          // The LTE case has no break and falls into an empty default, so nothing more is
          // appended.
          default:
        }

    }

    // Each line cycles through the four spinner frames using its own counter masked with & 3.
    // Example: a count of 6 selects frame 2, " -". This shows that the line is being refreshed.
    String text = sb.append (spinnerFrames [dataCountL++ & 3]).toString ();
    textMessage7.setText (text);

    if (debugLogging) {
      if (mmapCode == 0) {
            switch (networkType) {
              case TelephonyManager.PHONE_TYPE_CDMA:
                text += " CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId;
                break;
              case TelephonyManager.PHONE_TYPE_GSM:
                // Under the GSM phone type, a zero LAC or CID means the serving cell is LTE, so
                // the LTE identifiers are logged instead.
                if (gsmLac != 0 && gsmCid != 0) {
                  text += " GSM: " + altMcc + ":" + altMnc + " " + gsmLac + ":" + gsmCid;
                } else {
                  text += " LTE: " + altMcc + ":" + altMnc + " " + lteTac + ":" + lteCi;
                }
                break;
              case 4:  // LTE
                text += " LTE: " + altMcc + ":" + altMnc + " " + lteTac + ":" + lteCi;
            }
      } else {
        text += "mmapCode " + mmapCode;
      }

      Log.d ("Line 7", text);
    }

  }  // showMmapLine(int, int)

//**************************************************************************  
//showIpLine()
//**************************************************************************
  private void showIpLine () {
    StringBuilder sb = new StringBuilder ("IP ");

    if (localIp != null) {
      sb.append (localIp);
    }

    // The note replaces the MCC:MNC part only when it is shorter than 16 characters. One trailing
    // newline is removed so the line stays single.
    if (ipNote != null && ipNote.length () < 16) {
      sb.append (" ").append (ipNote);

      int len = sb.length ();
      if (sb.charAt (len - 1) == '\n') {
        sb.deleteCharAt (--len);
      }

    } else {
      sb.append (" MCC:MNC ").append (altMcc).append (":").append (altMnc);
      // This compares simMnc with mnc, not with altMnc.
      if ((simMcc != altMcc) || (simMnc != mnc)) {
        sb.append (" ").append (simMcc).append (":").append (simMnc).append (" (SIM)");
      }
    }

    String text = sb.append (spinnerFrames [dataCountO++ & 3]).toString ();
    textMessage8.setText (text);

  }  // showIpLine()

//**************************************************************************  
//showBatteryLine(boolean)
//**************************************************************************
  private void showBatteryLine (boolean doLog) {
    StringBuilder sb = new StringBuilder (64);

    // An unplugged battery reports 0. Plug values with no case of their own show "???".
    switch (batteryPlugged) {
      case BatteryManager.BATTERY_PLUGGED_AC:
        sb.append ("PWR ");
        break;
      case BatteryManager.BATTERY_PLUGGED_USB:
        sb.append ("USB ");
        break;
      case BatteryManager.BATTERY_PLUGGED_WIRELESS:
        sb.append ("WiF ");
        break;
      case 0:
        sb.append ("BAT ");
        break;
      default:
        sb.append ("??? ");
    }

    sb.append (batteryLevel).append ("% ");
    sb.append (batteryVoltage).append (" V ");
    // Whole temperatures print without ".0". Example: 30.0 shows as "30" and 30.5 stays "30.5".
    if (isWholeNumber (batteryTemperature)) {
      sb.append ((int) batteryTemperature);
    } else {
      sb.append (batteryTemperature);
    }
    sb.append (" C ").append (batteryInfo).append (spinnerFrames [batterySpinner++ & 3]);

    String tmp = sb.toString ();
    textMessage9.setText (tmp);

    if (doLog && debugLogging) {
      Log.d ("Line 9", tmp);
    }

  }  // showBatteryLine(boolean)

//**************************************************************************  
//showLteLine()
//**************************************************************************
  private void showLteLine () {
    StringBuilder sb = new StringBuilder (64);

    // The LTE form is used only when TAC, CI and cellLac are all positive. Otherwise the line
    // falls back to the network generation plus MCC:MNC, or to the SIM values when those are
    // unknown.
    if (lteTac > 0 && lteCi > 0 && cellLac > 0) {
      sb.append ("LTE ");
      sb.append (mcc).append (":").append (mnc).append (" ");
      sb.append (lteTac).append (":").append (lteCi);
      sb.append (" (0x").append (Integer.toHexString (lteCi).toUpperCase (Locale.US)).append (") ");
      sb.append (ltePci);

      detectCarrier (cdmaSid);

      if (hasCell) {
        int pyr_code = packCellCode (lteCi);

        // Only a positive packed code is shown.
        if (pyr_code > 0) {
          sb.append (" (").append (pyr_code).append (")");
        }
      }

    } else {
      sb.append (networkGeneration (networkType)).append ("G ");

      if (mcc > 0 && mnc > 0) {
        sb.append (mcc).append (":").append (mnc);
      } else {
        sb.append (simMcc).append (":").append (simMnc).append (" (SIM)");
      }
    }

    String tmp = sb.append (spinnerFrames [dataCountM++ & 3]).toString ();
    textMessage10.setText (tmp);

    // Kept so showSignalLine can log lines 10 and 11 together.
    lteLine = tmp;

  }  // showLteLine()

//**************************************************************************  
//showSignalLine(boolean, boolean, boolean)
//**************************************************************************
  private void showSignalLine (boolean doLog, boolean pPkgOK, boolean serving) {
    StringBuilder sb = new StringBuilder (64);

    if (lteTac > 0 && lteCi > 0 && cellLac > 0) {
      sb.append ("LTE SS ");
      // The padding spaces keep the columns aligned across updates. Example: a value of 5 gets an
      // extra leading space.
      if (cellLac >= 0 && cellLac < 10) {
        sb.append (" ");
      }
      sb.append (cellLac);
      if (lteRsrp > -100) {
        sb.append (" ");
      }
      sb.append (" RP ").append (lteRsrp);
      if (lteRsrq > -10) {
        sb.append (" ");
      }
      sb.append (" RQ ").append (lteRsrq);
      sb.append (" SN ");
      // Integer.MAX_VALUE means no RSSNR was reported. Otherwise the value is in tenths of a dB:
      // 125 shows as 12.5.
      if (lteRssnr == Integer.MAX_VALUE) {
        sb.append ("    *");
      } else {
        if (lteRssnr >= 100) {
          sb.append (" ");
        } else if (lteRssnr >= 0) {
          sb.append ("  ");
        } else if (lteRssnr > -100) {
          sb.append (" ");
        }

        sb.append (lteRssnr / 10.0f);
      }

      sb.append (" CQ ");
      // Negative values and Integer.MAX_VALUE both mean no CQI was reported.
      if (lteCqi < 0 || lteCqi == Integer.MAX_VALUE) {
        sb.append ("*");
      } else {
        sb.append (lteCqi);
      }

      // The suffix marks the data source: "(S)" when pPkgOK is false, otherwise "(A)" for the
      // serving cell and "(C)" for other cells.
      if (pPkgOK) {
        if (serving) {
          sb.append (" (A) ");
        } else {
          sb.append (" (C) ");
        }
      } else {
        sb.append (" (S) ");
      }

    } else {
      if (debugLogging) {
        Log.w ("showLine11", "NO LTE: TAC "    + lteTac
                      + " CI "   + lteCi
                      + " SS "   + cellLac
                      + " RP "   + lteRsrp
                      + " RQ "   + lteRsrq
                      + " RSSNR " + lteRssnr);
      }

      sb.append (networkGeneration (networkType)).append ("G ");
      sb.append (networkTypeName  (networkType));
    }

    String tmp = sb.append (spinnerFrames [dataCountN++ & 3]).toString ();
    textMessage11.setText (tmp);

    if (doLog && debugLogging) {
        Log.d ("Line 10 & 11", lteLine + " " + tmp);
    }

  }  // showSignalLine(boolean, boolean, boolean)

//**************************************************************************  
//csvHeader()
//**************************************************************************
  private String csvHeader () {
    StringBuilder sb = new StringBuilder (300);

    sb.append ("id,");                sb.append ("source,");            sb.append ("mUTC,");              sb.append ("connection,"); sb.append ("c_dt,");
    sb.append ("MCC,");               sb.append ("MNC,");               sb.append ("LAC,");               sb.append ("CID,");        sb.append ("PSC,");
    sb.append ("SID,");               sb.append ("NID,");               sb.append ("BID,");
    sb.append ("s_dt,");
    sb.append ("gsmSS,");             sb.append ("gsmBER,");            sb.append ("Cdma_Lat,");          sb.append ("Cdma_Lon,");   sb.append ("CDMA_dBm,");
    sb.append ("CDMA_Ecio,");         sb.append ("EvDo_dBm,");          sb.append ("EvDo_Ecio,");         sb.append ("EvDo_Snr,");
    sb.append ("TAC,");               sb.append ("CI,");                sb.append ("PCI,");
    sb.append ("lteSS,");             sb.append ("lteRsrp,");           sb.append ("lteRsrq,");           sb.append ("lteRssnr,");   sb.append ("lteCqi,");
    sb.append ("n_dt,");
    sb.append ("NetworkType,");
    sb.append ("g_dt,");
                                      sb.append ("Provider,");          sb.append ("Phone_Lat,");         sb.append ("Phone_Lon,");  sb.append ("Phone_Alt,");
    sb.append ("Accuracy,");          sb.append ("Speed,");             sb.append ("Bearing,");           sb.append ("UsedSats,");   sb.append ("TrackedSats,");
    sb.append ("mmap_Lat,");          sb.append ("mmap_Lon,");          sb.append ("mmap_Accuracy,");
    sb.append ("ARFCN,BSIC,");
    sb.append ("TA,");
    sb.append ("2.3.531\n");
    return sb.toString ();

  }  // csvHeader()

//**************************************************************************  
//buildCsvRow(LogTrigger)
//**************************************************************************
  private String buildCsvRow (LogTrigger pReason) {
    // Each *_dt column is the gap in milliseconds between lastUpdateTime and an earlier stamp,
    // narrowed to int. A stamp of 0 means no earlier event, so the column shows 0 instead of the
    // whole epoch time. Example: lastUpdateTime 1000500 and cdtTime 1000000 give c_dt 500.
    int c_dt = (cdtTime == 0L) ? 0 : (int) (lastUpdateTime - cdtTime);  // don't publish first value
    int s_dt = (lastSaveTime == 0L) ? 0 : (int) (lastUpdateTime - lastSaveTime);  // don't publish first value
    int w_dt = (lastAlertTime == 0L) ? 0 : (int) (lastUpdateTime - lastAlertTime);  // don't publish first value
    int g_dt = (gdtTime == 0L) ? 0 : (int) (lastUpdateTime - gdtTime);  // don't publish first value

    StringBuilder sb = new StringBuilder (300);
    sb.append (dataCountA).append (",");
    sb.append (pReason.toString ()).append (",");
    sb.append (lastUpdateTime).append (",");
    sb.append (phoneTypeName (cellType)).append (",");
    sb.append (c_dt).append (",");

    if (mcc > 0) { sb.append (mcc); }                                      sb.append (",");
    if (mnc > 0) { sb.append (mnc); }                                      sb.append (",");
    if (gsmLac > 0) { sb.append (gsmLac); }                                sb.append (",");
    if (gsmCid > 0) { sb.append (gsmCid); }                                sb.append (",");
    if (gsmPsc > 0) { sb.append (gsmPsc); }                                sb.append (",");
    if (cdmaSid > 0) { sb.append (cdmaSid); }                              sb.append (",");
    if (cdmaNetworkId > 0) { sb.append (cdmaNetworkId); }                  sb.append (",");
    if (cdmaBaseStationId > 0) { sb.append (cdmaBaseStationId); }          sb.append (",");
    sb.append (s_dt).append (",");
    if (bestRssi != 99)     { sb.append (bestRssi); }                      sb.append (",");
    if (bitErrorRate != 99) { sb.append (bitErrorRate); }                  sb.append (",");
    // The CDMA base-station position goes out either as bsLat/bsLon in five-decimal form or as the
    // raw integers. In both forms Integer.MAX_VALUE in baseLatitude/baseLongitude marks "no
    // position" and leaves the field empty.
    if (decimalCoords) {
      if (baseLatitude != Integer.MAX_VALUE)  { sb.append (coordFormat.format (bsLat)); }
                                                                           sb.append (",");
      if (baseLongitude != Integer.MAX_VALUE) { sb.append (coordFormat.format (bsLon)); }
    } else {
      if (baseLatitude != Integer.MAX_VALUE)  { sb.append (baseLatitude); }
                                                                           sb.append (",");
      if (baseLongitude != Integer.MAX_VALUE) { sb.append (baseLongitude); }
    }
                                                                           sb.append (",");
    if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) { sb.append (cdmaDbm); }
                                                                           sb.append (",");
    if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE) { sb.append (cdmaEcio); }
                                                                           sb.append (",");
    if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) { sb.append (evdoDbm); }
                                                                           sb.append (",");
    if (evdoEcio > 0 && evdoEcio != Integer.MAX_VALUE) { sb.append (evdoEcio); }
                                                                           sb.append (",");
    if (evdoSnr >= 0 && evdoSnr != Integer.MAX_VALUE) { sb.append (evdoSnr); }
                                                                           sb.append (",");
    if (lteTac > 0 && lteTac != Integer.MAX_VALUE) { sb.append (lteTac); } sb.append (",");
    if (lteCi > 0 && lteCi != Integer.MAX_VALUE)   { sb.append (lteCi); }  sb.append (",");
    if (ltePci > 0 && ltePci != Integer.MAX_VALUE) { sb.append (ltePci); } sb.append (",");

    // Without the sensor flag the five LTE signal fields still take up space. Here ",,,," plus the
    // shared comma after the else supplies the five separators that the if branch writes one by
    // one.
    if (hasSensor) {
        sb.append (cellLac).append (",");
        sb.append (lteRsrp).append (",");
        sb.append (lteRsrq).append (",");
      if (lteRssnr >= 0 && lteRssnr != Integer.MAX_VALUE) { sb.append (lteRssnr); }
                                                                           sb.append (",");
      if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) { sb.append (lteCqi); }
    
    } else {
                                                                           sb.append (",,,,");
    }

    // This comma closes the lteCqi field in both branches above.
    sb.append (",");
    sb.append (w_dt).append (",");
    sb.append (networkTypeName (networkType)).append (",");
    sb.append (g_dt).append (",");
    if (cellText != null) { sb.append (cellText); }
    else                  { sb.append (providerName); }
                                                                           sb.append (",");
    sb.append (coordFormat.format (cdmaRefLat)).append (",");
    sb.append (altFormat.format (cdmaRefLon)).append (",");

    // A negative altitude or accuracy means "unknown" and leaves the field empty. Both branches
    // truncate to int, so fractions are dropped either way.
    if (altitude >= 0) {
      if (isWholeNumber (altitude)) {
        sb.append ((int) altitude);
      } else {
        sb.append ((int) altitude);
      }
    }

                                                                           sb.append (",");
    if (accuracy >= 0) {
      if (isWholeNumber (accuracy)) {
        sb.append ((int) accuracy);
      } else {
        sb.append ((int) accuracy);
      }
    }

                                                                           sb.append (",");
    // A bearingA of exactly 0 is written as "0" rather than "0.0". Negative values mean "unknown"
    // and leave the field empty.
    if (bearingA == 0) {
      sb.append ("0");
    } else if (bearingA > 0) {
      sb.append (bearingA);
    }

                                                                           sb.append (",");
    if (bearing >= 0) {
      if (isWholeNumber (bearing)) {
        sb.append ((int) bearing);
      } else {
        sb.append (bearing);
      }
    }

                                                                           sb.append (",");
    if (dataCountS > 0)                                                    sb.append (dataCountS);   
                                                                           sb.append (",");
    if (dataCountT > 0)                                                    sb.append (dataCountT);
                                                                           sb.append (",");

    // A 0.0 latitude or longitude is treated as "no MMAP fix", and the three MMAP columns stay
    // empty.
    if (logMmap && mmapLatitude != 0.0d && mmapLongitude != 0.0d) {
      sb.append (coordFormat.format (mmapLatitude)).append (",");
      sb.append (altFormat.format (mmapLongitude)).append (",");
      sb.append (circleRadius).append (",");
    } else {
      sb.append (",,,");
    }

    // The ARFCN field falls back in order: bestLevel, then auxCellValue, then arfcn, taking the
    // first value that is not negative. If none of the reflected methods was found, both channel
    // columns are left empty.
    if (cellInfoMethod != null || getUarfcn != null || getEarfcnMethod != null) {
      if (bestLevel >= 0) {
        sb.append (bestLevel);
      } else if (auxCellValue >= 0) {
        sb.append (auxCellValue);
      } else if (arfcn >= 0) {
        sb.append (arfcn);
      }
      sb.append (",");
      if (bestUarfcn >= 0) {
        sb.append (bestUarfcn);
      }
      sb.append (",");
    } else {
      sb.append (",,");
    }

    if (timingAdvance >= 0 && timingAdvance != Integer.MAX_VALUE) { sb.append (timingAdvance); }

    // The row ends with a trailing comma before the newline.
    sb.append (",")
      .append ("\n");

    return sb.toString ();

  }  // buildCsvRow(LogTrigger)

//**************************************************************************  
//isWholeNumber(double)
//**************************************************************************
  private boolean isWholeNumber (double pNum) {
    return ((pNum % 1.0) == 0);
  }

//**************************************************************************  
//writeCellRow(LogTrigger)
//**************************************************************************
  private synchronized boolean writeCellRow (LogTrigger pReason) {
    boolean ok = false;

    if (fileLogging && logStream != null) {
      if (pReason == LogTrigger.TOUCH && lastLogTrigger == LogTrigger.TOUCH) {
        ok = true;
      } else if (cellWriteBusy) {
        Log.e ("writeCellRow", "ERROR:  RE-ENTERED!");
      } else {
        cellWriteBusy = true;

        // On a failed write the file is closed, and cellWriteBusy stays true. Every later call
        // then returns false through the re-entry branch.
        if (!writeCellString (buildCsvRow (pReason))) {  // failed to log cell data
          closeCellFile ();
        } else {
          dataCountA++;
          cellLineCount++;
          // After 3333 rows the file is closed and a new one opened, which caps each file's size.
          // cellLineCount is not reset in this method.
          if (cellLineCount > 3333) {  // limit size of data files
                                  closeCellFile ();
                                  openCellFile ("cell");
                                }
          lastLogTrigger = pReason;
          cellWriteBusy = false;
          ok = true;
        }
      }
    }

    return ok;

  }  // writeCellRow(LogTrigger)

//**************************************************************************  
//writeCellString(String)
//**************************************************************************
  private boolean writeCellString (String pCsvRow) {
    boolean ok = false;

    if (logStream != null) {
      // getBytes() with no argument uses the platform default charset.
      byte [] buf = pCsvRow.getBytes ();
      try {
        logStream.write (buf, 0, buf.length);
        ok = true;
      } catch (IOException exc) {
        Log.e ("writeCellString", "File write failed", exc);
        logStream = null;
      }
    }

    return ok;

  }  // writeCellString(String)

//**************************************************************************  
//writeCrashString(String)
//**************************************************************************
  private boolean writeCrashString (String pCsvRow) {
    boolean ok = false;
    byte [] buf = pCsvRow.getBytes ();
    Log.e ("writeCrashString", pCsvRow);

    if (crashFile2 != null) {
      try {
        crashFile2.write (buf, 0, buf.length);
        ok = true;
      } catch (IOException exc) {
        Log.e ("writeCrashString", "File write failed", exc);
        crashFile2 = null;
      }
    }

    return ok;

  }  // writeCrashString(String)

//**************************************************************************  
//writeGpsRow(String)
//**************************************************************************
  private synchronized boolean writeGpsRow (String pCsvRow) {
    boolean ok = false;

    if (gpsStream != null) {
      if (flagN) {
        Log.e ("writeGpsRow", "ERROR:  RE-ENTERED!");
      } else {
        flagN = true;

        if (!writeGpsString (pCsvRow)) {  // failed to log gps data
          closeGpsFile ();
        } else {
          dataCountC++;
          dataCountD++;
          if (dataCountD > 6666) {  // limit size of data files
                                  closeGpsFile ();
                                  openGpsFile ("gps");
                                }
          flagN = false;
          ok = true;
        }
      }
    }

    return ok;

  }  // writeGpsRow(String)

//**************************************************************************  
//writeGpsString(String)
//**************************************************************************
  private boolean writeGpsString (String pCsvRow) {
    boolean ok = false;

    if (gpsStream != null) {
      byte [] buf = pCsvRow.getBytes ();
      try {
        gpsStream.write (buf, 0, buf.length);
        ok = true;
      } catch (IOException exc) {
        Log.e ("writeGpsString", "File write failed", exc);
        gpsStream = null;
      }
    }

    return ok;

  }  // writeGpsString(String)

//**************************************************************************  
//initTextViews()
//**************************************************************************
  private void initTextViews () {
    if (debugLogging) {
        Log.d ("initializetxt", "in [initializetxt()]...");
    }

    // R.id.txt_message_4 is held as statusText; the other views keep their number.
    textMessage1  = (TextView) findViewById (R.id.txt_message_1);
    textMessage2  = (TextView) findViewById (R.id.txt_message_2);
    textMessage3  = (TextView) findViewById (R.id.txt_message_3);
    statusText    = (TextView) findViewById (R.id.txt_message_4);
    textMessage5  = (TextView) findViewById (R.id.txt_message_5);
    textMessage6  = (TextView) findViewById (R.id.txt_message_6);
    textMessage7  = (TextView) findViewById (R.id.txt_message_7);
    textMessage8  = (TextView) findViewById (R.id.txt_message_8);
    textMessage9  = (TextView) findViewById (R.id.txt_message_9);
    textMessage10 = (TextView) findViewById (R.id.txt_message_10);
    textMessage11 = (TextView) findViewById (R.id.txt_message_11);

  }  // initTextViews()

//**************************************************************************  
//showToast(CharSequence, int, int)
//**************************************************************************
  private void showToast (CharSequence text, int duration, int toneType) {
    // The screen-on time is extended before the toast so the message can be seen.
    extendScreenOn ();

    if (soundEnabled && toneType > 0) {
      playTone (toneType, 500);
    }

    Toast.makeText (this, text, duration).show ();

  }  // showToast(CharSequence, int, int)

//**************************************************************************  
//onCreateOptionsMenu(Menu)
//**************************************************************************
  @Override
  public boolean onCreateOptionsMenu (Menu pMenu) {
    if (debugLogging) {
        Log.i ("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
    }

    // The menu is kept so other code can reach its items later.
    optionsMenu = pMenu;
    MenuInflater pInflater = getMenuInflater ();
    pInflater.inflate (R.menu.mainmenu, pMenu);

    return true;
    }  // onCreateOptionsMenu(Menu)

}  // class CellTracker
