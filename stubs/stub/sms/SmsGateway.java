// Stand-in for the SMS verification-code service: sendCode makes a random 6-digit
// code and "delivers" it by writing it to android.util.Log (tag "SmsGateway");
// checkCode compares against the last code sent to that phone number.
package stub.sms;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SmsGateway {
    private static final String TAG = "SmsGateway";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> LAST_CODES =
            Collections.synchronizedMap(new HashMap<String, String>());

    private SmsGateway() {
    }

    public static void sendCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        LAST_CODES.put(phone, code);
        Log.i(TAG, "code for " + phone + ": " + code);
    }

    public static boolean checkCode(String phone, String code) {
        String last = LAST_CODES.get(phone);
        return last != null && last.equals(code);
    }
}
