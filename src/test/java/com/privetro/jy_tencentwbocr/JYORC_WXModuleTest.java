/*
 * Drives JYORC_WXModule's four OCR methods the way the host does: a module bound to an activity
 * page, six signing arguments, and two callbacks that record their answers in login and scan. The
 * scan returns the card laid with WbCloudOcrSDK.layCard beforehand, and @After removes it so no
 * test sees another test's card. Answers are checked field by field, including the rule that empty
 * or unset fields come back as "0".
 */
package com.privetro.jy_tencentwbocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JYORC_WXModuleTest {
    /**
     * Every answer the login callback gets, in order.
     */
    private final List<Object> login = new ArrayList<>();
    /**
     * Every answer the scan callback gets, in order.
     */
    private final List<Object> scan = new ArrayList<>();

    /** The module as the host makes it, on a page of the given context. */
    private static JYORC_WXModule module(Context context) {
        JYORC_WXModule module = new JYORC_WXModule();
        // The module reads its page context from mWXSDKInstance, so this is set, as the host would
        // set it, before any call.
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    private static JYORC_WXModule onActivity() {
        // A fully set up Activity; aPageOutsideAnActivityGetsNoAnswer shows that an application
        // context yields no answer at all.
        return module(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static JSONObject args() {
        // All six fields; loginAndScanFailuresAnswerErrorCodeOne drops sign to make login fail.
        return JSONObject.parseObject("{\"orderNo\":\"o1\",\"appid\":\"a1\",\"version\":\"1.0.0\","
                + "\"nonce\":\"n1\",\"userId\":\"u1\",\"sign\":\"s1\"}");
    }

    private static EXIDCardResult idCard() {
        EXIDCardResult card = new EXIDCardResult();
        card.name = "张三";
        card.cardNum = "110101199001011234";
        card.office = "北京市公安局";
        card.validDate = "2020.01.01-2040.01.01";
        card.orderNo = "o1";
        // Empty on purpose: frontSideScanAnswersTheFrontFields expects it answered as "0"; sex is
        // left unset, and normalScan expects "0" for it too.
        card.ocrId = "";
        // Laid before the module call so that the scan which follows returns this card.
        WbCloudOcrSDK.getInstance().layCard(card);
        return card;
    }

    private JSONObject scanned() {
        // A successful run answers login exactly once with errorCode "0" and answers scan exactly
        // once.
        assertEquals("[{\"errorCode\":\"0\"}]", login.toString());
        assertEquals(1, scan.size());
        return (JSONObject) scan.get(0);
    }

    @After
    public void takeTheCardAway() {
        // The card is held by the instance that getInstance returns, which outlives each test.
        WbCloudOcrSDK.getInstance().layCard(null);
    }

    @Test
    public void normalScanAnswersBothSidesWithZeroForEmptyFields() {
        idCard();
        onActivity().android_ocrIDCardOCRWithOptions(args(), login::add, scan::add);
        JSONObject result = scanned();
        assertEquals("张三", result.getString("name"));
        assertEquals("2020.01.01-2040.01.01", result.getString("validDate"));
        // sex was never set, so a null field also comes back as "0".
        assertEquals("0", result.getString("sex"));
        assertEquals("0", result.getString("errorCode"));
    }

    @Test
    public void frontSideScanAnswersTheFrontFields() {
        idCard();
        onActivity().android_ocrIDCardFrontSideOCRWithOptions(args(), login::add, scan::add);
        JSONObject result = scanned();
        assertEquals("110101199001011234", result.getString("cardNum"));
        assertEquals("0", result.getString("ocrId"));
        // Only the front side's fields are answered: there is no validDate.
        assertTrue(!result.containsKey("validDate"));
    }

    @Test
    public void backSideScanAnswersTheBackFields() {
        idCard();
        onActivity().android_ocrIDCardBackSideOCRWithOptions(args(), login::add, scan::add);
        JSONObject result = scanned();
        assertEquals("北京市公安局", result.getString("office"));
        assertEquals("o1", result.getString("orderNo"));
        // The back side answers office and orderNo but not name.
        assertTrue(!result.containsKey("name"));
    }

    @Test
    public void bankCardScanAnswersTheBankFields() {
        EXBankCardResult card = new EXBankCardResult();
        card.bankcardNo = "6222020200112233445";
        card.bankcardValidDate = "12/30";
        WbCloudOcrSDK.getInstance().layCard(card);
        onActivity().android_ocrBankCardOCRWithOptions(args(), login::add, scan::add);
        JSONObject result = scanned();
        assertEquals("6222020200112233445", result.getString("bankcardNo"));
        assertEquals("12/30", result.getString("bankcardValidDate"));
        // warningMsg was never set on the card and comes back as "0".
        assertEquals("0", result.getString("warningMsg"));
    }

    @Test
    public void loginAndScanFailuresAnswerErrorCodeOne() {
        JSONObject noSign = args();
        noSign.remove("sign");
        onActivity().android_ocrIDCardOCRWithOptions(noSign, login::add, scan::add);
        // A missing argument fails before any scan: a toast, a login answer with errorCode "1" and
        // a msg, and no scan answer.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("传入参数有误！"));
        assertEquals("1", ((JSONObject) login.get(0)).getString("errorCode"));
        assertTrue(((JSONObject) login.get(0)).containsKey("msg"));
        assertTrue(scan.isEmpty());

        // Cleared so that scanned() sees only the second call's login answer.
        login.clear();
        idCard();
        // An ID card is laid but a bank card scan is asked for: login still succeeds, and the scan
        // answers only errorCode "1".
        onActivity().android_ocrBankCardOCRWithOptions(args(), login::add, scan::add);
        assertEquals("{\"errorCode\":\"1\"}", scanned().toString());
    }

    @Test
    public void aPageOutsideAnActivityGetsNoAnswer() {
        idCard();
        module(RuntimeEnvironment.getApplication()).android_ocrIDCardOCRWithOptions(args(), login::add, scan::add);
        // Neither callback is called, not even with an error.
        assertTrue(login.isEmpty() && scan.isEmpty());
    }
}
