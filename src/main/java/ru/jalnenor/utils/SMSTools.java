package ru.jalnenor.utils;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.TimeZone;

public class SMSTools {
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private SMSTools() {

	}

	/**
	 * Рассылает в системе входящее SMS (PDU формата GSM SMS-DELIVER) от отправителя sender.
	 * Текст кодируется в UCS-2, если unicode, иначе 7-битной кодировкой GSM, в которой
	 * латиница, цифры и пробел совпадают с ASCII.
	 */
	public static void sendFakeSms(Context context, String sender, String body, boolean unicode) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// без адреса SMS-центра; SMS-DELIVER, больше сообщений нет
		pdu.write(0);
		pdu.write(0x04);
		// адрес отправителя: число цифр, тип, цифры парами в обратном порядке
		String digits = sender.replaceAll("[^0-9]", "");
		pdu.write(digits.length());
		pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | low);
		}
		pdu.write(0);
		pdu.write(unicode ? 0x08 : 0x00);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int v : new int[] { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 }) {
			pdu.write((v % 10) << 4 | v / 10);
		}
		if (unicode) {
			byte[] text = body.getBytes(Charset.forName("UTF-16BE"));
			pdu.write(text.length);
			pdu.write(text, 0, text.length);
		} else {
			pdu.write(body.length());
			int bits = 0;
			int acc = 0;
			for (int i = 0; i < body.length(); i++) {
				acc |= (body.charAt(i) & 0x7F) << bits;
				bits += 7;
				while (bits >= 8) {
					pdu.write(acc & 0xFF);
					acc >>>= 8;
					bits -= 8;
				}
			}
			if (bits > 0) {
				pdu.write(acc);
			}
		}
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
	}
}
