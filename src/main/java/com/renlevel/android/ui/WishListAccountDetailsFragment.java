/*
 * Shows a login form with email, password and confirmation fields, prefilling the email from
 * shared preferences when one is stored. The login button checks the email format first and stops
 * there if it fails. It then marks empty password fields and a mismatch, and only when all checks
 * pass does it hand the email and password to the host's Contract.onLoginClicked.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renlevel.android.R;

import java.util.regex.Pattern;

public class WishListAccountDetailsFragment extends BaseFragment<WishListAccountDetailsFragment.Contract> {
    private Button loginButton;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText retypePasswprdEditText;
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private View.OnClickListener onLoginClkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String errorStr = "Value required";
            final String email = emailEditText.getText().toString().trim();
            // Like the other fields, both passwords are trimmed before they are compared.
            final String password = passwordEditText.getText().toString().trim();
            final String retypePswd = retypePasswprdEditText.getText().toString().trim();
            // This message is soon replaced, since an empty email also fails the pattern below,
            // which sets its own error and returns.
            if (email.equals("")) {
                emailEditText.setError(errorStr);
            }
            // An invalid email ends the check before the password fields are examined, so their
            // errors appear only once the email passes.
            if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
                emailEditText.setError("Please enter a valid email address.");
                return;
            }
            if (password.equals("")) {
                passwordEditText.setError(errorStr);
            }
            if (retypePswd.equals("")) {
                retypePasswprdEditText.setError(errorStr);
            }
            // Email can no longer be empty here, since the pattern needs at least one character,
            // so this test turns on the two password fields.
            if (!email.equals("") && !password.equals("") && !retypePswd.equals("")) {
                if (!password.equals(retypePswd)) {
                    retypePasswprdEditText.setError("Passwords do not match");
                } else {
                    ((RoomGalleryActivity) getActivity()).fragmentName = "WishListAccountDetailsFragment";
                    getContract().onLoginClicked(email, password);
                }
            }
        }
    };

    public WishListAccountDetailsFragment() {
        super();
    }


    @SuppressLint("ValidFragment")
    public WishListAccountDetailsFragment(String titleTag) {
        super(titleTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_info_fragment, container, false);
        // "EmailId" is the default returned when nothing is stored, and the field is left empty in
        // that case.
        String storedEmailId = getActivity().getSharedPreferences(BaseActivity.Prefs.name, Context.MODE_PRIVATE).getString(BaseActivity.Prefs.EmailId, "EmailId");
        emailEditText = (EditText) view.findViewById(R.id.emailId);
        if (!storedEmailId.equals("EmailId")) {
            emailEditText.setText(storedEmailId);
        }
        passwordEditText = (EditText) view.findViewById(R.id.password);
        retypePasswprdEditText = (EditText) view.findViewById(R.id.confirmPassword);
        loginButton = (Button) view.findViewById(R.id.login);
        loginButton.setOnClickListener(onLoginClkClickListener);
        return view;
    }

    public interface Contract {
        /**
         * Called when the user submits valid, matching login details.
         */
        void onLoginClicked(String email, String pswd);


    }
}
