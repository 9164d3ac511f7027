/*
 * Sends the text typed by the user as feedback through the wallpaper service and shows the outcome
 * both in a text view and as a toast. The send button is disabled while a request is pending, and
 * showResult is the one place that enables it again. An empty input sends nothing.
 */
package com.ixsarix.xyzj;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ixsarix.xyzj.api.ApiResponse;
import com.ixsarix.xyzj.api.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 意见反馈：提交文本到后端并显示结果
 */
public class FeedbackActivity extends AppCompatActivity {

    public EditText input;
    public Button sendButton;
    public TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        input = findViewById(R.id.feedback_input);
        sendButton = findViewById(R.id.feedback_send_button);
        resultView = findViewById(R.id.feedback_result);
        sendButton.setOnClickListener(v -> sendFeedback());
    }

    public final void sendFeedback() {
        // Surrounding whitespace is dropped, so input of only spaces counts as empty.
        String content = input.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.screens_feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until the answer arrives, so one tap sends one feedback.
        sendButton.setEnabled(false);
        RetrofitClient.getWallpaperService().sendFeedback(content).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<Void>> call, @NonNull Response<ApiResponse<Void>> response) {
                ApiResponse<Void> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // Transport-level failure. Example: a 500 response shows the failure text with
                    // "HTTP 500".
                    showResult(getString(R.string.screens_feedback_failed, "HTTP " + response.code()));
                } else if (!body.isSuccess()) {
                    // The server answered but refused. Its code and message (a null message shown
                    // as empty) fill the failure text.
                    showResult(getString(R.string.screens_feedback_failed, body.getCode() + " " + nullToEmpty(body.getMsg())));
                } else {
                    input.setText("");
                    // The input is cleared only on success. A non-empty server message is shown in
                    // place of the stock success text.
                    showResult(TextUtils.isEmpty(body.getMsg()) ? getString(R.string.screens_feedback_sent) : body.getMsg());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<Void>> call, @NonNull Throwable t) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // throwing.
                showResult(getString(R.string.screens_feedback_failed, String.valueOf(t.getMessage())));
            }
        });
    }

    private void showResult(String message) {
        // After the activity is destroyed, nothing is touched, and the button stays disabled.
        if (isDestroyed()) return;
        sendButton.setEnabled(true);
        resultView.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
