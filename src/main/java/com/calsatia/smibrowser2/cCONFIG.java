/*
 * Holds the app's settings as text and supplies them to the rest of the program. Load resets every
 * setting to its default. Read_Config then takes "NAME,value" lines from managed restrictions if
 * any key is set there, and otherwise from the private file "smiConfig", falling back to the
 * bundled asset. Load_Variables parses those lines into the fields, and the getters convert
 * numeric fields on each call, giving 0 for bad text. update_config handles scanned commands:
 * edits build up in msScan2Config and reach the file through Write_Config. Call Load before any
 * getter, because the setting fields stay null until then.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class cCONFIG
{
    	/**
    	 * Context used for assets, private files and the restrictions service; every read and
    	 * write of settings goes through it.
    	 */
    	Context mKeepContext;
    	/**
    	 * Pending configuration text built up by scanned commands; an empty string means no edit
    	 * is in progress.
    	 */
    	String msScan2Config="";
    	/**
    	 * True when the last Read_Config took its text from managed restrictions; RemoteConfig
    	 * reports it.
    	 */
    	boolean mbRemoteConfig=false;
    	
    	/**
    	 * Every setting is kept as raw text; numeric ones are converted in their getters, so a bad
    	 * value shows up as 0 rather than failing at load time.
    	 */
    	String msHost,msHost_License,msScale,msScaleX,msScaleY,msFontScale,msCamera,msCrypto,msDebugLevel,msLocale,msScanPrefix,msLicenseURL,msTheme;
    	String msLock,msBeep,msKeepAlive,msShowFkeys,msTitle,msSystem,msClient,msPrinter,msBar;


    /**
     * Only stores the context; the setting fields stay null until Load or Init_Variables runs.
     */
    public cCONFIG(Context iContext)
    {
        //copy data into member parms
        mKeepContext = iContext;


    }



    /**
     * Defaults are set first so any key missing from the text keeps its default, then the parsed
     * text overrides. Returns true even when no text could be read at all.
     */
    public Boolean Load()
    {
        Init_Variables();
        String msConfig;
        msConfig=Read_Config();



        // Load the parms
        Load_Variables(msConfig);
        return true;
    }


    /**
     * Besides the settings, this also drops any pending scanned edit and clears the remote flag.
     */
    public void Init_Variables()
    {
            //initialize parms
            msHost="http://www.vendor.example/web/";
            msHost_License="";
            msScale="-1";
            msScaleX="100";
            msScaleY="100";
            msFontScale="100";
            msCamera="0";
            msCrypto="0";
            msDebugLevel="0";
            msLocale="US";
            msScanPrefix="~";
            msLicenseURL="http://portal.vendor.example/myLicense2/Service1.svc/json/";
            msTheme="0";
            msLock="";
            msBeep="1";
            msKeepAlive="0";
            msShowFkeys="1";
            msTitle="";
            msSystem="";
            msClient="";
            msPrinter="";
            msBar="";
            msScan2Config="";
            mbRemoteConfig=false;
    }


    /**
     * Managed restrictions win whenever they yield any key; only when none is set is the internal
     * file, or the asset default behind it, read.
     */
    public String Read_Config()
    {

           String msConfig = Read_MDM_Config();
           // Example: a restrictions bundle holding only "BEEP" gives one line "BEEP,<value>", the
           // length is above 0, so remote mode is taken and the file is ignored entirely.
           if (msConfig.length() > 0)
           {
               mbRemoteConfig=true;
               return  msConfig;
           }
           mbRemoteConfig=false;
           return Read_Internal_Config();


    }

    /**
     * Lines without a comma are skipped, unknown names are ignored, and when a name appears twice
     * the later line wins. The return value is always an empty string.
     */
    public String Load_Variables(String iConfig)
    {
        String sParms[];
        // Accepts both \n and \r\n endings, so file text (platform separator) and restrictions
        // text (\r\n) parse alike.
        String[] lines = iConfig.split("\\r?\\n");
        for (int iLength = 0; iLength < lines.length; iLength++)
        {


            //split the line on commas
            sParms = lines[iLength].split("\\,",-1);

            //get command and data
            if (sParms.length > 1) {


                // Names must match exactly, case included and with no space before the comma; only
                // the value is trimmed.
                if (sParms[0].equals("HOST")) {
                    msHost = sParms[1].trim();
                } else if (sParms[0].equals("HOST_LICENSE")) {
                    msHost_License = sParms[1].trim();
                } else if (sParms[0].equals("SCALE")) {
                    msScale = sParms[1].trim();
                } else if (sParms[0].equals("SCALE_X")) {
                    msScaleX = sParms[1].trim();
                } else if (sParms[0].equals("SCALE_Y")) {
                    msScaleY = sParms[1].trim();
                } else if (sParms[0].equals("FONT_SCALE")) {
                    msFontScale = sParms[1].trim();
                } else if (sParms[0].equals("CAMERA")) {
                    msCamera = sParms[1].trim();
                } else if (sParms[0].equals("CRYPTO")) {
                    msCrypto = sParms[1].trim();
                } else if (sParms[0].equals("DEBUG_LEVEL")) {
                    msDebugLevel = sParms[1].trim();
                } else if (sParms[0].equals("LOCALE")) {
                    msLocale = sParms[1].trim();
                } else if (sParms[0].equals("SCAN_PREFIX")) {
                    msScanPrefix = sParms[1].trim();
                } else if (sParms[0].equals("LICENSE_URL")) {
                    msLicenseURL = sParms[1].trim();
                } else if (sParms[0].equals("THEME")) {
                    msTheme = sParms[1].trim();
                } else if (sParms[0].equals("LOCK")) {
                    msLock = sParms[1].trim();
                } else if (sParms[0].equals("BEEP")) {
                    msBeep = sParms[1].trim();
                } else if (sParms[0].equals("KEEP_ALIVE")) {
                    msKeepAlive = sParms[1].trim();
                } else if (sParms[0].equals("SHOW_FKEYS")) {
                    msShowFkeys = sParms[1].trim();
                } else if (sParms[0].equals("TITLE")) {
                    msTitle = sParms[1].trim();
                } else if (sParms[0].equals("SYSTEM")) {
                    msSystem = sParms[1].trim();
                } else if (sParms[0].equals("CLIENT")) {
                    msClient = sParms[1].trim();
                } else if (sParms[0].equals("PRINTER")) {
                    msPrinter = sParms[1].trim();
                } else if (sParms[0].equals("BAR")) {
                    msBar = sParms[1].trim();
                }
            }
        }
        return "";
    }

    /**
     * Reads the bundled asset "smiBrowser.txt" one byte at a time; any error returns "", which
     * leaves the defaults from Init_Variables in place.
     */
    public String Load_Default()
    {
        AssetManager assets = mKeepContext.getAssets();

        String tData ="";


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {

            InputStream is = assets.open("smiBrowser.txt");
            int nReadedByte;
            nReadedByte = is.read();

            while(nReadedByte != -1)
            {
                 baos.write(nReadedByte);
                 nReadedByte = is.read();
            }
            is.close();
            // Bytes are decoded with the platform default charset.
            tData = baos.toString();

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
        return tData;


    }


    /**
     * Reads the private file "smiConfig" line by line and rejoins the lines with the system
     * separator, so the result always ends with a separator. A missing file falls back to the
     * asset; any other error returns whatever was read before it.
     */
    public String Read_Internal_Config()
    {
        String tData="";

        try {
            InputStream inputStream = mKeepContext.openFileInput("smiConfig");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";

            String lNewline = System.getProperty("line.separator");
            // An empty file yields "" and does not fall back to the asset.
            if ((receiveString = bufferedReader.readLine()) != null) {


                while (receiveString != null) {

                    tData = tData + receiveString+lNewline;
                    receiveString = bufferedReader.readLine();
                }


            }
            bufferedReader.close();

        }
        catch (java.io.FileNotFoundException e) {
                //load default
                tData=Load_Default();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        return tData;
    }
    /**
     * Builds the same "NAME,value" text from the application restrictions, so Load_Variables
     * parses it exactly like file text. Returns "" when the service or the bundle is absent, or
     * when none of the listed keys is present.
     */
    private String Read_MDM_Config()
    {
        // Reading and applying managed configurations at runtime
        RestrictionsManager myRestrictionsMgr =
                (RestrictionsManager)mKeepContext.getSystemService(Context.RESTRICTIONS_SERVICE);

        Bundle appRestrictions = null;

        if (myRestrictionsMgr!=null)
        {
            appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
        }
        if(appRestrictions!=null) {

            String tData = "";

            // Only this fixed list of keys is read; restrictions under any other name are ignored.
            tData = BundleString(tData,appRestrictions,"HOST");
            tData = BundleString(tData,appRestrictions,"HOST_LICENSE");
            tData = BundleString(tData,appRestrictions,"SCALE");
            tData = BundleString(tData,appRestrictions,"SCALE_X");
            tData = BundleString(tData,appRestrictions,"SCALE_Y");
            tData = BundleString(tData,appRestrictions,"FONT_SCALE");
            tData = BundleString(tData,appRestrictions,"CAMERA");
            tData = BundleString(tData,appRestrictions,"CRYPTO");
            tData = BundleString(tData,appRestrictions,"DEBUG_LEVEL");
            tData = BundleString(tData,appRestrictions,"LOCALE");
            tData = BundleString(tData,appRestrictions,"SCAN_PREFIX");
            tData = BundleString(tData,appRestrictions,"LICENSE_URL");
            tData = BundleString(tData,appRestrictions,"THEME");
            tData = BundleString(tData,appRestrictions,"LOCK");
            tData = BundleString(tData,appRestrictions,"BEEP");
            tData = BundleString(tData,appRestrictions,"KEEP_ALIVE");
            tData = BundleString(tData,appRestrictions,"SHOW_FKEYS");
            tData = BundleString(tData,appRestrictions,"TITLE");
            tData = BundleString(tData,appRestrictions,"SYSTEM");
            tData = BundleString(tData,appRestrictions,"CLIENT");
            tData = BundleString(tData,appRestrictions,"PRINTER");
            tData = BundleString(tData,appRestrictions,"BAR");

            return tData;
        }
        return "";


    }

    /**
     * Lines end with \r\n. A present key whose value is null becomes the text "null" through
     * string concatenation.
     */
    private String BundleString(String iData,Bundle iBundle,String iKey)
    {
        //if key exists, add to string
        if (iBundle.containsKey(iKey))
        {
            iData = iData + iKey + "," + iBundle.getString(iKey) + "\r\n";
        }
        return iData;
    }
    /**
     * Replaces the whole "smiConfig" file in private mode; errors are only printed, and the caller
     * is not told.
     */
    public void Write_Config(String iConfig)
    {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mKeepContext.openFileOutput("smiConfig", Context.MODE_PRIVATE));
            outputStreamWriter.write(iConfig);
            outputStreamWriter.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one scanned command "<NAME,value>". It uses the first '<', the first ',' and the
     * last '>'. For "<TITLE,a,b>" the name is "TITLE" and the value "a,b", although a later load
     * keeps only "a". Edits build up in msScan2Config and reach the file only on WRITE. Input
     * lacking any of the three marks, or holding them out of that order, gives INVALID.
     */
    public String update_config(String iData)
    {
            // Positions of the first '<', the first ',' and the last '>'; -1 means the mark was
            // not found.
            int lXloc=-1;
            int lYloc=-1;
            int lRloc=-1;



            //find valid parms
            for (int iLoop = 0;iLoop < (iData.length());iLoop++)
            {
                //locate first <
                if (iData.substring(iLoop,iLoop+1).equals("<") && lXloc == -1) {
                    lXloc=iLoop;
                }
                //first ,
                else if (iData.substring(iLoop,iLoop+1).equals(",") && lYloc == -1) {
                        lYloc = iLoop;
                }
                //and last >
                else if (iData.substring(iLoop,iLoop+1).equals(">")) {
                    lRloc=iLoop;
                }
            }
            // Example: "<BEEP,0>" gives 0 < 5 < 7, so the name is "BEEP" and the value is "0";
            // "BEEP,0>" fails because no '<' was found.
            if (lXloc != -1 && lXloc < lYloc && lYloc < lRloc) {
                String iVariable = iData.substring(lXloc+1,lYloc);
                String iValue = iData.substring(lYloc+1,lRloc);

                if (iVariable.equals("WRITE"))
                {
                    // With an empty buffer nothing is written, so WRITE without earlier edits
                    // leaves the file unchanged.
                    if (!msScan2Config.equals(""))
                    {
                            Write_Config(msScan2Config);
                    }
                    msScan2Config="";

                    return "WRITE";
                }
                else if (iVariable.equals("CLONE"))
                {
                    // The value runs up to the last '>', so it can carry commas; it replaces the
                    // whole pending text.
                    msScan2Config=iValue;
                    return "VALID";
                }
                else if (iVariable.equals("RESET"))
                {
                    // Stages the asset default only; it takes effect on disk after a later WRITE.
                    msScan2Config=Load_Default();
                    return "VALID";
                }
                else if (iVariable.equals("CANCEL"))
                {
                    msScan2Config="";
                    return "CANCEL";
                }
                else
                {
                    //flag false match
                    Boolean bMatch=false;

                    //get existing parms
                    if (msScan2Config.equals(""))
                    {
                        msScan2Config=Read_Internal_Config();
                    }

                    //split up field names
                    String lNewline = System.getProperty("line.separator");
                    String sLines[];
                    // Lines without a comma are dropped from the rebuilt text.
                    String[] lines = msScan2Config.split("\\r?\\n");
                    //for each line, find string
                    msScan2Config="";
                    for (int iLength = 0; iLength < lines.length; iLength++)
                    {

                        //get fields
                        sLines = lines[iLength].split("\\,",-1);

                        //get command and data
                        if (sLines.length > 1) {

                                //if match, replace
                                if (sLines[0].equals(iVariable)) {
                                    lines[iLength] = iVariable + "," + iValue;
                                    bMatch = true;
                                }

                                 //build new string
                                 msScan2Config = msScan2Config + lines[iLength] + lNewline;
                        }
                    }

                    //no match, append new line
                    if (!bMatch) {
                        // Example: pending "BEEP,1" and scan "<TITLE,X>" give "BEEP,1" then
                        // "TITLE,X", each followed by the line separator.
                        msScan2Config = msScan2Config + iVariable + "," + iValue + lNewline;
                    }
                    return "VALID";
                }



            }
            return "INVALID";
    }
    /**
     * Parses a decimal integer; null, empty text, surrounding spaces or out-of-range numbers all
     * give 0.
     */
    public int Convert2Integer(String iValue)
    {
        int lResult = 0;
        try {
            lResult= Integer.valueOf(iValue);
        }
        catch (Exception e)
        {
            lResult=0;
        }
        return lResult;
    }


    public String Host()
    {
        return msHost;
    }
    public String Host_License() {return msHost_License;}
    public int Scale()
    {
        return Convert2Integer(msScale);
    }
    public int ScaleX()
    {
        return Convert2Integer(msScaleX);
    }
    public int ScaleY()
    {
        return Convert2Integer(msScaleY);
    }
    public int FontScale()
    {
        return Convert2Integer(msFontScale);
    }
    public int Camera() { return Convert2Integer(msCamera); }
    public int Crypto(){return Convert2Integer(msCrypto);}
    public int DebugLevel(){return Convert2Integer(msDebugLevel);}
    public String Locale(){return msLocale;}
    /**
     * msScanPrefix has the form "prefix[:fkey]". The part before the colon is trimmed: a positive
     * integer is taken as a character code, so "65" gives "A"; otherwise its first character is
     * used, so "ab" gives "a" and "0" gives "0". An empty setting gives "". A setting of just ":"
     * splits into no parts, so the whole text is used and ":" is returned.
     */
    public String ScanPrefix()
    {
        String s;
        String[] parts = msScanPrefix.split(":");
            if (parts.length>0) {
                s= parts[0];
            }else{
                s=msScanPrefix;
            }

            String lResult = s.trim();
            int iCode=Convert2Integer(lResult);
            if (iCode>0)
            {
                lResult = Character.toString ((char) iCode);
            }
            else if (lResult.length()>0)
            {
                lResult = lResult.substring(0,1);
            }
            return lResult;
    }

    /**
     * Number after the colon, for example "~:13" gives 13; no colon, or text that is not a number,
     * gives 0.
     */
    public int ScanAppendFkey()
    {
        String[] parts = msScanPrefix.split(":");
        int lResult = 0;

        if (parts.length>1) {
            String s = parts[1].trim();
            lResult=Convert2Integer(s);
            return lResult;
        }
        return lResult;
    }

    public String LicenseURL(){return msLicenseURL;}
    public String Theme() {return msTheme;}
    public String Lock() {return msLock;}
    public int Beep() {return Convert2Integer(msBeep);}
    /**
     * Converts minutes to milliseconds, for example "5" gives 300000; values above 35791 exceed
     * the int range and wrap.
     */
    public int KeepAlive() {return (Convert2Integer(msKeepAlive)*60000);}
    public int ShowFkeys() {return Convert2Integer(msShowFkeys);}
    public String Title() {return msTitle;}
    public String System() {return msSystem;}
    public String Client() {return msClient;}
    public String Printer() {return msPrinter;}
    public int Bar() {return Convert2Integer(msBar);}
    /**
     * Reflects only the most recent Read_Config call.
     */
    public Boolean RemoteConfig() {return mbRemoteConfig;}

}
