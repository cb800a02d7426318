/*
 * Stand-in for the payment SDK's PaymentActivity (billing can't be had here). It always answers
 * unpaid: RESULT_OK with pay_result "fail". Only a test may set resultForTests to make it answer
 * another pay_result.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    /** Set by tests only; null means the stand-in's answer, unpaid. */
    public static String resultForTests = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (resultForTests == null) {
            result.putExtra("pay_result", "fail");
            result.putExtra("error_msg", "此环境不支持支付");
        } else {
            result.putExtra("pay_result", resultForTests);
            result.putExtra("error_msg", "");
        }
        result.putExtra("extra_msg", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
