package com.webank.mbank.ocr;

import android.content.Context;
import android.os.Bundle;

import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;

import java.io.Serializable;

/**
 * Stand-in for Tencent's cloud OCR SDK, which no registry serves. Login checks that the input data
 * is complete instead of asking the cloud service; the scan screen reads the card that the run laid
 * before the camera with layCard instead of filming one.
 */
public class WbCloudOcrSDK {
    private static final WbCloudOcrSDK INSTANCE = new WbCloudOcrSDK();

    private Object card;
    private EXIDCardResult resultReturn;
    private EXBankCardResult bankCardResult;

    public static WbCloudOcrSDK getInstance() {
        return INSTANCE;
    }

    /** Lays an EXIDCardResult or EXBankCardResult before the camera; null takes it away. */
    public void layCard(Object card) {
        this.card = card;
    }

    /**
     * The listener is called before init returns, whereas the real SDK answers only after its
     * network login.
     */
    public void init(Context context, Bundle data, OcrLoginListener listener) {
        InputData in = (InputData) data.getSerializable("inputData");
        String[] names = {"orderNo", "appId", "version", "nonce", "userId", "sign"};
        String[] values = {in.orderNo, in.appId, in.version, in.nonce, in.userId, in.sign};
        for (int i = 0; i < names.length; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                listener.onLoginFailed("-20000", names[i] + " is empty");
                return;
            }
        }
        listener.onLoginSuccess();
    }

    /**
     * No scan screen is started, and the listener is called before this method returns, unlike the
     * real SDK, which opens a camera activity and reports when it closes.
     */
    public void startActivityForOcr(Context context, IDCardScanResultListener listener, WBOCRTYPEMODE mode) {
        boolean bank = mode == WBOCRTYPEMODE.WBOCRSDKTypeBankSide;
        if (bank ? card instanceof EXBankCardResult : card instanceof EXIDCardResult) {
            if (bank) {
                bankCardResult = (EXBankCardResult) card;
            } else {
                resultReturn = (EXIDCardResult) card;
            }
            listener.onFinish("0", "success");
        } else {
            listener.onFinish("-1", card == null ? "no card before the camera" : "not the card this mode reads");
        }
    }

    public EXIDCardResult getResultReturn() {
        return resultReturn;
    }

    public EXBankCardResult getBankCardResult() {
        return bankCardResult;
    }

    public enum WBOCRTYPEMODE {
        WBOCRSDKTypeNormal, WBOCRSDKTypeFrontSide, WBOCRSDKTypeBackSide, WBOCRSDKTypeBankSide
    }

    public interface OcrLoginListener {
        void onLoginSuccess();

        void onLoginFailed(String code, String msg);
    }

    public interface IDCardScanResultListener {
        void onFinish(String code, String msg);
    }

    public static class InputData implements Serializable {
        public final String orderNo, appId, version, nonce, userId, sign, ip, gps;

        public InputData(String orderNo, String appId, String version, String nonce, String userId,
                         String sign, String ip, String gps) {
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.ip = ip;
            this.gps = gps;
        }
    }
}
