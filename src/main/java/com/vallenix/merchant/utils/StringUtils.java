/*
 * Text helpers for blank checks, first-letter indexing of Chinese text through pinyin4j, yes/no
 * and 0/1 conversions, checks on mobile numbers, VINs, prices and mileage, image URL rewriting,
 * and two InputFilters for edit fields. The price and mileage checks compare against constants
 * scaled by 10000. The filters follow the InputFilter contract: null keeps the input, an empty
 * string drops it and any other value replaces it.
 */
package com.vallenix.merchant.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.vallenix.merchant.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class StringUtils {
    private static final String YES = "yes";
    private static final String NO = "no";
    //严格按照手机号的格式
    private static final Pattern mobilePattern = Pattern.compile("^[1][0-9]{10}$");
    private static String chinaMobiles="GT-I9508V,SM-N9008";
    /**
     * Both limits are in units of 1/10000 of the parsed input, so prices must be under 1000 and
     * mileage under 100.
     */
    public final static long MAX_PRICE = 10000000L;
    private final static long MAX_MILEAGE = 1000000L;

    public static boolean hasText(String value) {
        // Whitespace-only text counts as empty.
        return value != null && !"".equals(value.trim());
    }

    public static char getFirstLetterOfPinyin(String source) {
        // Blank input maps to '0'. For text pinyin4j cannot read, such as "apple", the lookup
        // yields no readings, the indexing throws and the catch gives 'A'.
        if (!hasText(source)) return '0';
        char pinyinLetter;
        try {
            // This character always maps to 'C' instead of the first reading pinyin4j lists.
            if(source.startsWith("长")) pinyinLetter = 'C';
            else{
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(source.subSequence(0, 1).charAt(0));
                pinyinLetter = ("" + pinyins[0].charAt(0)).toUpperCase().charAt(0);
            }
        } catch (Exception e) {
            pinyinLetter = ("" + source).toUpperCase().charAt(0);
        }
        return pinyinLetter;
    }

    public static String getFirstPinyinLetterAsString(String source) {
        String pinyinLetter;
        try {
            // There is no blank check: null yields "N" from the text "null", and an empty source
            // throws from the fallback.
            pinyinLetter = PinyinHelper.toHanyuPinyinStringArray(source.subSequence(0, 1).charAt(0))[0].substring(0, 1).toUpperCase();
        } catch (Exception e) {
            pinyinLetter = ("" + source).toUpperCase().substring(0, 1).toUpperCase();
        }

        return pinyinLetter;
    }

    public static List<String> split(String displayValue, String token) {
        List<String> results = new ArrayList<>();
        // The token is a set of delimiter characters, and adjacent delimiters yield no empty
        // piece, so "a, b,,c" split on "," gives [a, b, c].
        StringTokenizer tokenizer = new StringTokenizer(displayValue, token);
        while (tokenizer.hasMoreElements()) {
            results.add(tokenizer.nextElement().toString().trim());
        }
        return results;
    }

    public static String boolToStringYesNo(boolean b) {
        return b ? YES : NO;
    }

    public static boolean yesNoToBool(String yesOrNo) {
        // Case-insensitive; null and any other text give false.
        return YES.equalsIgnoreCase(yesOrNo);
    }

    public static int boolToInt(boolean b) {
        return b ? 1 : 0;
    }

    public static boolean intToBool(int yesOrNo) {
        // Only 1 is true; 2 or -1 give false.
        return yesOrNo == 1;
    }

    public static boolean isHttpPath(String path) {
        // Prefix check, so https paths match too.
        return hasText(path) && path.startsWith("http");
    }

    public static String boolToDisplay(boolean b){
        return b ? "是" : "否";
    }

    public static boolean isValidMobile(String mobile){
        return mobilePattern.matcher(mobile).matches();
    }

    public static String findPhoneNumber(Context context, String text){
        // The pattern comes from a string resource and is compiled on each call. Only the first
        // match is returned, or null if none.
        Pattern p = Pattern.compile(context.getResources().getString(R.string.regula_phonenumber));
        Matcher m = p.matcher(text);

        String mobileNum = null;

        //查看是否是电话格式
        if (m.find()) {
            //提取手机号
            mobileNum = m.group();
        }

        return mobileNum;
    }

    public static boolean isLengthBetween(String desc, int start, int end) {
        return desc.length() >= start && desc.length() <= end;
    }

    public static boolean isValidVIN(String vin) {
        // Checks length only, not characters.
        return vin.length() == 17;
    }

    public static boolean isChinese(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {//do nothing!
        }

        char[] cs = text.toCharArray();
        for (char c : cs) {
            if (c > (char) 0 && c < '~') {
                return false;
            }
            if (c < ' ' && c > '@' &&
                    c < '[' && c > '`') {
                return false;
            }

        }
        return true;
    }

    public static String transformImageCdnUrl(String url, int width, int height, int quality) {
        url = url.replace("http://pic.dealer.example/", "http://cdn.dealer.example/");
        final String params = "?imageView2/1/w/%d/h/%d/q/%d";
        // Appends the image processing query, so 200, 150, 75 gives
        // "?imageView2/1/w/200/h/150/q/75".
        return url + String.format(params, width, height, quality);
    }

    public static boolean isValidPrice(String bidPrice) {
        try {
            BigDecimal bigDecimal = new BigDecimal(bidPrice);
            // Truncates to 2 decimals, then scales by 10000. "999.99" gives 9999900 and passes,
            // "1000" gives 10000000 and fails, and "0.001" gives 0 and fails. Non-numeric text
            // fails through the catch.
            long value = bigDecimal.setScale(2, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(10000)).longValue();
            return value > 0 && value < MAX_PRICE;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean isValidMileage(String mileage) {
        try {
            BigDecimal bigDecimal = new BigDecimal(mileage);
            long value = bigDecimal.setScale(2, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(10000)).longValue();
            // Same scaling as isValidPrice, checked against MAX_MILEAGE: "99.99" gives 999900 and
            // passes, while "100" fails.
            return value > 0 && value < MAX_MILEAGE;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean isChinaMobileCustomRom(String model){
        return true;
    }

    public static int toTenK(String price) {
        // Drops any fraction left after scaling, so "1.23456" gives 12345.
        return new BigDecimal(price).multiply(new BigDecimal(10000)).toBigInteger().intValue();
    }


    /**
     * Limits a decimal entry to maxInt integer digits and maxPrecision decimals. It picks a length
     * budget by whether dest already holds a dot and where, then lets keep trim the insertion to
     * it.
     */
    public static class LengthFilter implements InputFilter {

        private int mMaxInt;
        private int mMaxPrecision;

        public LengthFilter(int maxInt, int maxPrecision){
            mMaxInt = maxInt;
            mMaxPrecision = maxPrecision;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = null;
            int index = String.valueOf(dest).indexOf(".");
            if (index != -1) { // 已经有小数点了
                int pStart = index + 1;
                int intStart = 0;
                int intEnd = index - 1;
                if (pStart == dest.length()) { // 插入在小数点后面(干掉)
                    result = keep(mMaxInt, dest.length() - 1, intStart, intEnd, source, start, end);
                } else { //插入在小数点之间(干掉)
                    // Otherwise the whole text may hold maxInt digits, the dot and maxPrecision
                    // decimals.
                    result = keep(mMaxInt + 1 + mMaxPrecision, dest.length(), dstart, dend, source, start, end);
                }
            } else {// 还没小数点
                if (source.length() > 0 && source.charAt(0) == '.') {
                    // A source starting with a dot inserts only the dot.
                    result = ".";
                } else {
                    result = keep(mMaxInt, dest.length(), dstart, dend, source, start, end);
                }
            }

            return result;
        }

        private CharSequence keep(int max, int destLen, int dstart, int dend, CharSequence source, int start, int end) {
            CharSequence result = null;
            // Room left once the replaced range is removed. With max 5, dest "1234", an empty
            // range and source "678", this gives 1, so only "6" is kept.
            int keep = max - (destLen - (dend - dstart));
            if (keep <= 0) {
                result = "";
            } else if (keep >= end - start) {
                result = null; // 全部保留
            } else {
                keep += start;
                // Backs off one character rather than split a surrogate pair; if nothing would
                // remain, the insertion is dropped.
                if (Character.isHighSurrogate(source.charAt(keep - 1)) && --keep == start) {
                    result = "";
                } else {
                    result = source.subSequence(start, keep);
                }
            }

            return result;
        }
    }

    /**
     * The first character that is either I, O or Q in any case, or a lowercase letter, decides the
     * result. The former drops the whole insertion. The latter returns the whole range uppercased,
     * keeping spans when the source is Spanned. If neither occurs, null keeps the input.
     */
    public static class VINCharacterFilter implements InputFilter{
        @Override
        public CharSequence filter( CharSequence source, int start, int end,  Spanned dest, int dstart, int dend) {
            CharSequence result = null;

            for (int i = start; i < end; i++) {
                if (isNotAllowed(source.charAt(i))) {
                    result  = "";
                    break ;
                }

                if(Character.isLowerCase(source.charAt(i))){
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toUpperCase();

                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source,start,end,null,sp,0);
                        result = sp;
                        break;
                    } else {
                        result = s;
                        break;
                    }
                }
            }

            return  result;
        }

        private boolean isNotAllowed(char c){
            return c=='i' || c == 'I'
                    ||c=='o' || c == 'O'
                    ||c=='q' || c == 'Q';
        }
    }
}
