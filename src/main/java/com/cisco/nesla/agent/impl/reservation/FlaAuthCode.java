/*
 * Holds one FLA authorization code split into fixed-width fields, together with the UDI it was
 * listed under (null for a bare code). fromAuthCodeString removes hyphens, requires exactly 37
 * characters and slices them into version (1), flag (1), customer identifier (5), time (2) and
 * signature (remaining 28). findMatchFlaXmlTag lets BulkAuthCode decide whether the input is
 * XML-wrapped. The static checks Base58-decode a single field and test only the first decoded byte
 * against the version constant or a flag mask. Fields cannot change after construction.
 */
package com.cisco.nesla.agent.impl.reservation;

import com.cisco.nesla.agent.impl.common.Base58;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlaAuthCode
{
    private static final Logger log = LoggerFactory.getLogger( FlaAuthCode.class.getName() );

    // FLA: minus-delimited string, length 37 without the delimiters
    public static final int FLA_CODE_LENGTH = 37;
    /**
     * The tags are tried in order and the first one whose start and end tags both occur wins.
     */
    public static final List<String> FLA_XML_TAG_LIST = Arrays.asList( "federalAuthorization" );

    private static final byte FLA_AUTH_VERSION = 0x14;
    /**
     * Flag bits are tested by masking: a decoded flag byte of 0x11 makes both isExportAllowed and
     * isDevEnabled true, while 0x01 allows export only.
     */
    private static final int FLA_FLAG_EXPORT_ALLOWED = 0x01;
    private static final int FLA_FLAG_DEV_ENABLE = 0x10;

    /**
     * Kept exactly as given, hyphens included.
     */
    private String originalAuthCode;
    private String version;
    private String flag;
    private String customerIdentifier;
    private String time;
    private String signature;
    private String udi;

    public FlaAuthCode( String originalAuthCode, String version, String flag, String customerIdentifier, String time,
            String signature, String udi )
    {
        super();
        this.originalAuthCode = originalAuthCode;
        this.version = version;
        this.flag = flag;
        this.customerIdentifier = customerIdentifier;
        this.time = time;
        this.signature = signature;
        this.udi = udi;
    }

    public static String findMatchFlaXmlTag( String authCode )
    {
        if ( authCode == null )
        {
            return null;
        }

        for ( String flaXmlTag : FLA_XML_TAG_LIST )
        {
            String startTag = "<" + flaXmlTag + ">";
            String endTag = "</" + flaXmlTag + ">";
            // Both tags only need to occur somewhere in the string; their order is not checked.
            if ( authCode.contains( startTag ) && authCode.contains( endTag ) )
            {
                return flaXmlTag;
            }
        }

        return null;
    }

    public static FlaAuthCode fromAuthCodeString( String authCode, String udi )
    {
        if ( authCode == null || authCode.isEmpty() )
        {
            return null;
        }

        // Only hyphens are stripped, so characters such as spaces remain and count toward the
        // length check.
        String trimAuthCode = authCode.replaceAll( "-", "" );
        if ( trimAuthCode.length() != FLA_CODE_LENGTH )
        {
            log.debug( "From AuthCode String - mismatch length: {}", trimAuthCode );
            return null;
        }

        // The positions are fixed: for stripped text "VFCCCCCTTSSS…", index 0 is the version, 1
        // the flag, 2 to 6 the customer identifier, 7 to 8 the time, and 9 onward the signature.
        String versionStr = trimAuthCode.substring( 0, 1 );
        String flagStr = trimAuthCode.substring( 1, 2 );
        String customerIdentifierStr = trimAuthCode.substring( 2, 7 );
        String timeStr = trimAuthCode.substring( 7, 9 );
        String signatureStr = trimAuthCode.substring( 9 );
        // The original, unstripped string is kept alongside the sliced fields.
        return new FlaAuthCode( authCode, versionStr, flagStr, customerIdentifierStr, timeStr, signatureStr, udi );
    }

    public static boolean checkVersion( String versionStr )
    {
        if ( versionStr == null || versionStr.isEmpty() )
        {
            return false;
        }

        // Expects the single-character version field, e.g. from getVersion(); only the first
        // decoded byte is compared.
        byte versionByte = Base58.doDecode( versionStr )[ 0 ];
        return ( versionByte == FLA_AUTH_VERSION );
    }

    public static boolean isDevEnabled( FlaAuthCode authCode )
    {
        if ( authCode == null )
        {
            return false;
        }

        byte flagByte = Base58.doDecode( authCode.flag )[ 0 ];
        return ( ( flagByte & FLA_FLAG_DEV_ENABLE ) == FLA_FLAG_DEV_ENABLE );
    }

    public static boolean isExportAllowed( FlaAuthCode authCode )
    {
        if ( authCode == null )
        {
            return false;
        }

        byte flagByte = Base58.doDecode( authCode.flag )[ 0 ];
        return ( ( flagByte & FLA_FLAG_EXPORT_ALLOWED ) == FLA_FLAG_EXPORT_ALLOWED );
    }

    public String getOriginalAuthCode()
    {
        return originalAuthCode;
    }

    public String getVersion()
    {
        return version;
    }

    public String getFlag()
    {
        return flag;
    }

    public String getCustomerIdentifier()
    {
        return customerIdentifier;
    }

    public String getTime()
    {
        return time;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getUdi()
    {
        return udi;
    }

    @Override
    public String toString()
    {
        return "FlaAuthCode [originalAuthCode=" + originalAuthCode + ", version=" + version + ", flag=" + flag
                + ", customerIdentifier=" + customerIdentifier + ", time=" + time + ", signature=" + signature
                + ", udi=" + udi + "]";
    }
}
