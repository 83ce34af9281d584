/*
 * Checks that an incoming SMS broadcast leads to a lookup of its sender, as a ringing call does.
 * The sender's number is sent to the server with its leading country code removed, shown in the
 * toast and stored. An unreadable message still yields a stored entry named as a secret number.
 * With lookup turned off, nothing new is stored and nothing is sent. Each test starts a fresh
 * server with terms accepted, and tearDown stops the server.
 */
package is.ja.jandroid;

import static is.ja.jandroid.DeviceHost.text;
import static is.ja.jandroid.DeviceHost.toast;
import static is.ja.jandroid.DeviceHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SmsLookupTest {
	private DeviceHost device;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		device = new DeviceHost();
		Settings.getInstance(device.app).setTermsAccepted();
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** A GSM SMS-DELIVER PDU from sender (international digits), saying "Hi". */
	static byte[] pdu(String digits) {
		String bcd = "";
		// Digits are packed as swapped pairs and an odd count is padded with F, so "12345" becomes
		// "21", "43", "F5".
		String d = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < d.length(); i += 2) {
			bcd += "" + d.charAt(i + 1) + d.charAt(i);
		}
		// The address-length field counts digits, not bytes: ten digits give "0A".
		String hex = "00" + "04" + String.format("%02X", digits.length()) + "91" + bcd
				+ "00" + "00" + "62216170000000" + "02" + "C834";
		byte[] b = new byte[hex.length() / 2];
		// Each pair of hex characters becomes one byte; the string's length is always even, so no
		// character is left over.
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private void sms(byte[] pdu) {
		// The extras follow the platform's SMS broadcast: a "pdus" array of byte arrays plus the
		// "format" string.
		device.broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
	}

	@Test
	public void senderOfAnSmsIsLookedUpLikeARingingCall() throws Exception {
		sms(pdu("3546991234"));
		Toast toast = toast();
		assertEquals("Jón Sigurðsson", text(toast.getView(), R.id.name));
		assertEquals("6991234", server.getLookups().get(0).get("phone"));
		assertEquals("Jón Sigurðsson", device.stored("6991234").getName());
	}

	@Test
	public void unreadableSenderIsASecretNumberAndLookupOffDoesNothing() throws Exception {
		sms(new byte[] {1, 2, 3});
		// Three arbitrary bytes can't be read as a PDU, yet the app still stores one entry for the
		// message.
		waitFor(() -> device.stored("") != null);
		assertEquals("Secret number", device.stored("").getName());

		Settings.getInstance(device.app).setClientActive(null, false);
		sms(pdu("3546991234"));
		// settled waits until the service has taken every event; one entry and no lookups then
		// show that the second SMS changed nothing.
		device.settled();
		assertEquals(1, device.entries());
		assertEquals(0, server.getLookups().size());
	}
}
