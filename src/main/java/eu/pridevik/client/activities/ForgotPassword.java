/*
 * Prefills an email field and posts that address through ApiClient's forgotPassword call on each
 * tap of the send button. The reply is handled in the callback: a success shows a confirmation
 * toast, a server error shows its message, and a failed request shows the no-network dialog. Each
 * tap sends its own request.
 */
package eu.pridevik.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import eu.pridevik.client.R;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.StatusWrapper;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server to send a new password to an email, prefilled from the extra "email".
 */
public class ForgotPassword extends AppCompatActivity {

    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        email = findViewById(R.id.forgot_email);
        // With no extra the field starts empty.
        email.setText(getIntent().getStringExtra("email"));
        findViewById(R.id.forgot_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    private void sendRequest() {
        // The address is read at tap time, so edits made after opening are sent as typed,
        // untrimmed.
        ApiClient.getClient().forgotPassword(email.getText().toString()).enqueue(new Callback<StatusWrapper>() {
            @Override
            public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                // body() is null for a non-2xx reply, which falls through both branches and shows
                // nothing.
                StatusWrapper status = response.body();
                if (status != null && status.isSuccess()) {
                    Toast.makeText(ForgotPassword.this, R.string.forgot_password_sent, Toast.LENGTH_LONG).show();
                } else if (status != null) {
                    Toast.makeText(ForgotPassword.this, status.getError().getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<StatusWrapper> call, Throwable t) {
                // Shown with no title, only the no-network text, on any transport failure.
                SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                        .show(getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
            }
        });
    }
}
