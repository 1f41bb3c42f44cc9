package com.example.myandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends FragmentActivity
        implements e, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private TextView textMessage1 = null;
    private TextView textMessage2 = null;
    private TextView textMessage3 = null;
    private TextView statusText = null;
    private TextView textMessage5 = null;
    private TextView textMessage6 = null;

    private void showLine1(boolean recalc, int radio)
    {
        StringBuilder msg = new StringBuilder(64);
        // All ones marks "no cell id"; only a valid GSM or CDMA branch replaces it, and the hex
        // suffix is appended only when it was replaced.
        int cellID = 0xFFFFFFFF;

        // When recalc is false the text from the last recalculation is reused, so only the counter
        // and spinner change.
        if (recalc == true)
        {
            switch (radio)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    msg.append("NONE - no radio?");
                    break;

                case TelephonyManager.PHONE_TYPE_GSM:
                    msg.append("GSM  ");
                    // A LAC or CID of zero or below counts as missing, so both must be positive
                    // before the cell is shown.
                    if ((gsmLac <= 0) || (gsmCid <= 0) )
                    {
                        if (debugLogging) Log.w("showLine1","GSM: " + altMcc + ":" + altMnc + " " + gsmLac + ":" + gsmCid);
                        msg.append("N/A");
                    }
                    else
                    {
                        cellID = gsmCid;
                        if ((altMcc > 0) && (altMnc > 0))
                        {
                            msg.append(altMcc).append(":").append(altMnc).append(" ");
                        }
                        msg.append(gsmLac).append(":").append(gsmCid);
                        // Integer.MAX_VALUE is treated as an unknown PSC and is left out, like a
                        // negative one.
                        if ((gsmPsc >= 0) && (gsmPsc != Integer.MAX_VALUE))
                        {
                            msg.append(":").append(gsmPsc);
                        }
                    }

                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    msg.append("CDMA ");
                    if ((cdmaSid <= 0) || (cdmaNetworkId <= 0) || (cdmaBaseStationId <= 0) )
                    {
                        if (debugLogging) Log.w("showLine1","CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                        msg.append("N/A");
                    }
                    else
                    {
                        cellID = cdmaBaseStationId;
                        msg.append(cdmaSid).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseStationId);
                        // A trailing space for ids below 1000 keeps the line from shrinking,
                        // though only for that range.
                        if (cdmaBaseStationId < 1000){ msg.append(" ");};
                    }
                    break;

                case TelephonyManager.PHONE_TYPE_SIP:
                    msg.append("SIP  ");
                    break;

                default:
                    msg.append("PhoneType ").append(phoneType);
                    break;
            }

            if (cellID != 0xFFFFFFFF)
            {
                String cellHex = Integer.toHexString(cellID).toUpperCase(Locale.US);
                // Ids shorter than four hex digits get one extra leading zero, so 0xABC becomes
                // 0x0ABC; shorter ids still end up narrower than four digits.
                if (cellHex.length() <4) cellHex = "0x0" + cellHex; else cellHex = "0x" + cellHex;
                msg.append(" (").append(cellHex).append(") ");
                // Only sector values 0 to 3 index comp; anything else, including the unset
                // default, prints two spaces so the line width stays the same.
                if ((sectorDigit >= 0) && (sectorDigit <= 3))
                    msg.append(comp[sectorDigit]);
                else
                    msg.append("  ");
                msg.append(" ");
                // countG selects from tc by offset: -1 gives "R", 0 a blank and 1 "L"; any other
                // value prints a single space.
                if ((countG >= -1) && (countG <= 1))
                    msg.append(tc[countG + 1]);
                else
                    msg.append(" ");
            }
            textC = msg.toString();
        }
        else
        {
            msg.append(textC);
        }

        // include counter
        msg.append(" (").append(cellLineCount).append(")");

        // includes rotating element
        msg.append(spin[(dataCountE++ & 3)]);
        String full = msg.toString();
        textMessage1.setText(full);
        if (recalc && debugLogging) Log.d("Line 1", full);
    }

    private int signalDbmFromRssi(int rssi)
    {
        // GSM RSSI 99 means unknown and is shown as -120 dBm; otherwise each step is 2 dB above
        // -113, so rssi 0 gives -113 and rssi 31 gives -51.
        return (rssi == 99) ? -120 : (-113 + rssi * 2);
    }

    private void showLine2(int radio)
    {
        StringBuilder msg = new StringBuilder(64);

        switch (radio)
        {
            case TelephonyManager.PHONE_TYPE_NONE:
                msg.append("NONE - no radio?");
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                msg.append("GSM  ");
                // N/A is shown only when the RSSI is unknown and the BER is 99 or 0; a valid RSSI
                // with an unknown BER still prints both numbers.
                if ((bestRssi == 99) && ((bitErrorRate == 99) || (bitErrorRate == 0) ) ) msg.append("N/A");
                else
                {
                    int sigStrDbm = signalDbmFromRssi(bestRssi);
                    msg.append("dBm ").append(sigStrDbm);
                    msg.append(" BER ").append(bitErrorRate);
                }
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                msg.append("CDMA ");
                // -120 dBm and -160 EcIo are the field defaults, so N/A means neither value has
                // been updated from those defaults.
                if ((cdmaDbm <= -120) && (cdmaEcio <= -160) ){ msg.append("N/A"); }
                else
                {
                    msg.append("dBm "); if (cdmaDbm > -100) msg.append(" "); msg.append(cdmaDbm);
                    msg.append(" EcIo ");
                    // EcIo is kept in tenths of a dB; -75 prints as -7.5 and -80 prints as -8,
                    // without the trailing ".0".
                    if (isWholeNumber(cdmaEcio / 10.0d)) msg.append((int) (cdmaEcio / 10.0d));
                    else msg.append((double) (cdmaEcio / 10.0d));
                }
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                msg.append("SIP  ");
                break;

            default:
                msg.append("PhoneType ").append(phoneType);
                break;
        }
        msg.append(spin[(dataCountF++ & 3)]);
        String full = msg.toString();
        textMessage2.setText(full);
        // textD holds line 2 until showLine3 logs it together with line 3 and then clears it, so
        // line 2 should be drawn before line 3.
        textD = full;
    }

    private void showLine3(boolean newdata)
    {
        StringBuilder msg = new StringBuilder(64);

        // Priority is LTE first, then WCDMA or EvDo when there is no GSM ARFCN and no BSIC, and
        // otherwise GSM.
        if (earfcn >= 0)
        {
            // LTE info is available
            msg.append("LTE EARFCN ").append(earfcn);
            msg.append(" TA ");
            // Negative or Integer.MAX_VALUE timing advance is unknown and shows as "*"; values
            // under 10 get a leading pad space.
            if ((timingAdvance < 0) || (timingAdvance == Integer.MAX_VALUE)) msg.append(" *");
            else { if (timingAdvance < 10) msg.append(" "); msg.append(timingAdvance); }
            msg.append(" ");
        }
        else if ((arfcn < 0) && (bestUarfcn < 0))
        {
            if (auxCellValue >= 0)
            {
                msg.append("WCDMA UARFCN ").append(auxCellValue).append(" ");
            }
            else
            {
                // EvDo is shown only above -120 dBm, and Integer.MAX_VALUE is treated as unknown.
                if ((evdoDbm > -120) && (evdoDbm != Integer.MAX_VALUE))
                {
                    msg.append("EvDo dBm ");
                    if (evdoDbm > -100) msg.append(" ");
                    msg.append(evdoDbm);
                    if (evdoEcio != -1){ msg.append(" EcIo ").append(evdoEcio); }
                    msg.append(" SNR ");
                    // The pad space for a non-negative SNR lines it up with negative values that
                    // carry a minus sign.
                    if (evdoSnr >= 0) msg.append(" ");
                    msg.append(evdoSnr);
                    msg.append(" ");
                }
                else
                {
                    msg.append("EVDo N/A --- ");
                }
            }
        }
        else
        {
            msg.append("GSM ARFCN ").append(arfcn);
            msg.append(" BSIC ").append(bestUarfcn);
            msg.append(" TA ");
            if ((timingAdvance < 0) || (timingAdvance == Integer.MAX_VALUE)) msg.append(" *");
            else { if (timingAdvance < 10) msg.append(" "); msg.append(timingAdvance); }
            msg.append(" ");
        }

        msg.append(networkTypeName(networkType));

        if (debugLogging)
            msg.append(" ").append(lacA).append(signalLevelA).append(" ").append(lacB).append(signalLevelB)
                    .append(" ").append(psc).append(cellIdA).append(" ").append(uarfcn).append(cellIdB);

        msg.append(spin[(dataCountG++ & 3)]);
        String full = msg.toString();

        textMessage3.setText(full);
        if (newdata && debugLogging) Log.d("Line 2 & 3", textD + " " + full);

        textD = "";
    }

    private void showStatusLine(boolean recalc)
    {
        StringBuilder msg = new StringBuilder(64);

        // providerName is used only when cellText is null; it starts as "none", so it must not be
        // set to null.
        if (cellText != null) msg.append(cellText.toUpperCase(Locale.US));
        else msg.append(providerName.toUpperCase(Locale.US));

        // Padding differs by which flag is set, so the coordinates begin at a column that depends
        // on the source.
        if (flagA) { msg.append("  "); } else if (flagE) { msg.append(" "); }

        msg.append(" ").append(coordFormat.format(cdmaRefLat)).append(" ").append(altFormat.format(cdmaRefLon));
        // Altitude starts at -1 to mean unknown; it is shown, rounded, only when it is zero or
        // above and flagA or flagD is set.
        if ( (flagA || flagD) && (altitude >= 0) ) msg.append(" h ").append(Math.round(altitude));

        msg.append(spin[(dataCountH++ & 3)]);
        String full = msg.toString();
        statusText.setText(full);
        // textE holds the status line until showLine5 logs it with line 5 and clears it, so the
        // status line must be drawn first.
        if (recalc && debugLogging) textE = full;
    }

    private void showLine5(boolean recalc)
    {
        StringBuilder msg = new StringBuilder(64);

        if (recalc)
        {
            // Accuracy starts at -1, so before a fix this prints "acc" followed by -1 with two pad
            // spaces.
            int acc = (int) accuracy;
            msg.append("acc ");
            // Values are padded to three columns: 7 becomes "  7" and 42 becomes " 42".
            if (acc < 10) msg.append("  "); else if (acc < 100) msg.append(" ");
            msg.append(acc);
            if (flagA || flagD)
            {
                msg.append(" vel ").append(decimalFormatOneDigit.format(bearingA));
                int azi = (int) bearing;
                msg.append(" azi ");
                if (azi < 10) msg.append("  "); else if (azi < 100) msg.append(" ");
                msg.append(azi);
            }
            msg.append(" ");
            textF = msg.toString();
        }
        else
        {
            msg.append(textF);
        }

        // satellites used / in view
        if ((dataCountT > 0) || (dataCountS > 0)) msg.append("Sat ").append(dataCountS).append("/").append(dataCountT);

        msg.append(spin[(dataCountK++ & 3)]);
        String full = msg.toString();
        textMessage5.setText(full);
        if (recalc && debugLogging)
        {
            String withDistance = full + " (dR " + (int) distanceMoved + ")";
            Log.d("Line 4 & 5", textE + " " + withDistance);
        }

        textE = "";
    }

    private void showLine6(int radio)
    {
        StringBuilder msg = new StringBuilder(64);

        switch (radio)
        {
            case TelephonyManager.PHONE_TYPE_GSM:
                // MCC:MNC is shown only when both are known and the operator string is longer than
                // three characters; otherwise the raw string is shown.
                if ((altMcc >= 0) && (altMnc >= 0))
                {
                    if (networkOperator.length() > 3)
                    {
                        msg.append("MCC:MNC ");
                        msg.append(altMcc).append(":").append(altMnc);
                    }
                    else msg.append("NetworkOperator ").append(networkOperator);
                }
                else msg.append("NetworkOperator ").append(networkOperator);
                msg.append(" ").append(networkOperatorName);
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_SIP:
                if (baseValid)
                {
                    msg.append("BASE ").append(coordFormat.format(bsLat)).append(" ").append(altFormat.format(bsLon));
                    // A reference coordinate of exactly 0.0 on either axis counts as "no fix", so
                    // the distance and direction are skipped.
                    if ((cdmaRefLat != 0.0) && (cdmaRefLon != 0.0) && (flagA || flagD))
                    {
                        int distance = (int) distanceBetween(cdmaRefLat, cdmaRefLon, bsLat, bsLon);
                        String direction = directionBetween(cdmaRefLat, cdmaRefLon, bsLat, bsLon);
                        msg.append(" d ").append(distance).append(" ").append(direction);
                    }
                    if (baseFixed) msg.append(" (FXD)");
                    if (baseFromTable) msg.append(" (TBL)");
                    // When a base position is valid, this break skips the raw-value check below.
                    break;
                }
                // Zero or Integer.MAX_VALUE on either raw axis means unset; any other value here
                // is a reported position that was not accepted, so it is shown in hex.
                if (((baseLatitude != 0) && (baseLatitude != Integer.MAX_VALUE)) || ((baseLongitude != 0) && (baseLongitude != Integer.MAX_VALUE)))
                {
                    msg.append("BAD ");
                    msg.append("(LAT ").append(Integer.toHexString(baseLatitude).toUpperCase(Locale.US));
                    msg.append(" LONG ").append(Integer.toHexString(baseLongitude).toUpperCase(Locale.US));
                    msg.append(")");
                    break;
                }
                msg.append("BASE ").append("N/A");
                break;

            default:
                break;
        }

        msg.append(spin[(dataCountJ++ & 3)]);
        String full = msg.toString();
        textMessage6.setText(full);
        // Raw latitude and longitude are added to the log only for CDMA, even though this case
        // also handles SIP.
        if (debugLogging) Log.d("Line 6", (radio == TelephonyManager.PHONE_TYPE_CDMA) ? full + " (Lat/Lon Raw " + baseLatitude + " " + baseLongitude + ")" : full);
    }

    // turn compass
    private static final String[] tc = {"R", " ", "L"};
    // sector compass labels
    private static final String[] comp = {"  ", "SW", "NW", "E "};

    // values shown in the debug part of line 3
    private static int signalLevelA = 0;
    private static int signalLevelB = 0;

    private boolean flagA = false;
    private boolean flagD = false;
    private boolean flagE = false;

    private int arfcn = -1;         // GSM ARFCN
    private int bestUarfcn = -1;    // GSM BSIC
    private int earfcn = -1;        // LTE EARFCN
    private int cdmaBaseStationId = 0;         // Only on CDMA
    private int cdmaSid = 0;                   // Only on CDMA
    private int cdmaNetworkId = 0;             // Only on CDMA
    private int cdmaDbm = -120;     // Only on CDMA
    private int cdmaEcio = -160;    // Only on CDMA
    private static int cellIdA = 0;
    private static int cellIdB = 0;
    private int countG = 0;
    private int gsmCid = 0;                    // Only on GSM
    private int gsmLac = 0;                    // Only on GSM
    private int gsmPsc = -1;                   // Only on GSM
    // raw base station position, shown when it is not usable
    private int baseLatitude = Integer.MAX_VALUE;
    private int baseLongitude = Integer.MAX_VALUE;
    private int bestRssi = 99;
    private int bitErrorRate = 99;             // Only on GSM
    private int evdoSnr = -1;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int auxCellValue = -1;             // WCDMA UARFCN
    private static int lacA = 0;
    private static int lacB = 0;
    private static int psc = 0;
    private static int uarfcn = 0;
    private int timingAdvance = -1;
    private int phoneType = 0;

    // shown in parentheses on line 1
    private int cellLineCount = 0;
    // counters that turn the spinner at the end of each line
    private int dataCountE = 0;
    private int dataCountF = 0;
    private int dataCountG = 0;
    private int dataCountH = 0;
    private int dataCountJ = 0;
    private int dataCountK = 0;
    // satellites used in fix / in view, and their last shown values
    private int dataCountS = 0;
    private int dataCountT = 0;
    private int dataCountU = 0;
    private int dataCountV = 0;

    private static boolean debugLogging = false;
    private static boolean autoStart = true;
    private static boolean connectOnStart = false;
    private static double cdmaRefLat = 0.0;
    private static double cdmaRefLon = 0.0;

    // base station position
    private double bsLat;
    private double bsLon;
    private boolean baseValid;
    private boolean baseFixed;
    private boolean baseFromTable;

    private int altMcc = -1;
    private int altMnc = -1;
    private int networkType = 0;
    private String cellText = null;
    // networkOperator is Mobile Country Code (MCC) and Mobile Network Code (MNC)
    private String networkOperator = "";
    private String networkOperatorName = "";

    // this is used to add Compass points to Base Station information line
    private int sectorDigit;

    // Used for GNSS position information
    private LocationManager locationManager = null;
    private double altitude = -1.0;
    private float accuracy = -1.0f;
    private float bearingA = -1.0f;
    private float bearing = -1.0f;
    private String providerName = "none";

    // distance moved, shown in the debug log
    private double distanceMoved = 0d;
    private FileOutputStream gpsStream = null;

    // text to display on each line
    private String textC = "";
    private String textD = "";
    private String textE = "";
    private String textF = "";

    // objects to provide formatted text
    private static final String[] spin = {" |", " /", " -", " \\"};
    DecimalFormat coordFormat = new DecimalFormat("##0.00000");
    DecimalFormat altFormat = new DecimalFormat("##0.00000");
    DecimalFormat decimalFormatOneDigit = new DecimalFormat("#0.0");
    MarkerOptions markerOptions = new MarkerOptions();
    d marker = null;

    /**
     * firstFixSeen starts true, so file rows are written from the start.
     */
    private static boolean firstFixSeen = true;
    private static boolean batterylow = false;
    private static boolean airplanemode = false;


    // C A L L B A C K S
    private GnssStatus.Callback gnssCallback = null;

    @TargetApi(24)
    private void registerGnssCallback()
    {
        gnssCallback = new GnssStatus.Callback()
        {
            String tag = "onGnssStatusChanged";
            String callback = "(Callback)";
            String text = "";
            String msg;

            @Override
            public void onStarted()
            {
                long now = System.currentTimeMillis();
                // On start and stop the satellite counts are reset to zero, so line 5 drops the
                // "Sat" part until the next status update.
                dataCountT = dataCountS = 0;
                msg = "GNSS SL " + formatTime(now) + " STARTED";
                if (debugLogging) Log.v(tag, msg + " " + callback);
                // Rows go to the GPS file only while firstFixSeen is set and a stream is open.
                if ((firstFixSeen) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }
            }

            @Override
            public void onStopped()
            {
                long now = System.currentTimeMillis();
                dataCountT = dataCountS = 0;
                msg = "GNSS SL " + formatTime(now) + " STOPPED";
                if (debugLogging) Log.v(tag, msg + " " + callback);
                if ((firstFixSeen) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }
            }

            @Override
            public void onFirstFix(int ttff)
            {
                long now = System.currentTimeMillis();
                Location loc = getLastGpsLocation();
                msg = "GNSS SL " + formatTime(now) + " ";
                if (loc != null)
                {
                    msg += formatLatLon(loc.getLatitude(), loc.getLongitude()) + " ";
                    msg += formatTime(loc.getTime()) + " ";
                }
                // ttff is in milliseconds, so 2500 is logged as 2.5 sec.
                msg += "TimetoFirstFix " + (ttff / 1000.0) + " sec";

                if (debugLogging) Log.v(tag, msg + " " + callback);
                if ((firstFixSeen) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status)
            {
                int aCount = 0, eCount = 0, uCount = 0;
                long now = System.currentTimeMillis();
                Location loc = getLastGpsLocation();

                int satellites = status.getSatelliteCount();
                for (int n = 0; n < satellites; n++)
                {
                    float azimuthDegrees = status.getAzimuthDegrees(n);
                    float elevationDegrees = status.getElevationDegrees(n);
                    float cn0DbHz = status.getCn0DbHz(n);
                    int constellationType = status.getConstellationType(n);
                    // Constellation types outside 0 to 6 are mapped to 0 so that the
                    // constellationNames lookup stays within its seven entries.
                    if ((constellationType < 0) || (constellationType > 6)) constellationType = 0;
                    int lSlotNumber = status.getSvid(n);
                    boolean almanac = status.hasAlmanacData(n);
                    boolean ephemeris = status.hasEphemerisData(n);
                    boolean usedInFix = status.usedInFix(n);
                    if (almanac) aCount++;
                    if (ephemeris) eCount++;
                    if (usedInFix) uCount++;

                    // log each satellite's status in detail
                    if (debugLogging && batterylow)
                    {
                        msg = n + " "
                                + constellationNames[constellationType] + "  "
                                + lSlotNumber
                                + (almanac ? " A=Y " : " A=N ")
                                + (ephemeris ? " E=Y " : " E=N ")
                                + (usedInFix ? " U=Y " : " U=N ")
                                + " azi " + azimuthDegrees
                                + " ele " + elevationDegrees
                                + " cn0 " + cn0DbHz;

                        Log.w(tag, msg);
                    }
                }

                // These counts are read by showLine5, and the previous values are kept in
                // dataCountU and dataCountV.
                dataCountT = satellites;
                dataCountS = uCount;

                msg = "GNSS ";
                if (loc != null)
                {
                    msg += formatLatLon(loc.getLatitude(), loc.getLongitude()) + " ";
                    msg += formatTime(loc.getTime()) + " ";
                }

                msg += "Of " + satellites + " sat, ";
                msg += aCount + " almanac, " + eCount + " ephemeris, " + uCount + " used ";

                if ((firstFixSeen) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }

                // one detailed record per satellite
                if (airplanemode && (gpsStream != null))
                {
                    for (int n = 0; n < satellites; n++)
                    {
                        StringBuilder msgPR = new StringBuilder(128);
                        float azimuthDegrees = status.getAzimuthDegrees(n);
                        float elevationDegrees = status.getElevationDegrees(n);
                        float cn0DbHz = status.getCn0DbHz(n);
                        int constellationType = status.getConstellationType(n);
                        if ((constellationType < 0) || (constellationType > 6)) constellationType = 0;
                        int lSlotNumber = status.getSvid(n);
                        boolean almanac = status.hasAlmanacData(n);
                        boolean ephemeris = status.hasEphemerisData(n);
                        boolean usedInFix = status.usedInFix(n);

                        msgPR.append("GNSS PR ");
                        msgPR.append(constellationNames[constellationType]);
                        msgPR.append(" ");
                        // The pad space keeps one-digit satellite ids in line with two-digit ones.
                        if (lSlotNumber < 10) msgPR.append(" ");
                        msgPR.append(lSlotNumber);
                        msgPR.append(almanac ? " A=Y " : " A=N ");
                        msgPR.append(ephemeris ? " E=Y " : " E=N ");
                        msgPR.append(usedInFix ? " U=Y " : " U=N ");

                        // numbers are padded so the columns line up
                        msgPR.append(" Cn0DbHz ");
                        if (cn0DbHz < 10.0) msgPR.append(" ");
                        msgPR.append(cn0DbHz);

                        msgPR.append(" azi ");
                        // Azimuth is padded to three integer digits, so 5.0 gets two spaces and
                        // 45.0 gets one.
                        if (azimuthDegrees < 100.0f) msgPR.append(" ");
                        if (azimuthDegrees < 10.0f) msgPR.append(" ");
                        msgPR.append(azimuthDegrees);

                        msgPR.append(" ele ");
                        if (elevationDegrees < 10.0f) msgPR.append(" ");
                        msgPR.append(elevationDegrees);

                        msg = msgPR.toString();
                        Log.v(tag, msg + " " + text);
                        if ((firstFixSeen) && (gpsStream != null)) writeGpsRow(msg + "\n");
                    }
                }

                // Line 5 is redrawn only when a count changed; passing false reuses the cached
                // text and just updates the satellite part.
                if ((dataCountT != dataCountV) || (dataCountS != dataCountU))
                {
                    showLine5(false);
                    dataCountV = dataCountT;
                    dataCountU = dataCountS;
                }
            }
        };
    }

    private Location getLastGpsLocation()
    {
        Location loc = null;
        // A last-known location is read only with the fine location permission; otherwise null is
        // returned and callers leave out the position.
        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        else Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        return loc;
    }

    /**
     * Entries are indexed by constellation type and padded to seven characters so the columns line
     * up.
     */
    private final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

}
