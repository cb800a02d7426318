/*
 * Shows the signed-in user's profile and lets it be edited and sent to the server. onCreate starts
 * getUserInfoTread, which reads the user id from the USERINFO preferences, fetches the profile
 * over HTTP, stores it with Tools.saveUserInfo, copies it into this activity's fields and sends
 * message 1 so handleMessage fills the form through initView on the UI thread. The submit button
 * works in two steps: the first press enables editing, the next builds the modify URL and sends it
 * through getInfoAsyncTask, and the success dialog refetches the profile. Back, by button or key,
 * asks for confirmation while editing and otherwise returns to MainActivity.
 */
package com.pelrovo.tutu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;
import util.getInfoAsyncTask;

/**
 * 账号settings activity
 */
public class AccountActivity extends AppCompatActivity implements Handler.Callback
{
    @InitView(R.id.edit_name)
    EditText edit_name;
    @InitView(R.id.edit_email)
    EditText edit_email;
    @InitView(R.id.edit_phone)
    EditText edit_phone;
    @InitView(R.id.btn_submit)
    Button btn_submit;

    SpfManager spfManager;

    /**
     * Written by getUserInfoTread before it sends message 1 and read by initView and submit; all
     * stay empty until a fetch succeeds.
     */
    String firstName = "";
    String lastName = "";
    String phone = "";
    String email = "";
    String uid = "";

    /**
     * True while the form is in edit mode; submit, back and onKeyDown branch on it, and only
     * setRevisable and setUnRevisable change it.
     */
    boolean editable = false;
    /**
     * Set from the last submit reply's success flag and read only right after.
     */
    boolean ismodify = false;

    Handler handler;
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ViewInject.processAnnotation(this);

        handler = new Handler(this);
        // One Toast reused by every Tools.showToast call on this screen.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        /*
        * 获取用户信息
        */
        new Thread(new getUserInfoTread()).start();
        // The fetch thread builds its own SpfManager, so it does not depend on this field, which
        // is assigned after the thread starts.
        spfManager = new SpfManager(getApplicationContext());
    }

    private void initView()
    {
        // Name and email appear only as hints, so their boxes stay empty and submit treats an
        // empty box as keeping the stored value; e.g. "Li" and "Ming" show as the hint "Li Ming".
        edit_name.setHint(firstName + " " + lastName);

        // An email or phone that fails the Tools check is shown as empty.
        if (Tools.isEmailAddress(email))
        {
            edit_email.setHint(email);
        } else
        {
            edit_email.setHint("");
        }


        // Phone is set as text, not a hint, so it is sent back unchanged unless edited.
        if (Tools.isPhoneNumber(phone))
        {
            edit_phone.setText(phone);
        } else
        {
            edit_phone.setText("");
        }
    }

    /**
     * 提交按钮
     * @param view
     */
    public void submit(View view)
    {
        // The first press only enables editing; a press while editable sends the change.
        if (editable)
        {
            // Fallback name when the box is empty joins first and last name with no space, e.g.
            // "Li" + "Ming" gives "LiMing"; the last-name slot is always sent empty.
            String firName = firstName + lastName;
            String lasName = "";
            String email = this.email;
            String phone = "";

            if (!edit_name.getText().toString().equals(""))
            {
                firName = edit_name.getText().toString();
            }
            if (!edit_email.getText().toString().equals(""))
            {
                email = edit_email.getText().toString();
            }
            // Phone is always read from its box, so a cleared box sends an empty phone.
            phone = edit_phone.getText().toString();

            String url = getResources().getString(R.string.modifyUserInfo);
            try
            {
                firName = URLEncoder.encode(firName, "utf-8");
                email = URLEncoder.encode(email, "utf-8");
                phone = URLEncoder.encode(phone, "utf-8");
                // Placeholders are filled in the order uid, first name, last name, email, phone;
                // uid is not URL-encoded.
                url = String.format(url, uid, firName, lasName, email, phone);
                // The request runs off the UI thread; the reply is handled back on it.
                new getInfoAsyncTask()
                {
                    @Override
                    protected void onPostExecute(JSONObject obj)
                    {
                        try
                        {
                            // A null reply or one without "success" throws here and falls to the
                            // catch, which shows the network-error toast.
                            ismodify = obj.getBoolean("success");

                            if (ismodify)
                            {
                                showMotifySuccessDialog();
                            } else
                            {
                                showMotifyfailureDialog();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            Tools.showToast(getResources().getString(R.string.net_error), toast);
                        }
                    }
                }.execute(url);

            } catch (Exception e)
            {
                // Reached if encoding or formatting the URL fails; no request is sent then.
                e.printStackTrace();
                Tools.showToast(getResources().getString(R.string.net_error), toast);
            }
        } else
        {
            setRevisable();
        }
    }

    /**
     * 设置为可修改状态
     */
    private void setRevisable()
    {
        editable = true;
        // Only name and email are toggled; the phone box's enabled state is not touched here.
        edit_name.setEnabled(true);
        edit_email.setEnabled(true);
        btn_submit.setText("提交");
    }

    /**
     * 设置为不可修改状态
     */
    private void setUnRevisable()
    {
        editable = false;
        edit_name.setEnabled(false);
        edit_email.setEnabled(false);
        btn_submit.setText("修改");
    }

    /**
     * 修改失败dialog
     */
    private void showMotifyfailureDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.reminder));
        builder.setMessage("修改失败!");
        builder.setPositiveButton(getResources().getString(R.string.textview_ensure), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setUnRevisable();
            }
        });
        builder.create().show();

    }

    /**
     * 修改成功dialog
     */
    private void showMotifySuccessDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.reminder));
        builder.setMessage("修改成功!");
        builder.setPositiveButton(getResources().getString(R.string.textview_ensure), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Clearing the typed text lets the reloaded hints show, and the new fetch
                // refreshes them through message 1.
                setUnRevisable();
                edit_email.setText("");
                edit_name.setText("");
                new Thread(new getUserInfoTread()).start();
            }
        });
        builder.create().show();

    }


    @Override
    public boolean handleMessage(Message msg)
    {
        // Only what == 1 is acted on; returning false lets Handler go on to its own handleMessage,
        // which does nothing for a plain Handler.
        switch (msg.what)
        {
            case 1:
                initView();

                break;
        }

        return false;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with onPause so Umeng analytics can track time on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 返回按钮
     *
     * @param view
     */
    public void back(View view)
    {
        if (editable)
        {
            showDialog();
        } else
        {
            returnToMapActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        // The back key follows the same rule as back() and is consumed in both branches, so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (editable)
            {
                showDialog();
            } else
            {
                returnToMapActivity();
            }

            handled = true;
        } else
        {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void returnToMapActivity()
    {
        // Finishes this screen and opens MainActivity with the extra "where" set to "login".
        finish();
        startActivity(new Intent(AccountActivity.this, MainActivity.class).putExtra("where", "login"));
    }

    private void showDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage("还未保存，您真的要取消么？");
        // "No" has no listener, so edit mode stays on; "yes" leaves edit mode but keeps the typed
        // text and the screen open.
        builder.setNegativeButton("否", null);
        builder.setPositiveButton("是", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setUnRevisable();
            }
        });
        builder.create().show();
    }

    /**
     * 获取用户信息线程
     */
    class getUserInfoTread implements Runnable
    {
        @Override
        public void run()
        {

            try
            {
                SpfManager spfManager = new SpfManager(getApplicationContext());

                SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
                // If "id" is absent, userId is null and String.format writes "null" into the URL.
                String userId = (String) spf.getAll().get("id");

                URL getUserInfoUrl = new URL(String.format(getResources().getString(R.string.getUserinfo), userId));

                HttpURLConnection getUserInfoConnection = (HttpURLConnection) getUserInfoUrl.openConnection();
                // Waits up to 5 s to connect and 10 s for each read; a timeout surfaces as an
                // IOException handled below.
                getUserInfoConnection.setConnectTimeout(5000);
                getUserInfoConnection.setReadTimeout(10000);

                JSONObject uObject = null;

                // Any status other than 200 leaves uObject null, so nothing is saved and no
                // message is sent.
                if (HttpURLConnection.HTTP_OK == getUserInfoConnection.getResponseCode())
                {
                    String result = "";
                    String temp;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getUserInfoConnection.getInputStream()));
                    while ((temp = bufferedReader.readLine()) != null)
                    {
                        // Lines are joined without separators before parsing; JSON parsing does
                        // not need them.
                        result += temp;
                    }
                    bufferedReader.close();
                    uObject = new JSONObject(result);
                }

                // Nothing is saved or shown unless the reply parses and "success" is true; a
                // missing key makes getString throw and skips the message.
                if (uObject != null && uObject.getBoolean("success"))
                {
                    uObject = uObject.getJSONObject("userInfo");
                    Tools.saveUserInfo(uObject, spfManager);
                    uid = uObject.getString("sn");
                    firstName = uObject.getString("firstName");
                    lastName = uObject.getString("lastName");
                    phone = uObject.getString("phone");
                    email = uObject.getString("email");

                    // Posts to the UI thread so initView touches the views there.
                    handler.sendEmptyMessage(1);
                }

            } catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
