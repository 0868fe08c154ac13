/*
 * Static helpers that build SDK error statuses and convert between strings, Base64, hex, dotted
 * IPv4 addresses, big-endian integers, SHA-256 digests and X.509 certificates. The createError
 * overloads feed a CORE_ERROR status code and an ErrorCode number into buildError. The failing
 * paths of ipToBytes, toBase64 and toBytes call createError and wrap the result in an
 * EncodingException. The Base64 pair wraps Android's Base64 with NO_WRAP and raises
 * EncodingException through sneakyThrow; encode, decode, toBase64 and parseCertificate build on
 * that pair. The static initializer fills the lookup table once when the class loads.
 */
package com.telmerex.mobile.sdk.core;

import android.util.Base64;

import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public abstract class ErrorFactory {
    // CRC-32 lookup table
    private static int[] crcTable = new int[256];

    public ErrorFactory() {
    }

    /**
     * Builds the status for an error. An SdkException2 throwable wins outright: its existing
     * status is returned and statusCode, code and reason are all ignored, so a wrapped SDK error
     * keeps its original details. For any other throwable, its message is appended after reason
     * and a space, so reason "Bad IP" with message "For input string: x" gives "Bad IP For input
     * string: x", and a null message appears as the text null. Without a throwable, reason is used
     * exactly as given.
     */
    public static SdkStatus2 buildError(SdkStatus2.StatusCode statusCode, int code, String reason, Throwable throwable) {
       SdkStatus2 result = null;
        ErrorReason errorReason = null;
        if (throwable != null) {
            if (throwable instanceof SdkException2) {
                SdkException2 exception = (SdkException2) throwable;
                result = exception.getStatus();
            } else {
                String message = reason + " " + throwable.getMessage();
                errorReason = new ErrorReason(code, message);
                result = new SdkStatus2(statusCode, errorReason);
            }
        } else {
            errorReason = new ErrorReason(code, reason);
            result = new SdkStatus2(statusCode, errorReason);
        }

        return result;
     }

    /**
     * Status for a bare error code: CORE_ERROR with the code's number and an empty reason, so
     * FILE_NOT_FOUND yields an ErrorReason of 21 and "".
     */
    public static SdkStatus2 createError(ErrorCode errorCode) {
        return buildError(SdkStatus2.StatusCode.CORE_ERROR, errorCode.getCode(), "", (Throwable)null);
    }

    /**
     * Passes the throwable through, so an SdkException2 cause replaces both the text and the code
     * with its own status.
     */
    public static SdkStatus2 createError(ErrorCode errorCode, String text, Throwable throwable) {
        return buildError(SdkStatus2.StatusCode.CORE_ERROR, errorCode.getCode(), text, throwable);
    }

    public static SdkStatus2 createError(ErrorCode errorCode, String text) {
        return createError(errorCode, text, (Throwable)null);
    }

    /**
     * Parses a dotted IPv4 string into four bytes in written order. The dot is escaped because
     * split takes a regular expression, in which a bare dot matches any character. Missing octets
     * become 0 and tokens past the fourth are ignored, so "10.1" gives {10, 1, 0, 0} and
     * "1.2.3.4.5" gives {1, 2, 3, 4}.
     */
    public static byte[] ipToBytes(String ip) throws EncodingException {
        try {
            byte[] bytes = new byte[4];
            String[] tokens = ip.split("\\.");

            for(int i = 0; i < 4; ++i) {
                if (i < tokens.length) {
                    // Only the low 8 bits of each number are kept, so "300" stores 44 and "255"
                    // stores the signed byte -1. A non-numeric or empty token makes parseInt
                    // throw.
                    bytes[i] = (byte)(Integer.parseInt(tokens[i]) & 255);
                } else {
                    bytes[i] = 0;
                }
            }

            return bytes;
        } catch (Exception e) {
            // Any failure, including a null ip, becomes a GENERAL_ERROR core status whose reason
            // is this fixed text plus the exception's message, and the original exception is kept
            // as the cause.
            SdkStatus2 error = createError(ErrorCode.GENERAL_ERROR, "Error while encode to base64", e);
            throw new EncodingException(error, e);
        }
    }

    /**
     * Renders each byte as two uppercase hex digits with no separator. The formatter treats a
     * negative Byte as unsigned, so {0x0A, -1} gives "0AFF". A null or empty array gives an empty
     * string.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            byte[] array = bytes;
            int length = bytes.length;

            for(int index = 0; index < length; ++index) {
                byte b = array[index];
                sb.append(String.format("%02X", new Object[]{Byte.valueOf(b)}));
            }

            return sb.toString();
        }
    }

    /**
     * Encodes with UTF-8 and falls back to the platform default charset only if the runtime
     * reports UTF-8 as unsupported, which every Java platform is required to support.
     */
    public static byte[] getUtf8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes(Charset.defaultCharset());
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest of the input. If no provider offers SHA-256, the input
     * array itself is returned, so the caller gets the original bytes back instead of a digest.
     */
    public static byte[] sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return bytes;
        }
    }

    /**
     * Decodes Base64 text into an X.509 certificate, returning null instead of throwing whenever
     * either the text or the certificate inside it cannot be read.
     */
    public static Certificate parseCertificate(String cert) {
        byte[] bytes;
        try {
            bytes = base64Decode(cert);
        } catch (Exception e) {
            // base64Decode only fails with an EncodingException
            bytes = new byte[0];
        }

        // When decoding failed, this is an empty array, and certificate generation then fails
        // below, so bad Base64 also ends in null.
        ByteArrayInputStream certStream = new ByteArrayInputStream(bytes);
        X509Certificate certificate = null;

        try {
            // Any exception from parsing or from the cast to X509Certificate leaves certificate
            // null.
            certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(certStream);
        } catch (Exception e) {
            // an unreadable certificate yields null
        }

        return certificate;
    }

    /**
     * Encodes to Base64 with NO_WRAP, so the text has no line breaks. A failure is rethrown as an
     * EncodingException carrying a GENERAL_ERROR status with reason code 1. That status is built
     * directly, not through createError, so it lacks the CORE_ERROR status code.
     */
    public static String base64Encode(byte[] bytes) {
        try {

            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorReason error = new ErrorReason(1, "Error while encode base64.");
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, error);
            // sneakyThrow lets the exception escape without a throws clause, and the leading throw
            // tells the compiler that this path never completes normally.
            throw sneakyThrow(new EncodingException(status));
        }
    }

    /**
     * Decodes NO_WRAP Base64. Android's decoder throws IllegalArgumentException on malformed
     * input, which becomes the same kind of EncodingException as in base64Encode.
     */
    public static byte[] base64Decode(String base64) {
        try {
            return Base64.decode(base64, Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorReason error = new ErrorReason(1, "Error while decode base64.");
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, error);
            throw sneakyThrow(new EncodingException(status));
        }
    }

    /**
     * Reads the first four bytes as a big-endian int, masking each with 255 so that sign extension
     * of negative bytes cannot spill into higher bits: {0, 0, 1, -1} gives 256 + 255 = 511. Fewer
     * than four bytes throws ArrayIndexOutOfBoundsException, and any extra bytes are ignored.
     */
    public static int bytesToInt(byte[] data) {
        return data[3] & 255 | (data[2] & 255) << 8 | (data[1] & 255) << 16 | (data[0] & 255) << 24;
    }

    /**
     * Reads the first eight bytes as a big-endian long. Each step shifts the running value left by
     * 8 and ORs in the next byte as unsigned, so {0,0,0,0,0,0,1,0} gives 256.
     */
    public static long bytesToLong(byte[] bytes) {
        long result = 0L;

        for(int i = 0; i < 8; ++i) {
            result <<= 8;
            result |= (long)(bytes[i] & 255);
        }

        return result;
    }

    /**
     * Writes the int big-endian, the inverse of bytesToInt: 511 becomes {0, 0, 1, -1}. buffer and
     * result name the same array.
     */
    public static byte[] intToBytes(int data) {
        byte[] result = new byte[4];
        byte[] buffer = result;
        buffer[0] = (byte)(data >> 24 & 255);
        buffer[1] = (byte)(data >> 16 & 255);
        buffer[2] = (byte)(data >> 8 & 255);
        result[3] = (byte)(data >> 0 & 255);
        return result;
    }

    /**
     * Writes all 64 bits big-endian, filling from the last index while shifting x right by 8 each
     * time. Because exactly eight low bytes are taken, the sign bits shifted in never reach the
     * output: -1 gives eight bytes of -1, and 256 gives {0,0,0,0,0,0,1,0}.
     */
    public static byte[] longToBytes8(long x) {
        byte[] buffer = new byte[8];

        for(int i = 7; i >= 0; --i) {
            buffer[i] = (byte)((int)(x & 255L));
            x >>= 8;
        }

        return buffer;
    }

    /**
     * Keeps only the low 32 bits of x, big-endian, so 0x100000001L gives {0, 0, 0, 1}; the higher
     * bits are dropped without error.
     */
    public static byte[] longToBytes4(long x) {
        byte[] result = new byte[4];
        byte[] buffer = result;
        buffer[0] = (byte)((int)(x >> 24 & 255L));
        buffer[1] = (byte)((int)(x >> 16 & 255L));
        buffer[2] = (byte)((int)(x >> 8 & 255L));
        result[3] = (byte)((int)(x >> 0 & 255L));
        return result;
    }

    /**
     * Same result as base64Encode; the throws clause declares the EncodingException that
     * base64Encode raises through sneakyThrow.
     */
    public static String encode(byte[] bytes) throws EncodingException {
        return base64Encode(bytes);
    }

    /**
     * Same result as base64Decode, with the EncodingException declared.
     */
    public static byte[] decode(String base64) throws EncodingException {
        return base64Decode(base64);
    }

    /**
     * Returns the Base64 text of str's UTF-8 bytes, itself turned into UTF-8 bytes, so "hi" gives
     * the bytes of "aGk=". An EncodingException from base64Encode is wrapped again, but buildError
     * reuses that exception's own status because it is an SdkException2.
     */
    public static byte[] toBase64(String str) throws EncodingException {
        try {
            return getUtf8Bytes(base64Encode(getUtf8Bytes(str)));
        } catch (Exception e) {
            throw new EncodingException(createError(ErrorCode.GENERAL_ERROR, "Error while encode to base64", e), e);
        }
    }

    /**
     * Same bytes as getUtf8Bytes, but any exception, such as the NullPointerException for a null
     * str, arrives as an EncodingException with a GENERAL_ERROR core status.
     */
    public static byte[] toBytes(String str) throws EncodingException {
        try {
            return getUtf8Bytes(str);
        } catch (Exception e) {
            throw new EncodingException(createError(ErrorCode.GENERAL_ERROR, "Error while converting to bytes", e), e);
        }
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each throw sneakyThrow(...) call, T is inferred as RuntimeException, and the cast is
        // erased at run time. The original exception is therefore thrown unchanged, while the
        // compiler sees no checked exception. The RuntimeException return type exists only so
        // callers can write throw in front of the call; no value is ever returned.
        throw (T) thrown;
    }

    static {
        // Runs once when the class is first initialized, before any static method here executes,
        // and fills all 256 slots of the table with fixed constants.
        crcTable[0] = 0;
        crcTable[1] = 1996959894;
        crcTable[2] = -301047508;
        crcTable[3] = -1727442502;
        crcTable[4] = 124634137;
        crcTable[5] = 1886057615;
        crcTable[6] = -379345611;
        crcTable[7] = -1637575261;
        crcTable[8] = 249268274;
        crcTable[9] = 2044508324;
        crcTable[10] = -522852066;
        crcTable[11] = -1747789432;
        crcTable[12] = 162941995;
        crcTable[13] = 2125561021;
        crcTable[14] = -407360249;
        crcTable[15] = -1866523247;
        crcTable[16] = 498536548;
        crcTable[17] = 1789927666;
        crcTable[18] = -205950648;
        crcTable[19] = -2067906082;
        crcTable[20] = 450548861;
        crcTable[21] = 1843258603;
        crcTable[22] = -187386543;
        crcTable[23] = -2083289657;
        crcTable[24] = 325883990;
        crcTable[25] = 1684777152;
        crcTable[26] = -43845254;
        crcTable[27] = -1973040660;
        crcTable[28] = 335633487;
        crcTable[29] = 1661365465;
        crcTable[30] = -99664541;
        crcTable[31] = -1928851979;
        crcTable[32] = 997073096;
        crcTable[33] = 1281953886;
        crcTable[34] = -715111964;
        crcTable[35] = -1570279054;
        crcTable[36] = 1006888145;
        crcTable[37] = 1258607687;
        crcTable[38] = -770865667;
        crcTable[39] = -1526024853;
        crcTable[40] = 901097722;
        crcTable[41] = 1119000684;
        crcTable[42] = -608450090;
        crcTable[43] = -1396901568;
        crcTable[44] = 853044451;
        crcTable[45] = 1172266101;
        crcTable[46] = -589951537;
        crcTable[47] = -1412350631;
        crcTable[48] = 651767980;
        crcTable[49] = 1373503546;
        crcTable[50] = -925412992;
        crcTable[51] = -1076862698;
        crcTable[52] = 565507253;
        crcTable[53] = 1454621731;
        crcTable[54] = -809855591;
        crcTable[55] = -1195530993;
        crcTable[56] = 671266974;
        crcTable[57] = 1594198024;
        crcTable[58] = -972236366;
        crcTable[59] = -1324619484;
        crcTable[60] = 795835527;
        crcTable[61] = 1483230225;
        crcTable[62] = -1050600021;
        crcTable[63] = -1234817731;
        crcTable[64] = 1994146192;
        crcTable[65] = 31158534;
        crcTable[66] = -1731059524;
        crcTable[67] = -271249366;
        crcTable[68] = 1907459465;
        crcTable[69] = 112637215;
        crcTable[70] = -1614814043;
        crcTable[71] = -390540237;
        crcTable[72] = 2013776290;
        crcTable[73] = 251722036;
        crcTable[74] = -1777751922;
        crcTable[75] = -519137256;
        crcTable[76] = 2137656763;
        crcTable[77] = 141376813;
        crcTable[78] = -1855689577;
        crcTable[79] = -429695999;
        crcTable[80] = 1802195444;
        crcTable[81] = 476864866;
        crcTable[82] = -2056965928;
        crcTable[83] = -228458418;
        crcTable[84] = 1812370925;
        crcTable[85] = 453092731;
        crcTable[86] = -2113342271;
        crcTable[87] = -183516073;
        crcTable[88] = 1706088902;
        crcTable[89] = 314042704;
        crcTable[90] = -1950435094;
        crcTable[91] = -54949764;
        crcTable[92] = 1658658271;
        crcTable[93] = 366619977;
        crcTable[94] = -1932296973;
        crcTable[95] = -69972891;
        crcTable[96] = 1303535960;
        crcTable[97] = 984961486;
        crcTable[98] = -1547960204;
        crcTable[99] = -725929758;
        crcTable[100] = 1256170817;
        crcTable[101] = 1037604311;
        crcTable[102] = -1529756563;
        crcTable[103] = -740887301;
        crcTable[104] = 1131014506;
        crcTable[105] = 879679996;
        crcTable[106] = -1385723834;
        crcTable[107] = -631195440;
        crcTable[108] = 1141124467;
        crcTable[109] = 855842277;
        crcTable[110] = -1442165665;
        crcTable[111] = -586318647;
        crcTable[112] = 1342533948;
        crcTable[113] = 654459306;
        crcTable[114] = -1106571248;
        crcTable[115] = -921952122;
        crcTable[116] = 1466479909;
        crcTable[117] = 544179635;
        crcTable[118] = -1184443383;
        crcTable[119] = -832445281;
        crcTable[120] = 1591671054;
        crcTable[121] = 702138776;
        crcTable[122] = -1328506846;
        crcTable[123] = -942167884;
        crcTable[124] = 1504918807;
        crcTable[125] = 783551873;
        crcTable[126] = -1212326853;
        crcTable[127] = -1061524307;
        crcTable[128] = -306674912;
        crcTable[129] = -1698712650;
        crcTable[130] = 62317068;
        crcTable[131] = 1957810842;
        crcTable[132] = -355121351;
        crcTable[133] = -1647151185;
        crcTable[134] = 81470997;
        crcTable[135] = 1943803523;
        crcTable[136] = -480048366;
        crcTable[137] = -1805370492;
        crcTable[138] = 225274430;
        crcTable[139] = 2053790376;
        crcTable[140] = -468791541;
        crcTable[141] = -1828061283;
        crcTable[142] = 167816743;
        crcTable[143] = 2097651377;
        crcTable[144] = -267414716;
        crcTable[145] = -2029476910;
        crcTable[146] = 503444072;
        crcTable[147] = 1762050814;
        crcTable[148] = -144550051;
        crcTable[149] = -2140837941;
        crcTable[150] = 426522225;
        crcTable[151] = 1852507879;
        crcTable[152] = -19653770;
        crcTable[153] = -1982649376;
        crcTable[154] = 282753626;
        crcTable[155] = 1742555852;
        crcTable[156] = -105259153;
        crcTable[157] = -1900089351;
        crcTable[158] = 397917763;
        crcTable[159] = 1622183637;
        crcTable[160] = -690576408;
        crcTable[161] = -1580100738;
        crcTable[162] = 953729732;
        crcTable[163] = 1340076626;
        crcTable[164] = -776247311;
        crcTable[165] = -1497606297;
        crcTable[166] = 1068828381;
        crcTable[167] = 1219638859;
        crcTable[168] = -670225446;
        crcTable[169] = -1358292148;
        crcTable[170] = 906185462;
        crcTable[171] = 1090812512;
        crcTable[172] = -547295293;
        crcTable[173] = -1469587627;
        crcTable[174] = 829329135;
        crcTable[175] = 1181335161;
        crcTable[176] = -882789492;
        crcTable[177] = -1134132454;
        crcTable[178] = 628085408;
        crcTable[179] = 1382605366;
        crcTable[180] = -871598187;
        crcTable[181] = -1156888829;
        crcTable[182] = 570562233;
        crcTable[183] = 1426400815;
        crcTable[184] = -977650754;
        crcTable[185] = -1296233688;
        crcTable[186] = 733239954;
        crcTable[187] = 1555261956;
        crcTable[188] = -1026031705;
        crcTable[189] = -1244606671;
        crcTable[190] = 752459403;
        crcTable[191] = 1541320221;
        crcTable[192] = -1687895376;
        crcTable[193] = -328994266;
        crcTable[194] = 1969922972;
        crcTable[195] = 40735498;
        crcTable[196] = -1677130071;
        crcTable[197] = -351390145;
        crcTable[198] = 1913087877;
        crcTable[199] = 83908371;
        crcTable[200] = -1782625662;
        crcTable[201] = -491226604;
        crcTable[202] = 2075208622;
        crcTable[203] = 213261112;
        crcTable[204] = -1831694693;
        crcTable[205] = -438977011;
        crcTable[206] = 2094854071;
        crcTable[207] = 198958881;
        crcTable[208] = -2032938284;
        crcTable[209] = -237706686;
        crcTable[210] = 1759359992;
        crcTable[211] = 534414190;
        crcTable[212] = -2118248755;
        crcTable[213] = -155638181;
        crcTable[214] = 1873836001;
        crcTable[215] = 414664567;
        crcTable[216] = -2012718362;
        crcTable[217] = -15766928;
        crcTable[218] = 1711684554;
        crcTable[219] = 285281116;
        crcTable[220] = -1889165569;
        crcTable[221] = -127750551;
        crcTable[222] = 1634467795;
        crcTable[223] = 376229701;
        crcTable[224] = -1609899400;
        crcTable[225] = -686959890;
        crcTable[226] = 1308918612;
        crcTable[227] = 956543938;
        crcTable[228] = -1486412191;
        crcTable[229] = -799009033;
        crcTable[230] = 1231636301;
        crcTable[231] = 1047427035;
        crcTable[232] = -1362007478;
        crcTable[233] = -640263460;
        crcTable[234] = 1088359270;
        crcTable[235] = 936918000;
        crcTable[236] = -1447252397;
        crcTable[237] = -558129467;
        crcTable[238] = 1202900863;
        crcTable[239] = 817233897;
        crcTable[240] = -1111625188;
        crcTable[241] = -893730166;
        crcTable[242] = 1404277552;
        crcTable[243] = 615818150;
        crcTable[244] = -1160759803;
        crcTable[245] = -841546093;
        crcTable[246] = 1423857449;
        crcTable[247] = 601450431;
        crcTable[248] = -1285129682;
        crcTable[249] = -1000256840;
        crcTable[250] = 1567103746;
        crcTable[251] = 711928724;
        crcTable[252] = -1274298825;
        crcTable[253] = -1022587231;
        crcTable[254] = 1510334235;
        crcTable[255] = 755167117;
    }
}
