package jp.co.zenvanex.sdk;

class SdkInfo {
	// The same version that CrashReporter writes as sdk_version.
	public static String getVersion() {
		return "1.0.0";
	}
}
