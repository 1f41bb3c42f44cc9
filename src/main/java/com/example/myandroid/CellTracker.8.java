package com.example.myandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Activity that tracks the serving cell. Identity and signal fields hold the latest reading, with
 * -1, 0, 99 or Integer.MAX_VALUE meaning "unknown" depending on the field.
 */
public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,e
{
    private static boolean debugLogging = false;
    private static boolean fileLogging = true;
    private static boolean debugLogging2 = false;

    private int baseStationCount = -1;
    private com.example.myandroid.data.BaseStationLoader baseStationDb = null;

    private int cellType = 0;
    private int cdmaSid = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    /**
     * 99 means an unknown RSSI and bit error rate here, so it is the starting value and the value
     * that invalid readings are reset to.
     */
    private int bestRssi = 99;
    private int bitErrorRate = 99;
    private int gsmTimingAdvance = -1;
    private int arfcn = -1;
    private int bestUarfcn = -1;
    private int auxCellValue = -1;
    private int bestLevel = -1;
    private int mcc = 310;
    private int mnc = -1;

    private int lteTac = 0, lteCi = 0;
    private int cellLac = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    /**
     * Integer.MAX_VALUE, not -1, means an unknown RSSNR, because -1 falls inside the valid range
     * of -200 to 300.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int cellRssi = -1;

    /**
     * These are static, so every instance shares one CDMA reference point. A value of 0 in either
     * one means no reference is set.
     */
    private static double cdmaRefLat = 0.0;
    private static double cdmaRefLon = 0.0;

    private long cdtTime = 0;

    private long lastSaveTime = 0;
    private FileOutputStream logStream = null;

    DecimalFormat coordFormat = new DecimalFormat("##0.00000" );
    DecimalFormat altFormat = new DecimalFormat("##0.00000");


    private Method getTimeStampType = null;
    private Method timeStampTypeToString = null;

    private Method getLteLevel = null;
    private Method getLteRsrp = null;
    private Method getLteRsrq = null;
    private Method getLteRssnr = null;
    private Method getLteCqi = null;

    private Method getTdScdmaRscp = null;
    private Method getTdScdmaDbm = null;

    private Method getUarfcn = null;


    private Field lteSignalStrengthField = null;
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;

    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;

    private Field gsmTimingAdvanceField = null;

    private Field wcdmaSignalStrengthField = null;
    private Field wcdmaBitErrorRateField = null;

    d currentMarker = null;

    private SignalStrength lastSignalStrength = null;


    @TargetApi(18)
    private void processCellInfoWcdma(CellInfoWcdma cellInfoWcdma, int ci, boolean isMulti)
    {
        if (Build.VERSION.SDK_INT >= 18)
        {
            // The first entry counts as the serving cell even when it does not report itself as
            // registered.
            boolean b = (ci == 0);
            boolean nullMark = b;

            boolean registered = cellInfoWcdma.isRegistered();

            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();

            if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " + ci + (registered ? " (reg) " : " (not reg) ") + cellIdentity);
            if (debugLogging2) writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + ci + (registered ? " (reg) " : " (not reg) ") + cellIdentity + "\n");

            int mcc = cellIdentity.getMcc();
            int mnc = cellIdentity.getMnc();
            int cid = cellIdentity.getCid();
            int lac = cellIdentity.getLac();
            int psc = cellIdentity.getPsc();
            // The platform reports unknown identity parts as Integer.MAX_VALUE. They are mapped to
            // -1 so that later checks test a single sentinel.
            if (psc == Integer.MAX_VALUE) psc = -1;

            if (registered || nullMark)
            {
                // These are reset before the UARFCN is read, so a failed or missing read leaves -1
                // instead of the last cell's value.
                bestLevel = -1;
                auxCellValue = -1;
                bestUarfcn = -1;
                arfcn = -1;
                // From API 24 the getter is public. Before that it is only reachable through the
                // reflected method, if one was found.
                if (Build.VERSION.SDK_INT >= 24)
                {
                    auxCellValue = cellIdentity.getUarfcn();
                } else if (getUarfcn != null)
                {
                    try
                    {
                        auxCellValue = (Integer) getUarfcn.invoke(cellIdentity);
                    }
                    catch (Exception e)
                    {
                        Log.e("processCellInfo Wcdma", "getUarfcn failed " + cellIdentity, e);
                    }
                }
            }

            // An MCC of 0 is treated as unknown, just like Integer.MAX_VALUE.
            if (mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
            if (mnc == Integer.MAX_VALUE) mnc = -1;
            if (lac == Integer.MAX_VALUE) lac = -1;
            if (cid == Integer.MAX_VALUE) cid = -1;
            if (psc == Integer.MAX_VALUE) psc = -1;

            // A registered cell with a missing LAC or CID, or a PSC outside 0..511, is only
            // logged. An unregistered cell passes with any PSC except -1.
            if (registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511))
            {
                if (debugLogging) Log.w("processCellInfo Wcdma", "BAD WCDMA " + " LAC " + lac + " CID " + cid + " PSC " + psc);
            } else if (cid != -1 && lac != -1 && psc != -1)
            {

                if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " + ci + (registered ? " (reg) " : " (not reg) ") + " LAC " + lac + " CID " + cid + " PSC " + psc);

                if (registered || nullMark)
                {
                    gsmCid = cid;
                    this.mcc = mcc;
                    this.mnc = mnc;
                    gsmLac = lac;
                    gsmCid = cid;
                    gsmPsc = psc;

                    cellType = 1;
                    // A WCDMA cell clears the CDMA identity, so a stale CDMA location lookup
                    // cannot use it.
                    cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;


                    updateCellType(true, cellType);
                    setCellLevel(1);

                    if(fileLogging && logStream != null)writeCellRow(CellTracker.LogTrigger.CELLINFO);

                }
                // The location lookup runs only for the first list entry, even when a later entry
                // is the registered one.
                if(nullMark)requestMmapLocation(this.mcc, this.mnc, gsmLac, gsmCid, 1);
            }


            CellSignalStrengthWcdma cellSignalStrength = cellInfoWcdma.getCellSignalStrength();

            if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " + ci + (registered ? " (reg) " : " (not reg) ") + cellSignalStrength);
            if (debugLogging2) writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + ci + (registered ? " (reg) " : " (not reg) ") + cellSignalStrength + "\n");

            extractSignalStrengthWcdma(cellSignalStrength);

            // Negative or unknown readings become 99, so the check below only needs to test for
            // 99.
            if (bestRssi == Integer.MAX_VALUE || bestRssi < 0) bestRssi = 99;
            if (bitErrorRate == Integer.MAX_VALUE || bitErrorRate < 0) bitErrorRate = 99;

            // When RSSI is unknown and the bit error rate is unknown or 0, there is nothing to
            // rank, so the best level is left unchanged.
            if ((registered || nullMark) && !(bestRssi == 99 && (bitErrorRate == 99 || bitErrorRate == 0)))
            {
                updateBestLevel(cellType);

                if(fileLogging && logStream != null)writeCellRow(CellTracker.LogTrigger.CELLINFO);

            }

        }
    }

    private void processCellInfos(List<CellInfo> cellInfoList, boolean isMulti )
    {
        if (cellInfoList == null)
        {
            if (debugLogging) Log.w("processCellInfos", "cellInfos is null (no connection?)");
        } else
        {
            int n = cellInfoList.size();
            if (n == 0)
            {
                if (debugLogging) Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
            } else
            {
                if (debugLogging)
                    Log.i("processCellInfos", "cellInfos for " + n + " cells " + (isMulti ? " (all)" : " (single)") + ":");
                if (debugLogging2)
                    writeCellString("// " + "processCellInfos" + " cellInfos for " + n + " cells " + (isMulti ? " (all)" : " (single)") + ":" + "\n");

                lastSignalStrength = null;
                // On API 24 and above, a full list replaces the last serving-cell identity.
                // Clearing first means a technology missing from this list does not keep its old
                // LAC, CID or TAC.
                if (Build.VERSION.SDK_INT >= 24 && isMulti)
                {
                    gsmLac = gsmCid = 0;
                    gsmPsc = -1;
                    cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;
                    lteCi = lteTac = 0;
                }

                int cellI = 0;
                int nReg = 0;
                // cellI counts only non-null entries, because a null entry skips the increment at
                // the end of the loop. Index 0 is therefore the first real cell.
                for (CellInfo cellInfo : cellInfoList)
                {
                    if(cellInfo == null)continue;

                    boolean registered = cellInfo.isRegistered();

                    if (registered) nReg++;

                    // Every cell overwrites both times, so after the loop they hold the timestamp
                    // of the last non-null cell.
                    cdtTime = lastSaveTime = cellInfo.getTimeStamp();

                    if (getTimeStampType != null && timeStampTypeToString != null)
                    {
                        getTimeStampString(cellInfo);
                    }

                if (cellInfo instanceof CellInfoCdma)
                {
                    processCdmaCellInfo((CellInfoCdma) cellInfo, cellI, isMulti);

                } else if (cellInfo instanceof CellInfoLte)
                {

                    processLteCellInfo((CellInfoLte) cellInfo, cellI, isMulti);


                } else if (cellInfo instanceof CellInfoGsm)
                {
                    processGsmCellInfo((CellInfoGsm) cellInfo, cellI, isMulti);

                } else if (Build.VERSION.SDK_INT >= 18)
                {
                    if (cellInfo instanceof CellInfoWcdma)
                    {
                        processCellInfoWcdma((CellInfoWcdma) cellInfo, cellI, isMulti);
                    }

                } else
                {
                    cellType = 0;
                    Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());

                    Log.e("processCellInfos", "CellInfo " + cellI + (registered ? " (reg) " : " (not reg) ") + cellInfo);

                    gsmLac = gsmCid = 0;
                    gsmPsc = -1;
                    cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;

                    if (debugLogging) writeCellString("// ERROR: processCellInfos " + cellInfo + "\n");
                }
                cellI++;
            }
            if (debugLogging)
            {
                if (nReg == 0) Log.i("processCellInfos", "No registered cells");

                // A warning is logged when three or more cells claim to be registered.
                if (nReg > 2) Log.e("processCellInfos", "More than two registered cells " + nReg + " ?");
                else if (nReg > 1) Log.i("processCellInfos", "Two registered cells");
            }
            }
        }
    }

    /**
     * Returns null if either reflected call throws. Both methods must be non-null before this is
     * called.
     */
    private String getTimeStampString(CellInfo cellInfo)
    {

        int type;
        String timeStampType = null;
        try
        {
            type = (Integer) getTimeStampType.invoke(cellInfo);

            timeStampType = (String) timeStampTypeToString.invoke(cellInfo, type);
        }
        catch (Exception e)
        {
            Log.e("getTimeStampType", "Exception", e);
        }
        return timeStampType;
    }



    // convert CDMA latitude and longitude:

    private boolean decimalCoords;
    private double bsLat;
    private double bsLon;

    private boolean cdmaValidA;
    private boolean cdmaValidB;

        /*
        The latitude and longitude are measured in units of quarter seconds, thus:
            Latitude in degrees = latitude / (4 * 60 * 60)
            Longitude in degrees = longitude / (4 * 60 * 60)
        */

    void processLatLon(int baseStationLatitude, int baseStationLongitude)
    {
        // All flags are cleared first, so a branch that finds nothing leaves the coordinates
        // marked as invalid.
        decimalCoords = false;
        cdmaValidB = false;
        cdmaValidA = false;
        if (baseStationLatitude >= -1296000 && baseStationLatitude <= 1296000 && baseStationLongitude >= -2592000 && baseStationLongitude <= 2592000)
        {
            bsLat = timingAdvanceToDistance(baseStationLatitude);
            bsLon = timingAdvanceToDistance(baseStationLongitude);
            decimalCoords = true;
        }
        else if ((baseStationLatitude != 0 && baseStationLatitude != Integer.MAX_VALUE))
        {
            if (cdmaRefLat != 0 && cdmaRefLon != 0)
            {
                Pair<Integer, Integer> result = correctBaseStation(baseStationLatitude, cdmaRefLat, cdmaRefLon);

                int latitude = result.first;
                int longitude = result.second;

                bsLat = timingAdvanceToDistance(latitude);
                bsLon = timingAdvanceToDistance(longitude);
                cdmaValidA = true;
                decimalCoords = true;

                if (debugLogging)
                {
                    Log.w("convertCdmaLatLong", "bsLat/bsLon Adjusted " + latitude + " " + longitude + " => " + bsLat + " " + bsLon);
                }
            }
        }
        else if (baseStationCount != 0 && cdmaSid > 0 && cdmaNetworkId > 0 && cdmaBaseStationId > 0)
        {
            Pair<Double, Double> latLon = baseStationDb.findLocation(0, cdmaSid, cdmaNetworkId, cdmaBaseStationId);

            bsLat = latLon.first;
            bsLon = latLon.second;
            // A result of 0,0 from the lookup counts as not found.
            if (bsLat != 0 && bsLon != 0)
            {
                cdmaValidB = true;
                decimalCoords = true;
            }
        }
    }


    void extractSignalStrength(SignalStrength ss)
    {
        // All reflected reads share one try block, so an exception stops the reads that follow.
        // Fields read before the failure keep their new values, and the rest keep their old ones.
        try
        {
            if (getLteLevel != null)
            {
                cellLac = (Integer) getLteLevel.invoke(ss);
            }

            if (getLteRsrp != null)
            {
                lteRsrp = (Integer) getLteRsrp.invoke(ss);
            }

            if (getLteRsrq != null)
            {
                lteRsrq = (Integer) getLteRsrq.invoke(ss);
            }

            if (getLteRssnr != null)
            {
                lteRssnr = (Integer) getLteRssnr.invoke(ss);
            }

            if (getLteCqi != null)
            {
                lteCqi = (Integer) getLteCqi.invoke(ss);
            }


            if (getTdScdmaRscp != null)
            {
                cellRssi = (Integer) getTdScdmaRscp.invoke(ss);
            }

            if (getTdScdmaDbm != null)
            {
                int tdScdmaDbm = (Integer) getTdScdmaDbm.invoke(ss);

                if(tdScdmaDbm != Integer.MAX_VALUE && debugLogging)Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + tdScdmaDbm + "!");
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrLteSS", "Exception " + ss, e);
        }

        if(cellLac != 99 && cellLac != Integer.MAX_VALUE)
        {
            if(debugLogging)
            {
                if (cellLac < 0 || cellLac > 31) Log.e("extractSigStrLteSS", "SS " + cellLac);
                if(lteRsrp<-140 || lteRsrp>-44) Log.e("extractSigStrLteSS", "RSRP " + lteRsrp);
                if(lteRsrq<-20 || lteRsrq>-3) Log.e("extractSigStrLteSS", "RSRQ " + lteRsrq);
                if(lteRssnr<-200 || lteRssnr>300) Log.e("extractSigStrLteSS", "RSSNR " + lteRssnr);
                if(lteCqi<0 || lteCqi>15) Log.e("extractSigStrLteSS", "CQI " + lteCqi);
            }
        }

        if (debugLogging && (getLteLevel == null || getLteRsrp == null || getLteRsrq == null || getLteRssnr == null || getLteCqi == null))
        {
            Log.w("extractSigStrLteSS", "missing methods");
        }

        if(cellLac != 99 && cellLac != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE)
        {
            if (lteRssnr >= -200 && lteRssnr <= 300)
            {
                if (debugLogging) Log.i("extractSigStrLteSS", "SS: " + cellLac + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq + " RSSNR: " + lteRssnr + " CQI: " + lteCqi);
            }
            else
            {
                if (debugLogging) Log.e("extractSigStrLteSS", "SS: " + cellLac + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq + " RSSNR: " + lteRssnr + " CQI: " + lteCqi);
            }
        }
        // Map values to valid range

        if (cellLac == Integer.MAX_VALUE || cellLac == 0) cellLac = 99;

        if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;

        if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;

        if (lteRssnr == Integer.MAX_VALUE) lteRssnr = Integer.MAX_VALUE;

        if (lteCqi == Integer.MAX_VALUE) lteCqi = -1;

        if (lteTimingAdvance == Integer.MAX_VALUE) lteTimingAdvance = -1;
    }


    /**
     * Fills the shared LTE fields from a per-cell reading. From API 26 the values come from public
     * getters, and before that from reflected fields.
     */
    void extractSignalStrengthLte(CellSignalStrengthLte cellSignalStrength )
    {

        lteTimingAdvance = cellSignalStrength.getTimingAdvance();

        if (Build.VERSION.SDK_INT >= 26)
        {
            lteRsrp = cellSignalStrength.getRsrp();

            lteRsrq = cellSignalStrength.getRsrq();

            lteRssnr = cellSignalStrength.getRssnr();

            lteCqi = cellSignalStrength.getCqi();
        }
        else
        {
            try
            {
                if (lteRsrpField != null)
                {
                    lteRsrp = (Integer) lteRsrpField.get(cellSignalStrength);
                }

                if (lteRsrqField != null)
                {
                    lteRsrq = (Integer) lteRsrqField.get(cellSignalStrength);
                }

                if (lteRssnrField != null)
                {
                    lteRssnr = (Integer) lteRssnrField.get(cellSignalStrength);
                }

                if (lteCqiField != null)
                {
                    lteCqi = (Integer) lteCqiField.get(cellSignalStrength);
                }

            }
            catch (Exception e)
            {
                Log.e("extractSigStrLte", "Fields LTE " + cellSignalStrength, e);
            }
        }

        // The level is read in its own try block, so a failure in the field reads above does not
        // prevent it.
        try
        {
            if (lteSignalStrengthField != null)
            {
                cellLac = (Integer) lteSignalStrengthField.get(cellSignalStrength);
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrLte", "Fields LTE " + cellSignalStrength, e);
        }

        if(cellLac != 99 && cellLac != Integer.MAX_VALUE)
        {
            if(debugLogging)
            {
                if (cellLac < 0 || cellLac > 31) Log.e("extractSigStrLte", "SS " + cellLac);
                if(lteRsrp<-140 || lteRsrp>-44) Log.e("extractSigStrLte", "RSRP " + lteRsrp);
                if(lteRsrq<-20 || lteRsrq>-3) Log.e("extractSigStrLte", "RSRQ " + lteRsrq);
                // A timing advance outside 0..1282 is reported together with RSSNR and CQI in the
                // same log line.
                if(lteRssnr<-200 || lteRssnr>300 || lteCqi<0 || lteCqi>15 || lteTimingAdvance<0 || lteTimingAdvance>1282 ) Log.e("extractSigStrLte", "RSSNR " + lteRssnr + " CQI " + lteCqi + " TA " + lteTimingAdvance);
            }
        }

        // Map values to valid range

        if (cellLac == Integer.MAX_VALUE || cellLac == 0) cellLac = 99;

        if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;

        if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;

        if (lteRssnr == Integer.MAX_VALUE) lteRssnr = Integer.MAX_VALUE;

        if (lteCqi == Integer.MAX_VALUE) lteCqi = -1;

    }

    /**
     * Values are stored raw. Any normalisation of unknown readings is left to the caller.
     */
    void extractSignalStrengthGsm(CellSignalStrengthGsm cellSignalStrength )
    {
        try
        {
            if (gsmSignalStrengthField != null)
            {
                bestRssi = (Integer) gsmSignalStrengthField.get(cellSignalStrength);
            }

            if (gsmBitErrorRateField != null)
            {
                bitErrorRate = (Integer) gsmBitErrorRateField.get(cellSignalStrength);
            }

            if (gsmTimingAdvanceField != null)
            {
                gsmTimingAdvance = (Integer) gsmTimingAdvanceField.get(cellSignalStrength);

                // The timing advance is logged at error level whenever it is known, not only when
                // debug logging is on.
                if (gsmTimingAdvance != Integer.MAX_VALUE)
                {
                    Log.e("extractSigStrGsm", "Gsm Timing Advance " + gsmTimingAdvance);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrGsm", "Fields GSM " + cellSignalStrength, e);
        }
    }

    /**
     * If the bit error rate read fails, bestRssi keeps its new value while bitErrorRate keeps the
     * old one.
     */
    void extractSignalStrengthWcdma(CellSignalStrengthWcdma cellSignalStrength )
    {
        try
        {
            if (wcdmaSignalStrengthField != null)
            {
                bestRssi = (Integer) wcdmaSignalStrengthField.get(cellSignalStrength);
            }

            if (wcdmaBitErrorRateField != null)
            {
                bitErrorRate = (Integer) wcdmaBitErrorRateField.get(cellSignalStrength);
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrWcdma", "Fields WCDMA " + cellSignalStrength, e);
        }
    }

    /**
     * Prints both values with five decimal places. For example, 37.4 and -122.08 become "37.40000
     * -122.08000".
     */
    private String formatLatLon(double lat, double lon)
    {
        return coordFormat.format(lat) + " " + altFormat.format(lon);
    }

}
