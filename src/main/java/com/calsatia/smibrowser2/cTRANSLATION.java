/*
 * Builds a table of interface strings for one language when the object is created and looks them
 * up by name afterwards. "DE" and "FR" select German and French text, and any other code selects
 * English. Each pair is stored in an ArrayList of struct_translation, and Get_Translation scans
 * the whole list, so the last entry with a matching name wins and an unknown name gives an empty
 * string. Prompt is a second name for the same lookup.
 */
package com.calsatia.smibrowser2;

import java.util.ArrayList;

public class cTRANSLATION
{
    /**
     * Kept in insertion order with duplicates allowed; lookups rely on that order because later
     * entries override earlier ones.
     */
    ArrayList<struct_translation> translation = new ArrayList<struct_translation>();

    /**
     * An inner, non-static class, so it can be created only through a cTRANSLATION instance, as
     * Add_Translation does.
     */
    public class struct_translation
    {
        public String sName;
        public String sValue;
    }



    // ********************************************************************
    public cTRANSLATION(String sLanguage)
    {

        // The match is case-sensitive, so "de" gets English; a null code makes the string switch
        // throw a NullPointerException.
        switch(sLanguage)
        {
            case "DE":
                // ********************************************************************
                Add_Translation("APP_NAME","SMITERM 10");
                Add_Translation("APP_VERSION",".00");
                Add_Translation("RESET","RESET");
                Add_Translation("SAVE","SPIECH.");
                Add_Translation("EXIT","ENDE");
                Add_Translation("IMPORT","IMPORT");
                Add_Translation("EXPORT","EXPORT");
                Add_Translation("CLONE","CLONE");
                Add_Translation("CSS","CSS");
                Add_Translation("JSCRIPT","JSCRIPT");
                Add_Translation("CONFIG","KONFIG");
                Add_Translation("SCAN","SCAN");
                Add_Translation("LICENSE","LIZENZ");
                Add_Translation("CLEAR","KLARE");
                Add_Translation("OK","OK");
                Add_Translation("YES","JA");
                Add_Translation("NO","NIEN");
                Add_Translation("PASSWORD","KENNWORT");
                // ********************************************************************
                Add_Translation("SEARCHING","SUCHE");
                Add_Translation("LICENSE_FOUND","Lizenz Gefunden");
                Add_Translation("LICENSE_BAD","Probeversion");
                Add_Translation("LICENSE_GOOD","Gültige Lizenz");
                Add_Translation("DEBUG","DEBUG");
                Add_Translation("CONFIG_LOCKED","Konfiguration gesperrt");
                Add_Translation("DISABLED","Deaktiviert");
                Add_Translation("DEFAULT","Standard");
                Add_Translation("IMPORTED","Importiert");
                break;
            case "FR":
                // ********************************************************************
                Add_Translation("APP_NAME","SMITERM 10");
                Add_Translation("APP_VERSION",".00");
                Add_Translation("RESET","RÉINIT");
                Add_Translation("SAVE","ENREG.");
                Add_Translation("EXIT","SORTIE");
                Add_Translation("IMPORT","IMPORTER");
                Add_Translation("EXPORT","EXPORTER");
                Add_Translation("CLONE","CLONE");
                Add_Translation("CSS","CSS");
                Add_Translation("JSCRIPT","JSCRIPT");
                Add_Translation("CONFIG","CONFIG");
                Add_Translation("SCAN","SCAN");
                Add_Translation("LICENSE","LICENSE");
                Add_Translation("CLEAR","CLAIR");
                Add_Translation("OK","OK");
                Add_Translation("YES","OUI");
                Add_Translation("NO","NON");
                Add_Translation("PASSWORD","PASSWORD");
                // ********************************************************************
                Add_Translation("SEARCHING","RECHERCHE");
                Add_Translation("LICENSE_FOUND","Licence Trouvée");
                Add_Translation("LICENSE_BAD","Version D`essai");
                Add_Translation("LICENSE_GOOD","Licence valide");
                Add_Translation("DEBUG","DEBUG");
                Add_Translation("CONFIG_LOCKED","Configuration Verrouillée");
                Add_Translation("DISABLED","Désactivé");
                Add_Translation("DEFAULT","Défaut");
                Add_Translation("IMPORTED","Importé");
                break;
            default:
                // ********************************************************************
                Add_Translation("APP_NAME","SMITERM 10");
                Add_Translation("APP_VERSION",".00");
                Add_Translation("RESET","RESET");
                Add_Translation("SAVE","SAVE");
                Add_Translation("EXIT","EXIT");
                Add_Translation("IMPORT","IMPORT");
                Add_Translation("EXPORT","EXPORT");
                Add_Translation("CLONE","CLONE");
                Add_Translation("CSS","CSS");
                Add_Translation("JSCRIPT","JSCRIPT");
                Add_Translation("CONFIG","CONFIG");
                Add_Translation("SCAN","SCAN");
                Add_Translation("LICENSE","LICENSE");
                Add_Translation("CLEAR","CLEAR");
                Add_Translation("OK","OK");
                Add_Translation("YES","YES");
                Add_Translation("NO","NO");
                Add_Translation("PASSWORD","PASSWORD");
                // ********************************************************************
                Add_Translation("SEARCHING","SEARCHING");
                Add_Translation("LICENSE_FOUND","License Found");
                Add_Translation("LICENSE_BAD","Trial Version");
                Add_Translation("LICENSE_GOOD","Valid License");
                Add_Translation("DEBUG","DEBUG");
                Add_Translation("CONFIG_LOCKED","Configuration Locked");
                Add_Translation("DISABLED","Disabled");
                Add_Translation("DEFAULT","Default");
                Add_Translation("IMPORTED","Imported");
                break;
        }



    }

    // ********************************************************************
    public void Add_Translation(String sName, String sValue)
    {
        // Public, so entries can be added or overridden after construction; an added "OK" with
        // value "Okay" makes Get_Translation("OK") return "Okay".
        struct_translation trs = new struct_translation();

        trs.sName = sName;
        trs.sValue = sValue;

        translation.add(trs);
    }


    // ********************************************************************
    public String Get_Translation(String sName)
    {
        String sValue = "";
        for (int i = 0; i < translation.size(); i++)
        {
            // The loop has no break and runs to the end, so the last matching entry wins; a null
            // sName never matches, because equals(null) is false, and gives an empty string.
            if (translation.get(i).sName.equals(sName)) sValue = translation.get(i).sValue;
        }

        return sValue;
    }


    // ********************************************************************
    public String Prompt(String sName)
    {
        // Same result as Get_Translation, including an empty string for unknown names.
        return  Get_Translation(sName);
    }




}
