/*
 * Collects a parking space's details and submits them to the server. onCreate reads the user id,
 * coordinates and phone from the USERINFO preferences and stops the name box's ancestors from
 * taking its touches. addSpace runs checkInput, then formats the encoded values into the addSpace
 * URL and sends it with getInfoAsyncTask; a reply with success true shows a thank-you dialog that
 * closes the screen, while a false reply, a null reply or a parse error shows a toast.
 */
package com.pelrovo.tutu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;
import util.getInfoAsyncTask;

public class AddSpaceActivity extends AppCompatActivity
{
    @InitView(R.id.edit_lotname)
    EditText edit_lotname;
    @InitView(R.id.edit_address)
    EditText edit_address;
    @InitView(R.id.edit_description)
    EditText edit_description;
    @InitView(R.id.edit_phone)
    EditText edit_phone;
    @InitView(R.id.edit_usualtime)
    EditText edit_usualtime;
    @InitView(R.id.edit_weektime)
    EditText edit_weektime;
    @InitView(R.id.edit_grid)
    EditText edit_grid;


    SpfManager spfManager;
    SharedPreferences userInfoSPF;
    HashMap<String, String> userMap;

    Toast toast;

    private String uid = "";
    private String lotname = "";
    private String address = "";
    /**
     * Preloaded from preferences; checkInput overwrites it only with a non-empty box, so an empty
     * box submits the stored phone.
     */
    private String phone = "";
    private String description = "";
    /**
     * Defaults sent when the time boxes are empty; the members keep values copied by an earlier
     * successful checkInput until replaced.
     */
    private String usualTime = "00:00-24:00";
    private String weekTime = "00:00-24:00";
    private String grid = "";
    /**
     * Read from preferences in onCreate and inserted into the URL without encoding.
     */
    private String lat = "";
    private String lon = "";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_space);
        ViewInject.processAnnotation(this);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        setScrollable();

        initSharedPreferences();
    }


    public void addSpace(View view)
    {
        // checkInput() both validates and copies the fields into the members used by the request,
        // so it must run first.
        if (checkInput())
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the soft keyboard using the focused view's window token before the request
            // goes out.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            String addSpace_url = getResources().getString(R.string.addSpace);

            try
            {
                // Arguments must follow the format's placeholder order: uid, name, address, phone,
                // description, usualTime, weekTime, lat, lon, grid; uid, lat and lon go in as
                // stored, the rest encoded.
                addSpace_url = String.format(addSpace_url, uid, encodeParam(lotname), encodeParam(address),
                        encodeParam(phone), encodeParam(description), encodeParam(usualTime), encodeParam(weekTime),
                        lat, lon, encodeParam(grid));
                Log.v("addSpace_url-->", addSpace_url);

                // The request runs off the UI thread; the reply is handled back on it.
                new getInfoAsyncTask()
                {
                    @Override
                    protected void onPostExecute(JSONObject obj)
                    {
                        try
                        {
                            // A null reply shows the network-error toast; a reply with success
                            // false shows the submit-failed toast.
                            if (obj != null)
                            {
                                if (obj.getBoolean("success"))
                                {
                                    addSuccess();
                                } else
                                {
                                    Tools.showToast("提交失败！", toast);
                                }
                            } else
                            {
                                Tools.showToast(getResources().getString(R.string.net_error), toast);
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Tools.showToast(getResources().getString(R.string.net_error), toast);
                        }
                    }
                }.execute(addSpace_url);

            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                Tools.showToast(getResources().getString(R.string.net_error), toast);

            }
        }
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
        // Null passes through unchanged to String.format; other values are UTF-8 URL-encoded, so
        // "A B" becomes "A+B".
        return value == null ? null : URLEncoder.encode(value, "utf-8");
    }

    private void addSuccess(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("分享成功：");
        builder.setMessage("感谢您分享车位，审核后我们会尽快和您联系！");
        builder.setPositiveButton(getResources().getString(R.string.textview_ensure), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Closing the dialog with OK also closes this screen.
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 输入信息完整性检测
     */
    private boolean checkInput()
    {
        boolean isValid = true;
        // Checks stop at the first failure: empty name or address, then a non-empty phone that
        // fails Tools.isPhoneNumber; an empty phone passes.
        if (edit_lotname.getText().toString().equals("") || edit_address.getText().toString().equals(""))
        {
            isValid = false;
            Tools.showToast("小区名称地址不能为空！", toast);
        } else if (!edit_phone.getText().toString().equals("") && !Tools.isPhoneNumber(edit_phone.getText().toString()))
        {
            isValid = false;
            Tools.showToast("手机号格式不正确！", toast);
        } else
        {
            // Fields are copied only after both checks pass, so a failed check leaves the members
            // as they were.
            lotname = edit_lotname.getText().toString();
            address = edit_address.getText().toString();
            description = edit_description.getText().toString();
            grid = edit_grid.getText().toString();

            if (!edit_phone.getText().toString().equals(""))
            {
                phone = edit_phone.getText().toString();
            }

            if (!edit_usualtime.getText().toString().equals(""))
            {
                usualTime = edit_usualtime.getText().toString();
            }

            if (!edit_weektime.getText().toString().equals(""))
            {
                weekTime = edit_weektime.getText().toString();
            }

        }

        return isValid;
    }

    private void initSharedPreferences()
    {
        spfManager = new SpfManager(getApplicationContext());
        userInfoSPF = spfManager.getPref(spfManager.USERINFO);
        // Missing keys give null; uid, lat and lon are then passed to the URL unencoded, and phone
        // stays null unless typed.
        userMap = (HashMap<String, String>) userInfoSPF.getAll();

        uid = userMap.get("id");
        lat = userMap.get("lat");
        lon = userMap.get("lon");
        phone = userMap.get("phone");
    }


    /**
     * 编辑区域触摸事件
     */
    private void setScrollable()
    {
        edit_lotname.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Asks every ancestor not to intercept the rest of this gesture so the box keeps
                // the touch; returning false still lets the EditText handle it normally.
                edit_lotname.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

    }

}
