/*
 * Confirmation dialog with an optional title, an optional message, and OK and Cancel buttons,
 * drawn from R.layout.dialog_custom on a transparent window. Title and message must be set before
 * the dialog is first shown, because onCreate hides the head or body section when they are null.
 * Colour and bottom-view changes work on the bound views, so they need onCreate to have run.
 * Either button reports to the ConfirmDialogListener and then dismisses the dialog.
 */
package co.cyrovio.flattimer.custom_object;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private ConfirmDialogListener listener;
    private Context context;
    /**
     * Null means the matching section is hidden when the dialog is created.
     */
    String message, title; //dialog variable, can set to GONE
    LinearLayout headLayout, bodyLayout, bottomLayout; //dialog layout
    TextView messageView, titleView;
    CardView cardView;
    Button okButton, cancelButton;
    LayoutInflater inflater;
    /**
     * Both are loaded in onCreate. setCardColor uses the light background colour as text on dark
     * cards and the dark text colour on light ones.
     */
    int backgroundColor;
    int textColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backgroundColor = context.getResources().getColor(R.color.color_background_white);
        textColor = context.getResources().getColor(R.color.color_text_black);
        // Must come before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        // A transparent window background leaves only the card visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cardView = findViewById(R.id.dialog_cardview);
        headLayout = findViewById(R.id.head_dialog);
        bodyLayout = findViewById(R.id.body_dialog);
        bottomLayout = findViewById(R.id.bottom_dialog);

        titleView = findViewById(R.id.title);
        if (title == null) {
            headLayout.setVisibility(View.GONE);
        }
        titleView.setText(title);
        messageView = findViewById(R.id.message);
        if (message == null) {
            bodyLayout.setVisibility(View.GONE);
        }
        messageView.setText(message);

        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Expects a string that Color.parseColor accepts, such as "#RRGGBB", and takes the dark or
     * light choice from ThemePreferences.themePrefs.isDarkColor. It needs the views bound in
     * onCreate, since cardView and the text views are null before that.
     */
    public void setCardColor(String color_string) {
        cardView.setCardBackgroundColor(Color.parseColor(color_string));
        Boolean isDark = ThemePreferences.themePrefs.isDarkColor(color_string);
        if (isDark){
            titleView.setTextColor(backgroundColor);
            messageView.setTextColor(backgroundColor);
            okButton.setTextColor(backgroundColor);
            cancelButton.setTextColor(backgroundColor);
        }else{
            titleView.setTextColor(textColor);
            messageView.setTextColor(textColor);
            okButton.setTextColor(textColor);
            cancelButton.setTextColor(textColor);
        }
    }

    public void setListener(ConfirmDialogListener dialogListener) {
        listener = dialogListener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces the bottom layout's contents with the given view, sized wrap-content wide and
     * match-parent tall. bottomLayout is bound in onCreate, so call this afterwards.
     */
    public void setBottomView(View view) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
        bottomLayout.removeAllViews();
        bottomLayout.addView(view, params);
    }

    /**
     * A listener must be set before either button is pressed; its callback runs before dismiss().
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                listener.onOkClick();
                dismiss();
                break;
            case R.id.cancelButton:
                listener.onCancelClick();
                dismiss();
                break;
        }
    }

    public interface ConfirmDialogListener {
        void onOkClick();
        void onCancelClick();
    }
}
