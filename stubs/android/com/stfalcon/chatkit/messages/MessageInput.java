// Stand-in for chatkit (com.stfalcon.chatkit), which no registry serves: the input bar of a chat,
// an attachment button, a text field and a send button.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    private final EditText inputEditText;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    /**
     * Unlike chatkit, which reads its input style from attrs, this passes attrs only to
     * LinearLayout, so styling attributes in a layout have no effect.
     */
    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button attachment = new Button(context);
        attachment.setText("+");
        attachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentsListener != null) {
                    attachmentsListener.onAddAttachments();
                }
            }
        });
        inputEditText = new EditText(context);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is not sent; accepted text clears the field.
                CharSequence text = inputEditText.getText().toString();
                if (text.length() > 0 && inputListener != null && inputListener.onSubmit(text)) {
                    inputEditText.setText("");
                }
            }
        });
        addView(attachment);
        addView(inputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(send);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
