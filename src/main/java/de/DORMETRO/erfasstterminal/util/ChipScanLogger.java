/*
 * Records the steps of one chip scan, namely the scan time and either a press of Begin or the
 * opening of an activity, and sends them as one GoogleLog message. Each step stamps the current
 * time through the German date-time formatter, and the random UUID from the constructor makes each
 * instance's log title distinct.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ChipScanLogger implements Serializable
{
    private String ident;
    private String scanDate;
    private String personId;

    private String beginDate;
    private boolean beginPressed;

    private String activityDate;
    private boolean activityOpened;
    private String activityName;
    private String activityPersonIdent;

    public ChipScanLogger (String pPersonId)
    {
        personId = pPersonId;
        ident = UUID.randomUUID().toString();
    }

    public void ChipScanned()
    {
        scanDate = getCurrentDateString();
    }

    public void BeginPressed()
    {
        beginDate = getCurrentDateString();
        beginPressed = true;
    }

    public void ActivityOpened(String pActivityName, String pActivityPersonIdent)
    {
        activityDate = getCurrentDateString();
        activityName= pActivityName;
        activityPersonIdent = pActivityPersonIdent;
        activityOpened = true;
    }

    private String getCurrentDateString()
    {
        Date date = Calendar.getInstance().getTime();

        return SQLiteAdapterBase.getDateTimeFormatterDE().format(date);
    }

    public void Log(Context pContext)
    {
        GoogleLog.send(pContext, "ChipScan " + ident, getLogMessage());
    }

    private String getLogMessage()
    {
        // Fields never set appear as the text null, for example scanDate when ChipScanned was not
        // called.
        String logMessage = "Employee '" + personId +"' scanned his Chip at ' "+ scanDate + "'";
        logMessage += GetAdditionalLogMessage();

        return logMessage;
    }

    /**
     * Begin wins over an opened activity: after BeginPressed then ActivityOpened only the Begin
     * text is added, and with neither nothing is added.
     */
    private String GetAdditionalLogMessage()
    {
        String logMessageExtension = "";

        if(beginPressed)
        {
            logMessageExtension +=" and pressed Begin at '" + beginDate + "'.";
        }
        else if (activityOpened)
        {
            logMessageExtension += " and opened '"+ activityName+"' at '" + activityDate + "' for '" + activityPersonIdent +"'.";
        }

        return logMessageExtension;
    }
}
