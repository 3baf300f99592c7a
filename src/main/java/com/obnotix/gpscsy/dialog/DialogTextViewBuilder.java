/*
 * Builds a message dialog through Builder: its constructor takes title, content and first button
 * text, optional calls add a second button, coloured content ranges and a listener, and build()
 * creates, configures and shows the dialog in one step. The private dialog constructor reads the
 * Builder fields once, so changing the Builder after build() has no effect on that dialog.
 */
package com.obnotix.gpscsy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * Text dialog with a title, a content and one or two buttons. The first button dismisses and runs
 * the listener's oneClick(); the second only dismisses.
 */
public class DialogTextViewBuilder extends Dialog {

    private DialogTextViewBuilder(Builder builder) {
        super(builder.context, R.style.mDialog);
        setContentView(R.layout.dialog_text_view_builder);
        ((TextView) findViewById(R.id.tvTitle)).setText(builder.title);
        ((TextView) findViewById(R.id.tvContent)).setText(builder.content);
        TextView tvOne = findViewById(R.id.tvOne);
        tvOne.setText(builder.oneButtonText);
        tvOne.setOnClickListener(v -> {
            // Dismiss runs first, so the dialog closes even when no listener is set or oneClick()
            // throws.
            dismiss();
            if (builder.listener != null) builder.listener.oneClick();
        });
        TextView tvTwo = findViewById(R.id.tvTwo);
        // A null second text, when twoButton() was never called, hides the view with GONE so it
        // takes no space and the first button stands alone.
        if (builder.twoButtonText != null) {
            tvTwo.setText(builder.twoButtonText);
            tvTwo.setOnClickListener(v -> dismiss());
        } else {
            tvTwo.setVisibility(View.GONE);
        }
    }

    /**
     * A class with an empty oneClick(), so callers override it only when they need the first
     * button to do more than close.
     */
    public static class ListenerRealize {
        public void oneClick() {
        }
    }

    public static class Builder {
        private final Context context;
        private final String title;
        private final CharSequence oneButtonText;
        private CharSequence content;
        private String twoButtonText;
        private ListenerRealize listener;

        public Builder(Context context, String title, String content, String oneButtonText) {
            this.context = context;
            this.title = title;
            this.content = content;
            this.oneButtonText = oneButtonText;
        }

        public Builder twoButton(String twoButtonText) {
            this.twoButtonText = twoButtonText;
            return this;
        }

        /**
         * Colours the content's characters from start to end (exclusive).
         */
        public Builder setContentTextPartColor(String color, int start, int end) {
            // SpannableString copies spans already on content, so chained calls colour several
            // ranges; e.g. content "Agree to terms" with start 9 and end 14 colours "terms".
            // Indexes outside the text make setSpan throw, and parseColor throws
            // IllegalArgumentException on a colour string it cannot read.
            SpannableString text = new SpannableString(content);
            text.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.content = text;
            return this;
        }

        public Builder listener(ListenerRealize listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds and shows the dialog; canceledOnTouchOutside tells whether a touch outside closes
         * it.
         */
        public DialogTextViewBuilder build(boolean canceledOnTouchOutside) {
            DialogTextViewBuilder dialog = new DialogTextViewBuilder(this);
            // build() both configures and shows, so it must run on the main thread with a context
            // that can host a dialog, such as an Activity.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.show();
            return dialog;
        }
    }
}
