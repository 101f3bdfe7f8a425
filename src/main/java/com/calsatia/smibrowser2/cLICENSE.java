/*
 * Checks 16-hex-digit license keys against a device id and stores accepted keys in two private app
 * files. Keys come from managed app restrictions (Read_MDM_License), from an HTTP GET
 * (Read_Webkey) or from the caller (Save_License), and each path goes through Check_Key before
 * Write_License runs. Check_Key passes the key through JumpRND_32 with msJump, compares the first
 * 12 hex digits of the result with the device id, and reads the last 4 as a day count after
 * 1/1/2010. Write_License stores the raw key and its transformed value so that isLicense_Valid can
 * recheck them later. Set_UID should be called before any DeviceID-based check, because with msUID
 * empty DeviceID is sixteen zeros.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class cLICENSE
{
    /**
     * Used for the secure settings lookup, the private key files and the system services.
     */
    Context mKeepContext;
    /**
     * Nag returns mbNagFlag on every miNagMax-th call and false on the calls between.
     */
    int miNagMax = 10;
    /**
     * Counts Nag calls since the last trigger or since the last SetNagFlag.
     */
    int miNag = 0;
    boolean mbNagFlag = true;

    /**
     * Raw id that DeviceID upper-cases, pads and cuts to 16 characters; empty until Set_UID is
     * called.
     */
    String msUID = "";

    /**
     * Passed as the mask argument of every JumpRND_32 call: its first 8 hex digits pick the folded
     * steps of the second loop and its last 8 those of the first loop, so every key is decoded
     * through this value.
     */
    String msJump = "7f727379a56a1c36";

    public cLICENSE(Context context)
    {
        mKeepContext = context;
    }

    // ********************************************************************
    // Public Methods
    // ********************************************************************
    public Boolean Load_MDM_License()
    {
        String sKey = "";



        // With no LICENSE restriction sKey stays empty, Check_Key rejects it on length, and no
        // file is written.
        sKey = Read_MDM_License();

        // hier testen ob der key dieses terminals ist!
        if (Check_Key(DeviceID(), sKey) == true)
        {
            Write_License(sKey);    // speichert die erzeugten lizenz files
            return true;
        }
        else return false;

    }


    public Boolean Load_Web_License(String sWeb)
    {
        String sKey = "";
        // Read_Webkey returns an empty string on any network or parse failure, which Check_Key
        // rejects on length.
        sKey = Read_Webkey(sWeb);
        if (Check_Key(DeviceID(), sKey) == true)
        {
            Write_License(sKey);    // speichert die erzeugten lizenz files
            return true;
        }
        else return false;
    }


    /**
     * The key is matched against the caller's sDevice, not DeviceID(), so the caller decides which
     * device id it has to match.
     */
    public Boolean Save_License(String sDevice, String sKey)
    {
       // check key und falls ok, dann in den files abspeichern
        if (Check_Key(sDevice, sKey) == true)
        {
            // Test OK ... Key kompatibel mit dieser DEVICE-ID
            Write_License(sKey);    // speichert die erzeugten lizenz files
            return true;
        }
       else return false;  // invalid oder ungültig für dieses terminal
    }

    // ********************************************************************
    // check beide files
    // ********************************************************************
    public Boolean isLicense_Valid()
    {
        // smiKey2 holds JumpRND_32 of the key in smiKey, so Check_Key compares that value with
        // itself and the result depends only on the two files agreeing and on expiry; a missing
        // file gives an empty string and fails the length test.
        return (Check_Key(Read_License2(), Read_License()));
    }


    // ********************************************************************
    // check host mit request
    // ********************************************************************
    public Boolean isHost_License_Valid(String sHost, String sKey)
    {
        // Here the device part comes from Hex_Hash of sHost instead of DeviceID.
        return (Check_Host_Key(sHost, sKey));
    }



    // ********************************************************************
    // ********************************************************************
    // ********************************************************************
    public String DeviceID()
    {
        String sID = "";

        // For example msUID "ab12" becomes "AB12" plus sixteen zeros, cut to "AB12000000000000";
        // ids longer than 16 characters are truncated.
        sID = Get_UID().toUpperCase() + "0000000000000000";
        return sID.substring(0,16);
    }

    // ********************************************************************
    public void Set_UID(String sUID)
    {
        msUID = sUID;
    }

    // ********************************************************************
    public String Get_UID()
    {
        return msUID;
    }

    // ********************************************************************
    // ********************************************************************
    String Find_AndroidID()
    {
        String sKey;

        String sID = "";
        try
        {
            // If the setting is null, getBytes in Hex_Hash throws a NullPointerException that the
            // catch below turns into an empty result.
            sID = Settings.Secure.getString(mKeepContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            sID = Hex_Hash(sID);  //  short 6bytes hex digest
            // Hex_Hash always yields 12 hex digits here, so the fixed 4-character suffix makes a
            // 16-character id, the length Check_Key requires.
            sKey = sID + "000A";    // 16 chars total
        }
        catch (Exception e)
        {
            return "";
        }

        return sKey;
    }

    /**
     * Writes two lowercase hex digits per byte; a negative byte such as -1 prints as "ff" because
     * Formatter treats a Byte as unsigned for %x.
     */
    public static String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }


    //************************************************************************************
    //************************************************************************************
    public void SetNagFlag(boolean bNagFlag)
    {
        // Restarts the cycle, so the next trigger comes after a full miNagMax further calls.
        miNag = 0;
        mbNagFlag = bNagFlag;
    }

    //************************************************************************************
    //************************************************************************************
    public boolean GetNagFlag()
    {
        return mbNagFlag;
    }

    //************************************************************************************
    //************************************************************************************
    public Boolean Nag()
    {
        // With miNagMax 10, calls 10, 20, 30 and so on return mbNagFlag, and every other call
        // returns false.
        miNag++;
        if (miNag >= miNagMax) {
            miNag = 0;
            return(mbNagFlag);
        }
        else return false;
    }


    /**
     * Uppercase counterpart of byteArrayToHex; for example {0x0A, (byte)0xF0} gives "0AF0".
     */
    public String bytes_to_hexstring(byte[] data)
    {
        int i;
        String sData = "";

        for (i=0;i<data.length;i++)
        {
            sData = sData + String.format("%02X", data[i]);
        }
        return sData;
    }

    public Boolean Check_Key(String sDeviceHash, String sKey)
    {
        String sLicenseHash, sValidDeviceHash;
        int iDaysLeft;

        // DeviceID always returns 16 characters, so this test only rejects ids passed in through
        // Save_License.
        if (sDeviceHash.length() != 16) return false; // device hash must be 16 chars

        if (sKey.length() != 16) return false; // key hash must be 16 chars

        try
        {
            sValidDeviceHash = sDeviceHash;
            // JumpRND_32 returns 16 uppercase hex digits: the first 12 are compared with the
            // device id, case-sensitively, and the last 4 are the expiry day count; a key that
            // isn't hex makes Long.parseLong throw, which the catch turns into false.
            sLicenseHash = JumpRND_32(8,9,23,sKey,msJump);

            // a key with the wildcard prefix matches any device
            if (sLicenseHash.substring(0,12).equals("020000000000")) sValidDeviceHash = sLicenseHash;

            // Should return identical strings
            if (!sLicenseHash.substring(0,12).equals(sValidDeviceHash.substring(0,12))) return false;

            // A result of 0 still passes, so the key stays valid through its expiry day.
            iDaysLeft = DaysToExpiry(sLicenseHash);
        }
        catch (Exception e)
        {
            return false;
        }

        if (iDaysLeft < 0) return false;
        return true;
    }

    /**
     * There is no wildcard prefix here, and sHost is not length-checked because Hex_Hash always
     * returns 12 digits unless its encoding fails.
     */
    public Boolean Check_Host_Key(String sHost, String sKey)
    {
        String sLicenseHash, sValidDeviceHash;
        int iDaysLeft;

        if (sKey.length() != 16) return false; // key hash must be 16 chars

        try
        {
            sLicenseHash = JumpRND_32(8,9,23,sKey,msJump);
            // If Hex_Hash falls back to its 6-character placeholder, substring(0,12) throws and
            // the key is rejected.
            sValidDeviceHash = Hex_Hash(sHost);
            // Should return identical strings
            if (!sLicenseHash.substring(0,12).equals(sValidDeviceHash.substring(0,12))) return false;

            iDaysLeft = DaysToExpiry(sLicenseHash);
        }
        catch (Exception e)
        {
            return false;
        }

        if (iDaysLeft < 0) return false;
        return true;
    }



//**************************************************************************************************************************************************************
//**************************************************************************************************************************************************************
//**************************************************************************************************************************************************************

public String Get_Key()
{
    // try to find and read smiKey File
    return(Read_License());
}


/**
 * Returns "..." when the key has the wrong length or decoding throws, "" when the date falls in
 * year 2150 or later, and a dd/MM/yyyy date otherwise.
 */
public String Get_ExpiryDate(String sKey)
{

    String sExpiry = "...";

    if (sKey.length() != 16) return sExpiry;

    try
    {
        SimpleDateFormat sdfx = new SimpleDateFormat("dd/MM/yyyy");

        // The largest expiry field, FFFF, is 65535 days after 1/1/2010, roughly year 2189, so it
        // takes the empty-string branch; an error value of -1 from DaysToExpiry shows as
        // yesterday's date.
        int iDaysLeft = DaysToExpiry(JumpRND_32(8,9,23,sKey,msJump));

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, iDaysLeft);

        // no date shown for unlimited keys
        if (c.get(Calendar.YEAR) < 2150)  sExpiry = sdfx.format(c.getTime());
        else sExpiry = "";

    }

    catch (Exception e)
    {
        e.printStackTrace();
    }

    return sExpiry;
}



/**
 * Expects the decoded 16-digit value, not the raw key: only its last 4 hex digits are read, as
 * days after 1/1/2010.
 */
public int DaysToExpiry(String sKey)
{
    Calendar c;
    long iDaysLeft;
    int iExpiry;

    iDaysLeft = 0;
    // -1 doubles as the failure value, so it can't be told apart from a key that expired
    // yesterday, and callers treat both as invalid.
    if (sKey.length() != 16) return -1; // fail

    try
    {
        SimpleDateFormat sdfx = new SimpleDateFormat("dd/MM/yyyy");
        // start date 1/1/2010
        Date x = sdfx.parse("1/1/2010");

        c = Calendar.getInstance();
        // The start date is parsed in the default time zone, and whole days are truncated; for
        // example 5000 elapsed days against an expiry field of 1388 (5000) leaves 0 days, which
        // still counts as valid.
        long dx = (c.getTime()).getTime() - x.getTime();  // get number of milliseconds
        dx /= 86400000L;   // divide by days

        // Hex digits 12 to 15 give 0 to 65535 days.
        iExpiry = Integer.parseInt(sKey.substring(12,16), 16);

        // how much remaining
        iDaysLeft = iExpiry - dx;

    }

    catch(Exception e)
    {
        e.printStackTrace();
        iDaysLeft = -1;
    }

    return (int) iDaysLeft;
}

/**
 * The key is not validated here beyond its length; callers run Check_Key first.
 */
public void Write_License(String sKey)
{
    if (sKey.length() != 16) return;  //  bad key file

    try{
        // Computed before any file is opened, so a key that isn't hex leaves both files unchanged.
        String sKey2 = JumpRND_32(8,9,23,sKey,msJump);    // This returns the DeviceID from the key

        // MODE_PRIVATE replaces any earlier content; if the second write fails, smiKey already
        // holds the new key while smiKey2 keeps the old value.
        BufferedWriter writer1 = new BufferedWriter(new OutputStreamWriter(mKeepContext.openFileOutput("smiKey", Context.MODE_PRIVATE)));    // set key1 file
        writer1.write(sKey);
        writer1.close();

        BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(mKeepContext.openFileOutput("smiKey2", Context.MODE_PRIVATE)));    // set key2 file
        writer2.write(sKey2);
        writer2.close();

    }catch(Exception e)
    {
        e.printStackTrace();
    }
    return;
}



/**
 * Lines are joined with no separator; a missing file gives an empty string without logging, and
 * other errors return whatever was read so far.
 */
public String Read_License()
{
    // try to find and read smiKey File
    String ret= "";
    try
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(mKeepContext.openFileInput("smiKey")));
        String in = br.readLine();
        while (in != null)
        {
            ret += in;
            in = br.readLine();
        }

    }
    catch (java.io.FileNotFoundException e)
    {
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    return ret;
}


/**
 * Same as Read_License but for the transformed value written to smiKey2.
 */
public String Read_License2()
{
    // try to find and read smiKey2 File
    String ret= "";
    try
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(mKeepContext.openFileInput("smiKey2")));
        String in = br.readLine();
        while (in != null)
        {
            ret += in;
            in = br.readLine();
        }

    }
    catch (java.io.FileNotFoundException e)
    {
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    return ret;
}




/**
 * Folds the text into 6 bytes and returns them as 12 uppercase hex digits, whatever the input
 * length; an empty string gives "000000000000".
 */
public String Hex_Hash(String sText)
{
    int iChunkSize = 6;
    int i,j;
    String sHex = "";
    byte[] byteArray;
    byte[] hash = new byte[iChunkSize];

    try
    {
        // Each character becomes one byte, so byte i lands in slot i % 6.
        byteArray = sText.getBytes("ISO-8859-1");

        for (i=0;i<iChunkSize;i++) hash[i] = 0;

        for ( i = 0; i < byteArray.length; i++ )
        {
            j = i % iChunkSize;
            // Each slot becomes (slot XOR b) + b, truncated to a byte; for example "A" (0x41) sets
            // slot 0 to 0x00^0x41 + 0x41 = 0x82, giving "820000000000".
            hash[j] = (byte) ((hash[j] ^ byteArray[i]) + byteArray[i]);
        }
        sHex = bytes_to_hexstring(hash).toUpperCase();
    }
    catch (UnsupportedEncodingException exc)
    {
        // ISO-8859-1 is a standard charset on every Java platform, so this branch is not expected;
        // its 6 characters are shorter than the 12 that callers slice.
        sHex = "******";
    }

    return sHex;
}


    /**
     * Reads the LICENSE entry of the managed app restrictions, returning an empty string when the
     * service, the bundle or the entry is missing.
     */
    public String Read_MDM_License()
    {
        RestrictionsManager myRestrictionsMgr;
        Bundle mAppRestrictions;
        String sKey = "";

        myRestrictionsMgr =  (RestrictionsManager) mKeepContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (myRestrictionsMgr != null)
        {
            mAppRestrictions = myRestrictionsMgr.getApplicationRestrictions();
            if (mAppRestrictions != null)
            {
                if (mAppRestrictions.containsKey("LICENSE")) sKey = mAppRestrictions.getString("LICENSE");
            }
        }

        return sKey;
    }


    public String Read_Webkey(String sSource)
    {
        String sKey = "";
        // An empty source skips the network entirely.
        if (sSource.equals("")) return sKey;

        // test if wifi or LAN physically connected !!
        ConnectivityManager cm = (ConnectivityManager) mKeepContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns early without a request when there is no active, available and connected
        // network.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) return sKey;
        if (!netInfo.isAvailable()) return sKey;
        if (!netInfo.isConnected()) return sKey;


        String sDeviceHash = "";
        sDeviceHash = DeviceID();

        String response = null;
        try
        {
            // The 16-character device id is appended directly to sSource with no separator, so
            // sSource has to end where the id belongs.
            URL url = new URL(sSource + sDeviceHash);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000); //set timeout to 3 seconds
            conn.setReadTimeout(3000); //set timeout to 3 seconds

            // Android throws NetworkOnMainThreadException on the UI thread, which the last catch
            // turns into an empty result, so this must run on a background thread.
            InputStream in = new BufferedInputStream(conn.getInputStream());

            response = convertStreamToString(in);

        }
        catch(SocketTimeoutException e)
        {
            e.printStackTrace();
            return sKey;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return sKey;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return sKey;
        }

        //we have the response. lets parse it now.
        JSONObject json = null;
        try
        {
            json = new JSONObject(response);
            // The key is the string field SmiBrowserKeyResult of a JSON object; a missing field or
            // malformed body throws JSONException and returns an empty string.
            sKey = json.getString("SmiBrowserKeyResult");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return sKey;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return sKey;
        }

        return sKey;

    }


    /**
     * Each line is followed by "\n", including the last, and the stream is closed in finally even
     * when reading fails.
     */
    public String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try {
                is.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        return sb.toString();
    }


    private String Read_Beacon(String sHost, String sData, int iSendPort, int iListenPort)
    {
        int server_port;
        DatagramSocket socket;
        String sBRC;

        sBRC = "";

        DatagramSocket s1 = null;
        DatagramSocket s2 = null;

        // socket stays null until the listening socket exists, so the cleanup below skips it when
        // the send step fails.
        socket = s2;

        server_port = iSendPort;
        byte[] message = (sHost + ":" + sData).getBytes();

        Long startTime = System.currentTimeMillis();
        try
        {

            //==============================================================================
            s1 = new DatagramSocket(null);
            // Broadcast must be enabled on the socket before sending to the all-ones address.
            s1.setBroadcast(true);

            DatagramPacket packet = new DatagramPacket(message, message.length, InetAddress.getByName("255.255.255.255"), server_port);
            s1.send(packet);
            s1.close();
            s1 = null;
            message = null;

            //==============================================================================
            s2 = new DatagramSocket(iListenPort);
            // The listener is bound only after the send socket is closed, so a reply that arrives
            // before this point is not received.
            socket = s2;

            s2.setSoTimeout(2000); // time in milliseconds!!!



            // A datagram longer than 2048 bytes is truncated to the buffer.
            byte[] lmessage = new byte[2048];
            DatagramPacket lpacket = new DatagramPacket(lmessage, lmessage.length);
            try
            {
                socket.receive(lpacket);
                s2.close();
                s2 = null;

                lmessage = null;
                sBRC = new String(lpacket.getData(), 0, lpacket.getLength());
            } catch (SocketTimeoutException ste)
            {
                Log.i("SmiTerm", "UDP TIME OUT !!! " + startTime);
            }
            //==============================================================================
        } catch (Exception e)
        {
            Log.i("SmiTerm", "UDP ERROR !!! " + e.toString() + " " + startTime);
        }



        try
        {
            // Closes whichever sockets the paths above left open; closing an already closed
            // DatagramSocket does nothing.
            if (s1 != null)
            {
                s1.close();
            }

            if (socket != null)
            {
                socket.close();
            }

            if (s2 != null)
            {
                socket.close();
            }

        } catch (Exception e)
        {
            Log.i("SmiTerm", "UDP CLOSE ERROR !!! " + e.toString() + " " + startTime);
        }

        return sBRC;
    }




    // ********************************************************************
    // ********************************************************************
    // ********************************************************************
    private static String JumpRND_32(int a, int b, int c, String sValue, String sKey)
    {
        long x, y, z, t, s, q, u, v;
        int i;
        String sOut = "";

        // Padding lets inputs shorter than 16 hex digits parse; digits beyond 16 are ignored.
        sValue = sValue + "0000000000000000";

        // The mask halves are bit sets: bit i of u selects step i of the first loop, and bit i of
        // v selects step i of the second loop.
        v = Long.parseLong(sKey.substring(0,8),16);
        u = Long.parseLong(sKey.substring(8,16),16);

        // The two 32-bit state words are the first and last 8 hex digits of the value.
        x = Long.parseLong(sValue.substring(0,8),16);
        y = Long.parseLong(sValue.substring(8,16),16);
        s = q = 0;

        for (i=0;i<32;i++)
        {
            // The current state is folded into the accumulators before it is advanced, so bit 0
            // folds in the input itself.
            if (((u >> i) & 1) > 0)
            {
                s^= x;
                q^= y;
            }
            // Masking the left shift keeps x within 32 bits, and right shifts can't widen it, so
            // x, y, s and q all stay below 2^32; for example x=0x10000000, y=0 gives x=0,
            // y=0x10080000 after one step.
            z = (x ^ ((x << a) & 0xffffffffL));
            x = y;
            t = (y ^ z ^ (z >> b) ^ (y >> c));
            y = t;
        }

        // Same update as the first loop, continuing from its state, so these are steps 32 to 63
        // chosen by v.
        for (i=0;i<32;i++)
        {
            if (((v >> i) & 1) > 0)
            {
                q^= y;
                s^= x;
            }
            z = (x << a) & 0xffffffffL;
            z ^= x;
            x = y;
            t = (y ^ z ^ (z >> b)) ^ (y >> c);
            y = t;
        }


        // s and q fit in 32 bits, so digits 8 to 15 of each 16-digit form are their full values, 8
        // each.
        sOut =  String.format("%016X", s).substring(8,16).toUpperCase() + String.format("%016X", q).substring(8,16).toUpperCase();

        return sOut;
    }

}
