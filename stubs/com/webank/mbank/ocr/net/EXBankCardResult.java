package com.webank.mbank.ocr.net;

/**
 * Stand-in for the cloud OCR SDK's bank-card result: the fields that a scan reads off the card.
 */
public class EXBankCardResult {
    public String ocrId, bankcardNo, bankcardValidDate, orderNo, warningCode, warningMsg;
}
