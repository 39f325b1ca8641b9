/*
 * Translates transfer syntax UID strings to compact integer codes and back, then sorts those codes
 * into encoding and compression groups through static predicates. For each listed UID under the
 * 1.2.840.10008.1.2.4 branch, the code is the last UID component read as hexadecimal digits, so
 * "...4.50" becomes 0x50 and "...4.100" becomes 0x100. The three base syntaxes get 0, 1 and 2, and
 * the two 1.2.5 UIDs get 0xaa and 0xab. Every method other than codeFromUid takes only the
 * integer, so a UID has to be converted with codeFromUid before it can be classified.
 */
package app.viewer;

public class TransferSyntax {

    public TransferSyntax() {
    }

    // Unknown UIDs map to 0xffff
    public static int codeFromUid(String uid) {
        // Starts at the unknown value and keeps it when no branch matches. The comparison is exact
        // apart from case, so a UID with trailing spaces or padding also yields 0xffff. A null uid
        // throws NullPointerException at the first comparison.
        int code = 0xffff;

        // Each branch pairs a UID with the same code that uidFromCode emits for it, so
        // codeFromUid(uidFromCode(c)) == c for every code listed in both methods.
        if (uid.equalsIgnoreCase("1.2.840.10008.1.2"))
            code = 0;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.1"))
            code = 1;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.2"))
            code = 2;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.50"))
            code = 0x50;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.51"))
            code = 0x51;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.52"))
            code = 0x52;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.53"))
            code = 0x53;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.54"))
            code = 0x54;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.55"))
            code = 0x55;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.56"))
            code = 0x56;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.57"))
            code = 0x57;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.58"))
            code = 0x58;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.59"))
            code = 0x59;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.60"))
            code = 0x60;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.61"))
            code = 0x61;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.62"))
            code = 0x62;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.63"))
            code = 0x63;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.64"))
            code = 0x64;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.65"))
            code = 0x65;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.66"))
            code = 0x66;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.70"))
            code = 0x70;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.80"))
            code = 0x80;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.81"))
            code = 0x81;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.90"))
            code = 0x90;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.91"))
            code = 0x91;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.92"))
            code = 0x92;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.93"))
            code = 0x93;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.94"))
            code = 0x94;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.95"))
            code = 0x95;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.100"))
            code = 0x100;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.101"))
            code = 0x101;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.102"))
            code = 0x102;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.103"))
            code = 0x103;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.5"))
            code = 0xaa;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.5.1.1"))
            code = 0xab;

        return code;
    }

    public static String uidFromCode(int transferSyntax) {
        // An empty string is returned for any code without a case, including the 0xffff that
        // codeFromUid gives for unknown UIDs.
        String tsUid = "";

        // Integer switch over the same code set as codeFromUid; 0x100 (256) and 0x50 (80) are
        // separate cases because the codes are hex readings of the UID digits, not decimal values.
        switch (transferSyntax) {
            case 0:
                tsUid = "1.2.840.10008.1.2"; // Default is Implicit VR Little Endian
                break;
            case 1:
                tsUid = "1.2.840.10008.1.2.1";
                break;
            case 2:
                tsUid = "1.2.840.10008.1.2.2";
                break;
            case 0x50:
                tsUid = "1.2.840.10008.1.2.4.50";
                break;
            case 0x51:
                tsUid = "1.2.840.10008.1.2.4.51";
                break;
            case 0x52:
                tsUid = "1.2.840.10008.1.2.4.52";
                break;
            case 0x53:
                tsUid = "1.2.840.10008.1.2.4.53";
                break;
            case 0x54:
                tsUid = "1.2.840.10008.1.2.4.54";
                break;
            case 0x55:
                tsUid = "1.2.840.10008.1.2.4.55";
                break;
            case 0x56:
                tsUid = "1.2.840.10008.1.2.4.56";
                break;
            case 0x57:
                tsUid = "1.2.840.10008.1.2.4.57";
                break;
            case 0x58:
                tsUid = "1.2.840.10008.1.2.4.58";
                break;
            case 0x59:
                tsUid = "1.2.840.10008.1.2.4.59";
                break;
            case 0x60:
                tsUid = "1.2.840.10008.1.2.4.60";
                break;
            case 0x61:
                tsUid = "1.2.840.10008.1.2.4.61";
                break;
            case 0x62:
                tsUid = "1.2.840.10008.1.2.4.62";
                break;
            case 0x63:
                tsUid = "1.2.840.10008.1.2.4.63";
                break;
            case 0x64:
                tsUid = "1.2.840.10008.1.2.4.64";
                break;
            case 0x65:
                tsUid = "1.2.840.10008.1.2.4.65";
                break;
            case 0x66:
                tsUid = "1.2.840.10008.1.2.4.66";
                break;
            case 0x70:
                tsUid = "1.2.840.10008.1.2.4.70";
                break;
            case 0x80:
                tsUid = "1.2.840.10008.1.2.4.80";
                break;
            case 0x81:
                tsUid = "1.2.840.10008.1.2.4.81";
                break;
            case 0x90:
                tsUid = "1.2.840.10008.1.2.4.90";
                break;
            case 0x91:
                tsUid = "1.2.840.10008.1.2.4.91";
                break;
            case 0x92:
                tsUid = "1.2.840.10008.1.2.4.92";
                break;
            case 0x93:
                tsUid = "1.2.840.10008.1.2.4.93";
                break;
            case 0x94:
                tsUid = "1.2.840.10008.1.2.4.94";
                break;
            case 0x95:
                tsUid = "1.2.840.10008.1.2.4.95";
                break;
            case 0x100:
                tsUid = "1.2.840.10008.1.2.4.100";
                break;
            case 0x101:
                tsUid = "1.2.840.10008.1.2.4.101";
                break;
            case 0x102:
                tsUid = "1.2.840.10008.1.2.4.102";
                break;
            case 0x103:
                tsUid = "1.2.840.10008.1.2.4.103";
                break;
            case 0xaa:
                tsUid = "1.2.840.10008.1.2.5";
                break;
            case 0xab:
                tsUid = "1.2.840.10008.1.2.5.1.1";
                break;
        }

        return tsUid;
    }

    /**
     * Returns false only for code 2; every other value, including unknown 0xffff, counts as not
     * deflated.
     */
    public static boolean isNotDeflated(int transferSyntax) {
        if (transferSyntax == 0x02) {
            return false;
        }

        return true;
    }

    /**
     * Codes 0 and 0xab are the only ones reported as not explicit VR; anything else, including
     * unknown codes, returns true.
     */
    public static boolean isExplicitVr(int transferSyntax) {
        if ((transferSyntax == 0) ||
            (transferSyntax == 0xab))
        {
            return false;
        }

        return true;
    }

    /**
     * Groups codes into compression categories: 0 for codes 0, 1, 2, 0xab and any unlisted code; 1
     * for the listed codes from 0x50 to 0x93; 2 for 0xaa; 3 for 0x100 to 0x103; and 4 for 0x94 and
     * 0x95.
     */
    public static int  getCompressionType(int transferSyntax)
    {
        switch (transferSyntax)
        {
        // Codes 0, 1 and 2 are listed explicitly, although the default case would also return 0
        // for them.
        case 0:             return 0;
        case   1:           return 0;
        case   2:           return 0;
        case 0x50:          return 1;
        case 0x51:          return 1;
        case 0x52:          return 1;
        case 0x53:          return 1;
        case 0x54:          return 1;
        case 0x55:          return 1;
        case 0x56:          return 1;
        case 0x57:          return 1;
        case 0x58:          return 1;
        
        case 0x60:          return 1;
        case 0x61:          return 1;
        case 0x62:          return 1;
        case 0x63:          return 1;
        case 0x64:          return 1;
        case 0x65:          return 1;
        case 0x66:          return 1;
        case 0x70:          return 1;
        case 0x80:          return 1;
        case 0x81:          return 1;
        case 0x90:          return 1;
        case 0x91:          return 1;
        case 0x92:          return 1;
        case 0x93:          return 1;

        // 0xaa alone has category 2, while 0xab shares category 0 with the uncompressed codes.
        case 0xaa:          return 2;
        case 0xab:          return 0;
        case 0x94:          return 4;
        case 0x95:          return 4;
        case 0x100:         return 3;
        case 0x101:         return 3;
        case 0x102:         return 3;
        case 0x103:         return 3;
        // 0x59 sits apart from 0x50 to 0x58 but still returns 1, because case order in a switch
        // does not affect the result.
        case 0x59:          return 1;

        // Unknown codes such as 0xffff land here and get 0, the same value the uncompressed codes
        // get.
        default:            return 0;
        }
    }

    /**
     * True only for codes 0, 1 and 2; 0xab returns false here, even though getCompressionType
     * gives it 0.
     */
    public static boolean isUncompressed(int transferSyntax) {
        if ((transferSyntax == 0) ||
            (transferSyntax == 1) ||
            (transferSyntax == 2))
        {
            return true;
        }

        return false;
    }

    /**
     * Only 0xaa qualifies; 0xab is not counted.
     */
    public static boolean isRleLossless(int transferSyntax) {
        if (transferSyntax == 0xaa)
        {
            return true;
        }

        return false;
    }

    /**
     * Covers 0x50 to 0x56 and 0x59 to 0x64; 0x57 and 0x58 are left to isJpegHierarchical, so the
     * two predicates never both return true.
     */
    public static boolean isJpegNonHierarchical(int transferSyntax) {
        if ((transferSyntax == 0x50) ||
            (transferSyntax == 0x51) ||
            (transferSyntax == 0x52) ||
            (transferSyntax == 0x53) ||
            (transferSyntax == 0x54) ||
            (transferSyntax == 0x55) ||
            (transferSyntax == 0x56) ||
            
            (transferSyntax == 0x59) ||
            (transferSyntax == 0x60) ||
            (transferSyntax == 0x61) ||
            (transferSyntax == 0x62) ||
            (transferSyntax == 0x63) ||
            (transferSyntax == 0x64))
        {
            return true;
        }

        return false;
    }

    /**
     * True for 0x57, 0x58, 0x65, 0x66 and 0x70, none of which isLossyJpeg includes.
     */
    public static boolean isJpegHierarchical(int transferSyntax) {
        if ((transferSyntax == 0x57) ||
            (transferSyntax == 0x58) ||
            (transferSyntax == 0x65) ||
            (transferSyntax == 0x66) ||
            (transferSyntax == 0x70))
        {
            return true;
        }

        return false;
    }

    /**
     * Only 0x80 and 0x81 qualify; isLossyJpeg counts 0x81 but not 0x80.
     */
    public static boolean isJpegPart2(int transferSyntax) {
        if ((transferSyntax == 0x80) ||
            (transferSyntax == 0x81))
        {
            return true;
        }

        return false;
    }

    /**
     * Covers 0x90 through 0x93; 0x94 and 0x95 are excluded here and get category 4 in
     * getCompressionType.
     */
    public static boolean isJpeg2000(int transferSyntax) {
        if ((transferSyntax == 0x90) ||
            (transferSyntax == 0x91) ||
            (transferSyntax == 0x92) ||
            (transferSyntax == 0x93))
        {
            return true;
        }

        return false;
    }

    /**
     * Uses the isJpegNonHierarchical set plus 0x81, 0x91 and 0x93, so it overlaps isJpegPart2 at
     * 0x81 and isJpeg2000 at 0x91 and 0x93.
     */
    public static boolean isLossyJpeg(int transferSyntax) {
        if ((transferSyntax == 0x50) ||
            (transferSyntax == 0x51) ||
            (transferSyntax == 0x52) ||
            (transferSyntax == 0x53) ||
            (transferSyntax == 0x54) ||
            (transferSyntax == 0x55) ||
            (transferSyntax == 0x56) ||
            
            (transferSyntax == 0x59) ||
            (transferSyntax == 0x60) ||
            (transferSyntax == 0x61) ||
            (transferSyntax == 0x62) ||
            (transferSyntax == 0x63) ||
            (transferSyntax == 0x64) ||
            (transferSyntax == 0x81) ||
            (transferSyntax == 0x91) ||
            (transferSyntax == 0x93))
        {
            return true;
        }

        return false;
    }

    /**
     * Covers 0x100 through 0x103, the same codes that getCompressionType puts in category 3.
     */
    public static boolean isMpeg(int transferSyntax) {
        if ((transferSyntax == 0x100) ||
            (transferSyntax == 0x101) ||
            (transferSyntax == 0x102) ||
            (transferSyntax == 0x103))
        {
            return true;
        }

        return false;
    }


}
