package com.example.myandroid;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

public class CellTracker extends FragmentActivity implements
																														GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
																														e {

		private static boolean debugLogging = false;
		private static boolean traceEnabled = false;
		private static boolean fileLogging = true;
		private static boolean soundEnabled = false;
		private static boolean debugLogging2 = false;
		public static File logFile = null;

		private int cidMask;
		private int sectorDigit;
		private int eventCountC;
		private boolean decimalCoords;
		private boolean cdmaValidA;
		private boolean cdmaValidB;
		private boolean repeatFlag;
		private double mmapLatitude;
		private double mmapLongitude;
		private int circleRadius;

		private int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		private int cellType = 0;

		private int altMcc = -1;
		private int altMnc = -1;
		private int lastAltMnc = -1;
		private int simMcc = -1;
		private int simMnc = -1;

		private boolean gsmNetwork = false;
		private boolean hasBattery = false;
		private boolean hasSensor = false;
		private boolean hasNetwork = false;

		private int cdmaSid = 0;
		private int cdmaNetworkId = 0;
		private int cdmaBaseStationId = 0;
		private int countD = 0;
		private int countE = 0;
		private int countF = 0;
		private int countG = 0;

		private int baseLatitude = Integer.MAX_VALUE;
		private int baseLongitude = Integer.MAX_VALUE;

		private int cdmaDbm = -120;
		private int cdmaEcio = -160;

		private int gsmLac = 0;
		private int gsmCid = 0;
		private int gsmPsc = -1;
		private int lastLac = 0;
		private int lastCid = 0;

		private int bestRssi = 99;
		private int bitErrorRate = 99;
		private int evdoDbm = -120;
		private int evdoEcio = -160;
		private int evdoSnr = -1;

		private int mcc = 310;
		private int mnc = -1;

		private int lteTac = 0;
		private int lteCi = 0;
		private int cellLac = -1;
		private int lteRsrp = -1;
		private int lteRsrq = -1;
		private int lteRssnr = 0x7fffffff;
		private int lteCqi = -1;

		private int networkType = 0;
		private int cellTypeB = 0;

		private long lastUpdateTime = 0L;
		private long cellLocationTime = 0L;
		private long signalStrengthTime = 0L;
		private long dataStateTime = 0L;

		private FileOutputStream logStream = null;

		DecimalFormat coordFormat = new DecimalFormat("##0.00000");

		private Method cdmaLteCellIdMethod = null;
		private Method cdmaLteTacMethod = null;

		MarkerOptions markerOptions = new MarkerOptions();
		d currentMarker = null;

		private SignalStrength lastSignalStrength = null;
		private CellLocation lastCellLocation = null;

		private PhoneStateListener phoneStateListener = new PhoneStateListener() {

				@Override
				public void onCellLocationChanged(CellLocation cellLocation) {
						super.onCellLocationChanged(cellLocation);
						if (cellLocation == null) {
								if (debugLogging)
										Log.w("onCellLocationChanged", "Null cellLocation?");
								if (debugLogging2)
										writeCellString("// " + "onCellLocationChanged" + " Null cellLocations\n");
								return;
						}
						if (cellLocation.equals(lastCellLocation)) {
								if (debugLogging)
										Log.w("onCellLocationChanged", "Ignoring repeated cell location " + cellLocation);
								return;
						}
						// Clear the previous lookup result and all per-cell flags before parsing,
						// so values from the old cell never appear with the new one.
						mmapLatitude = mmapLongitude = 0.0;
						circleRadius = -1;
						if (debugLogging) Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation);
						lastCellLocation = cellLocation;
						cellLocationTime = lastUpdateTime = System.currentTimeMillis();
						// Integer.MAX_VALUE marks "no base station position"; only the CDMA branch
						// below sets real values.
						baseLatitude = baseLongitude = Integer.MAX_VALUE; // only reported by CDMA cells
						decimalCoords = false;
						repeatFlag = false;
						cdmaValidA = cdmaValidB = false;
						int cellType;
						if (cellLocation instanceof GsmCellLocation) {
								GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
								if (debugLogging) Log.v("onCellLocationChanged", "GsmCellLocation: " + gsmCellLocation);
								if (debugLogging2) writeCellString("// (GSM) onCellLocationChanged " + gsmCellLocation + "\n");
								// The platform reports Integer.MAX_VALUE for unknown fields; map
								// that to -1 so the "> 0" checks below reject it.
								final int cid = (gsmCellLocation.getCid() != Integer.MAX_VALUE) ? gsmCellLocation.getCid() : -1;
								final int lac = (gsmCellLocation.getLac() != Integer.MAX_VALUE) ? gsmCellLocation.getLac() : -1;
								final int psc = (gsmCellLocation.getPsc() != Integer.MAX_VALUE) ? gsmCellLocation.getPsc() : -1;
								// A known PSC means a UMTS cell (type 4) and selects the sector
								// guess that uses it; otherwise plain GSM (type 1).
								cellType = (psc != -1) ? 4 : 1;
								cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;
								if (cellType == 4) {
										sectorDigit = guessSectorDigitLte(cid, psc);
								} else {
										sectorDigit = guessSectorDigitGsm(cid);
								}
								Log.e("onCellLocationChanged", "PhoneType " + phoneTypeName(phoneType) + " sectorDigit " + sectorDigit);
								// A new LAC or an unknown sector digit breaks the sector sequence,
								// so the step is reset; an unchanged cid leaves countG as it was.
								if (lac != lastLac || sectorDigit <= 0) {
										countG = 0;
								} else if (cid != lastCid) {
										// cells differing only in masked bits: track the sector step
										if (((lastCid ^ cid) & ~cidMask) == 0) {
												// Cells whose ids differ only in the masked bits are
												// sectors of one site, so countG records the step
												// from the previous sector digit, folded into -1..1.
												// Example: previous digit 1, new digit 3 gives 2,
												// folded to 2 - 3 = -1; previous 3, new 1 gives -2,
												// folded to 1.
												countG = sectorDigit - eventCountC;
												if (countG < -1)
														countG += 4 - 1;
												else if (countG > 1)
														countG -= 4 - 1;
										} else {
												countG = 0;
										}
								}

								// Prefer the network MCC/MNC, then the alternate pair, then the
								// SIM pair; the SIM pair is used even if it is still -1.
								if (lac > 0 && cid > 0) {
										if (mcc > 0 && mnc > 0)
												requestMmapLocation(mcc, mnc, lac, cid, 1);
										else if (altMcc > 0 && altMnc > 0)
												requestMmapLocation(altMcc, altMnc, lac, cid, 1);
										else
												requestMmapLocation(simMcc, simMnc, lac, cid, 1);
								} else if (lteTac > 0 && lteCi > 0) {
										if (debugLogging)
												Log.e("onCellLocationChanged",
															"Using LTE cell location " + lteTac + ":" + lteCi + " instead of GSM (" +
															lac + ":" + cid +")");
										if (mcc > 0 && mnc > 0)
												requestMmapLocation(mcc, mnc, lteTac, lteCi, 4);
										else if (altMcc > 0 && altMnc > 0)
												requestMmapLocation(altMcc, altMnc, lteTac, lteCi, 4);
										else
												requestMmapLocation(simMcc, simMnc, lteTac, lteCi, 4);
								}

								// Network info is refreshed only when the alternate MNC or LAC
								// changes; the "last" values must be updated after the sector-step
								// logic above, which compares against them.
								if (altMnc != lastAltMnc || lac != lastLac) {
										updateNetworkInfo();
										lastAltMnc = altMnc;
										lastLac = lac;
								}
								if (cid != lastCid) {
										lastCid = cid;
								}
								if (sectorDigit != eventCountC) {
										eventCountC = sectorDigit;
								}
								// store for later use below SDK 24
								if (Build.VERSION.SDK_INT < 24) {
										if (lac > 0 && cid > 0) {
												gsmLac = lac;
												gsmCid = cid;
												gsmPsc = psc;
										}
								}
								CellTracker.this.cellType = 1;
						} else if (cellLocation instanceof CdmaCellLocation) {
								cellType = 2;
								CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;
								if (debugLogging) Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
								if (debugLogging2) writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
								final int cid = cdmaCellLocation.getBaseStationId();
								final int net = cdmaCellLocation.getNetworkId();
								final int sid = cdmaCellLocation.getSystemId();
								baseLatitude = cdmaCellLocation.getBaseStationLatitude();
								baseLongitude = cdmaCellLocation.getBaseStationLongitude();
								// From SDK 26 a negative latitude with positive longitude is taken
								// as swapped fields and exchanged; a swapped pair with those signs
								// cannot be told apart from a real one.
								if (Build.VERSION.SDK_INT >= 26 && baseLatitude < 0 && baseLongitude > 0) {
										Log.e("onCellLocationChanged", "Had to interchange latitude " + baseLatitude + " and longitude " + baseLongitude);
										int i = baseLongitude;
										baseLongitude = baseLatitude;
										baseLatitude = i;
								}
								// Below SDK 21 the LTE TAC and CI are read reflectively from the
								// CDMA location if the methods were found; any failure is logged
								// and the earlier values stay.
								if (Build.VERSION.SDK_INT < 21)
										try {
												if (cdmaLteTacMethod != null)
														lteTac = (Integer)cdmaLteTacMethod.invoke(cdmaCellLocation);
												if (cdmaLteCellIdMethod != null)
														lteCi = (Integer)cdmaLteCellIdMethod.invoke(cdmaCellLocation);
												if (cdmaLteTacMethod != null && cdmaLteCellIdMethod != null &&
														debugLogging)
														Log.w("onCellLocationChanged", "TAC: " + lteTac + " CI: " + lteCi);
										} catch (Exception e) {
												Log.e("onCellLocationChanged", "LTE methods TAC or CI " + cdmaCellLocation, e);
										}

								// formatLatLon runs on the raw base position, which may still be
								// Integer.MAX_VALUE when unknown.
								formatLatLon(baseLatitude, baseLongitude);

								gsmLac = gsmCid = 0;
								gsmPsc = -1;
								sectorDigit = guessSectorDigitCdma(sid, cid);
								if (sid != countD || net != countE || sectorDigit <= 0) {
										countG = 0;
								} else if (cid != countF) {
										// cells differing only in masked bits: track the sector step
										if (((countF ^ cid) & ~cidMask) == 0) {
												// Same sector-step rule as the GSM branch, but keyed
												// on CDMA system and network id (countD, countE)
												// with countF as the last base station id; any
												// change of system, network or a non-positive digit
												// resets countG to 0.
												countG = sectorDigit - eventCountC;
												if (countG < -1)
														countG += 4 - 1;
												else if (countG > 1)
														countG -= 4 - 1;
										} else {
												countG = 0;
										}
								}

								// CDMA lookups pass the SID in the MNC slot and the network id in
								// the LAC slot; any non-positive id falls through to the LTE
								// fallback.
								if (sid > 0 && net > 0 && cid > 0) {
										if (mcc > 0)
												requestMmapLocation(mcc, sid, net, cid, cellType);
										else if (altMcc > 0)
												requestMmapLocation(altMcc, sid, net, cid, cellType);
										else
												requestMmapLocation(simMcc, sid, net, cid, cellType);
								} else if (lteTac > 0 && lteCi > 0) {
										if (debugLogging)
												Log.e("onCellLocationChanged",
															"Using LTE cell location " + lteTac + ":" + lteCi + " instead of CDMA (" +
															cdmaSid + ":" + cdmaNetworkId +":" + cdmaBaseStationId + ")");
										if (mcc > 0 && mnc > 0)
												requestMmapLocation(mcc, mnc, lteTac, lteCi, 4);
										else if (altMcc > 0 && altMnc > 0)
												requestMmapLocation(altMcc, altMnc, lteTac, lteCi, 4);
										else
												requestMmapLocation(simMcc, simMnc, lteTac, lteCi, 4);
								}

								// As with GSM, the stored system and network ids are updated only
								// after the sector-step comparison has used them.
								if (sid != countD || net != countE) {
										updateNetworkInfo();
										countD = sid;
										countE = net;
								}
								if (cid != countF) {
										countF = cid;
								}
								if (sectorDigit != eventCountC) {
										eventCountC = sectorDigit;
								}
								CellTracker.this.cellType = 2;
								if (sid > 0 && cid > 0 && cid > 0 ) {
										cdmaSid = sid;
										cdmaNetworkId = net;
										cdmaBaseStationId = cid;
								}
						} else {
								Log.e("onCellLocationChanged", "Not GSM or CDMA class " + cellLocation.getClass());
								Log.e("onCellLocationChanged", "Not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
								if (debugLogging2) writeCellString("// onCellLocationChanged " + cellLocation + "\n");
								gsmLac = gsmCid = 0;
								gsmPsc = -1;
								cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;
								if (debugLogging) Log.e("onCellLocationChanged", "CDMA reset: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
								CellTracker.this.cellType = 0;
								if (debugLogging) writeCellString("// ERROR: onCellLocationChanged " + cellLocation +"\n");
								return;
						}
						showCellType(true, CellTracker.this.cellType);
						refreshCellState(2);
						String cellId = null;
						// decimalCoords is cleared at the top and set only by code outside this
						// method, so cellId stays null unless that code ran.
						if (decimalCoords) {
								cellId = makeCellId(cellType);
						}
						// Only CDMA locations place a marker here, because only they carry a base
						// station position.
						if (cellType == 2) {
								showCellMarker(decimalCoords, sectorDigit, decimalCoords ? makeCellId(cellType) : cellId);
						}
						if (fileLogging && logStream != null) {
								writeCellRow(LogTrigger.BASE);
						}
				}

				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						if (signalStrength == null) {
								if (debugLogging)
										Log.w("onSigStrChanged", "signalStrenghts null");
								return;
						}
						hasBattery = signalStrength.isGsm();
						final String tech = (hasBattery)
														?
														(gsmNetwork) ? "(GSM)" : "(LTE)"
														:
														(gsmNetwork) ? "???" : "(CDMA)";
						// Repeated identical readings are dropped before any timestamp or state
						// update.
						if (signalStrength.equals(lastSignalStrength)) {
								if (debugLogging)
										Log.w("onSigStrChanged", "Ignoring repeated " + signalStrength);
								return;
						}
						if (debugLogging)
								Log.v("onSigStrChanged", signalStrength.toString() + " " + tech);
						lastSignalStrength = signalStrength;
						if (debugLogging2) writeCellString("// onSigStrChanged " + signalStrength + "\n");
						signalStrengthTime = lastUpdateTime = System.currentTimeMillis();
						bestRssi = signalStrength.getGsmSignalStrength();
						// Unknown or negative GSM values become 99, the same default the fields
						// start with.
						if (bestRssi == Integer.MAX_VALUE || bestRssi < 0) {
								bestRssi = 99;
						}
						bitErrorRate = signalStrength.getGsmBitErrorRate();
						if (bitErrorRate == Integer.MAX_VALUE || bitErrorRate < 0) {
								bitErrorRate = 99;
						}
						cdmaDbm = signalStrength.getCdmaDbm();
						cdmaEcio = signalStrength.getCdmaEcio();
						evdoDbm = signalStrength.getEvdoDbm();
						evdoSnr = signalStrength.getEvdoSnr();
						if (evdoSnr == Integer.MAX_VALUE) {
								evdoSnr = -1;
						}
						evdoEcio = signalStrength.getEvdoEcio();
						extractSignalStrength(signalStrength);
						final boolean bIsLte = (networkType == TelephonyManager.NETWORK_TYPE_LTE);
						// hasSensor follows the data network type being LTE; hasNetwork holds the
						// previous value, so the LTE line is redrawn once more on the update that
						// leaves LTE.
						if (bIsLte != hasSensor) {
								if (debugLogging)
										Log.w("onSigStrChanged", "bIsLte " + hasSensor + " (NetworkType)");
						}
						hasSensor = bIsLte;
						showCellType(false, cellType);
						applyCellType(cellType);
						updateSignalState(true);
						if (hasSensor) {
								showLteLine();
								showSignalLine(false, false, false);
						} else if (hasNetwork) {
								showLteLine();
								showSignalLine(false, false, false);
						}
						if (fileLogging && logStream != null) {
								writeCellRow(LogTrigger.SSI);
						}
						hasNetwork = hasSensor;
						// On LTE cell info is fetched at once; otherwise the fetch is scheduled
						// with a delay of 60.
						if (hasSensor) {
								scheduleCellFetch("onSigStrChanged", 0);
						} else {
								scheduleCellFetch("onSigStrChanged", 60);
						}
				}

				@Override
				public void onCellInfoChanged(List<CellInfo> cellInfos) {
						if (cellInfos == null) {
								if (debugLogging)
										Log.w("onCellInfoChanged", "Null cellInfos");
								if (debugLogging2)
										writeCellString("// " + "onCellInfoChanged" + " Null cellInfos\n");
								return;
						}
						if (debugLogging)
								Log.w("onCellInfoChanged", "Info for " + cellInfos.size() + " cells");
						processCellInfos(cellInfos, false);
				}

				// Returns -1 when sound is off, 0 for unlisted states or network types, and
				// otherwise a fixed code per connected or disconnected network type.
				private int mapNetworkType(final int state, final int networkType) {
						int iResult = 0;
						if (!soundEnabled) {
								iResult = -1;
						} else if (state == TelephonyManager.DATA_CONNECTED) {
								switch (networkType) {
										case TelephonyManager.NETWORK_TYPE_EVDO_A:
												iResult = 6;
												break;
										case TelephonyManager.NETWORK_TYPE_1xRTT:
												iResult = 3;
												break;
										case TelephonyManager.NETWORK_TYPE_LTE:
												iResult = 91;
												break;
										case TelephonyManager.NETWORK_TYPE_EHRPD:
												iResult = 90;
												break;
										default: ;
								}
						} else if (state == TelephonyManager.DATA_DISCONNECTED) {
								switch (networkType) {
										case TelephonyManager.NETWORK_TYPE_EVDO_A:
												iResult = 4;
												break;
										case TelephonyManager.NETWORK_TYPE_1xRTT:
												iResult = 1;
												break;
										case TelephonyManager.NETWORK_TYPE_LTE:
												iResult = 86;
												break;
										case TelephonyManager.NETWORK_TYPE_EHRPD:
												iResult = 94;
												break;
										default: ;
								}
						}
						return iResult;
				}

				@Override
				public void onDataActivity(int activity) {
						switch (activity) {
								case android.telephony.TelephonyManager.DATA_ACTIVITY_NONE:
										final String aNone = "DATA_ACTIVITY_NONE " + cellTypeB;
										if (cellTypeB == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aNone);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aNone);
										}
										break;
								case android.telephony.TelephonyManager.DATA_ACTIVITY_IN:
										final String aIn = "DATA_ACTIVITY_IN " + cellTypeB;
										if (cellTypeB == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aIn);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aIn);
										}
										break;
								case android.telephony.TelephonyManager.DATA_ACTIVITY_OUT:
										final String aOut = "DATA_ACTIVITY_OUT " + cellTypeB;
										if (cellTypeB == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aOut);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aOut);
										}
										break;
								case android.telephony.TelephonyManager.DATA_ACTIVITY_INOUT:
										final String aInout = "DATA_ACTIVITY_INOUT " + cellTypeB;
										if (cellTypeB == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aInout);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aInout);
										}
										break;
								default:
								/* Don't care */ }
				}

				@Override
				public void onDataConnectionStateChanged(int state, int networkType) {
						super.onDataConnectionStateChanged(state, networkType);
						dataStateTime = lastUpdateTime = System.currentTimeMillis();
						CellTracker.this.networkType = networkType;
						cellTypeB = state;
						final String bString =
							"DATA " + connectionStateName(state) + " " + networkTypeName(networkType);
						// mapNetworkType also checks soundEnabled, so the -1 here matches what it
						// would return.
						int iType = (soundEnabled) ? mapNetworkType(state, networkType) : -1;
						showToast((CharSequence) bString, Toast.LENGTH_LONG, iType);
						if (debugLogging) Log.i("onDataConnectionState", bString);
						// Off LTE the LTE readings are reset to their unknown values (-1, and
						// 0x7fffffff for RSSNR) so stale LTE values are not logged or shown.
						if (CellTracker.this.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
								cellLac = lteRsrp = lteRsrq = lteCqi = -1;
								lteRssnr = 0x7fffffff;
						} else {
								hasSensor = true;
						}
						if (fileLogging && logStream != null) {
								writeCellRow(LogTrigger.DATA);
						}
						updateSignalState(true);
						showLteLine();
						showSignalLine(true, false, false);
				}
		};

}
