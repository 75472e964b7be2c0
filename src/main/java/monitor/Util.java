package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;

import monitor.misc.NumberFormat;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// This class provides miscellaneous useful methods for various purposes.
public class Util
{
    // Reverses the order of the lowest numBytes bytes of the value (sign-extending if needed)
    // and returns the result as a non-negative number.
    public static BigInteger flipBytes(BigInteger value, int numBytes)
    {
        byte[] valueBytes = value.toByteArray();
        // Bytes past the value's own length are filled with this, so -1 with numBytes 2 becomes
        // 0xffff.
        byte signByte = (byte) ((valueBytes.length > 0 && (valueBytes[0] & 0x80) != 0) ? 0xff : 0);

        // Index 0 is left for the sign byte. Bytes of the value above numBytes are dropped.
        byte[] flippedBytes = new byte[numBytes + 1];

        int flipIndex = 1;
        int valueIndex = valueBytes.length - 1;

        while (flipIndex <= numBytes)
        {
            // This walks the value from its lowest byte, which lands at the top of the result.
            // 0x1234 with numBytes 4 gives 0x34120000.
            flippedBytes[flipIndex] = (valueIndex >= 0) ? valueBytes[valueIndex] : signByte;
            flipIndex++;
            valueIndex--;
        }

        // Leading zero byte keeps the result non-negative.
        flippedBytes[0] = 0;

        return new BigInteger(flippedBytes);
    }

    public static String convertToString(BigInteger value, int numBytes, NumberFormat numberFormat, boolean pad, boolean prefix)
    {
        return convertToString(value, numBytes, numberFormat.getRadix(), numberFormat.isSigned(), pad, prefix ? numberFormat.getPrefix() : null);
    }

    // Converts the value to a string, interpreting it as a signed or unsigned number of numBytes
    // bytes, optionally zero-padded to the full width and prefixed.
    public static String convertToString(BigInteger value, int numBytes, int radix, boolean signed, boolean pad, String prefix)
    {
        if (!signed)
        {
            if (value.signum() < 0)
            {
                // Unsigned: a negative value wraps into range. For example, -1 with 2 bytes gives
                // 65536 - 1 = 65535.
                value = BigInteger.ONE.shiftLeft(numBytes * 8).add(value);
            }
        }
        else
        {
            // Signed: values at or above 2^(8*numBytes-1) read as negative. For example, 0xffff
            // with 2 bytes gives 65535 - 65536 = -1.
            if (value.compareTo(BigInteger.ONE.shiftLeft(numBytes* 8 - 1)) >= 0)
            {
                value = value.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
            }
        }

        boolean negative = (value.signum() < 0);
        // Digits come from the magnitude. Padding, then the prefix, then the minus sign are
        // inserted in front, giving "-", prefix, zeros, digits.
        value = value.abs();

        StringBuilder builder = new StringBuilder(value.toString(radix));

        if (pad)
        {
            // This is the digit count of the largest unsigned value, 2^(8*numBytes)-1. 4 bytes in
            // radix 16 gives ceil(7.99..) = 8, and in radix 10 gives ceil(9.63) = 10.
            int requiredLength = (int) Math.ceil(Math.log(Math.pow(2, numBytes * 8) - 1) / Math.log(radix));

            while (builder.length() < requiredLength)
            {
                builder.insert(0, '0');
            }
        }

        if (prefix != null)
        {
            builder.insert(0, prefix);
        }

        if (negative)
        {
            builder.insert(0, '-');
        }

        return builder.toString();
    }

    public static BigInteger convertFromString(String str, int numBytes, NumberFormat numberFormat)
    {
        return convertFromString(str, numBytes, numberFormat.getRadix(), numberFormat.isSigned());
    }

    // Parses the string and interprets the result as a signed or unsigned number of numBytes bytes.
    public static BigInteger convertFromString(String str, int numBytes, int radix, boolean signed)
    {
        // No prefix is stripped, so the string may hold only an optional sign and digits of the
        // radix. Anything else throws NumberFormatException.
        BigInteger value = new BigInteger(str, radix);

        if (!signed)
        {
            if (value.signum() < 0)
            {
                // This is the same range mapping as convertToString, so "-1" unsigned with 2 bytes
                // gives 65535.
                value = BigInteger.ONE.shiftLeft(numBytes * 8).add(value);
            }
        }
        else
        {
            if (value.compareTo(BigInteger.ONE.shiftLeft(numBytes * 8 - 1)) >= 0)
            {
                value = value.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
            }
        }

        return value;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public static String intToHex(int i, int minWidth)
    {
        // Negative values come out as unsigned digits, so -1 gives "ffffffff". minWidth only pads
        // and never truncates.
        String hex = Integer.toHexString(i);

        while (hex.length() < minWidth)
        {
            hex = "0" + hex;
        }

        return hex;
    }

    public static int hexToInt(String hex)
    {
        // valueOf accepts only the int range with an optional minus sign, so "ffffffff" throws
        // NumberFormatException.
        return Integer.valueOf(hex, 16);
    }

    public static String longToHex(long l, int minWidth)
    {
        String hex = Long.toHexString(l);

        while (hex.length() < minWidth)
        {
            hex = "0" + hex;
        }

        return hex;
    }

    public static String longToOctal(long l, int minWidth)
    {
        String oct = Long.toOctalString(l);

        while (oct.length() < minWidth)
        {
            oct = "0" + oct;
        }

        return oct;
    }

    public static String longToBinary(long l, int minWidth)
    {
        String bin = Long.toBinaryString(l);

        while (bin.length() < minWidth)
        {
            bin = "0" + bin;
        }

        return bin;
    }

    public static long hexToLong(String hex)
    {
        return Long.valueOf(hex, 16);
    }

    public static long octToLong(String oct)
    {
        return Long.valueOf(oct, 8);
    }

    public static long binaryToLong(String bin)
    {
        return Long.valueOf(bin, 2);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Swaps the bytes in the specified long so they are in the opposite endian order. (32-bit)
    public static long swapEndianess32(long value)
    {
        long swappedValue = 0;

        for (int i = 0; i < 4; i++)
        {
            swappedValue <<= 8;
            swappedValue |= value & 0xff;
            // Only the low 4 bytes are used, so the result is always in 0..0xffffffff. For
            // example, 0x11223344 gives 0x44332211.
            value >>= 8;
        }

        return swappedValue;
    }

    // Swaps the bytes in the specified int so they are in the opposite endian order. (32-bit)
    public static int swapEndianess32(int value)
    {
        int swappedValue = 0;

        for (int i = 0; i < 4; i++)
        {
            swappedValue <<= 8;
            swappedValue |= value & 0xff;
            // Here the top byte of the result becomes the sign bit. 0xff gives 0xff000000, which
            // is negative.
            value >>= 8;
        }

        return swappedValue;
    }

    // Swaps the bytes in the specified int so they are in the opposite endian order. (16-bit)
    public static int swapEndianess16(int value)
    {
        int swappedValue = 0;

        for (int i = 0; i < 2; i++)
        {
            swappedValue <<= 8;
            swappedValue |= value & 0xff;
            // Bits above the low 2 bytes are dropped, so 0x1234 gives 0x3412.
            value >>= 8;
        }

        return swappedValue;
    }

    // Returns whether or not the specified value is a power of 2.
    public static boolean isPowerOf2(int value)
    {
        // Zero counts as a power of 2 here.
        if (value == 0)
        {
            return true;
        }

        for (;;)
        {
            // Trailing zeros are shifted out up to the first set bit, which is then dropped, and
            // only zero may remain. 12 (1100b) leaves 1, so the result is false. Negative values
            // keep their sign bits under >> and end as -1, so they give false.
            if ((value & 1) == 1)
            {
                value >>= 1;
                break;
            }

            value >>= 1;
        }

        return value == 0;
    }

    // Returns whether or not the specified value is a power of 2.
    public static boolean isPowerOf2(long value)
    {
        if (value == 0)
        {
            return true;
        }

        for (;;)
        {
            if ((value & 1) == 1)
            {
                value >>= 1;
                break;
            }

            value >>= 1;
        }

        return value == 0;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Copies the specified file to new file at the specified destination.
    public static void copyFile(String src, String dest) throws IOException
    {
        File srcFile = new File(src);
        File destFile = new File(dest);

        FileChannel in = null, out = null;

        try
        {
            in = new FileInputStream(srcFile).getChannel();
            // The source is opened first, so if opening dest fails, finally still closes the
            // source channel. FileOutputStream truncates an existing dest file.
            out = new FileOutputStream(destFile).getChannel();

            long size = in.size();
            long position = 0;
            long count;

            while (position < size && (count = in.transferTo(position, size - position, out)) > 0)
            {
                position += count;
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }

            if (out != null)
            {
                out.close();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Keep class from being instantiated.
    private Util()
    {
        // Nothing to do.
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
}
