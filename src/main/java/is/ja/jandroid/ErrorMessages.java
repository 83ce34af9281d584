/*
 * Maps numeric error codes to user-facing text taken from string resources. Server codes run from
 * 1 to 11, connection errors from 1000 to 1003, result parsing errors from 3001 to 3005, and 4000
 * means nothing was found. Several codes share one message. Codes that are not listed fall back to
 * the message the caller passes in.
 */
package is.ja.jandroid;

import android.content.Context;

public class ErrorMessages {

	/**
	 * Has the same value as NO_ERROR, so getMessage treats it as no error and returns an empty
	 * string.
	 */
	public static final int HTTP_RESPONSE_CODE_ADD_VALUE =        0;

	// 1000 - 1999: Connection related errors
	public static final int IO_ERROR =                         1000;
	public static final int CONNECTION_FAILED =                1001;
	public static final int OTHER_ERROR =                      1002;
	public static final int NO_DATA_CONNECTION =               1003;


	/**
	 * Codes 1 to 11 each have their own resource string in getMessage.
	 */
	public static final int SERVER_PHONE_INVALID =                1;
	public static final int SERVER_IMSI_INVALID =                 2;
	public static final int SERVER_IMEI_INVALID =                 3;
	public static final int SERVER_BILLING_UNSUCCESSFULL =        4;
	public static final int SERVER_IMSI_BLACKLISTED =             5;
	public static final int SERVER_SEARCH_ERROR =                 6;
	public static final int SERVER_IMSI_OPERATOR_UNKOWN =         7;
	public static final int SERVER_IMSI_COUNTRY_CODE_UNKOWN =      8;

	public static final int PRE_SEARCH_ERROR =                9;
	public static final int NO_CREDIT =                      10;
	public static final int OBSOLETE_VERSION =               11;

	// 3000 - 3999: Search Result processing
	public static final int PARSE_ERROR_NPE =              3001;
	public static final int PARSE_ERROR_SAX =              3002;
	public static final int PARSE_ERROR_IO =               3003;
	public static final int PARSE_ERROR_CFG =              3004;
	public static final int PARSE_ERROR_ERROR =            3005;

	public static final int NOT_FOUND =                    4000;

	public static final int NO_ERROR                  = 0;
	/**
	 * Returns an empty string for NO_ERROR and NOT_FOUND. For an unknown code it returns message
	 * unchanged, which may be null. context is read only for the other known codes.
	 */
	public static String getMessage(final Context context, int error, final String message) {
		switch (error) {
		case NO_ERROR:
			return "";
		case SERVER_PHONE_INVALID:
			return msg(context.getString(R.string.servapp_error1), error);
		case SERVER_IMSI_INVALID:
			return msg(context.getString(R.string.servapp_error2), error);
		case SERVER_IMEI_INVALID:
			return msg(context.getString(R.string.servapp_error3), error);
		case SERVER_BILLING_UNSUCCESSFULL:
			return msg(context.getString(R.string.servapp_error4), error);
		case SERVER_IMSI_BLACKLISTED:
			return msg(context.getString(R.string.servapp_error5), error);
		case SERVER_SEARCH_ERROR:
			return msg(context.getString(R.string.servapp_error6), error);
		case SERVER_IMSI_OPERATOR_UNKOWN:
			return msg(context.getString(R.string.servapp_error7), error);
		case SERVER_IMSI_COUNTRY_CODE_UNKOWN:
			return msg(context.getString(R.string.servapp_error8), error);
		case PRE_SEARCH_ERROR:
			return msg(context.getString(R.string.servapp_error9), error);

		case NO_CREDIT:
			return msg(context.getString(R.string.servapp_error10), error);

		case OBSOLETE_VERSION:
			return msg(context.getString(R.string.servapp_error11), error);

		case PARSE_ERROR_NPE:
		case PARSE_ERROR_IO:
		case PARSE_ERROR_CFG:
		case PARSE_ERROR_ERROR:
			return msg(context.getString(R.string.err_error_in_result_from_server), error);

		case CONNECTION_FAILED:
		case OTHER_ERROR:
		case IO_ERROR:
		// The SAX parse error gets the connection message, not the result-from-server message used
		// by the other parse errors.
		case PARSE_ERROR_SAX:
			return msg(context.getString(R.string.err_unable_to_contact_server), error);
		case NO_DATA_CONNECTION:
			return msg(context.getString(R.string.err_no_data_connection), error);

		case NOT_FOUND:
			return "";

		default:
			return msg(message, error);
		}
	}

	/**
	 * Returns msg as given; error does not change the text.
	 */
	private static String msg(final String msg, final int error) {
		return msg;
	}
}
