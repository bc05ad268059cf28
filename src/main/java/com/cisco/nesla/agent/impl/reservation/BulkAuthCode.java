/*
 * Parses an authorization code string that is either one bare FLA code or XML-like text holding
 * repeated FLA elements, each with authorizationCode and udi children. Tags are found by plain
 * substring search, not by an XML parser. An element is kept only if its UDI matches one in the
 * given list, or the local UDI when that list is null or empty, and at most 30 codes may be
 * accepted. Any UDI that occurs in more than one accepted element loses all its codes and is
 * reported in the duplicate list. Callers read the results through the two getters.
 */
package com.cisco.nesla.agent.impl.reservation;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.UDI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkAuthCode
{
    private static final Logger log = LoggerFactory.getLogger( BulkAuthCode.class.getName() );

    /**
     * Checked before each add, so the 31st matching code throws; skipped or malformed elements do
     * not count toward it.
     */
    private static final int AUTH_CODE_COUNT_MAX = 30;

    private static final String AUTH_CODE_XML_TAG = "authorizationCode";
    private static final String UDI_XML_TAG = "udi";

    private List<FlaAuthCode> flaAuthCodeList;
    /**
     * Set only on the XML path, so it stays null when a bare code was parsed.
     */
    private List<String> udiDuplicateList;

    public List<FlaAuthCode> getFlaAuthCodeList()
    {
        return flaAuthCodeList;
    }

    public List<String> getUdiDuplicateList()
    {
        return udiDuplicateList;
    }

    public static BulkAuthCode parse( String authCode, UDI localUdi, List<UDI> udiList )
            throws SmartAgentException
    {
        // Null or empty input yields null, not an empty BulkAuthCode.
        if ( authCode == null || authCode.isEmpty() )
        {
            return null;
        }

        BulkAuthCode bulkAuthCode = new BulkAuthCode();
        List<FlaAuthCode> flaAuthCodeArrList = new ArrayList<>();
        String foundFlaXmlTag = null;

        // Also used as the cursor of the loop below, which cuts processed elements off its front.
        String trimAuthCode = authCode.trim();

        foundFlaXmlTag = FlaAuthCode.findMatchFlaXmlTag( trimAuthCode );
        if ( foundFlaXmlTag != null )
        {
            List<UDI> currentUdiList = null;
            if ( udiList != null && !udiList.isEmpty() )
            {
                currentUdiList = udiList;
            }
            else
            {
                currentUdiList = new ArrayList<>();
                currentUdiList.add( localUdi );
            }

            String flaXmlItem = findFirstXmlItem( trimAuthCode, foundFlaXmlTag );
            while ( flaXmlItem != null )
            {
                log.debug( "FlaAuthCode parse: flaXmlItem: {}", flaXmlItem );

                String flaAuthCodeStr = extractXmlContent( flaXmlItem, AUTH_CODE_XML_TAG );
                String udiStr = extractXmlContent( flaXmlItem, UDI_XML_TAG );

                // An element missing either child is skipped with no error.
                if ( flaAuthCodeStr == null || udiStr == null )
                {
                    log.debug( "FlaAuthCode parse - invalid format flaXmlItem" );
                }
                else
                {
                    // Check matched udi - skip if not found
                    boolean udiExists = checkMatchedUdi( currentUdiList, UDI.fromShortFormatString( udiStr ) );
                    if ( udiExists )
                    {
                        if ( flaAuthCodeArrList.size() >= AUTH_CODE_COUNT_MAX )
                        {
                            throw new SmartAgentException( SmartAgentStatusCode.PLRInvalidAuthCode,
                                    "Number of authorization codes found exceeds the limit." );
                        }

                        // A code whose length is wrong after removing hyphens comes back null and
                        // is dropped.
                        FlaAuthCode flaAuthCode = FlaAuthCode.fromAuthCodeString( flaAuthCodeStr, udiStr );
                        if ( flaAuthCode != null )
                        {
                            flaAuthCodeArrList.add( flaAuthCode );
                        }
                    }
                }

                // Get next one (if any)
                int beginIndex = trimAuthCode.indexOf( flaXmlItem );
                int endIndex = beginIndex + flaXmlItem.length();
                // Everything up to the end of the processed element is cut off. For example,
                // "<f>1</f><f>2</f>" leaves "<f>2</f>", so the next search finds the following
                // element.
                trimAuthCode = trimAuthCode.substring( endIndex );

                foundFlaXmlTag = FlaAuthCode.findMatchFlaXmlTag( trimAuthCode );
                flaXmlItem = findFirstXmlItem( trimAuthCode, foundFlaXmlTag );
            }

            // Duplicates are also removed in place from flaAuthCodeArrList before it is stored
            // below.
            bulkAuthCode.udiDuplicateList = removeDuplicatesIfFound( flaAuthCodeArrList );
        }
        else
        {
            // Bare code path: the code carries no UDI, and no UDI or count check is made.
            FlaAuthCode flaAuthCode = FlaAuthCode.fromAuthCodeString( trimAuthCode, null );
            if ( flaAuthCode != null )
            {
                flaAuthCodeArrList.add( flaAuthCode );
            }
        }

        bulkAuthCode.flaAuthCodeList = flaAuthCodeArrList;
        return bulkAuthCode;
    }

    /**
     * Takes the text between the first start tag and the first end tag, untrimmed. For example,
     * "<udi>A:B:C</udi>" with tag "udi" gives "A:B:C"; if either tag is absent, the result is
     * null.
     */
    public static String extractXmlContent( String xmlStr, String tagToFind )
    {
        String startTag = "<" + tagToFind + ">";
        String endTag = "</" + tagToFind + ">";

        int beginIndex = xmlStr.indexOf( startTag );
        int endIndex = xmlStr.indexOf( endTag );
        if ( beginIndex == -1 || endIndex == -1 )
        {
            log.debug( "AuthCode extract xml - error not found, xmlStr: {}, tagToFind: {}", xmlStr, tagToFind );
            return null;
        }

        return xmlStr.substring( beginIndex + startTag.length(), endIndex );
    }

    /**
     * Like extractXmlContent but keeps the tags, e.g. "x<f>y</f>z" with tag "f" gives "<f>y</f>".
     */
    private static String findFirstXmlItem( String xmlStr, String tagToFind )
    {
        String startTag = "<" + tagToFind + ">";
        String endTag = "</" + tagToFind + ">";

        int beginIndex = xmlStr.indexOf( startTag );
        int endIndex = xmlStr.indexOf( endTag );
        if ( beginIndex == -1 || endIndex == -1 )
        {
            // not found
            return null;
        }

        return xmlStr.substring( beginIndex, endIndex + endTag.length() );
    }

    /**
     * Returns false for a null UDI to find, and null entries in the list are skipped.
     */
    private static boolean checkMatchedUdi( List<UDI> udiList, UDI udiToFind )
    {
        if ( udiToFind == null )
        {
            return false;
        }

        for ( UDI udi : udiList )
        {
            // UDI has no equals; match on the fields the short form carries
            if ( udi != null && Objects.equals( udiToFind.getPID(), udi.getPID() )
                    && Objects.equals( udiToFind.getVID(), udi.getVID() ) && Objects.equals( udiToFind.getSN(), udi.getSN() ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Works in two passes and mutates the given list. For UDIs A,B,A,C,A, the first pass finds
     * [A,B,C] with duplicates [A]; the second removes all three A codes, leaving B,C, and returns
     * [A].
     */
    private static List<String> removeDuplicatesIfFound( List<FlaAuthCode> flaAuthCodeList )
    {
        List<String> udiStrFoundList = new ArrayList<>();
        List<String> udiStrDuplicateList = new ArrayList<>();
        for ( FlaAuthCode flaAuthCode : flaAuthCodeList )
        {
            String udiStr = flaAuthCode.getUdi();

            if ( udiStrFoundList.contains( udiStr ) )
            {
                if ( !udiStrDuplicateList.contains( udiStr ) )
                {
                    udiStrDuplicateList.add( udiStr );
                }
            }
            else
            {
                udiStrFoundList.add( udiStr );
            }
        }

        for ( String udiStr : udiStrDuplicateList )
        {
            log.error( "Fla auth code duplicate check - found duplicated udi: {}", udiStr );

            // Remove all entries with duplicated udi
            for ( int i = 0; i < flaAuthCodeList.size(); )
            {
                FlaAuthCode flaAuthCode = flaAuthCodeList.get( i );

                if ( udiStr.equals( flaAuthCode.getUdi() ) )
                {
                    // The index is not advanced after a removal because the next element shifts
                    // into position i.
                    flaAuthCodeList.remove( i );
                }
                else
                {
                    i++;
                }
            }
        }

        return udiStrDuplicateList;
    }

}
