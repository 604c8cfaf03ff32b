package com.webank.mbank.ocr.net;

/**
 * Stand-in for the cloud OCR SDK's ID-card result: the fields that a scan reads off the card.
 */
public class EXIDCardResult {
    public String cardNum, name, sex, nation, address, birth, office, validDate, sign, orderNo, ocrId;
    public String frontClarity, frontMultiWarning, frontWarning;
    public String backClarity, backMultiWarning, backWarning, backFullImageSrc;
}
