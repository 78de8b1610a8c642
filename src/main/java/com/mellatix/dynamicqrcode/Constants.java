package com.mellatix.dynamicqrcode;

/**
 * The messages published to the customer display over MQTT; MqqtActivity replaces the
 * placeholders in angle brackets before sending.
 */
public class Constants {

    /**
     * Every value is sent as a JSON string, the amount too, e.g. "amount":"250".
     */
    public static final String QRCODE_JSON = "{\"type\":\"qrcode\",\"amount\":\"<amount>\",\"upi\":\"<upi>\",\"date\":\"<date>\"}";

    /**
     * Has no placeholders, so it is sent as it stands.
     */
    public static final String WELCOME_JSON = "{\"type\":\"welcome\",\"title\":\"Welcome\"}";

    public static final String SUCCESS_JSON = "{\"type\":\"success\",\"orderid\":\"<orderid>\",\"amount\":\"<amount>\",\"date\":\"<date>\"}";

    public static final String FAIL_JSON = "{\"type\":\"fail\",\"orderid\":\"<orderid>\",\"amount\":\"<amount>\",\"date\":\"<date>\"}";

    public static final String CANCEL_JSON = "{\"type\":\"cancel\",\"orderid\":\"<orderid>\",\"amount\":\"<amount>\",\"date\":\"<date>\"}";
}
