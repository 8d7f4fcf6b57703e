package com.cydeto.Utils;

import java.util.ArrayList;

public class GetSetShareOnStatus {

    boolean facebook, twitter, cydeto;

    /**
     * Packs the flags as bits cydeto, twitter, facebook, from high to low. For example, facebook
     * and cydeto gives "101", which is 5.
     */
    public static int getIntShareStatus(boolean facebook, boolean twitter, boolean cydeto)
    {
        String bitStr = cydeto? "1":"0";
        bitStr += twitter? "1":"0";
        bitStr += facebook? "1":"0";
        return Integer.parseInt(bitStr, 2);
    }

    public static ArrayList<Boolean> getBoolShareStatus(int input)
    {
        // "number convert to binary:"
        String binaryStr = Integer.toBinaryString( input );
        // Pad to at least 3 bits.
        if (binaryStr.length() < 2)
            binaryStr = "0" + binaryStr;
        if (binaryStr.length() < 3)
            binaryStr = "0" + binaryStr;
        // For input 0 to 7, index 0 is facebook, 1 twitter and 2 cydeto. For example, 5 gives
        // [true, false, true].
        ArrayList<Boolean> result = new ArrayList<>();
        int number;
        for (int i = 0; i < 3; i++) {
            number = Character.getNumericValue(binaryStr.charAt(2 - i));
            result.add(number == 1? true : false);
        }

        return result;
    }

}
