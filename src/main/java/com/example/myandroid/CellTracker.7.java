package com.example.myandroid;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    private static boolean bPrintDebug = false;
    private static boolean bDecimalLocValue = false;
    private static boolean bSaveCells = true;
    private static boolean bShowCircles = false;
    private static boolean bWriteCellStrings = false;
    private static final String TAG_LTE = "processCellInfo Lte";
    private static final String TAG_GSM = "processCellInfo Gsm";
    private static final String TAG_CDMA = "processCellInfo Cdma";
    private static final int[] mVzLteCodes = new int[]{
            0x10F, 0x1AB, 0x1BD,
            0x4B0, 0x521, 0x523,
            0x525, 0x528, 0x5CC, 0x5CD,
            0x1100, 0x1392, 0x1952
    };
    private static final int[] mVzGsmCodes = new int[]{
            0x0002, 0x0014, 0x001C, 0x003C, 0x0050,
            0x0077, 0x00DE, 0x012C, 0x01AC, 0x01EA, 0x0214, 0x043E,
            0x0446, 0x04EA, 0x06D2, 0x06D4,
            0x07E4, 0x1017, 0x12C8
    };
    private static final int[] mHybridCodes = new int[]{
            0x100A, 0x1018, 0x1019, 0x1024, 0x1027,
            0x1044, 0x104A, 0x104E, 0x1057, 0x1063,
            0x10B2, 0x1120, 0x112C,
            0x5785, 0x5787, 0x5788, 0x578B, 0x578C,
            0x578D, 0x5797, 0x579A, 0x579C, 0x57A4, 0x57A5,
            0x57A7, 0x57A8, 0x57A9, 0x57AA
    };
    private int mSectorMask;
    private int mSectorDigit;
    private double mLat, mLon;
    private boolean decimalCoords;
    private int mCurCellType = 0;
    private String mNetworkOp = "";
    private int mAltMyMcc = -1;
    private boolean bVerizon = false;
    private boolean bSprint = false;
    private boolean bUSCellular = false;
    private int mMyCdmaEvdoSourceSid = 0;
    private int mMyCdmaNetworkId = 0;
    private int mMyCdmaBaseStationId = 0;
    private int mCdmaLatitude = Integer.MAX_VALUE;
    private int mCdmaLongitude = Integer.MAX_VALUE;
    private int mCdmaDbm = -120;
    private int mCdmaEcio = -160;
    private int mGsmLac = 0, mGsmCid = 0, mGsmPsc = -1, mGsmTa = -1;
    private int mGsmDbm = 99;
    private int mGsmBer = 99;
    private int mGsmTimingAdvance = -1;
    private int mEvdoDbm = -120;
    private int mEvdoEcio = -160;
    private int mEvdoSnr = -1;
    private int mArfcn = -1;
    private int mBsic = -1;
    private int mUarfcn = -1;
    private int mEarfcn = -1;
    private int mMcc = 310;
    private int mMnc = -1;
    private int mTac = 0, mCi = 0, mPci = 0;
    private int mSs = -1;
    private int mRsrp = -1;
    private int mRsrq = -1;
    private int mRssnr = Integer.MAX_VALUE;
    private int mCqi = -1;
    private int mLteTimingAdvance = -1;
    private FileOutputStream mFOS = null;
    DecimalFormat mDecimalFormat = new DecimalFormat("##0.00000");
    private Method mGetArfcn = null;
    private Method mGetBsic = null;
    private Method mGetEarfcn = null;
    private Field mGsmTimingAdvanceField = null;
    d mMarker = null;

    // sets the carrier flags from the operator name and the known cell id lists
    private void checkForVerizon(int cellid) {
        bVerizon = false;
        bUSCellular = false;
        bSprint = false;

        if (mNetworkOp.contains("Verizon")) bVerizon = true;
        if (mNetworkOp.contains("U.S. Cellular")) bUSCellular = true;
        if (mNetworkOp.contains("Sprint")) bSprint = true;

        // The cell id lists override the operator name: the first list that contains the id sets
        // its flag on top of any flag already set from the name, so two carrier flags can be true
        // at once.
        if (findIndex(cellid, mVzLteCodes, mVzLteCodes.length) >= 0) {
            bUSCellular = true;
        } else if (findIndex(cellid, mHybridCodes, mHybridCodes.length) >= 0) {
            bSprint = true;
        } else if (findIndex(cellid, mVzGsmCodes, mVzGsmCodes.length) >= 0) {
            bVerizon = true;
        }
    }

    /**
     * Returns the sector digit (1 to 3, or 0 when unknown) and sets mSectorMask to the bits it
     * came from. checkForVerizon runs before the zero check, so the carrier flags are refreshed
     * even for a zero id.
     */
    private int guessSectorDigitCdma(int cellIdsid, int cellid) {
        checkForVerizon(cellIdsid);
        if (cellIdsid == 0 || cellid == 0) return 0;

        if (bVerizon || bSprint) {
            // Takes the third hex digit from the right, e.g. 0x1A23 gives (0x1A23 >>> 8) & 0xF =
            // 0xA, which is later clamped to 0.
            mSectorDigit = (cellid >>> 8) & 0x000F;
            mSectorMask = 0xF00;
        } else if (bUSCellular) {
            mSectorDigit = cellid & 0x000F;
            mSectorMask = 0x000F;
        } else {
            mSectorDigit = 0;
            mSectorMask = 0x000;
        }

        String sDebugOut = "sectorDigit (CDMA) " + mSectorDigit +
                " for " + cellid + " (0x" + Integer.toHexString(cellid).toUpperCase(Locale.US) + ") ";
        if (bVerizon) sDebugOut += " (verizon)";
        if (bSprint) sDebugOut += " (SPRINT)";
        if (bUSCellular) sDebugOut += " (US Cellular)";
        if (bPrintDebug) {
            if (mSectorDigit < 1 || mSectorDigit > 3)
                Log.w("guessSectorDigit_CDMA", sDebugOut);
            else
                Log.i("guessSectorDigit_CDMA", sDebugOut);
        }

        // Only digits 1 to 3 are kept; anything larger is returned as 0 after the debug log has
        // shown the raw value.
        if (mSectorDigit > 3) mSectorDigit = 0;

        return mSectorDigit;
    }

    /**
     * The sector digit source depends on the size of the id: negative gives 0, below 65535 the
     * last decimal digit, below 16777215 the low hex digit, else the low byte.
     */
    private int guessSectorDigitGsm(int val) {
        if (val < 0) {
            mSectorDigit = 0;
            mSectorMask = 0x0000;
        } else if (val < 65535) {
            // The % 15 never changes a value from % 10, so the result is the last decimal digit,
            // e.g. 12343 gives 3. The mask stays 0 because a decimal digit is not a bit field.
            mSectorDigit = (val % 10) % 15;
            mSectorMask = 0x0000;
        } else if (val < 16777215) {
            mSectorDigit = val & 0x00000F;
            mSectorMask = 0x0000000F;
        } else {
            // The low byte can be up to 255; the clamp below turns anything above 3 into 0.
            mSectorDigit = val & 0x000000FF;
            mSectorMask = 0x000000FF;
        }

        String sDebugOut = "sectorDigit (GSM/LTE) " + mSectorDigit +
                " for " + val + " (0x" + Integer.toHexString(val).toUpperCase(Locale.US) + ") ";

        if (bPrintDebug) {
            if (mSectorDigit < 1 || mSectorDigit > 3)
                Log.w("guessSectorDigit_GSM", sDebugOut);
            else
                Log.i("guessSectorDigit_GSM", sDebugOut);
        }

        if (mSectorDigit > 3) mSectorDigit = 0;

        return mSectorDigit;
    }

    /**
     * Returns the sector derived from the CI alone; the PCI value is only used to log agreement or
     * disagreement. Returns 0 when bits 5 to 7 are set.
     */
    private int guessSectorDigitLte(int ci, int pci) {
        final String TAG = "guessSectorDigit_LTE";
        int sectorDigitFromCi = 0;
        // PCI 0 to 503 maps onto 1 to 3, e.g. PCI 301 gives 301 % 3 + 1 = 2.
        int sectorDigitFromPci = pci % 3 + 1;

        // only when bits 5 to 7 of the CI are clear
        if ((ci & 0xE0) == 0) {
            int sector = ci & 0x1F;

            // Examples: sector 5 gives ((5-1)%3)+1 = 2. Sector 17 gives 1 and 19 gives 3. Sectors
            // 10 to 16 give values at or below 0, and 28 to 31 keep 0.
            if (sector <= 9)
                sectorDigitFromCi = ((sector - 1) % 3) + 1;
            else if (sector <= 19)
                sectorDigitFromCi = sector - 17 + 1;
            else if (sector <= 27)
                sectorDigitFromCi = sector - 25 + 1;

            if (sectorDigitFromPci != sectorDigitFromCi)
                Log.e(TAG, "sector from CI: " + sectorDigitFromCi + " sector from PCI: " + sectorDigitFromPci);
            else
                Log.w(TAG, "sector from CI: " + sectorDigitFromCi + " sector from PCI: " + sectorDigitFromPci);
        }

        return sectorDigitFromCi;
    }

    // check for one (1) CDMA cells getCellInfo element
    private void processCdmaCellInfo(CellInfoCdma cell, int idx, boolean bShortForm) {
        int myCdmaEvdoSourceSid = 0, myCdmaNetworkId = 0, myCdmaBaseStationId = 0;
        // The first element of the cell list is treated as the serving cell even if it is not
        // flagged as registered.
        boolean bTmpServingCell = (idx == 0);
        boolean bTmpRegistered = cell.isRegistered();
        CellIdentityCdma id = cell.getCellIdentity();

        if (bPrintDebug)
            Log.i(TAG_CDMA, "CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id);
        if (bWriteCellStrings)
            WriteCellString("// " + TAG_CDMA + " CDMA " + idx + (bTmpRegistered ? " (reg " : " (not reg) ") + id + "\n");
        myCdmaEvdoSourceSid = id.getSystemId();
        myCdmaNetworkId = id.getNetworkId();
        myCdmaBaseStationId = id.getBasestationId();
        mCdmaLatitude = id.getLatitude();
        mCdmaLongitude = id.getLongitude();

        if (myCdmaEvdoSourceSid == Integer.MAX_VALUE) myCdmaEvdoSourceSid = 0;
        if (myCdmaBaseStationId == Integer.MAX_VALUE) myCdmaBaseStationId = 0;
        // A registered cell missing any of the three ids is only logged; the stored serving ids
        // keep their previous values.
        if (myCdmaNetworkId == Integer.MAX_VALUE) myCdmaNetworkId = 0;
        // CDMA coordinates are in quarter arc-seconds, so 1296000 is 90 degrees and 2592000 is 180
        // degrees; anything outside is marked unknown with Integer.MAX_VALUE.
        if (mCdmaLatitude > 1296000 || mCdmaLatitude < -1296000) mCdmaLatitude = Integer.MAX_VALUE; // in sane range
        if (mCdmaLongitude > 2592000 || mCdmaLongitude < -2592000) mCdmaLongitude = Integer.MAX_VALUE;

        if (bTmpRegistered && (myCdmaBaseStationId == 0 || myCdmaNetworkId == 0 || myCdmaEvdoSourceSid == 0)) {
            if (bPrintDebug)
                Log.e(TAG_CDMA, "CDMA:  " + myCdmaEvdoSourceSid + ":" + myCdmaNetworkId + ":" + myCdmaBaseStationId);
        } else {
            if (bTmpRegistered || bTmpServingCell) {
                mMyCdmaBaseStationId = myCdmaBaseStationId;
                mMyCdmaNetworkId = myCdmaNetworkId;
                mMyCdmaEvdoSourceSid = myCdmaEvdoSourceSid;
                if (0 == mMyCdmaEvdoSourceSid && 0 == mMyCdmaNetworkId && 0 == mMyCdmaBaseStationId)
                    Log.e(TAG_CDMA, "CDMA: " + mMyCdmaEvdoSourceSid + ":" + mMyCdmaNetworkId + ":" + mMyCdmaBaseStationId);
                // Switching to CDMA clears the GSM and UMTS channel and cell fields, so rows
                // written later carry no stale values from a previous GSM cell.
                mUarfcn = mBsic = mArfcn = -1;
                mGsmCid = mGsmLac = 0;
                mGsmPsc = -1;
                mCurCellType = 2;
                markServing(true, mCurCellType);
                if (bTmpServingCell) requestMmapLocation(mAltMyMcc, mMyCdmaEvdoSourceSid, mMyCdmaNetworkId, mMyCdmaBaseStationId, 2);
                // Zero is rejected as well as the unknown marker, so a base station reporting
                // exactly 0,0 is never plotted.
                if (mCdmaLatitude != Integer.MAX_VALUE && mCdmaLatitude != 0 && mCdmaLongitude != Integer.MAX_VALUE && mCdmaLongitude != 0) {
                    processLatLon(mCdmaLatitude, mCdmaLongitude);
                    updateCellLevel(3);
                }

                if (bSaveCells && mFOS != null) writeCellRow(LogTrigger.CELLINFO);
            }

            if (bPrintDebug)
                Log.i(TAG_CDMA, "CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ")
                        + myCdmaEvdoSourceSid + ":" + myCdmaNetworkId + ":" + myCdmaBaseStationId + " " + mLat + " " + mLon);
        }
        CellSignalStrengthCdma ss = cell.getCellSignalStrength();

        if (bPrintDebug)
            Log.i(TAG_CDMA, "CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss);
        if (bWriteCellStrings)
            WriteCellString("// " + TAG_CDMA + " CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss + "\n");
        mCdmaDbm = ss.getCdmaDbm();
        mCdmaEcio = ss.getCdmaEcio();
        mEvdoDbm = ss.getEvdoDbm();
        mEvdoEcio = ss.getEvdoEcio();
        mEvdoSnr = ss.getEvdoSnr();

        if (bTmpRegistered || bTmpServingCell) { // calculate signal parameters for registered cells only
            if (mCdmaDbm > -120 && mCdmaDbm != Integer.MAX_VALUE) {
                updateSignal(mCurCellType);

                if (bSaveCells && mFOS != null) writeCellRow(LogTrigger.CELLINFO);
            } else
                if (bPrintDebug) Log.w(TAG_CDMA, "No useful CDMA SIGNAL info cdmaDBm=" + mCdmaDbm + " cdmaEcio=" + mCdmaEcio);

            if ((mEvdoDbm > -120) && (mEvdoDbm != Integer.MAX_VALUE)) {
                updateRegistration(true);

                if (bSaveCells && mFOS != null) writeCellRow(LogTrigger.CELLINFO);
            } else if ((mArfcn < 0) && (mUarfcn < 0) && (mEarfcn < 0))
                updateRegistration(true); // don't forget update regardless
        }
    }

    // check for one (1) GSM cells getCellInfo element
    private void processGsmCellInfo(CellInfoGsm cell, int idx, boolean bShortForm) {
        int lac = 0, cid = 0, mnc = 0, mcc = 0, psc = 0;
        boolean bTmpServingCell = (idx == 0);
        boolean bTmpRegistered = cell.isRegistered();
        CellIdentityGsm id = cell.getCellIdentity();

        if (bPrintDebug)
            Log.i(TAG_GSM, "GSM  " + idx + (bTmpRegistered ? " (reg " : " (not reg) ") + id);
        if (bWriteCellStrings)
            WriteCellString("// " + TAG_GSM + " GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id + "\n");

        mcc = id.getMcc();
        mnc = id.getMnc();
        cid = id.getCid();
        lac = id.getLac();
        psc = id.getPsc();
        if (psc == Integer.MAX_VALUE) psc = -1;

        if (bTmpRegistered || bTmpServingCell) {
            // A GSM serving cell clears the CDMA ids and all channel numbers before reading new
            // ones, so a failed or unsupported read leaves -1 rather than the previous cell's
            // value.
            mMyCdmaBaseStationId = mMyCdmaNetworkId = mMyCdmaEvdoSourceSid = 0;
            mEarfcn = mUarfcn = mBsic = mArfcn = -1;
            // getArfcn and getBsic exist from API 24; older releases fall back to the methods
            // found by reflection, and stay -1 when those were not found.
            if (Build.VERSION.SDK_INT >= 24) {
                mArfcn = id.getArfcn();
                mBsic = id.getBsic();
            } else if (mGetArfcn != null && mGetBsic != null) {
                try {
                    mArfcn = (Integer) mGetArfcn.invoke(id);
                    mBsic = (Integer) mGetBsic.invoke(id);
                } catch (Exception e) {
                    Log.e(TAG_GSM, "getArfcn or getBsic failed " + id, e);
                }
            }
        }

        // Zero is treated like the unknown marker for MCC, since no valid MCC is 0.
        if (mcc == Integer.MAX_VALUE) mcc = -1;
        else if (mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (lac == Integer.MAX_VALUE) lac = -1;
        if (cid == Integer.MAX_VALUE) cid = -1;
        if (psc == Integer.MAX_VALUE) psc = -1;

        // A bad registered id is only logged; the checks below still store it as long as LAC and
        // CID are not -1.
        if (bTmpRegistered && (lac == -1 || cid == -1 || lac > 65535 || cid >= 65535)) {
            if (bPrintDebug)
                Log.w(TAG_GSM, "BAD GSM MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);
        }
        if (lac != -1 && cid != -1) {

            if (bPrintDebug)
                Log.i(TAG_GSM, "GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);

            if (bTmpRegistered || bTmpServingCell) {
                mMcc = mcc;
                mMnc = mnc;
                mGsmLac = lac;
                mGsmCid = cid;
                mGsmPsc = psc;
                mCurCellType = 1;
                markServing(true, mCurCellType);
                updateCellLevel(1);

                if (bSaveCells && mFOS != null) writeCellRow(LogTrigger.CELLINFO);
            }

            if (bTmpServingCell) requestMmapLocation(mMcc, mMnc, mGsmLac, mGsmCid, 1);
        }

        CellSignalStrengthGsm ss = cell.getCellSignalStrength();

        if (bPrintDebug)
            Log.i(TAG_GSM, "GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss);
        if (bWriteCellStrings)
            WriteCellString("// " + TAG_GSM + " GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss + "\n");

        if (bTmpRegistered || bTmpServingCell) {
            String cid_str = makeCellId(1);

            // getTimingAdvance on GSM exists from API 26; the reflected field is the fallback, and
            // without either the value is unknown.
            if (Build.VERSION.SDK_INT >= 26) {
                mGsmTimingAdvance = ss.getTimingAdvance();
            } else if (mGsmTimingAdvanceField != null) {
                try {
                    mGsmTimingAdvance = (Integer) mGsmTimingAdvanceField.get(ss);
                } catch (Exception e) {
                    Log.e(TAG_GSM, "mGsmTimingAdvance failed " + ss, e);
                }
            } else {
                mGsmTimingAdvance = Integer.MAX_VALUE;
            }

            // Only a positive timing advance draws a circle, but 0 is still stored in mGsmTa.
            if (mGsmTimingAdvance >= 0 && mGsmTimingAdvance != Integer.MAX_VALUE) {
                if (mGsmTimingAdvance > 0) {
                    if (bShowCircles) showTrackLine(true, mGsmTimingAdvance, cid_str, mGsmCid, 1);
                    Log.e(TAG_GSM, "GSM TimingAdvance " + mGsmTimingAdvance);
                }
                mGsmTa = mGsmTimingAdvance;
            } else {
                //Note: remove old TA circle regardless
                showTrackLine(false, mGsmTimingAdvance, cid_str, mGsmCid, 1);
                mGsmTimingAdvance = -1;
            }
        }

        extractSignalStrengthGsm(ss);

        // 99 is the unknown value for both signal and bit error rate, so Integer.MAX_VALUE and
        // negatives are folded into it before the test below.
        if (mGsmDbm == Integer.MAX_VALUE || mGsmDbm < 0)
            mGsmDbm = 99;
        if (mGsmBer == Integer.MAX_VALUE || mGsmBer < 0)
            mGsmBer = 99;
        if (bTmpRegistered || bTmpServingCell) {
            // A bit error rate of 0 alone does not count as useful signal; signal is updated only
            // when dBm is known or the error rate is non-zero.
            if ((mGsmDbm != 99 || (mGsmBer != 99 && mGsmBer != 0))) {
                updateSignal(mCurCellType);

                if (bSaveCells && mFOS != null) writeCellRow(LogTrigger.CELLINFO);
            }
        }
    }

    // check for one (1) LTE cells getCellInfo element
    private void processLteCellInfo(CellInfoLte cell, int idx, boolean bShortForm) {
        boolean bTmpServingCell = (idx == 0);
        // Set from the index like bTmpServingCell, so for idx 1 it is false and the line drawing
        // test below always passes for idx 1.
        boolean bTmpRegisteredCell = (idx == 0);
        boolean bTmpRegistered = cell.isRegistered();
        CellIdentityLte id = cell.getCellIdentity();

        if (bPrintDebug)
            Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id);
        if (bWriteCellStrings)
            WriteCellString("// " + TAG_LTE + " LTE   " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id + "\n");

        int mcc = id.getMcc();
        int mnc = id.getMnc();
        int tac = id.getTac();
        int ci = id.getCi();
        int pci = id.getPci();

        if (bTmpRegistered || bTmpServingCell) {
            mEarfcn = mUarfcn = mBsic = mArfcn = -1;
            // getEarfcn exists from API 24; older releases use the reflected method, otherwise the
            // EARFCN stays -1.
            if (Build.VERSION.SDK_INT >= 24) {
                mEarfcn = id.getEarfcn();
            } else if (mGetEarfcn != null) {
                try {
                    mEarfcn = (Integer) mGetEarfcn.invoke(id);
                } catch (Exception e) {
                    Log.e(TAG_LTE, "getEarfcn failed " + id, e);
                }
            }
        }

        if (mcc == Integer.MAX_VALUE) mcc = -1;
        else if (mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (tac == Integer.MAX_VALUE) tac = -1;
        if (ci == Integer.MAX_VALUE) ci = -1;
        if (pci == Integer.MAX_VALUE) pci = -1;

        // PCI must be 0 to 503 for a registered cell; an out-of-range one stops the ids from being
        // stored.
        if (bTmpRegistered && (mcc == -1 || mnc == -1 || tac == -1 || ci == -1 || pci < 0 || pci > 503)) {
            if (bPrintDebug)
                Log.w(TAG_LTE, "BAD LTE ID MCC " + mcc + " MNC " + mnc + " TAC " + tac + " CI " + ci + " PCI " + pci + " EARFCN " + mEarfcn);
        } else if (mcc != -1 && mnc != -1 && tac != -1 && ci != -1) {
            if (bPrintDebug)
                Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " TAC " + tac + " CI " + ci + " PCI " + pci + " EARFCN " + mEarfcn);

            if (bTmpRegistered || bTmpServingCell) {
                mMcc = mcc;
                mMnc = mnc;
                mTac = tac;
                mCi = ci;
                mPci = pci;
                // The cell level is updated only when coordinates are not in decimal mode.
                if (!decimalCoords) updateCellLevel(1);
            }

            if (bTmpServingCell) requestMmapLocation(mMcc, mMnc, mTac, mCi, 4);
        }

        CellSignalStrengthLte ss = cell.getCellSignalStrength();

        if (bPrintDebug)
            Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss);
        if (bWriteCellStrings)
            WriteCellString("// " + TAG_LTE + " LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss + "\n");
        int dbm = ss.getDbm();
        if (dbm == Integer.MAX_VALUE) dbm = -1;
        extractSignalStrengthLte(ss);

        if (mCqi != -1)
            Log.e(TAG_LTE, "CQI: " + mCqi + "!");

        if (bTmpRegistered || bTmpServingCell) {
            String cid_str = makeCellId(4);

            int rawTimingAdvance = ss.getTimingAdvance();
            if (rawTimingAdvance == Integer.MAX_VALUE) rawTimingAdvance = -1;
            mLteTimingAdvance = rawTimingAdvance;

            Log.e(TAG_LTE, "TA " + rawTimingAdvance + " bShowCircles " + bShowCircles);
            // The Integer.MAX_VALUE test never succeeds here, because that value was already
            // turned into -1 above.
            if (rawTimingAdvance != -1 && rawTimingAdvance != Integer.MAX_VALUE) {
                if (bShowCircles) showTrackLine(true, rawTimingAdvance, cid_str, mCi, 4);
                // The LTE timing advance is stored in mGsmTa too, so one field carries the current
                // timing advance for either technology.
                mGsmTa = rawTimingAdvance;
            } else {
                showTrackLine(false, rawTimingAdvance, cid_str, mCi, 4);
                mGsmTa = -1;
            }

            // Registration is updated only with a timing advance of at least 0; an EARFCN of -1
            // from a failed read still passes the non-zero check.
            if ((mEarfcn != 0) && (rawTimingAdvance >= 0)) {
                updateRegistration(true);
                showSignalLine(false, false, false);
            }
        }

        if (mRsrp != dbm)
            Log.w(TAG_LTE, "RSRP " + mRsrp + " Dbm " + dbm);

        if (bTmpRegistered && (mSs == -1 || mRsrp == -1 || mRsrq == -1)) {
            if (bPrintDebug)
                Log.w(TAG_LTE, "BAD LTE " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + " SS " + mSs + " RSRP " + mRsrp + " RSRQ " + mRsrq + " RSSNR " + mRssnr + " TA " + mLteTimingAdvance);
        } else {
            if (bPrintDebug)
                Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + "SS " + mSs + " RSRP " + mRsrp + " RSRQ " + mRsrq + " RSSNR " + mRssnr + " TA " + mLteTimingAdvance);
        }

        // draw lines to every LTE serving cell line else for registered cells only
        if (idx == 0 || (idx == 1 && !bTmpRegisteredCell)) {
            if (mSs > 0 && tac > 0 && ci > 0) {
                showLteLine();
                showSignalLine(true, true, bShortForm);

                if (bSaveCells && mFOS != null) writeCellRow(LogTrigger.CELLINFO);
            }
        }
    }

}
