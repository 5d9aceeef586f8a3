package country;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * The country of the phone (network, then SIM, then language) and its calling code.
 */
public class CountryCodeProvider {

	/** The region code, e.g. "BR". */
	public String getCountryIso(Context context) {
		String iso = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			iso = tm.getNetworkCountryIso();
			if (iso == null || iso.isEmpty()) {
				iso = tm.getSimCountryIso();
			}
		}
		if (iso == null || iso.isEmpty()) {
			iso = Locale.getDefault().getCountry();
		}
		return iso.toUpperCase(Locale.US);
	}

	/** The calling code without "+", e.g. "55"; "" when unknown. */
	public String getCallingCode(Context context) {
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getCountryIso(context));
		return code == 0 ? "" : String.valueOf(code);
	}

	public String getCountryCode(Context context) {
		return getCallingCode(context);
	}
}
