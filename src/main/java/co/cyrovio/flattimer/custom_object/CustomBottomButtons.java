/*
 * Compound view holding Cancel and OK buttons inflated from R.layout.custom_bottom_buttons. Each
 * click is routed by button id to the registered CustomBottomButtonsListener, and the two text
 * setters replace the labels.
 */
package co.cyrovio.flattimer.custom_object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.cyrovio.flattimer.R;

public class CustomBottomButtons extends RelativeLayout implements View.OnClickListener {
    Context context;
    Button cancelButton, okButton;
    private CustomBottomButtonsListener clickListener;

    /**
     * Inflation and button binding happen in the constructor, so the setters can be used as soon
     * as the view exists.
     */
    public CustomBottomButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        // Inflated with a null root and then added as a single child, so the layout's own root
        // sits inside this view.
        View v = RelativeLayout.inflate(getContext(), R.layout.custom_bottom_buttons, null);
        addView(v);
        bindButtons(v);
    }

    private void bindButtons(View v) {
        this.cancelButton = v.findViewById(R.id.cancelButton);
        this.okButton = v.findViewById(R.id.okButton);
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
    }

    /**
     * Nothing is hidden or dismissed here, and setClickListener must have been called before the
     * buttons are pressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.okButton:
                clickListener.onOkClick();
                break;
            case R.id.cancelButton:
                clickListener.onCancelClick();
                break;
        }
    }

    public interface CustomBottomButtonsListener {
        public void onOkClick();

        public void onCancelClick();
    }

    public void setButtonTextCancel(String text) {
        cancelButton.setText(text);
    }

    public void setButtonTextOK(String text) {
        okButton.setText(text);
    }

    public void setClickListener(CustomBottomButtonsListener customBottomButtonsListener) {
        clickListener = customBottomButtonsListener;
    }
}
