/*
 * String keys for extras and requests, kept in one class so senders and readers use the same
 * constant.
 */
package eu.pridevik.client.services;

public final class ConstEX
{
	public static final String EX_EVENT = "EVENT";
	public static final String EX_uri = "uri";
	public static final String EX_EXIT = "EXIT";
	public static final String EX_imgFilePathFrom = "imgFilePathFrom";
	public static final String EX_imgFilePathTo = "imgFilePathTo";
	public static final String EX_URL = "EX_URL";
	public static final String SERIALIZABLE_REQUEST = "SERIALIZABLE";

	/**
	 * The name and the value differ: EX_CARD_POSITION reads and writes the key "CARD_ID".
	 */
	public final static String EX_CARD_POSITION = "CARD_ID";
	public final static String EX_CARD_TYPE = "CARD_TYPE";
	public static final String EX_CARD_AMMOUNT = "CARD_AMMOUNT";
	public static final String EX_CARD_CURRENCY = "CARD_CURRENCY";
	public final static String EX_CARD_NAME = "CARD_NAME";
	public final static String EX_CARD_NUMBER = "CARD_NUMBER";
	public final static String EX_TRANSACTION_ID = "TRANSACTION_ID";
}
