/*
 * Maps the SIM operator code read from the telephony service to one of four carrier constants.
 * Each constant supplies resource ids for its display name, its privacy protocol text and its
 * default logo. current() reads value() and classifies the code. mnType() applies the same
 * grouping of codes but returns a short type string, the same strings that MajorTypes holds as
 * values. loginImpl() picks a login implementation from a provider-prefixed name.
 */
package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.ct.CtLoginImpl;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;

public enum MNC {
	//中国移动
	Mobile {
		public final int displayName() {
			return Res.string("thee_login_sp_mobile");
		}

		public final int privacyProtocol() {
			return Res.string("thee_login_privacy_protocol_mobile");
		}

		public final int defaultAppLogo() {
			return Res.drawable("mobile_account_default_app_logo");
		}
	},
	//中国联通
	Unicom {
		public final int displayName() {
			return Res.string("thee_login_sp_unicom");
		}

		public final int privacyProtocol() {
			return Res.string("thee_login_privacy_protocol_unicom");
		}

		public final int defaultAppLogo() {
			return Res.drawable("unicom_account_default_app_logo");
		}
	},
	//中国电信
	Telecom {
		public final int displayName() {
			return Res.string("thee_login_sp_telecom");
		}

		public final int privacyProtocol() {
			return Res.string("thee_login_privacy_protocol_telecom");
		}

		public final int defaultAppLogo() {
			return Res.drawable("ct_account_default_app_logo");
		}
	},
	//其他
	Other {
		// Other has no resources of its own, so it returns 0 for all three ids.
		public final int displayName() {
			return 0;
		}

		public final int defaultAppLogo() {
			return 0;
		}

		public final int privacyProtocol() {
			return 0;
		}

		// Other overrides loginImpl to return null for every name, so only the three carriers
		// reach the switch in the base method.
		public LoginImpl loginImpl(String mnc, String appKey) {
			return null;
		}
	};

	/**
	 * The keys map to the same short type strings that mnType() returns.
	 */
	public static final ChainedMap<String, String> MajorTypes = new ChainedMap<String, String>().
			chain("mobile", "cmcc").chain("unicom", "wo").chain("telecom", "tianyi");

	/**
	 * Uses the same grouping as current(). For example, "46001" fails the first test, matches the
	 * second and gives "wo". Null or "" match nothing and give "unknown".
	 */
	public static String mnType(String mnc) {
		if (!"46000".equals(mnc) && !"46002".equals(mnc) && !"46004".equals(mnc) && !"46007".equals(mnc)) {
			if (!"46001".equals(mnc) && !"46006".equals(mnc) && !"46009".equals(mnc)) {
				return !"46003".equals(mnc) && !"46005".equals(mnc) && !"46011".equals(mnc) ? "unknown" : "tianyi";
			} else {
				return "wo";
			}
		} else {
			return "cmcc";
		}
	}

	/**
	 * An empty operator string, as value() returns when there is no telephony service, yields
	 * Other.
	 */
	public static MNC current() {
		String mnc = value();
		if (!"46000".equals(mnc) && !"46002".equals(mnc) && !"46004".equals(mnc) && !"46007".equals(mnc)) {
			if (!"46001".equals(mnc) && !"46006".equals(mnc) && !"46009".equals(mnc)) {
				return !"46003".equals(mnc) && !"46005".equals(mnc) && !"46011".equals(mnc) ? Other : Telecom;
			} else {
				return Unicom;
			}
		} else {
			return Mobile;
		}
	}

	public static void showP3rdAndMNC(int p3rdNameRes) {
		// Logs at error level a formatted message that names the current carrier and the given
		// third-party name resource.
		AlLog.e(Res.getString(Res.string("thee_login_3rd_info"), Res.getString(current().displayName()), Res.getString(p3rdNameRes)));
	}

	//获取网络运营商信息
	public static String value() {
		TelephonyManager telephonyManager = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperator() gives the operator code of the SIM. Without the service, the empty
		// string makes current() return Other.
		return telephonyManager != null ? telephonyManager.getSimOperator() : "";
	}

	public LoginImpl loginImpl(String mnc, String appKey) {
		// Chooses by the mnc argument, not by this constant. "Cm"-prefixed names get CmLoginImpl,
		// "Ct"-prefixed names get CtLoginImpl and anything else gets null. A null mnc makes the
		// String switch throw NullPointerException.
		switch (mnc) {
			case "CmMobile":
			case "CmUnicom":
			case "CmTelecom":
				return new CmLoginImpl(mnc, appKey);
			case "CtMobile":
			case "CtTelecom":
			case "CtUnicom":
				return new CtLoginImpl(mnc, appKey);
			default:
				return null;
		}
	}

	public abstract int displayName();

	public abstract int defaultAppLogo();

	public abstract int privacyProtocol();
}
