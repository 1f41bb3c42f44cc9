package com.example.myandroid;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.Enumeration;

public class CellTracker extends FragmentActivity
                                implements GoogleApiClient.ConnectionCallbacks,
                                GoogleApiClient.OnConnectionFailedListener,
                                e {
   private int circleRadius;
   private double mmapLatitude, mmapLongitude;
   private int mmapResult;
   private String localIp = null, ipNote = null;
   private double bsLat;
   
   private static  boolean debugLogging = false, autoStart2 = true, cellScanEnabled = true, autoRecenter=true, debugLogging2 = false;
   private static  String CSV_FILE_NAME = "base_station_coordinates.csv";
   DecimalFormat decimalFormat = new DecimalFormat("##0.00000"), 
                 decimalFormatOneDigit = new DecimalFormat("#0.0");
   private Handler handler = null;
   MarkerOptions markerOptions = new MarkerOptions();
   int cellSignalMax = 21, gpsSignalMax = 27;
   int mmapSource = 4;
   String ipLookupUrl = "http://www.icanhazip.com";
   
   private void showHeader(HttpURLConnection connection) {
      if (debugLogging) {
         Log.d("showHeader","Content length: " + connection.getContentLength() + " type: " + connection.getContentType() + " date: " + connection.getDate());
         // Header keys are scanned up to index 32 and stop at the first missing key.
         for (int i = 0; i < 32; i++) {
            String headerName = connection.getHeaderFieldKey(i);
            if (headerName == null)
               break;
            String headerValue = connection.getHeaderField(i);
            long headerDate = connection.getHeaderFieldDate(headerName, -1);
            // getHeaderFieldDate returns -1 when the value cannot be parsed as a date, so the date
            // is logged only for date-valued headers.
            if (headerDate == -1)
               Log.d("showHeader", "Header " + i + ":  key: " + headerName + " value: " + headerValue);
            else
               Log.d("showHeader", "Header " + i + ":  key: " + headerName + " value: " + headerValue +
                                    "  date: " + headerDate);
         }
      }
   }
   
   private void showResponse(HttpURLConnection connection) {
      try {
         int responseCode = connection.getResponseCode();
         String response = connection.getResponseMessage();
         if (debugLogging)
            Log.d("ShowResponse", "Response code: " + responseCode + " message: " + response);
      }
      catch (Exception e) {
         Log.e("ShowResponse","Exception", e);
      }
   }
   
   private void showRequest(HttpURLConnection connection) {
      String method = connection.getRequestMethod();
      URL url = connection.getURL();
      if (debugLogging)
        Log.d("showRequest", "Got output stream - request: "+ method + " URL: " + url);
   }
   
   
   
   /**
    * Order matters: SocketTimeoutException, ProtocolException and EOFException are all
    * IOExceptions, so they must be tested before the general IOException case.
    */
   int errorCodeFor(Exception e) {
      
      if (e instanceof SocketTimeoutException) 
         return 4;
      else
      if (e instanceof ProtocolException) 
         return 6;
      else
      if (e instanceof EOFException) 
         return 7;
      else
      if (e instanceof IOException)
          return 8;
       else {
          return 2;
       }
      
      
   }
   private int readMmapData(InputStream stream) throws IOException {
      DataInputStream data = new DataInputStream(stream);
      String error = "";
      final short n1 = data.readShort();
      final byte n2 = data.readByte();
      // The header echoes the two values written by writeMmapData; a mismatch is only logged and
      // parsing goes on, so the following fields may be misread.
      if (n1 != cellSignalMax || n2 != gpsSignalMax) {
          Log.e("readMmapData","MMAP n1r n2r " + n1 + " " + n2 + " versus " + cellSignalMax + " " + gpsSignalMax);
      }
      // Any nonzero result skips the payload, so the stream is left unread past this int.
      mmapResult = data.readInt();
      
      // The payload order must match the sender exactly: latitude, longitude, radius, mApc, then a
      // UTF error string.
      if (mmapResult == 0) {    // if no error 
         int latE6 =  data.readInt();
         int lonE6 =  data.readInt();
         circleRadius =  data.readInt();
         int mApc =  data.readInt();
         error = data.readUTF();
         if (error.length() > 0)
            Log.e("readMmapData","MMAP " + n1 + " " + n2 + " " + latE6 + " " + lonE6 + " " + error);
         // Coordinates arrive as millionths of a degree, e.g. 37422000 becomes 37.422.
         mmapLatitude = latE6/1.0e6;
         mmapLongitude = lonE6/1.0e6;
         if (mApc == 75 || mApc == 30 ) {
           }
         else
           Log.w("readMmapData","MMAP " + mmapLatitude + ", " + mmapLongitude + " " + circleRadius + " " + mApc);
      }
      else {
         Log.e("readMmapData","Bad MMAP return error code " + mmapResult);
         // On a failed result the stored position and radius are zeroed so stale values from an
         // earlier reply are not kept.
         circleRadius = 0;
         mmapLatitude = mmapLongitude = 0;
      }
   
      if (debugLogging2 && debugLogging)
         Log.d("readMmapData","end of readMmapData");
      return mmapResult;
   }
   

   /**
    * The write order below is the wire format and must stay in step with readMmapData's reader;
    * reordering or changing a field type shifts every later field.
    */
   private void writeMmapData(OutputStream stream, int c, int m, int l, int a, int trigger) throws IOException {
      // Triggers other than 4, 2 and 1 keep the previous mmapSource, so the sent source depends on
      // earlier calls.
      switch(trigger) {
         case 4: 
            mmapSource=0;
            break;
         case 2: 
            mmapSource=4;
            break;
         case 1:   
            mmapSource=0;
            break;
         default:        
      }  
         
      String str = formatIdentity(trigger, c, m, l, a);
      // Both branches log, but a null string reaches Log.e as the message.
      if (str == null)
         Log.e("writeMmapData", str);
      else
      if (debugLogging)
         Log.d("writeMmapData", str);
      DataOutputStream data = new DataOutputStream(stream);

      
      
      // Written as a short but read back as a short, and gpsSignalMax below is written as a byte,
      // so both must stay in those ranges.
      data.writeShort(cellSignalMax);
      
      data.writeLong(0L);
      data.writeUTF("us");         // iso
      data.writeUTF("Google Pixel");        // model
      data.writeUTF("1.0");               // os
      data.writeUTF("Web");
      data.writeByte(gpsSignalMax);
      data.writeInt(0);
      data.writeInt(0);
      data.writeInt(mmapSource);
      data.writeUTF("");
      data.writeInt(a);
      data.writeInt(l);
      // Negative m values are sent as 0.
      if (m < 0)    
         data.writeInt(0);
      else
         data.writeInt(m);
      data.writeInt(c);
      data.writeInt(-1);
      data.writeInt(0);
      data.flush();
      if (debugLogging2 && debugLogging)
         Log.d("writeMmapData","end of writeMmapData");
   }
   
   private void checkDistinctLambda(final int a, final int b, final int c, final int d) {

      Runnable aThread = ()->{
          // Only neighbouring pairs are compared; a equal to c or d still passes.
          if (a != b && b != c && c != d)
             Log.w("myMethodL","myMethodL works correctly: a " + a + " b " + b + " c " + c +" d " + d);
          else
             Log.e("myMethodL","myMethodL failed: a " + a + " b " + b + " c " + c +" d " + d);
       }; new Thread(aThread).start();
       
   }
   
   private void checkDistinctAnon(final int a, final int b, final int c, final int d) {

       Runnable aThread = new Runnable() {
         @Override
         public void run() {
            if (a != b && b != c && c != d)
               Log.w("myMethodR","myMethodR works correctly: a " + a + " b " + b + " c " + c +" d " + d);
            else
               Log.e("myMethodR","myMethodR failed: a " + a + " b " + b + " c " + c +" d " + d);
         }
      }; new Thread(aThread).start();
   }
   
   private String localIpAddress() {
      try {
        // The loop keeps going past non-IPv4 addresses, so localIp may hold the last IPv6 address
        // seen even when null is returned.
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                   localIp = inetAddress.getHostAddress();
                   // get only IP v4 address, which has a dot
                   if (localIp.indexOf('.') >= 0)
                      return localIp;
                }
            }
        }
      } catch (SocketException ex) {
         Log.e("getAndroidIP", "SockedException in getting local IP", ex);
      }
      return null;
   }
    

   private void fetchPublicIp() {
   
      // Runs off the UI thread because network access is blocked on the main thread; the result is
      // handed back through handler, which must be set before this is called.
      Runnable myThread =  () -> {
     
        URL url;
        HttpURLConnection urlConnection;
        ipNote = null;
      
        try {
           url = new URL(ipLookupUrl);
           urlConnection = (HttpURLConnection) url.openConnection();
           try {
              urlConnection.setConnectTimeout(10000);
              try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                // Only the first read is used, at most 32 bytes, enough for a textual address; a
                // longer or split reply is truncated.
                byte[] buffer = new byte[32];
                int len = in.read(buffer);
                // If read returns -1 on an empty body, len - 1 indexes out of range; that
                // exception lands in the read-error catch and the method returns without posting.
                if (buffer[len - 1] == '\n')
                   len--;
                ipNote = new String(buffer, 0, len);
                if (debugLogging)
                   Log.v("getCurrentIP", "returned " + ipNote + " (" + len + " bytes)");
              } catch (Exception e) {     // read error
                 Log.e("getCurrentIP", "HTTP read", e);
                 // Each failure path returns early, so showIpLine is only posted after a
                 // successful read; ipNote stays null otherwise.
                 return;
              }
           } catch (Exception e) {     // connection error
              Log.e("getCurrentIP", "HTTP connection", e);
              return;
           }
           finally {
              urlConnection.disconnect();
           }
        } catch (Exception e) {     // must be using a bad URL
           Log.e("getCurrentIP", "HTTP URL", e);
           return;
        }
        handler.post(() -> {
           showIpLine();
        });
      };
      new Thread(myThread).start();
   }
   
   private int packCellCode(int cid) {
      // keep only the part of the cell ID below (1000 << 8), then repack its hex digits
      int remnant = cid - ((cid >>> 8) / 1000 * 1000 << 8);
      int[] digit = new int [6];
      for (int i = 0; i < 6; i++) {
         digit[i] = remnant & 0xf;
         remnant >>>= 4;
      }
     // Only digits 0, 2, 3 and 4 fit into the 16-bit result, so a nonzero digit 5 or digit 1 makes
     // packing impossible and -1 is returned.
     if ( digit[5] != 0 || digit[1] != 0) // if cell ID cannot be packed
         return -1;
     // Digits are reordered, not kept in place: from remnant 0x03A402 the digits are 2,0,4,0,3,0
     // and the result is 0x3240.
     int packed =  digit[4] << 12 | digit[0]  << 8 | digit[3] << 4 | digit[2];
     return packed;
   }

   public static enum LogTrigger {
      NOREASON    (0), 
      BASE      (1), 
      SSI       (2), 
      DATA    (3), 
      GPS       (4), 
      WIFI       (5), 
      VLOW       (6), 
      BLOW       (7), 
      FUSED      (8), 
      THIGH      (9), 
      NETWORK     (10), 
      MMAP     (11), 
      CELL       (12), 
      SAVE      (15), 
      EXIT      (16), 
      CELLINFO   (18), 
      RESUME    (19), 
      PAUSE     (20), 
      DESTROY     (21),
      TOUCH     (22);
      
      /**
       * Lookup by numeric value rather than ordinal, since the values skip 13, 14 and 17.
       */
      private static final SparseArray<LogTrigger> BY_VALUE = new SparseArray<>(23);

      static {
          for (LogTrigger e : EnumSet.allOf(LogTrigger.class)) {
              BY_VALUE.put(e.getValue(), e);
          }
      }

      private int value;

      LogTrigger(int value) {
          this.value = value;
      }

      public int getValue() {
          return value;
      }
 
      /**
       * CELL (12) has no case here and prints as "Error".
       */
      @Override
      public String toString() {
         switch (value) {
            case 0:
               return "NoReason?";
            case 1:
               return "Base";
            case 2:
               return "SSI";
            case 3:
               return "Data";
            case 4:
               return "GPS";
            case 5:
               return "WiFi";
            case 6:
               return "Vlow";
            case 7:
               return "Blow";
            case 8:
               return "Fused";
            case 9:
               return "Thigh";
            case 10:
               return "Network";
            case 11:
               return "Mmap";
            case 15:
               return "Save";
            case 16:
               return "Exit";
            case 18:
               return "CellInfo";
            case 19:
               return "Resume";
            case 20:
               return "Pause";
            case 21:
               return "Destroy";
            case 22:
               return "Touch";
            default:
               return "Error";
         }
      }
   }
  
   public static class ConnectivityCheckTask extends AsyncTask {

      @Override
      protected Object doInBackground(Object[] urls) {
         return pingUrls((String[]) urls);
      }
      
      protected Void pingUrls(String... urls) {
         for (String url : urls) {
               HttpURLConnection urlConnection = null;
               try {
                  urlConnection = (HttpURLConnection) new URL(url).openConnection();
                  urlConnection.setRequestMethod("HEAD");
                  // getResponseCode opens the connection itself, so no explicit connect call is
                  // needed.
                  Log.w("doPingBackground", url + " " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());  // does connect
                }
                catch (MalformedURLException e) {
                  Log.e("doPingBackground","MalformedURLException", e);
                  e.printStackTrace();
                }
                catch (ProtocolException e) {
                  Log.e("doPingBackground","ProtocolException", e);
                  e.printStackTrace();
                }
                catch (IOException e) {
                  Log.e("doPingBackground","IOException", e);
                  e.printStackTrace();
                }
                finally {
                   // The connection is null when the URL could not be parsed, so disconnect is
                   // only called after openConnection succeeded.
                   if (urlConnection != null)
                     urlConnection.disconnect();
                }
         }
         return null;
      }
   }
}
