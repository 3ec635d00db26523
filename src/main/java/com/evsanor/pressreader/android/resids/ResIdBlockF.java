/*
 * Gives names to int resource ids. Most of them are literal values in letter-keyed groups: for
 * each letter there is an unsuffixed field plus 0- and 1-suffixed fields, split into an Upper set
 * and a Lower set. The last block takes its values from the generated R class instead. The class
 * has no methods and no state beyond these static finals, so reading a field is its only use.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

/**
 * Each literal field is a static final int with a constant initializer, so Java copies its value
 * into every class that reads it. A changed literal reaches a caller only after that caller is
 * recompiled, and these fields can also serve as switch case labels. The class is final and
 * declares no constructor, so Java supplies a public no-argument one, though an instance would
 * carry no state.
 */
public final class ResIdBlockF {

    /**
     * In both the Upper and Lower sets, each of the three series rises in value from A to Z. The
     * series also sit in separate, non-overlapping bands, from lowest to highest: Lower
     * unsuffixed, Upper unsuffixed, Lower 0, Upper 0, Lower 1, Upper 1.
     */
    public static final int resUpperA0 = 2131362793;
    public static final int resUpperA1 = 2131363423;
    /**
     * resUpperA is below both resUpperA0 and resUpperA1. Because of the band order, the unsuffixed
     * value is the smallest and the 1-suffixed value the largest in every letter group.
     */
    public static final int resUpperA = 2131362091;

    public static final int resUpperB0 = 2131362888;
    public static final int resUpperB1 = 2131363424;
    public static final int resUpperB = 2131362092;

    public static final int resUpperC0 = 2131362889;
    public static final int resUpperC1 = 2131363428;
    public static final int resUpperC = 2131362145;

    public static final int resUpperD0 = 2131362890;
    public static final int resUpperD1 = 2131363450;
    public static final int resUpperD = 2131362162;

    public static final int resUpperE0 = 2131362896;
    public static final int resUpperE1 = 2131363451;
    public static final int resUpperE = 2131362207;

    public static final int resUpperF0 = 2131362897;
    public static final int resUpperF1 = 2131363465;
    public static final int resUpperF = 2131362208;

    public static final int resUpperG0 = 2131362899;
    public static final int resUpperG1 = 2131363492;
    public static final int resUpperG = 2131362231;

    public static final int resUpperH0 = 2131362902;
    public static final int resUpperH1 = 2131363617;
    public static final int resUpperH = 2131362235;

    public static final int resUpperI0 = 2131362903;
    public static final int resUpperI1 = 2131363620;
    public static final int resUpperI = 2131362236;

    public static final int resUpperJ0 = 2131362904;
    public static final int resUpperJ1 = 2131363622;
    public static final int resUpperJ = 2131362245;

    public static final int resUpperK0 = 2131362905;
    public static final int resUpperK1 = 2131363623;
    public static final int resUpperK = 2131362271;

    public static final int resUpperL0 = 2131362906;
    public static final int resUpperL1 = 2131363624;
    public static final int resUpperL = 2131362272;

    public static final int resUpperM0 = 2131362907;
    public static final int resUpperM1 = 2131363625;
    public static final int resUpperM = 2131362277;

    public static final int resUpperN0 = 2131362908;
    public static final int resUpperN1 = 2131363626;
    public static final int resUpperN = 2131362279;

    public static final int resUpperO0 = 2131362909;
    public static final int resUpperO1 = 2131363628;
    public static final int resUpperO = 2131362286;

    public static final int resUpperP0 = 2131362911;
    public static final int resUpperP1 = 2131363629;
    public static final int resUpperP = 2131362288;

    public static final int resUpperQ0 = 2131362912;
    public static final int resUpperQ1 = 2131363630;
    public static final int resUpperQ = 2131362289;

    public static final int resUpperR0 = 2131362934;
    public static final int resUpperR1 = 2131363632;
    public static final int resUpperR = 2131362291;

    public static final int resUpperS0 = 2131362955;
    public static final int resUpperS1 = 2131363638;
    public static final int resUpperS = 2131362292;

    public static final int resUpperT0 = 2131362961;
    public static final int resUpperT1 = 2131363641;
    public static final int resUpperT = 2131362294;

    public static final int resUpperU0 = 2131362967;
    /**
     * resUpperU1 holds the highest literal value in the class.
     */
    public static final int resUpperU1 = 2131363654;
    public static final int resUpperU = 2131362308;

    /**
     * From V to Z the Upper set has only the 0-suffixed and unsuffixed fields; its 1-suffixed
     * series ends at resUpperU1.
     */
    public static final int resUpperV0 = 2131362968;
    public static final int resUpperV = 2131362341;

    public static final int resUpperW0 = 2131362969;
    public static final int resUpperW = 2131362347;

    public static final int resUpperX0 = 2131362970;
    public static final int resUpperX = 2131362349;

    public static final int resUpperY0 = 2131363053;
    public static final int resUpperY = 2131362350;

    public static final int resUpperZ0 = 2131363054;
    public static final int resUpperZ = 2131362351;

    /**
     * Every letter in the Lower set has all three fields, 78 in total, compared with 73 in the
     * Upper set.
     */
    public static final int resLowerA0 = 2131362352;
    public static final int resLowerA1 = 2131363055;
    /**
     * resLowerA holds the lowest literal value in the class.
     */
    public static final int resLowerA = 2131361943;

    public static final int resLowerB0 = 2131362370;
    public static final int resLowerB1 = 2131363057;
    public static final int resLowerB = 2131361946;

    public static final int resLowerC0 = 2131362396;
    public static final int resLowerC1 = 2131363071;
    public static final int resLowerC = 2131361947;

    public static final int resLowerD0 = 2131362431;
    public static final int resLowerD1 = 2131363114;
    public static final int resLowerD = 2131361948;

    public static final int resLowerE0 = 2131362433;
    public static final int resLowerE1 = 2131363115;
    public static final int resLowerE = 2131361949;

    public static final int resLowerF0 = 2131362435;
    public static final int resLowerF1 = 2131363222;
    public static final int resLowerF = 2131361951;

    public static final int resLowerG0 = 2131362462;
    public static final int resLowerG1 = 2131363223;
    public static final int resLowerG = 2131361952;

    public static final int resLowerH0 = 2131362514;
    public static final int resLowerH1 = 2131363224;
    public static final int resLowerH = 2131361953;

    public static final int resLowerI0 = 2131362558;
    public static final int resLowerI1 = 2131363225;
    public static final int resLowerI = 2131361954;

    public static final int resLowerJ0 = 2131362559;
    public static final int resLowerJ1 = 2131363232;
    public static final int resLowerJ = 2131361955;

    public static final int resLowerK0 = 2131362566;
    public static final int resLowerK1 = 2131363243;
    public static final int resLowerK = 2131361956;

    public static final int resLowerL0 = 2131362588;
    public static final int resLowerL1 = 2131363244;
    public static final int resLowerL = 2131361957;

    public static final int resLowerM0 = 2131362598;
    public static final int resLowerM1 = 2131363257;
    public static final int resLowerM = 2131361958;

    public static final int resLowerN0 = 2131362634;
    public static final int resLowerN1 = 2131363305;
    public static final int resLowerN = 2131361960;

    public static final int resLowerO0 = 2131362641;
    public static final int resLowerO1 = 2131363306;
    public static final int resLowerO = 2131361961;

    public static final int resLowerP0 = 2131362642;
    public static final int resLowerP1 = 2131363311;
    public static final int resLowerP = 2131361962;

    public static final int resLowerQ0 = 2131362644;
    public static final int resLowerQ1 = 2131363312;
    public static final int resLowerQ = 2131361963;

    public static final int resLowerR0 = 2131362742;
    public static final int resLowerR1 = 2131363313;
    public static final int resLowerR = 2131361976;

    public static final int resLowerS0 = 2131362758;
    public static final int resLowerS1 = 2131363314;
    public static final int resLowerS = 2131361977;

    public static final int resLowerT0 = 2131362759;
    public static final int resLowerT1 = 2131363317;
    public static final int resLowerT = 2131361981;

    public static final int resLowerU0 = 2131362763;
    public static final int resLowerU1 = 2131363318;
    public static final int resLowerU = 2131361984;

    public static final int resLowerV0 = 2131362764;
    public static final int resLowerV1 = 2131363319;
    public static final int resLowerV = 2131361991;

    public static final int resLowerW0 = 2131362772;
    public static final int resLowerW1 = 2131363320;
    public static final int resLowerW = 2131362005;

    public static final int resLowerX0 = 2131362788;
    public static final int resLowerX1 = 2131363321;
    public static final int resLowerX = 2131362007;

    public static final int resLowerY0 = 2131362789;
    public static final int resLowerY1 = 2131363322;
    public static final int resLowerY = 2131362008;

    public static final int resLowerZ0 = 2131362790;
    public static final int resLowerZ1 = 2131363353;
    /**
     * resLowerZ ends the Lower unsuffixed band, and the next band starts at resUpperA.
     */
    public static final int resLowerZ = 2131362086;

    // Names the callers use, valued from R.
    public static final int addressLine = R.id.addressLine;
    /**
     * These fields copy R.id fields, so their values follow whatever ids the generated R class
     * holds instead of fixed literals. Each field name matches its R.id name except
     * countrySpinner.
     */
    public static final int billingInfoClose = R.id.billingInfoClose;
    public static final int billingInfoContent = R.id.billingInfoContent;
    public static final int billingInfoForm = R.id.billingInfoForm;
    public static final int cardCvv = R.id.cardCvv;
    public static final int cardHolderName = R.id.cardHolderName;
    public static final int cardNumber = R.id.cardNumber;
    public static final int cardType = R.id.cardType;
    public static final int city = R.id.city;
    public static final int countryLabel = R.id.countryLabel;
    /**
     * Named countrySpinner here but read from R.id.country, so the matching R entry is country.
     */
    public static final int countrySpinner = R.id.country;
    public static final int expiryLabel = R.id.expiryLabel;
    public static final int expiryMonth = R.id.expiryMonth;
    public static final int expiryYear = R.id.expiryYear;
    public static final int labeledEditError = R.id.labeledEditError;
    public static final int labeledEditInput = R.id.labeledEditInput;
    public static final int labeledEditLabel = R.id.labeledEditLabel;
    public static final int postalCode = R.id.postalCode;
    public static final int province = R.id.province;
    public static final int spinnerFocusTarget = R.id.spinnerFocusTarget;
    public static final int spinnerText = R.id.spinnerText;
    public static final int subscriptionInfo = R.id.subscriptionInfo;
}
