package com.evsanor.pressreader.android.resources;

/**
 * These are compile-time constants, so code that uses them inlines the values. Changing one needs
 * every user recompiled.
 */
public final class ViewIds {

  public static final int viewIdA = 2131362232;

  public static final int viewIdA0 = 2131362630;

  public static final int viewIdA1 = 2131363015;

  public static final int viewIdA2 = 2131363444;

  public static final int viewIdB = 2131362234;

  public static final int viewIdB0 = 2131362632;

  public static final int viewIdB1 = 2131363016;

  public static final int viewIdB2 = 2131363445;

  public static final int viewIdC = 2131362251;

  public static final int viewIdC0 = 2131362643;

  public static final int viewIdC1 = 2131363017;

  public static final int viewIdC2 = 2131363446;

  public static final int viewIdD = 2131362259;

  public static final int viewIdD0 = 2131362645;

  public static final int viewIdD1 = 2131363018;

  public static final int viewIdD2 = 2131363447;

  public static final int viewIdE = 2131362270;

  public static final int viewIdE0 = 2131362675;

  public static final int viewIdE1 = 2131363019;

  public static final int viewIdE2 = 2131363449;

  public static final int viewIdF = 2131362278;

  public static final int viewIdF0 = 2131362702;

  public static final int viewIdF1 = 2131363021;

  public static final int viewIdF2 = 2131363457;

  public static final int viewIdG = 2131362308;

  public static final int viewIdG0 = 2131362703;

  public static final int viewIdG1 = 2131363022;

  public static final int viewIdG2 = 2131363460;

  public static final int viewIdH = 2131362312;

  public static final int viewIdH0 = 2131362752;

  public static final int viewIdH1 = 2131363023;

  public static final int viewIdH2 = 2131363465;

  public static final int viewIdI = 2131362319;

  public static final int viewIdI0 = 2131362753;

  public static final int viewIdI1 = 2131363025;

  public static final int viewIdI2 = 2131363466;

  public static final int viewIdJ = 2131362321;

  public static final int viewIdJ0 = 2131362762;

  public static final int viewIdJ1 = 2131363026;

  public static final int viewIdJ2 = 2131363467;

  public static final int viewIdK = 2131362322;

  public static final int viewIdK0 = 2131362811;

  public static final int viewIdK1 = 2131363027;

  public static final int viewIdK2 = 2131363468;

  public static final int viewIdL = 2131362323;

  public static final int viewIdL0 = 2131362812;

  public static final int viewIdL1 = 2131363028;

  public static final int viewIdL2 = 2131363471;

  public static final int viewIdM = 2131362339;

  public static final int viewIdM0 = 2131362813;

  public static final int viewIdM1 = 2131363060;

  public static final int viewIdM2 = 2131363474;

  public static final int viewIdN = 2131362362;

  public static final int viewIdN0 = 2131362814;

  public static final int viewIdN1 = 2131363070;

  public static final int viewIdN2 = 2131363475;

  public static final int viewIdO = 2131362368;

  public static final int viewIdO0 = 2131362815;

  public static final int viewIdO1 = 2131363096;

  public static final int viewIdO2 = 2131363476;

  public static final int viewIdP = 2131362379;

  public static final int viewIdP0 = 2131362816;

  public static final int viewIdP1 = 2131363112;

  public static final int viewIdP2 = 2131363492;

  public static final int viewIdQ = 2131362385;

  public static final int viewIdQ0 = 2131362817;

  public static final int viewIdQ1 = 2131363115;

  public static final int viewIdQ2 = 2131363497;

  public static final int viewIdR = 2131362387;

  public static final int viewIdR0 = 2131362818;

  public static final int viewIdR1 = 2131363134;

  public static final int viewIdR2 = 2131363498;

  public static final int viewIdS = 2131362389;

  public static final int viewIdS0 = 2131362823;

  public static final int viewIdS1 = 2131363137;

  public static final int viewIdS2 = 2131363499;

  public static final int viewIdT = 2131362390;

  public static final int viewIdT0 = 2131362824;

  public static final int viewIdT1 = 2131363148;

  public static final int viewIdT2 = 2131363503;

  public static final int viewIdU = 2131362391;

  public static final int viewIdU0 = 2131362825;

  public static final int viewIdU1 = 2131363151;

  public static final int viewIdU2 = 2131363504;

  public static final int viewIdV = 2131362392;

  public static final int viewIdV0 = 2131362826;

  public static final int viewIdV1 = 2131363152;

  public static final int viewIdV2 = 2131363506;

  public static final int viewIdW = 2131362393;

  public static final int viewIdW0 = 2131362827;

  public static final int viewIdW1 = 2131363156;

  public static final int viewIdW2 = 2131363507;

  public static final int viewIdX = 2131362394;

  public static final int viewIdX0 = 2131362829;

  public static final int viewIdX1 = 2131363160;

  public static final int viewIdX2 = 2131363508;

  public static final int viewIdY = 2131362395;

  public static final int viewIdY0 = 2131362830;

  public static final int viewIdY1 = 2131363161;

  public static final int viewIdY2 = 2131363509;

  public static final int viewIdZ = 2131362404;

  public static final int viewIdZ0 = 2131362831;

  public static final int viewIdZ1 = 2131363162;

  public static final int viewIdZ2 = 2131363510;

  /**
   * The itemId values start below the viewId values and then fall in among them, so neither group
   * fills a block of its own.
   */
  public static final int itemIdA = 2131361870;

  public static final int itemIdA0 = 2131362411;

  public static final int itemIdA1 = 2131362833;

  public static final int itemIdA2 = 2131363163;

  public static final int itemIdA3 = 2131363516;

  public static final int itemIdB = 2131361920;

  public static final int itemIdB0 = 2131362440;

  public static final int itemIdB1 = 2131362834;

  public static final int itemIdB2 = 2131363164;

  public static final int itemIdB3 = 2131363518;

  public static final int itemIdC = 2131361931;

  public static final int itemIdC0 = 2131362461;

  public static final int itemIdC1 = 2131362836;

  public static final int itemIdC2 = 2131363165;

  public static final int itemIdC3 = 2131363521;

  public static final int itemIdD = 2131361945;

  public static final int itemIdD0 = 2131362480;

  public static final int itemIdD1 = 2131362837;

  public static final int itemIdD2 = 2131363166;

  public static final int itemIdD3 = 2131363551;

  public static final int itemIdE = 2131361989;

  public static final int itemIdE0 = 2131362482;

  public static final int itemIdE1 = 2131362838;

  public static final int itemIdE2 = 2131363167;

  public static final int itemIdE3 = 2131363575;

  public static final int itemIdF = 2131361993;

  public static final int itemIdF0 = 2131362503;

  public static final int itemIdF1 = 2131362915;

  public static final int itemIdF2 = 2131363168;

  public static final int itemIdF3 = 2131363578;

  public static final int itemIdG = 2131361997;

  public static final int itemIdG0 = 2131362507;

  public static final int itemIdG1 = 2131362976;

  public static final int itemIdG2 = 2131363169;

  public static final int itemIdG3 = 2131363584;

  public static final int itemIdH = 2131361998;

  public static final int itemIdH0 = 2131362515;

  public static final int itemIdH1 = 2131362990;

  public static final int itemIdH2 = 2131363171;

  public static final int itemIdH3 = 2131363585;

  public static final int itemIdI = 2131362049;

  public static final int itemIdI0 = 2131362516;

  public static final int itemIdI1 = 2131362991;

  public static final int itemIdI2 = 2131363175;

  public static final int itemIdI3 = 2131363586;

  public static final int itemIdJ = 2131362055;

  public static final int itemIdJ0 = 2131362517;

  public static final int itemIdJ1 = 2131362993;

  public static final int itemIdJ2 = 2131363176;

  public static final int itemIdJ3 = 2131363606;

  public static final int itemIdK = 2131362073;

  public static final int itemIdK0 = 2131362521;

  public static final int itemIdK1 = 2131362994;

  public static final int itemIdK2 = 2131363182;

  public static final int itemIdK3 = 2131363607;

  public static final int itemIdL = 2131362085;

  public static final int itemIdL0 = 2131362522;

  public static final int itemIdL1 = 2131362996;

  public static final int itemIdL2 = 2131363186;

  public static final int itemIdL3 = 2131363648;

  public static final int itemIdM = 2131362092;

  public static final int itemIdM0 = 2131362523;

  public static final int itemIdM1 = 2131362997;

  public static final int itemIdM2 = 2131363187;

  public static final int itemIdM3 = 2131363651;

  public static final int itemIdN = 2131362113;

  public static final int itemIdN0 = 2131362529;

  public static final int itemIdN1 = 2131362998;

  public static final int itemIdN2 = 2131363190;

  public static final int itemIdN3 = 2131363682;

  public static final int itemIdO = 2131362120;

  public static final int itemIdO0 = 2131362538;

  public static final int itemIdO1 = 2131363000;

  public static final int itemIdO2 = 2131363196;

  public static final int itemIdO3 = 2131363684;

  public static final int itemIdP = 2131362121;

  public static final int itemIdP0 = 2131362539;

  public static final int itemIdP1 = 2131363001;

  public static final int itemIdP2 = 2131363201;

  public static final int itemIdQ = 2131362124;

  public static final int itemIdQ0 = 2131362540;

  public static final int itemIdQ1 = 2131363002;

  public static final int itemIdQ2 = 2131363202;

  public static final int itemIdR = 2131362125;

  public static final int itemIdR0 = 2131362541;

  public static final int itemIdR1 = 2131363003;

  public static final int itemIdR2 = 2131363203;

  public static final int itemIdS = 2131362131;

  public static final int itemIdS0 = 2131362574;

  public static final int itemIdS1 = 2131363004;

  public static final int itemIdS2 = 2131363237;

  public static final int itemIdT = 2131362146;

  public static final int itemIdT0 = 2131362575;

  public static final int itemIdT1 = 2131363005;

  public static final int itemIdT2 = 2131363239;

  public static final int itemIdU = 2131362156;

  public static final int itemIdU0 = 2131362577;

  public static final int itemIdU1 = 2131363006;

  public static final int itemIdU2 = 2131363260;

  public static final int itemIdV = 2131362164;

  public static final int itemIdV0 = 2131362578;

  public static final int itemIdV1 = 2131363007;

  public static final int itemIdV2 = 2131363309;

  public static final int itemIdW = 2131362168;

  public static final int itemIdW0 = 2131362579;

  public static final int itemIdW1 = 2131363009;

  public static final int itemIdW2 = 2131363310;

  public static final int itemIdX = 2131362224;

  public static final int itemIdX0 = 2131362594;

  public static final int itemIdX1 = 2131363012;

  public static final int itemIdX2 = 2131363325;

  public static final int itemIdY = 2131362225;

  public static final int itemIdY0 = 2131362616;

  public static final int itemIdY1 = 2131363013;

  public static final int itemIdY2 = 2131363422;

  public static final int itemIdZ = 2131362231;

  public static final int itemIdZ0 = 2131362624;

  public static final int itemIdZ1 = 2131363014;

  public static final int itemIdZ2 = 2131363443;
}
