/*
 * Builds a dialog with no window title from the R.layout.dialog layout, filling its title and
 * message views and two buttons. Builder only stores the texts and listeners until create(), which
 * makes a new MyDialog on each call. Each button is wired so a click hands the dialog and
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE to that button's listener. Buttons never
 * dismiss the dialog themselves; a listener must call dismiss().
 */
package util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.R;

/**
 * 自己组装的Dialog：标题、内容和确定、取消两个按钮，按钮点击时把Dialog交给对应的监听。
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Either listener may be left null; the button then still shows its text, but a click on
         * it does nothing.
         */
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public MyDialog create() {
            final MyDialog dialog = new MyDialog(context);
            // requestWindowFeature must come before setContentView or Android throws, and the
            // views can only be looked up once the layout is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialogMessage)).setText(message);
            setButton(dialog, R.id.positiveButton, positiveButtonText, positiveButtonClickListener,
                    DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, R.id.negativeButton, negativeButtonText, negativeButtonClickListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void setButton(final MyDialog dialog, int id, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // The id must exist in R.layout.dialog; which is passed through unchanged, so one
            // listener can tell the two buttons apart.
            Button button = dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
