/*
 * Lets the user change their password. The button hides the keyboard and passes the old and new
 * password to the shared UserController, together with a ChangeListener. The blocking progress
 * view is shown only if the controller reports that it started the request. On a result with code
 * 1, the listener shows the returned message as a toast when it is not empty and closes the
 * screen. Other results are left to DefaultApiCallFinishListener.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valsaro.moreforme.R;
import com.fentalio.api.controller.DefaultApiCallFinishListener;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

public class ChangePasswordActivity extends Activity
{
	private EditText txtPwdOld = null;
	private EditText txtPwdNew = null;
	private Button btnChange = null;
	private View progressView = null;

	public static void showChangePassword(Activity caller)
	{
		caller.startActivity(new Intent(caller, ChangePasswordActivity.class));
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.change_password);
        super.onCreate(savedInstanceState);

        txtPwdOld = (EditText) findViewById(R.id.txtPwdOld);
        txtPwdNew = (EditText) findViewById(R.id.txtPwd);
        btnChange = (Button) findViewById(R.id.btnChangePwd);

        // The blocking indicator is added once here and stays hidden until a request actually
        // starts.
        progressView = Utils.addBlockingProgressIndicatorBlack(ChangePasswordActivity.this);

        btnChange.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // try to change-password
                Utils.hideSoftKeyboard(ChangePasswordActivity.this, txtPwdOld);
                Utils.hideSoftKeyboard(ChangePasswordActivity.this, txtPwdNew);
                // A false return means no request was started, so the progress view stays hidden
                // and the user can simply tap again.
                if (UserController.getInstance(ChangePasswordActivity.this.getApplicationContext())
                        .startChangePassword(
                        		txtPwdOld.getText().toString(),
                        		txtPwdNew.getText().toString(), 
                				new ChangeListener(ChangePasswordActivity.this, progressView))
                )
                	progressView.setVisibility(View.VISIBLE);
			}
        });
    }

    /**
     * Builds on the default listener, which receives the same progress view, and adds only the
     * success path. super runs first, so the default handling of every message happens before the
     * activity may finish.
     */
    private final class ChangeListener extends DefaultApiCallFinishListener
    {
    	private Activity receiver = null;

    	public ChangeListener(Activity context, View progressView) {
			super(context, progressView);
			receiver = context;
		}

		@Override
		public void onApiCallFinish(FentalioApiMessage message)
		{
			super.onApiCallFinish(message);
			// successful ? show message and return to old activity
			if ((message != null) && (message.getCode() == 1))
			{
				String info = message.getMessage();
				if ((info != null) && (info.length() > 0))
					Utils.showShortToast(receiver, info);
				receiver.finish();
			}
		}
	};
}
