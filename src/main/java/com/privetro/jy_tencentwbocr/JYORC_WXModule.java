/*
 * Bridges Weex JavaScript to the WbCloudOcrSDK singleton for four scan kinds: a combined ID card
 * scan, the ID card front, the ID card back and a bank card. Each JS method copies the same six
 * credential strings from its args into a Bundle with fixed screen options and calls init. Only
 * from onLoginSuccess does it call startActivityForOcr, so a scan starts only after login
 * succeeds. Each call can report twice: first the login outcome to loginCallback, then the scan
 * outcome to scanCallback. On a "0" scan code, the fields are read back from the SDK singleton,
 * passed through judgeEmpty and sent as one JSON object with errorCode "0".
 */
package com.privetro.jy_tencentwbocr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;

/**
 * Every JS method is marked uiThread = true, so Weex runs it on the main thread, where the Toasts
 * and the SDK's scan activity are started. The four methods share no fields, only the SDK
 * singleton, whose last stored result is read inside each onFinish.
 */
public class JYORC_WXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Log tag used by every Log.d call in the module, so one logcat filter shows login, scan and
     * result lines from all four methods.
     */
    final static String TAG = "JYWBOCR";
    // 正常身份证识别OCR
    @JSMethod(uiThread = true)
    public void android_ocrIDCardOCRWithOptions(JSONObject args, final JSCallback loginCallback, final JSCallback scanCallback) {
        // The SDK is given this context to open its screens. When the Weex instance is not hosted
        // in an Activity, the method returns without calling init, and neither callback is invoked
        // for this call.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            /*身份证识别入参开始*/
            // 业务流水
            String orderNo = args.getString("orderNo");
            // Keys are read exactly as written, and "appid" is all lower case unlike the camelCase
            // keys around it. A missing key gives null from fastjson's getString, and that null
            // goes into InputData unchanged.
            String appId = args.getString("appid");
            String version = args.getString("version");
            String nonce = args.getString("nonce");
            String userId = args.getString("userId");
            // 签名，用来鉴权
            String sign = args.getString("sign");

            // One Bundle carries both the serialized credentials under "inputData" and the screen
            // options under their own keys; init receives it whole.
            Bundle inputData = new Bundle();
            // Argument order for InputData is orderNo, appId, version, nonce, userId, sign. The
            // last two arguments are fixed strings that are never taken from args.
            inputData.putSerializable("inputData",
                    new WbCloudOcrSDK.InputData(orderNo, appId, version, nonce, userId, sign,
                            "ip=xxx.xxx.xxx.xxx",
                            "lgt=xxx,xxx;lat=xxx.xxx"));
            // 界面自定义
            inputData.putString("title_bar_color", "#ffffff");
            inputData.putString("title_bar_content", "身份证识别");
            inputData.putString("water_mask_text", "仅供本次业务使用");
            // Stored with putLong, so the value is a long, not an int. All four methods use the
            // same value.
            inputData.putLong("scan_time", 20000L);
            // The three ID card methods set ocr_flag to "2"; the bank card method does not set it
            // at all.
            inputData.putString("ocr_flag", "2");
            // The login outcome goes to loginCallback and the scan outcome to scanCallback. A
            // Weex JSCallback is used up after one invoke, so the two stages need two separate
            // callbacks rather than one called twice.
            WbCloudOcrSDK.getInstance().init(this.mWXSDKInstance.getContext(), inputData, new WbCloudOcrSDK.OcrLoginListener(){
                @Override
                public void onLoginSuccess() {
                    Log.d(TAG, "登录成功，开始开启SDK");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("errorCode", "0");
                    // errorCode "0" here only means login succeeded. The scan has not started yet,
                    // and JS must wait for scanCallback for the card data. Codes are the strings
                    // "0" and "1", not numbers.
                    loginCallback.invoke(jsonObject);
                    // JYORC_WXModule.this is needed because plain this here is the anonymous login
                    // listener. The mode passed last, WBOCRSDKTypeNormal, selects the combined ID
                    // card scan.
                    WbCloudOcrSDK.getInstance().startActivityForOcr(JYORC_WXModule.this.mWXSDKInstance.getContext(), new WbCloudOcrSDK.IDCardScanResultListener(){
                        @Override
                        public void onFinish(String ocrResultCode, String ocrResultMsg) {
                            // With the literal on the left, a null ocrResultCode gives false and
                            // goes to the failure branch instead of throwing.
                            if ("0".equals(ocrResultCode)) {
                                Log.d(TAG, "识别成功");
                                // The result is fetched from the singleton, not passed to
                                // onFinish, so it is read only in the success branch after the SDK
                                // has stored it.
                                EXIDCardResult resultData = WbCloudOcrSDK.getInstance().getResultReturn();
                                Log.d(TAG, resultData.toString());
                                JSONObject resultDict = new JSONObject();

                                // In Normal mode the reply mixes both card sides: the front text
                                // fields, validDate from the back, plus clarity and multi-warning
                                // values for each side. For example, a null nation arrives in JS
                                // as "0".
                                resultDict.put("cardNum", judgeEmpty(resultData.cardNum));
                                resultDict.put("name", judgeEmpty(resultData.name));
                                resultDict.put("sex", judgeEmpty(resultData.sex));
                                resultDict.put("nation", judgeEmpty(resultData.nation));
                                resultDict.put("address", judgeEmpty(resultData.address));
                                resultDict.put("validDate", judgeEmpty(resultData.validDate));
                                resultDict.put("birth", judgeEmpty(resultData.birth));
                                resultDict.put("sign", judgeEmpty(resultData.sign));
                                resultDict.put("frontClarity", judgeEmpty(resultData.frontClarity));
                                resultDict.put("frontMultiWarning",judgeEmpty(resultData.frontMultiWarning));
                                resultDict.put("backClarity", judgeEmpty(resultData.backClarity));
                                resultDict.put("backMultiWarning", judgeEmpty(resultData.backMultiWarning));
                                // errorCode is put last, as the string "0", matching the codes
                                // sent to loginCallback.
                                resultDict.put("errorCode", "0");
                                scanCallback.invoke(resultDict);
                            } else {
                                // Only errorCode "1" is sent; ocrResultCode and ocrResultMsg are
                                // neither logged nor forwarded, so JS cannot tell which scan
                                // failure occurred.
                                Log.d(TAG, "识别失败");
                                JSONObject resultDict = new JSONObject();
                                resultDict.put("errorCode", "1");

                                scanCallback.invoke(resultDict);
                            }
                        }
                    }, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal);
                }
                @Override
                public void onLoginFailed(String ocrResultCode, String ocrResultMsg) {
                    // Both branches send the same payload to loginCallback, errorCode "1" plus the
                    // SDK message. Only the toast text differs: "-20000" gets the invalid-parameter
                    // wording, anything else shows the raw code.
                    if (ocrResultCode.equals("-20000")){
                        // The toast shows the SDK message, and the same message is also sent to JS
                        // under "msg".
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"传入参数有误！" + ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);

                        loginCallback.invoke(resultDict);
                    }else{
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"登录OCR sdk失败！errorCode= "+ocrResultCode+" ;errorMsg="+ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);

                        loginCallback.invoke(resultDict);
                    }
                }
            });
        }
    }

    // 身份证正面OCR
    @JSMethod(uiThread = true)
    public void android_ocrIDCardFrontSideOCRWithOptions(JSONObject args, final JSCallback loginCallback, final JSCallback scanCallback) {
        // Same login and scan flow as the combined method, but the scan runs in
        // WBOCRSDKTypeFrontSide mode and the reply carries front side fields only.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            /*身份证识别入参开始*/
            // 业务流水
            String orderNo = args.getString("orderNo");
            String appId = args.getString("appid");
            String version = args.getString("version");
            String nonce = args.getString("nonce");
            String userId = args.getString("userId");
            // 签名，用来鉴权
            String sign = args.getString("sign");

            Bundle inputData = new Bundle();
            inputData.putSerializable("inputData",
                    new WbCloudOcrSDK.InputData(orderNo, appId, version, nonce, userId, sign,
                            "ip=xxx.xxx.xxx.xxx",
                            "lgt=xxx,xxx;lat=xxx.xxx"));
            // 界面自定义
            inputData.putString("title_bar_color", "#ffffff");
            inputData.putString("title_bar_content", "身份证识别");
            inputData.putString("water_mask_text", "仅供本次业务使用");
            inputData.putLong("scan_time", 20000L);
            inputData.putString("ocr_flag", "2");
            // Login handling below matches the combined method: errorCode "0" to loginCallback on
            // success, then the scan. On failure, a toast plus errorCode "1" and "msg".
            WbCloudOcrSDK.getInstance().init(this.mWXSDKInstance.getContext(), inputData, new WbCloudOcrSDK.OcrLoginListener(){
                @Override
                public void onLoginSuccess() {
                    Log.d(TAG, "登录成功，开始开启SDK");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("errorCode", "0");
                    loginCallback.invoke(jsonObject);
                    WbCloudOcrSDK.getInstance().startActivityForOcr(JYORC_WXModule.this.mWXSDKInstance.getContext(), new WbCloudOcrSDK.IDCardScanResultListener(){
                        @Override
                        public void onFinish(String ocrResultCode, String ocrResultMsg) {
                            if ("0".equals(ocrResultCode)) {
                                Log.d(TAG, "识别成功");
                                // 获取正面ocr内容
                                EXIDCardResult resultData = WbCloudOcrSDK.getInstance().getResultReturn();
                                Log.d(TAG, resultData.toString());
                                JSONObject resultDict = new JSONObject();
                                // The front reply has frontWarning in place of the clarity and
                                // multi-warning values. It adds orderNo and ocrId, and has no
                                // validDate.
                                resultDict.put("cardNum", judgeEmpty(resultData.cardNum));
                                resultDict.put("name", judgeEmpty(resultData.name));
                                resultDict.put("sex", judgeEmpty(resultData.sex));
                                resultDict.put("nation", judgeEmpty(resultData.nation));
                                resultDict.put("address", judgeEmpty(resultData.address));
                                resultDict.put("birth", judgeEmpty(resultData.birth));
                                resultDict.put("frontWarning", judgeEmpty(resultData.frontWarning));
                                resultDict.put("sign", judgeEmpty(resultData.sign));
                                // orderNo here comes from the SDK result, not from the orderNo
                                // read out of args, so JS can compare the two.
                                resultDict.put("orderNo", judgeEmpty(resultData.orderNo));
                                resultDict.put("ocrId", judgeEmpty(resultData.ocrId));
                                resultDict.put("errorCode", "0");
                                scanCallback.invoke(resultDict);
                            } else {
                                Log.d(TAG, "识别失败");
                                JSONObject resultDict = new JSONObject();
                                resultDict.put("errorCode", "1");
                                // As in the combined method, a scan failure sends only errorCode
                                // "1", with no message.
                                scanCallback.invoke(resultDict);
                            }
                        }
                    }, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide);
                }
                @Override
                public void onLoginFailed(String ocrResultCode, String ocrResultMsg) {
                    // equals is called on the SDK code itself. "-20000" gets the parameter error
                    // toast; any other code gets the generic login failure toast with the code and
                    // message.
                    if (ocrResultCode.equals("-20000")){
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"传入参数有误！" + ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);

                        loginCallback.invoke(resultDict);
                    }else{
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"登录OCR sdk失败！errorCode= "+ocrResultCode+" ;errorMsg="+ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);

                        loginCallback.invoke(resultDict);
                    }
                }
            });
        }
    }

    // 身份证反面OCR
    @JSMethod(uiThread = true)
    public void android_ocrIDCardBackSideOCRWithOptions(JSONObject args, final JSCallback loginCallback, final JSCallback scanCallback) {
        // Same flow again, in WBOCRSDKTypeBackSide mode, with a reply built from back side fields
        // only.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            /*身份证识别入参开始*/
            // 业务流水
            String orderNo = args.getString("orderNo");
            String appId = args.getString("appid");
            String version = args.getString("version");
            String nonce = args.getString("nonce");
            String userId = args.getString("userId");
            // 签名，用来鉴权
            String sign = args.getString("sign");

            Bundle inputData = new Bundle();
            inputData.putSerializable("inputData",
                    new WbCloudOcrSDK.InputData(orderNo, appId, version, nonce, userId, sign,
                            "ip=xxx.xxx.xxx.xxx",
                            "lgt=xxx,xxx;lat=xxx.xxx"));
            // 界面自定义
            inputData.putString("title_bar_color", "#ffffff");
            inputData.putString("title_bar_content", "身份证识别");
            inputData.putString("water_mask_text", "仅供本次业务使用");
            inputData.putLong("scan_time", 20000L);
            inputData.putString("ocr_flag", "2");
            // Login success first sends errorCode "0" to loginCallback. Only then does the back
            // side scan start.
            WbCloudOcrSDK.getInstance().init(this.mWXSDKInstance.getContext(), inputData, new WbCloudOcrSDK.OcrLoginListener(){
                @Override
                public void onLoginSuccess() {
                    Log.d(TAG, "登录成功，开始开启SDK");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("errorCode", "0");
                    loginCallback.invoke(jsonObject);
                    WbCloudOcrSDK.getInstance().startActivityForOcr(JYORC_WXModule.this.mWXSDKInstance.getContext(), new WbCloudOcrSDK.IDCardScanResultListener(){
                        @Override
                        public void onFinish(String ocrResultCode, String ocrResultMsg) {
                            if ("0".equals(ocrResultCode)) {
                                Log.d(TAG, "识别成功");
                                // 获取反面ocr内容
                                EXIDCardResult resultData = WbCloudOcrSDK.getInstance().getResultReturn();
                                Log.d(TAG, resultData.toString());

                                JSONObject resultDict = new JSONObject();
                                // The back reply carries the issuing office, validDate,
                                // backFullImageSrc and backWarning, plus sign, orderNo and ocrId.
                                // It has none of the front text fields.
                                resultDict.put("office", judgeEmpty(resultData.office));
                                resultDict.put("validDate", judgeEmpty(resultData.validDate));
                                // backFullImageSrc is passed on as a plain string, so an empty or
                                // null value reaches JS as "0" like any other field.
                                resultDict.put("backFullImageSrc", judgeEmpty(resultData.backFullImageSrc));
                                resultDict.put("backWarning", judgeEmpty(resultData.backWarning));
                                resultDict.put("sign", judgeEmpty(resultData.sign));
                                resultDict.put("orderNo", judgeEmpty(resultData.orderNo));
                                resultDict.put("ocrId", judgeEmpty(resultData.ocrId));
                                resultDict.put("errorCode", "0");
                                scanCallback.invoke(resultDict);
                            } else {
                                Log.d(TAG, "识别失败");
                                JSONObject resultDict = new JSONObject();
                                resultDict.put("errorCode", "1");
                                scanCallback.invoke(resultDict);
                            }
                        }
                    }, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide);
                }
                @Override
                public void onLoginFailed(String ocrResultCode, String ocrResultMsg) {
                    // Same two failure branches as the other methods; both send errorCode "1" with
                    // the SDK message.
                    if (ocrResultCode.equals("-20000")){
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"传入参数有误！" + ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);

                        loginCallback.invoke(resultDict);
                    }else{
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"登录OCR sdk失败！errorCode= "+ocrResultCode+" ;errorMsg="+ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);

                        loginCallback.invoke(resultDict);
                    }
                }
            });
        }
    }

    // 银行卡OCR
    @JSMethod(uiThread = true)
    public void android_ocrBankCardOCRWithOptions(JSONObject args, final JSCallback loginCallback, final JSCallback scanCallback) {
        // Bank card variant: the title is "银行卡识别" (bank card recognition), ocr_flag is not set,
        // and the result is read with getBankCardResult instead of getResultReturn.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            /*银行卡识别入参开始*/
            // 业务流水
            String orderNo = args.getString("orderNo");
            String appId = args.getString("appid");
            String version = args.getString("version");
            String nonce = args.getString("nonce");
            String userId = args.getString("userId");
            // 签名，用来鉴权
            String sign = args.getString("sign");

            Bundle inputData = new Bundle();
            inputData.putSerializable("inputData",
                    new WbCloudOcrSDK.InputData(orderNo, appId, version, nonce, userId, sign,
                            "ip=xxx.xxx.xxx.xxx", "lgt=xxx,xxx;lat=xxx.xxx"));
            // 界面自定义
            inputData.putString("title_bar_color", "#ffffff");
            // Only the title differs from the ID card screens; the color, watermark text and
            // scan_time are the same.
            inputData.putString("title_bar_content", "银行卡识别");
            inputData.putString("water_mask_text", "仅供本次业务使用");
            inputData.putLong("scan_time", 20000L);
            WbCloudOcrSDK.getInstance().init(this.mWXSDKInstance.getContext(), inputData, new WbCloudOcrSDK.OcrLoginListener(){
                @Override
                public void onLoginSuccess() {
                    Log.d(TAG, "登录成功，开始开启SDK");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("errorCode", "0");
                    loginCallback.invoke(jsonObject);
                    // The scan is started with WBOCRSDKTypeBankSide mode; the listener only
                    // reports the code and message, and the card data is fetched separately below.
                    WbCloudOcrSDK.getInstance().startActivityForOcr(JYORC_WXModule.this.mWXSDKInstance.getContext(), new WbCloudOcrSDK.IDCardScanResultListener(){
                        @Override
                        public void onFinish(String ocrResultCode, String ocrResultMsg) {
                            if ("0".equals(ocrResultCode)) {
                                Log.d(TAG, "识别成功");

                                // Bank card data sits in a different result object on the
                                // singleton than the ID card data, which is why this call differs
                                // from the ID card methods.
                                EXBankCardResult bankCardResult = WbCloudOcrSDK.getInstance().getBankCardResult();
                                Log.d(TAG, bankCardResult.toString());

                                JSONObject resultDict = new JSONObject();
                                resultDict.put("ocrId", judgeEmpty(bankCardResult.ocrId));
                                resultDict.put("bankcardNo", judgeEmpty(bankCardResult.bankcardNo));
                                resultDict.put("bankcardValidDate", judgeEmpty(bankCardResult.bankcardValidDate));
                                resultDict.put("orderNo", judgeEmpty(bankCardResult.orderNo));
                                // warningCode and warningMsg go to JS as strings. When the SDK
                                // leaves them empty or null, both read "0", the same text as a
                                // success errorCode.
                                resultDict.put("warningCode", judgeEmpty(bankCardResult.warningCode));
                                resultDict.put("warningMsg", judgeEmpty(bankCardResult.warningMsg));
                                resultDict.put("errorCode", "0");
                                scanCallback.invoke(resultDict);
                            } else {
                                Log.d(TAG, "识别失败");
                                JSONObject resultDict = new JSONObject();
                                resultDict.put("errorCode", "1");
                                scanCallback.invoke(resultDict);
                            }
                        }
                    }, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide);
                }
                @Override
                public void onLoginFailed(String ocrResultCode, String ocrResultMsg) {
                    // Same failure handling as the ID card methods: a toast, then errorCode "1"
                    // with the SDK message to loginCallback.
                    if (ocrResultCode.equals("-20000")){
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"传入参数有误！" + ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);
                        loginCallback.invoke(resultDict);
                    }else{
                        Toast.makeText(JYORC_WXModule.this.mWXSDKInstance.getContext(),"登录OCR sdk失败！errorCode= "+ocrResultCode+" ;errorMsg="+ocrResultMsg, Toast.LENGTH_SHORT).show();
                        JSONObject resultDict = new JSONObject();
                        resultDict.put("errorCode", "1");
                        resultDict.put("msg", ocrResultMsg);
                        loginCallback.invoke(resultDict);
                    }
                }
            });
        }
    }

    // 空值返回 "0"
    public String judgeEmpty(String value) {
        // Turns null and the empty string into "0" so every result key holds a non-empty string.
        // For example, null gives "0", "" gives "0", and " " (one space) is returned unchanged
        // because only length 0 is checked.
        if (value == null || value.length() == 0) {
            value = "0";
        }
        // A field whose real text is "0" comes back the same as an empty one, so JS cannot tell
        // the two apart.
        return value;
    }

    /**
     * 页面销毁时触发
     */
    @Override
    public void destroy() {

    }
}
